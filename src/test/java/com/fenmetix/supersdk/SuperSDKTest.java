/*
 * Runs the SDK inside a Robolectric-built MainActivity with a local SDK server and a channel user
 * SDK object, and drives it as the game would. Login replies go through DefaultLoginInterceptor,
 * while plugin requests and reports are posted as events on BusProvider. setUp empties the bus's
 * subscribers by reflection, clears the stored user, and installs a config map whose report,
 * heartbeat and captcha entries point at the local server. Tests change that same map, which
 * DataHelper holds by reference. Results are read from the "Unity" log entries as JSON after the
 * callback prefix, from the server's recorded reports and heartbeats, and from shadow dialogs and
 * WebViews.
 */
package com.fenmetix.supersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.belbetra.studydemo.MainActivity;
import com.belbetra.studydemo.R;
import com.fenmetix.libsupersdk.bus.BusProvider;
import com.fenmetix.libsupersdk.bus.Subscribe;
import com.fenmetix.libsupersdk.event.InitFailEvent;
import com.fenmetix.libsupersdk.event.PluginEvent;
import com.fenmetix.libsupersdk.event.RealNameAlertEvent;
import com.fenmetix.libsupersdk.interceptor.DefaultLoginInterceptor;
import com.fenmetix.libsupersdk.manager.DataManager;
import com.fenmetix.libsupersdk.model.AResData;
import com.fenmetix.libsupersdk.sdk.SDKContainer;
import com.fenmetix.libsupersdk.util.DataHelper;
import com.fenmetix.supersdk.plugin.ScreenBrightness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ChannelUserSDK;
import standin.SdkServerStandIn;

/**
 * The SDK as MainActivity starts it and the game drives it, against the SDK server stand-in and the
 * channel user SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperSDKTest {
    private SdkServerStandIn server;
    private ChannelUserSDK userSDK;
    private Map<String, String> config;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The bus and the SDK's singletons outlive a test: each test starts from a fresh session.
        Field subscribers = BusProvider.class.getDeclaredField("subscribers");
        subscribers.setAccessible(true);
        ((List<?>) subscribers.get(BusProvider.getInstance())).clear();
        DataManager.getInstance().setUserInfo(null);
        server = new SdkServerStandIn();
        config = new HashMap<>();
        config.put("report_switch", "true");
        config.put("report_url", server.getUrl() + "/report");
        config.put("anti_addiction_url", server.getUrl() + "/heartbeat");
        config.put("captcha_switch", "true");
        // Later changes to config reach the SDK without another set call, because DataHelper keeps
        // this same map object.
        DataHelper.instance().setSubmitConfig(config);
        userSDK = new ChannelUserSDK();
        SDKContainer.instance().setUserSDK(userSDK);
        // setup() takes the activity through create, start and resume, which starts the SDK.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startHandsActivityToPluginsAndDestroyReachesThem() {
        // Starting the activity must hand it to DataManager.
        assertSame(activity, DataManager.getInstance().getActivity());
        postCaptcha();
        WebView webView = captchaView(R.id.captcha_webview);

        // Destroying the activity must reach the captcha plugin and destroy its WebView.
        controller.destroy();

        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void loginSuccessGoesToGameUserSdkNoticeAndReport() throws Exception {
        // A verify reply with error_no 0 and a notice. The interceptor must tell the game, update
        // DataManager and the user SDK, show the notice and send a report.
        new DefaultLoginInterceptor().intercept(new AResData(verifyReply(0, "u1", "false", "欢迎回来")));

        JSONObject result = lastUnityJson("PlatformSDKCallBack.LoginSuccess(");
        assertEquals(0, result.getInt("error_no"));
        assertEquals("u1", result.getString("supersdk_uid"));
        assertEquals("u1", DataManager.getInstance().getCurUID());
        assertEquals("u1", userSDK.userInfo.getSuperSDKUid());
        assertEquals("欢迎回来", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The report goes out on another thread, so the test polls for it.
        await(() -> !server.reports.isEmpty());
        assertEquals("GAME_SDK_LOGIN_SUCCESS", server.reports.get(0).get("ext"));
        assertEquals("u1", server.reports.get(0).get("supersdk_uid"));
    }

    @Test
    public void heartbeatIsSubmittedEveryInterval() {
        // The anti-addiction switch is on, with an interval of 1000 ms from verifyReply.
        new DefaultLoginInterceptor().intercept(new AResData(verifyReply(0, "u1", "true", null)));

        // Advancing the main looper's clock by one interval must yield one heartbeat, and each
        // further interval one more, always for the logged-in uid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> server.heartbeatUids.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> server.heartbeatUids.size() == 2);
        assertEquals("u1", server.heartbeatUids.get(1));
    }

    @Test
    public void anotherUidWhileLoggedInIsAccountSwitch() throws Exception {
        new DefaultLoginInterceptor().intercept(new AResData(verifyReply(0, "u1", "false", null)));
        // A successful reply for a different uid while u1 is logged in counts as an account
        // switch, not a new login.
        new DefaultLoginInterceptor().intercept(new AResData(verifyReply(0, "u2", "false", null)));

        assertEquals("u2", lastUnityJson("PlatformSDKCallBack.AccountSwitchSuccess(").getString("supersdk_uid"));
        assertEquals("u2", DataManager.getInstance().getCurUID());
    }

    @Test
    public void failedLoginShowsDialogTellsGameAndIsReported() throws Exception {
        // The server's error_no 22001 reaches the game as error_no 1003, with the server's error
        // text kept.
        new DefaultLoginInterceptor().intercept(new AResData("{\"error_no\":22001,\"error\":\"未成年人禁止登录\"}"));

        assertEquals("未成年人禁止登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JSONObject result = lastUnityJson("PlatformSDKCallBack.LoginFail(");
        assertEquals(1003, result.getInt("error_no"));
        assertEquals("未成年人禁止登录", result.getString("error"));
        await(() -> !server.reports.isEmpty());
        assertEquals("GAME_SDK_LOGIN_FAIL", server.reports.get(0).get("ext"));
    }

    @Test
    public void failedSwitchLogsOutAndRealNameAlertFollowsTheClick() throws Exception {
        new DefaultLoginInterceptor().intercept(new AResData(verifyReply(0, "u1", "false", null)));
        List<RealNameAlertEvent> alerts = new ArrayList<>();
        BusProvider.getInstance().register(new Object() {
            @Subscribe
            public void onAlert(RealNameAlertEvent event) {
                alerts.add(event);
            }
        });

        // A failed reply while logged in ends the session and is reported as a failed switch.
        new DefaultLoginInterceptor().intercept(new AResData("{\"error_no\":2010,\"error\":\"请先实名认证\"}"));

        assertFalse(DataManager.getInstance().isLogin());
        assertEquals(1003, lastUnityJson("PlatformSDKCallBack.AccountSwitchFail(").getInt("error_no"));
        // The real-name alert event is posted only after the player taps OK, not when the dialog
        // appears.
        assertTrue(alerts.isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The event reaches subscribers after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alerts.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void captchaCode200SendsSuccessWithId() throws Exception {
        postCaptcha();

        // The captcha page URL carries appId and channelId from the SDK's settings, and the query
        // string must not end with a dangling '&'.
        String url = shadowOf((WebView) captchaView(R.id.captcha_webview)).getLastLoadedUrl();
        Uri uri = Uri.parse(url);
        assertEquals("10001", uri.getQueryParameter("appId"));
        assertEquals("1", uri.getQueryParameter("channelId"));
        assertFalse(url.endsWith("&"));
        answerAlert("{\"code\":\"200\",\"msg\":\"验证通过\",\"id\":\"v42\"}");
        JSONObject result = lastUnityJson("Captcha.OnCaptcha(");
        assertEquals("success", result.getString("status"));
        assertEquals("v42", result.getString("id"));
        // Code 200 passes the page's id to the game and leaves the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void captchaCode203SendsFailAndEndsApp() throws Exception {
        postCaptcha();

        answerAlert("{\"code\":\"203\",\"msg\":\"验证失败\",\"id\":\"v43\"}");

        assertEquals("fail", lastUnityJson("Captcha.OnCaptcha(").getString("status"));
        // Code 203 reports fail and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captchaSwitchOffAnswersSuccessAtOnce() throws Exception {
        // Changed before posting, so the captcha handler sees the switch off. It then answers
        // success with id "0" and shows no dialog.
        config.put("captcha_switch", "false");

        postCaptcha();

        JSONObject result = lastUnityJson("Captcha.OnCaptcha(");
        assertEquals("success", result.getString("status"));
        assertEquals("0", result.getString("id"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void captchaLoadErrorShowsRetryWhichReloads() {
        postCaptcha();
        WebView webView = captchaView(R.id.captcha_webview);
        View loadFail = captchaView(R.id.load_captcha_fail);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        // A failed image of the page still shows the page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, loadFail.getVisibility());
        // A main-frame error swaps the WebView for the load-failure view once the page finishes.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        assertEquals(View.VISIBLE, loadFail.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // Tapping the failure view must hide it, show the loading view, and reload the page
        // exactly once.
        loadFail.performClick();

        assertEquals(View.INVISIBLE, loadFail.getVisibility());
        assertEquals(View.VISIBLE, captchaView(R.id.loading_captcha).getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void eachReportTypeReachesServerSigned() {
        Map<String, String> game = new HashMap<>();
        game.put("playerid", "p1");
        // Three events, each expected to become one report that the server accepts.
        BusProvider.getInstance().post(new PluginEvent("StatisticsReportGameReport", game));
        BusProvider.getInstance().post(new PluginEvent("OpenSDKReport", new HashMap<>()));
        BusProvider.getInstance().post(new InitFailEvent());

        await(() -> server.reports.size() == 3);
        assertTrue(server.rejectedReports.isEmpty());
        // The SDK adds game_version, app_id and os to the game's own fields.
        Map<String, String> statistics = report("playerid", "p1");
        assertEquals("1.0", statistics.get("game_version"));
        assertEquals("10001", statistics.get("app_id"));
        assertEquals("Android", statistics.get("os"));
        // The open-SDK report carries app_inner_version "1" and channel "1".
        assertEquals("1", report("app_inner_version", "1").get("channel_id"));
        assertNotNull(report("ext", "GAME_SDK_INIT_FAIL"));
    }

    @Test
    public void switchOffAndErrorReportsSendNothing() throws Exception {
        // The switch is off only while the first event is posted, and that event must send
        // nothing.
        config.put("report_switch", "false");
        BusProvider.getInstance().post(new PluginEvent("StatisticsReportGameReport", new HashMap<>()));
        config.put("report_switch", "true");
        // An error report sends nothing even with the switch on, so only the OpenSDKReport
        // arrives.
        BusProvider.getInstance().post(new PluginEvent("ErrorReportNetworkError", new HashMap<>()));
        BusProvider.getInstance().post(new PluginEvent("OpenSDKReport", new HashMap<>()));

        await(() -> !server.reports.isEmpty());
        // The pause gives any late report time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, server.reports.size());
        assertEquals("1", server.reports.get(0).get("app_inner_version"));
    }

    // An unreachable report URL ends in onCancelled on the main thread.
    @Test
    public void failedReportRequestIsCancelled() {
        // A path the server does not serve, so the report request fails.
        config.put("report_url", server.getUrl() + "/missing");

        BusProvider.getInstance().post(new InitFailEvent());

        // The failure shows up only as this log line on the SDK's tag.
        await(() -> ShadowLog.getLogsForTag("SuperSDK").stream().anyMatch(l -> l.msg.equals("Report上报数据失败!")));
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void brightnessSetsRejectsAndRestores() {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
        ScreenBrightness brightness = new ScreenBrightness();
        // 204 of the system's 0–255 scale reads as 80 percent, since 204 / 255 = 0.8.
        assertEquals("80", brightness.getBrightness());

        brightness.setBrightness("50");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("50", brightness.getBrightness());
        // "50" sets the window's brightness to 0.5 and turns automatic brightness off.
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(brightness.isAutoBrightness(activity.getContentResolver()));
        brightness.setBrightness("abc");
        // A non-number and a value over 100 are both refused, so the brightness stays at 50.
        brightness.setBrightness("101");
        assertEquals("50", brightness.getBrightness());

        brightness.restoreBrightness();
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring brings back the 80 read at the start and turns automatic brightness back on.
        assertEquals("80", brightness.getBrightness());
        assertTrue(brightness.isAutoBrightness(activity.getContentResolver()));
    }

    /**
     * Builds a verify reply: data holds the uid, the anti-addiction switch and a 1000 ms interval,
     * and extra holds a pi value and, only when notice is not null, direct_notice.
     */
    private static String verifyReply(int errorNo, String uid, String antiAddiction, String notice) {
        return "{\"error_no\":" + errorNo + ",\"error\":\"\",\"data\":{\"supersdk_uid\":\"" + uid
                + "\",\"anti_addiction_switch\":\"" + antiAddiction + "\",\"anti_addiction_interval\":\"1000\"},"
                + "\"extra\":{\"pi\":\"pi-" + uid + "\"" + (notice == null ? "" : ",\"direct_notice\":\"" + notice + "\"") + "}}";
    }

    /**
     * A request stub whose main-frame flag also picks a page or an image URL, for the
     * error-handling test.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://verify.game-vendor.example/captcha" + (mainFrame ? ".html" : ".png")); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * UNITY_OBJ and UNITY_PLUGIN_CALLBACK name where the result goes, so it arrives as
     * "Captcha.OnCaptcha(...)".
     */
    private static void postCaptcha() {
        Map<String, String> params = new HashMap<>();
        params.put("UNITY_OBJ", "Captcha");
        params.put("UNITY_PLUGIN_CALLBACK", "OnCaptcha");
        BusProvider.getInstance().post(new PluginEvent("CaptchaVerify", params));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T captchaView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (T) dialog.findViewById(id);
    }

    // The page's alert() as the WebView hands it over, then the player's tap on OK.
    private static void answerAlert(String message) {
        WebView webView = captchaView(R.id.captcha_webview);
        // The page's message is passed with no JsResult. The SDK then shows its own confirm
        // dialog.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", message, null);
        // At this point the latest dialog is the SDK's confirm dialog, not the captcha dialog.
        View confirm = ShadowDialog.getLatestDialog().findViewById(R.id.js_confirm);
        confirm.performClick();
    }

    /**
     * The last matching entry wins. The prefix and the trailing ')' are cut off, so
     * "Captcha.OnCaptcha({...})" gives "{...}".
     */
    private static JSONObject lastUnityJson(String prefix) throws Exception {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                found = item.msg;
            }
        }
        assertNotNull("no " + prefix, found);
        return new JSONObject(found.substring(prefix.length(), found.length() - 1));
    }

    private Map<String, String> report(String key, String value) {
        for (Map<String, String> report : server.reports) {
            // Calling equals on value means a report without the key simply does not match.
            if (value.equals(report.get(key))) {
                return report;
            }
        }
        throw new AssertionError("no report with " + key + "=" + value + " in " + server.reports);
    }

    /**
     * Polls for up to 10 s, running the main looper on each pass so that posted callbacks can
     * produce the awaited state.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
