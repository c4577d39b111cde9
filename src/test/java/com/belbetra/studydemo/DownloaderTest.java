/*
 * Drives the download service end to end under Robolectric. setUp binds DownloadTest through a
 * shadowed bindService and points Tools' static CDN URL and save root at temporary folders served
 * over HTTP. Each test then calls SetContent before any download call. Outcomes are read from log
 * entries under the "Unity" tag, from THREAD_STATE log entries, from files under the save root,
 * and from live DownloadThread instances. A lost network is simulated by setting the shadow
 * ConnectivityManager's active network to null; tearDown restores it and sets the cancel flag so
 * workers end before the server stops.
 */
package com.belbetra.studydemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import standin.CdnStandIn;

/**
 * The downloader as the game drives it: bind DownloadTest, SetContent, then the download calls,
 * against the CDN stand-in; results are read where the game gets them (the "Unity" log).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Each test gets fresh cdn and save folders, which are deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File cdnRoot;
    private File saveRoot;
    private CdnStandIn cdn;
    private Intent intent;
    private ServiceConnection conn;
    private DownloadTest service;
    /**
     * The active network captured in setUp, so setNetwork(true) can put back the same object after
     * it has been set to null.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cdnRoot = tmp.newFolder("cdn");
        saveRoot = tmp.newFolder("save");
        cdn = new CdnStandIn(cdnRoot);
        // Tools' fields are static, so they outlive a test and every worker reads them. Each one a
        // test depends on is reset here.
        Tools._strCdnUrl = cdn.getUrl();
        Tools._strSaveRootPath = saveRoot.getPath();
        Tools._isLimitSpeed = false;
        // Captured before any test removes the network.
        network = connectivity().getActiveNetworkInfo();
        intent = new Intent(app, DownloadTest.class);
        DownloadTest created = Robolectric.buildService(DownloadTest.class, intent).create().get();
        // Robolectric does not start a service on bindService. This registers the created
        // service's binder so that binding delivers it to conn.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), created.onBind(intent));
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((DownloadTest.BinderInner) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper. Running it here sets service
        // before the test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes any setNetwork(false) a test left in place, before asking the workers to stop.
        setNetwork(true);
        Tools._isCancelLoad = true;
        // Waits up to 10 s for every DownloadThread to end, so no worker from this test is still
        // alive when the CDN server stops or the next test starts.
        long deadline = System.currentTimeMillis() + 10000;
        while (workers() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        cdn.stop();
        Tools._isLimitSpeed = false;
    }

    @Test
    public void setContentShowsForegroundNotification() {
        service.SetContent(app, intent, conn);

        // SetContent must put the service in the foreground, with the title and text resources on
        // the "default" channel.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.content_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.content_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default", notification.getChannelId());
    }

    @Test
    public void downloadsListAndReportsEachFileAndTheTotal() throws Exception {
        // The random content is seeded by size, so the bytes are repeatable and can be compared
        // with the saved file.
        byte[] a = cdnFile("a.bin", 1200);
        byte[] b = cdnFile("sub/b.bin", 70000);
        service.SetContent(app, intent, conn);

        // Entries are separated by '|', each written as "path,size". The second argument counts
        // bytes already loaded before this list.
        service.BeginDownloadFileList("a.bin,1200|sub/b.bin,70000", 0);

        awaitUnity("PlatformSDKCallBack.LoadAllCompleted(");
        assertTrue(unity().contains("PlatformSDKCallBack.LoadOverAction(a.bin)"));
        assertTrue(unity().contains("PlatformSDKCallBack.LoadOverAction(sub/b.bin)"));
        // 71200 is 1200 + 70000, and the loaded and total figures must be equal at completion. The
        // nested path also checks that the sub folder is created under the save root.
        assertTrue(unity().contains("PlatformSDKCallBack.LoadAllCompleted(71200|71200)"));
        assertArrayEquals(a, Files.readAllBytes(new File(saveRoot, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(saveRoot, "sub/b.bin").toPath()));
        // The ".__download" file is the in-progress copy, and it must not remain once the file is
        // complete.
        assertFalse(new File(saveRoot, "sub/b.bin.__download").exists());
        // Notification id 1 is the progress notification, which must end at 100% with the success
        // title.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("100%", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(app.getString(R.string.content_title_succeed), shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void resumesPartialFileFromItsLength() throws Exception {
        byte[] a = cdnFile("a.bin", 1200);
        // The first 500 correct bytes are already on disk as the in-progress copy.
        Files.write(new File(saveRoot, "a.bin.__download").toPath(), Arrays.copyOf(a, 500));
        service.SetContent(app, intent, conn);

        service.BeginDownloadFileList("a.bin,1200", 0);

        // Fetched again from zero, the 500 resumed bytes would be counted twice (1200|1700).
        awaitUnity("PlatformSDKCallBack.LoadAllCompleted(");
        assertTrue(unity().contains("PlatformSDKCallBack.LoadAllCompleted(1200|1200)"));
        // An exact match means the transfer went on from byte 500 instead of appending a full
        // copy.
        assertArrayEquals(a, Files.readAllBytes(new File(saveRoot, "a.bin").toPath()));
    }

    // One worker, held by the pause, so the queue's order shows in the finished files.
    @Test
    public void addedTasksQueueFirstOrLastAndRepeatedPathIsNotRecounted() throws Exception {
        cdnFile("a.bin", 1200);
        cdnFile("b.bin", 700);
        cdnFile("c.bin", 300);
        cdnFile("d.bin", 50);
        service.SetContent(app, intent, conn);
        // The speed limit keeps a single worker (see speedLimitRunsOneWorker), so tasks are taken
        // one at a time.
        Tools._isLimitSpeed = true;
        // With no network the worker takes a.bin and then pauses, leaving the rest of the queue
        // untouched.
        setNetwork(false);

        service.BeginDownloadFileList("a.bin,1200", 0);
        awaitWorkerPaused();
        // false appends to the back of the queue, and true puts d.bin at the front.
        service.AddDownloadTasks("b.bin,700|c.bin,300", false);
        service.AddDownloadTasks("d.bin,50", true);
        service.AddDownloadTask("c.bin,300", false);
        // 2250 is 1200 + 700 + 300 + 50. The repeated c.bin,300 is not added again, which would
        // give 2550.
        assertEquals(2250, service.GetLoadedSize());
        setNetwork(true);

        long deadline = System.currentTimeMillis() + 20000;
        while (loadOvers().size() < 5 && System.currentTimeMillis() < deadline) {
            idle();
        }
        // a.bin was already taken, d.bin jumped the queue, and then b and c follow. The repeated
        // c.bin is still fetched a second time even though its size was not counted twice.
        assertEquals(Arrays.asList("a.bin", "d.bin", "b.bin", "c.bin", "c.bin"), loadOvers());
    }

    @Test
    public void sizesAndProgressAreZeroBeforeSetContentThenFollowTheList() {
        assertEquals(0, service.GetLoadedSize());
        assertEquals(0, service.GetLoadingSize());
        assertEquals(0, service.GetLoadingSpeed());
        assertEquals(0f, service.GetTotalLoadedProgress(), 0f);
        service.SetContent(app, intent, conn);
        // Offline, nothing transfers, so the figures stay at what the list alone sets.
        setNetwork(false);

        // 426 bytes done before, 574 to load: 42.6%.
        service.BeginDownloadFileList("a.bin,574", 426);

        // The loaded size includes the 426 bytes done before: 426 + 574 = 1000.
        assertEquals(1000, service.GetLoadedSize());
        // The progress is 426 / 1000 as a percentage.
        assertEquals(42.6f, service.GetTotalLoadedProgress(), 0.001f);
        assertEquals(0, service.GetLoadingSpeed());
    }

    @Test
    public void missingFileIsReportedAsBrokenNetworkAndKeepsItsPartialBytes() throws Exception {
        // A 500-byte partial file for a path the CDN does not have.
        Files.write(new File(saveRoot, "missing.bin.__download").toPath(), new byte[500]);
        service.SetContent(app, intent, conn);

        service.BeginDownloadFileList("missing.bin,1000", 0);

        awaitUnity("PlatformSDKCallBack.LoadErrorAction(");
        // The HTTP status 404 is reported to the game with the NETWORK_BROKEN kind, not as a file
        // error.
        assertTrue(unity().contains("PlatformSDKCallBack.LoadErrorAction(missing.bin|NETWORK_BROKEN|Http错误:404)"));
        // The partial bytes are kept and still counted as loading.
        assertEquals(500, service.GetLoadingSize());
        // Asked again only after a pause, not at once.
        Thread.sleep(500);
        // A single log entry with that prefix in half a second shows the worker logged its pause
        // once.
        assertEquals(1, threadLogs("getResponseCode,挂起线程：404"));
    }

    @Test
    public void refusedConnectionIsBrokenNetworkRetriedAfterAPause() throws Exception {
        // With the server stopped, the connection is refused.
        cdn.stop();
        service.SetContent(app, intent, conn);

        service.BeginDownloadFileList("a.bin,1200", 0);

        awaitUnity("PlatformSDKCallBack.LoadErrorAction(a.bin|NETWORK_BROKEN|链接异常:");
        Thread.sleep(500);
        // One pause entry after 500 ms, the same retry pattern as the 404 case.
        assertEquals(1, threadLogs("链接异常,挂起线程"));
    }

    @Test
    public void wrongSizeOrUnsavableFileIsReportedAndTheListStillCompletes() throws Exception {
        cdnFile("a.bin", 1200);
        cdnFile("b.bin", 300);
        // A plain file where the folder "blocked" should be: blocked/c.bin can't be saved.
        Files.write(new File(saveRoot, "blocked").toPath(), new byte[1]);
        service.SetContent(app, intent, conn);

        // a.bin is listed at 1000 while the CDN serves 1200, which gives FILE_ERROR. blocked/c.bin
        // cannot be created, which gives OTHER. b.bin is normal.
        service.BeginDownloadFileList("a.bin,1000|b.bin,300|blocked/c.bin,10", 0);

        // The two errors must not stop the list from reaching LoadAllCompleted.
        awaitUnity("PlatformSDKCallBack.LoadAllCompleted(");
        assertTrue(unity().contains("PlatformSDKCallBack.LoadOverAction(b.bin)"));
        assertTrue(unity().stream().anyMatch(m -> m.startsWith("PlatformSDKCallBack.LoadErrorAction(a.bin|FILE_ERROR|")));
        assertTrue(unity().stream().anyMatch(m -> m.startsWith("PlatformSDKCallBack.LoadErrorAction(blocked/c.bin|OTHER|")));
        // A file whose size does not match is not saved under its final name.
        assertFalse(new File(saveRoot, "a.bin").exists());
    }

    @Test
    public void entryWithoutSizeThrows() {
        service.SetContent(app, intent, conn);

        // The missing size must come out as an exception from the call itself, not as a Unity
        // error message.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> service.BeginDownloadFileList("a.bin", 0));
    }

    // The suffix file's branches: larger than the size is fetched again from zero, equal to it is
    // taken as done without a request (c.bin is not on the CDN) and counted.
    @Test
    public void oversizedSuffixFileIsRefetchedAndCompleteOneIsTakenAsIs() throws Exception {
        byte[] a = cdnFile("a.bin", 1200);
        // 2000 bytes is more than the listed 1200, so this file is discarded.
        Files.write(new File(saveRoot, "a.bin.__download").toPath(), new byte[2000]);
        byte[] c = new byte[300];
        new Random(3).nextBytes(c);
        // 300 bytes equals the listed size, so this copy alone must produce c.bin.
        Files.write(new File(saveRoot, "c.bin.__download").toPath(), c);
        service.SetContent(app, intent, conn);

        service.BeginDownloadFileList("a.bin,1200|c.bin,300", 0);

        awaitUnity("PlatformSDKCallBack.LoadAllCompleted(");
        // Sorted, because the two files can finish in either order.
        assertEquals(Arrays.asList("a.bin", "c.bin"), sorted(loadOvers()));
        // 1500 is 1200 + 300. The copy taken as complete is counted too.
        assertTrue(unity().contains("PlatformSDKCallBack.LoadAllCompleted(1500|1500)"));
        assertArrayEquals(a, Files.readAllBytes(new File(saveRoot, "a.bin").toPath()));
        assertArrayEquals(c, Files.readAllBytes(new File(saveRoot, "c.bin").toPath()));
    }

    @Test
    public void cancelLeavesForegroundUnbindsStopsAndEndsWorkers() throws Exception {
        service.SetContent(app, intent, conn);
        // A missing file keeps a worker alive in its retry loop, so there is a worker for the
        // cancel to end.
        service.BeginDownloadFileList("missing.bin,1000", 0);
        awaitUnity("PlatformSDKCallBack.LoadErrorAction(");

        service.CancelLoad();

        // Cancel must leave the foreground, unbind conn, stop the service, and let every worker
        // thread end within 5 s.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(conn));
        assertEquals(intent.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        long deadline = System.currentTimeMillis() + 5000;
        while (workers() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(0, workers());
    }

    @Test
    public void workersWaitWithoutNetworkAndGoOnWhenItIsBack() throws Exception {
        cdnFile("a.bin", 1200);
        service.SetContent(app, intent, conn);
        setNetwork(false);

        service.BeginDownloadFileList("a.bin,1200", 0);
        // A second of waiting with no message and no in-progress file shows that nothing was
        // requested while offline.
        Thread.sleep(1000);
        idle();

        assertTrue(unity().isEmpty());
        assertFalse(new File(saveRoot, "a.bin.__download").exists());
        setNetwork(true);
        awaitUnity("PlatformSDKCallBack.LoadAllCompleted(");
        assertTrue(unity().contains("PlatformSDKCallBack.LoadAllCompleted(1200|1200)"));
    }

    // A pause in the middle of a transfer lets go of the file, and the transfer goes on after.
    @Test
    public void pauseMidTransferClosesTheFileAndGoesOnAfter() throws Exception {
        byte[] data = new byte[1000];
        new Random(1).nextBytes(data);
        CountDownLatch release = new CountDownLatch(1);
        // A local server on a free loopback port that honours Range requests and can hold the
        // first response open.
        HttpServer slowCdn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowCdn.setExecutor(Executors.newCachedThreadPool());
        slowCdn.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Range is "bytes=N-": substring(6, length - 1) drops the "bytes=" prefix and the
            // trailing '-', so "bytes=100-" gives 100.
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            // The response is 206 with the bytes from the requested offset to the end.
            exchange.sendResponseHeaders(206, data.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                if (from == 0) { // the first request stalls after 100 bytes
                    out.write(data, 0, 100);
                    out.flush();
                    // Holds the response open until the test has removed the network.
                    release.await();
                    from = 100;
                }
                out.write(data, from, data.length - from);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        slowCdn.start();
        // Replaces the CDN URL from setUp with this server for this test only.
        Tools._strCdnUrl = "http://127.0.0.1:" + slowCdn.getAddress().getPort();
        File suffix = new File(saveRoot, "slow.bin.__download");
        service.SetContent(app, intent, conn);

        service.BeginDownloadFileList("slow.bin,1000", 0);
        // Waits until the first 100 bytes are on disk, so the pause falls in the middle of the
        // transfer.
        while (suffix.length() < 100) {
            idle();
        }
        // The network goes away while the response is stalled, then the rest is released and the
        // test waits for the worker to reach its pause.
        setNetwork(false);
        release.countDown();
        awaitWorkerPaused();

        // During the pause no file descriptor of this process refers to the in-progress file.
        assertEquals(0, openHandles(suffix));
        setNetwork(true);
        awaitUnity("PlatformSDKCallBack.LoadAllCompleted(");
        assertTrue(unity().contains("PlatformSDKCallBack.LoadAllCompleted(1000|1000)"));
        // The finished file must equal the server's bytes, with the first 100 bytes neither lost
        // nor written twice.
        assertArrayEquals(data, Files.readAllBytes(new File(saveRoot, "slow.bin").toPath()));
        slowCdn.stop(0);
    }

    @Test
    public void speedLimitRunsOneWorker() throws Exception {
        cdnFile("a.bin", 1200);
        cdnFile("b.bin", 700);
        cdnFile("c.bin", 300);
        service.SetContent(app, intent, conn);
        Tools._isLimitSpeed = true;

        service.BeginDownloadFileList("a.bin,1200|b.bin,700|c.bin,300", 0);

        awaitUnity("PlatformSDKCallBack.LoadAllCompleted(");
        assertTrue(unity().contains("PlatformSDKCallBack.LoadAllCompleted(2200|2200)"));
        // Only thread-creation entries are kept from THREAD_STATE. Exactly one is expected for
        // three files.
        List<String> created = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("THREAD_STATE")) {
            if (item.msg.startsWith("创建线程")) {
                created.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("创建线程，当前线程数：0 创建线程数：1"), created);
    }

    @Test
    public void tappingNotificationOpensLaunchActivity() throws Exception {
        service.SetContent(app, intent, conn);

        // Fires the notification's PendingIntent as if it had been tapped.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The intent must carry FLAG_ACTIVITY_NEW_TASK, because it is started from a service
        // context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private byte[] cdnFile(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded by the size, so two files of equal size get the same bytes.
        new Random(size).nextBytes(bytes);
        File file = new File(cdnRoot, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setNetwork(boolean connected) {
        // A null active network is what the code under test sees as offline.
        shadowOf(connectivity()).setActiveNetworkInfo(connected ? network : null);
    }

    /**
     * Runs pending main-looper tasks, then sleeps 20 ms so that worker threads get time to
     * progress between checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Per the assertions, each message to the game appears under the "Unity" tag as
     * "obj.method(msg)".
     */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> loadOvers() {
        List<String> paths = new ArrayList<>();
        for (String message : unity()) {
            if (message.startsWith("PlatformSDKCallBack.LoadOverAction(")) {
                // 35 is the length of "PlatformSDKCallBack.LoadOverAction(", so
                // "PlatformSDKCallBack.LoadOverAction(a.bin)" gives "a.bin".
                paths.add(message.substring(35, message.length() - 1));
            }
        }
        return paths;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place in natural order and returns the same list.
        list.sort(null);
        return list;
    }

    /**
     * Polls for up to 20 s. On timeout it fails with every Unity message seen so far.
     */
    private static void awaitUnity(String prefix) {
        long deadline = System.currentTimeMillis() + 20000;
        while (unity().stream().noneMatch(m -> m.startsWith(prefix))) {
            assertTrue("no " + prefix + " in " + unity(), System.currentTimeMillis() < deadline);
            idle();
        }
    }

    // Until a worker sleeps in its pause poll.
    private static void awaitWorkerPaused() throws InterruptedException {
        // TIMED_WAITING on a DownloadThread is taken as a worker sleeping between pause checks.
        while (Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t instanceof DownloadThread && t.getState() == Thread.State.TIMED_WAITING)) {
            Thread.sleep(10);
        }
    }

    private static long threadLogs(String prefix) {
        return ShadowLog.getLogsForTag("THREAD_STATE").stream().filter(item -> item.msg.startsWith(prefix)).count();
    }

    // How many of this process's open files are the given one (Linux's /proc).
    private static long openHandles(File file) throws IOException {
        // The /proc links hold real paths, so the file's path is resolved the same way before
        // comparing.
        Path real = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Counts the live threads of type DownloadThread in this process.
     */
    private static long workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof DownloadThread).count();
    }
}
