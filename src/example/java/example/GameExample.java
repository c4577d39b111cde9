/*
 * Runs the app's game-facing calls end to end under Robolectric and prints what the game and the
 * local servers receive. It writes two seeded random files into a temp directory served over HTTP,
 * binds DownloadTest, downloads both into a second temp directory and compares the bytes. It then
 * starts MainActivity, points the SDK's submit config at a local server, feeds a verify reply to
 * the login interceptor, and posts game-report and captcha events on the bus before setting screen
 * brightness. idleUntil pumps the main looper and echoes messages logged under the Unity tag.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.belbetra.studydemo.DownloadTest;
import com.belbetra.studydemo.MainActivity;
import com.belbetra.studydemo.R;
import com.belbetra.studydemo.Tools;
import com.fenmetix.libsupersdk.bus.BusProvider;
import com.fenmetix.libsupersdk.event.PluginEvent;
import com.fenmetix.libsupersdk.interceptor.DefaultLoginInterceptor;
import com.fenmetix.libsupersdk.model.AResData;
import com.fenmetix.libsupersdk.sdk.SDKContainer;
import com.fenmetix.libsupersdk.util.DataHelper;
import com.fenmetix.supersdk.plugin.ScreenBrightness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.CdnStandIn;
import standin.ChannelUserSDK;
import standin.SdkServerStandIn;

/**
 * The example: plays the game's C# side (the calls Unity makes) against the app under Robolectric,
 * with the CDN and SDK server stand-ins, and prints what the game and the server get.
 * Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index of the next Unity-tag message to echo; it persists across idleUntil calls, so each
     * message is printed only once.
     */
    private int printed;

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The downloader: two files on the CDN, fetched by the bound service.
        File cdnRoot = Files.createTempDirectory("cdn").toFile();
        File saveRoot = Files.createTempDirectory("save").toFile();
        // The sizes must match the ones in the file list given to BeginDownloadFileList; fixed
        // seeds 1 and 2 make the contents repeatable.
        byte[] a = new byte[1200];
        byte[] b = new byte[70000];
        new Random(1).nextBytes(a);
        new Random(2).nextBytes(b);
        Files.write(new File(cdnRoot, "a.bin").toPath(), a);
        Files.write(new File(cdnRoot, "b.bin").toPath(), b);
        CdnStandIn cdn = new CdnStandIn(cdnRoot);
        System.out.println("CDN stand-in at " + cdn.getUrl());

        Intent intent = new Intent(app, DownloadTest.class);
        // Robolectric performs no real bind, so the shadow application is told which binder to
        // hand to any connection bound with this intent, taken from a service it created.
        DownloadTest created = Robolectric.buildService(DownloadTest.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), created.onBind(intent));
        // A one-element array lets the anonymous connection store the service, since it can only
        // capture effectively final locals.
        DownloadTest[] bound = new DownloadTest[1];
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((DownloadTest.BinderInner) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // The connection callback runs only when the main looper is idled, so bound[0] is read
        // after idle().
        app.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadTest service = bound[0];

        service.SetContent(app, intent, conn);
        // These are set before the download starts because each DownLoadFileInfo builds its save
        // and server paths from them in its constructor.
        Tools._strCdnUrl = cdn.getUrl();
        Tools._strSaveRootPath = saveRoot.getPath();
        System.out.println("GetTotalLoadedProgress before: " + service.GetTotalLoadedProgress());
        // Entries are "relative path,size" joined by "|": here a.bin with 1200 bytes and b.bin
        // with 70000.
        service.BeginDownloadFileList("a.bin,1200|b.bin,70000", 0);
        // Waits, for at most 20 s, until the game receives the all-loaded callback.
        idleUntil(() -> unity().stream().anyMatch(m -> m.startsWith("PlatformSDKCallBack.LoadAllCompleted(")));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT) + " / progress "
                + notification.extras.getInt(Notification.EXTRA_PROGRESS) + " of " + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        System.out.println("GetLoadedSize " + service.GetLoadedSize() + ", GetTotalLoadedProgress " + service.GetTotalLoadedProgress());
        // True only if the saved copy equals the bytes written to the CDN directory.
        System.out.println("a.bin same as on the CDN: " + Arrays.equals(a, Files.readAllBytes(new File(saveRoot, "a.bin").toPath())));
        System.out.println("b.bin same as on the CDN: " + Arrays.equals(b, Files.readAllBytes(new File(saveRoot, "b.bin").toPath())));
        cdn.stop();

        // The SDK: the app's activity starts it; the game sets the config and hands in its user SDK.
        SdkServerStandIn server = new SdkServerStandIn();
        System.out.println("SDK server stand-in at " + server.getUrl());
        // Set before the activity starts because DataManager.getDeviceId reads ANDROID_ID through
        // the activity's content resolver.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // setup() runs onCreate, which stores the activity in DataManager, creates the plugins and
        // posts a CreateEvent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, String> config = new HashMap<>();
        config.put("report_switch", "true");
        config.put("report_url", server.getUrl() + "/report");
        // AntiAddictionManager.submitHeart posts each heartbeat to this URL.
        config.put("anti_addiction_url", server.getUrl() + "/heartbeat");
        config.put("captcha_switch", "true");
        DataHelper.instance().setSubmitConfig(config);
        ChannelUserSDK userSDK = new ChannelUserSDK();
        // The user SDK is set before the login result is intercepted; its userInfo is printed
        // afterwards.
        SDKContainer.instance().setUserSDK(userSDK);

        // The reply has error_no 0, so UserInfo.isOk is true; it carries uid 10086, anti-addiction
        // enabled with a 1000 ms interval, and a pi and notice in extra.
        new DefaultLoginInterceptor().intercept(new AResData("{\"error_no\":0,\"error\":\"\","
                + "\"data\":{\"supersdk_uid\":\"10086\",\"anti_addiction_switch\":\"true\",\"anti_addiction_interval\":\"1000\"},"
                + "\"extra\":{\"pi\":\"pi-10086\",\"direct_notice\":\"欢迎回来\"}}"));
        System.out.println("notice dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        System.out.println("channel user SDK got uid " + userSDK.userInfo.getSuperSDKUid());
        // startHeart posts its first beat one interval later, so advancing the looper clock by
        // 1000 ms reaches the first submit when the interval is 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The POST runs on its own thread, so this keeps idling until the server has recorded a
        // uid.
        idleUntil(() -> !server.heartbeatUids.isEmpty());

        Map<String, String> gameReport = new HashMap<>();
        gameReport.put("serverid", "s1");
        gameReport.put("playerid", "p1");
        // The bus calls the subscribers on this thread, but the report's HTTP send is
        // asynchronous, hence the wait for two reports in all.
        BusProvider.getInstance().post(new PluginEvent("StatisticsReportGameReport", gameReport));
        idleUntil(() -> server.reports.size() == 2);

        Map<String, String> captcha = new HashMap<>();
        // These entries name the game object and method that receive the captcha result.
        captcha.put("UNITY_OBJ", "CaptchaCallBack");
        captcha.put("UNITY_PLUGIN_CALLBACK", "OnCaptchaVerify");
        BusProvider.getInstance().post(new PluginEvent("CaptchaVerify", captcha));
        // The dialog is read straight after the post, so it must be shown synchronously by a
        // subscriber.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = dialog.findViewById(R.id.captcha_webview);
        System.out.println("captcha page: " + shadowOf(webView).getLastLoadedUrl());
        // Simulates the captcha page calling alert() with a JSON result of code 200 and id c-77;
        // the JsResult is null.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "{\"code\":\"200\",\"msg\":\"验证通过\",\"id\":\"c-77\"}", null);
        // The confirm view is looked up on the latest dialog again, in case handling the alert
        // opened a new one.
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.js_confirm);
        confirm.performClick();
        // A condition that is already true makes idleUntil idle the looper once and echo any new
        // messages.
        idleUntil(() -> true);
        System.out.println("captcha dialog still showing: " + dialog.isShowing());

        ScreenBrightness brightness = new ScreenBrightness();
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
        System.out.println("brightness before: " + brightness.getBrightness());
        brightness.setBrightness("50");
        // Runs any work posted to the main looper before the value and the window's
        // screenBrightness are read back.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("brightness set to 50, read back: " + brightness.getBrightness()
                + ", window " + activity.getWindow().getAttributes().screenBrightness);
        idleUntil(() -> true);

        for (Map<String, String> report : server.reports) {
            System.out.println("server got signed report: " + report);
        }
        System.out.println("server rejected reports: " + server.rejectedReports.size());
        System.out.println("server got heartbeats for uids: " + server.heartbeatUids);
        server.stop();
    }

    // Runs the main looper, printing each message the game gets, until the condition holds.
    private void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time: 20 s from the call.
        long deadline = System.currentTimeMillis() + 20000;
        // do-while idles the looper and echoes messages at least once, even when the condition
        // already holds.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> messages = unity();
            for (; printed < messages.size(); printed++) {
                System.out.println("game got: " + messages.get(printed));
            }
            // The pause lets the download and HTTP threads make progress and post their results to
            // the looper.
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline);
        // Checked again after the loop to tell a met condition from a timeout.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the game waited in vain");
        }
    }

    private static List<String> unity() {
        // Returns the text of every log entry tagged Unity, in the order it was logged.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
