/*
 * Follows the update download from Unity's StartDownLoadUrl call to the cleanup after install.
 * Before each test, APK is served from a local HttpServer on a free port, storage is marked
 * mounted, ServiceHost.register is called and the game is started. The tests answer the update
 * dialog, then watch the started service, notification 1, toasts, the installer intent, stopped
 * services and broadcasts. The release latch holds back the second half of /slow.apk, so a
 * download can be caught while running, and stopServer opens it so the handler thread can finish.
 */
package bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update download from Unity's call to the cleanup after the install. */
public class DownloadTest extends BridgeCase {
    /**
     * Refilled in setup from Random(7), so every test serves the same bytes and the expected MD5
     * does not change.
     */
    static final byte[] APK = new byte[300_000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    ShadowApplication android;
    NotificationManager notifications;
    Activity game;

    @Before
    public void serveAndStart() throws Exception {
        new Random(7).nextBytes(APK);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The declared length lets the client check that the whole body arrived.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK);
            }
        });
        // Sends half the file, then holds the rest until the test ends.
        server.createContext("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK, 0, APK.length / 2);
                body.flush();
                // Waits at most 20 seconds, so a test that never opens the latch does not hold the
                // handler thread forever.
                release.await(20, TimeUnit.SECONDS);
                body.write(APK, APK.length / 2, APK.length - APK.length / 2);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        // A cached pool lets a held /slow.apk request run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android = shadowOf(RuntimeEnvironment.getApplication());
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceHost.register();
        game = startGame().get();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // Gives uppercase hex; the acceptance test passes it lowercased, so both cases of the
            // expected MD5 are covered.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    Object startDownLoadUrl(String path, String md5) throws Throwable {
        // The file lands in folder/APK/app.apk; the dialog shows "2.0" and "1024" joined by a
        // slash.
        return call(game, "StartDownLoadUrl", url(path), folder.getRoot().getPath(), "app.apk", "2.0", "1024", md5);
    }

    /** Unity's call, then the user's answer in the dialog; gives what the call returned. */
    Object answerUpdate(String path, String md5, int button) throws Throwable {
        Object ret = startDownLoadUrl(path, md5);
        // Runs the main looper so the posted dialog is showing before it is read.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("升级提示", shadowOf(dialog).getTitle());
        assertEquals("发现新版本2.0/1024", shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        idle();
        return ret;
    }

    Notification notification() {
        // Null once the download notification has been cancelled.
        return shadowOf(notifications).getNotification(1);
    }

    String stoppedService() {
        // Each call takes one stop from the queue, so the same stop cannot be counted twice.
        Intent stopped = android.getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getClassName();
    }

    @Test
    public void acceptedUpdateIsDownloadedInstalledAndCleanedUp() throws Throwable {
        // Accepting the dialog must start the service by its action, limited to the app's own
        // package.
        assertEquals(0, answerUpdate("/app.apk", md5(APK).toLowerCase(), DialogInterface.BUTTON_POSITIVE));
        Intent service = android.getNextStartedService();
        assertEquals(pkg() + ".IDownloadService", service.getAction());
        assertEquals(pkg(), service.getPackage());
        assertEquals("已经开始下载", ShadowToast.getTextOfLatestToast());

        Intent[] installer = new Intent[1];
        // The one-element array lets the lambda hand back the intent it took from the queue.
        await(() -> (installer[0] = android.getNextStartedActivity()) != null);
        File apk = new File(folder.getRoot(), "APK/app.apk");
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals(Uri.fromFile(apk), installer[0].getData());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        // An install of another package must leave the file alone; only the app's own package
        // removes the APK folder, cancels the notification and stops the service.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
        idle();
        assertTrue(apk.exists());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg())));
        idle();
        assertFalse(apk.getParentFile().exists());
        assertNull(notification());
        assertEquals(pkg() + ".DownloadFileService", stoppedService());
    }

    @Test
    public void aSecondDownloadRunsOnTheServiceThatFinishedTheFirst() throws Throwable {
        answerUpdate("/app.apk", md5(APK), DialogInterface.BUTTON_POSITIVE);
        await(() -> android.getNextStartedActivity() != null);

        ShadowToast.reset();
        // The new activity reaches the service that is still running, and its toast must announce
        // a new download, not the one shown while a download is in progress.
        game = startGame().get();
        answerUpdate("/app.apk", md5(APK), DialogInterface.BUTTON_POSITIVE);
        assertEquals("已经开始下载", ShadowToast.getTextOfLatestToast());
        await(() -> android.getNextStartedActivity() != null);
    }

    @Test
    public void wrongMd5OrMissingFileShowsTheFailureAndStopsTheService() throws Throwable {
        // One case serves the right bytes against a checksum that does not match; the other asks
        // for a path with no context, which HttpServer answers with 404.
        String[][] failures = {{"/app.apk", "00000000000000000000000000000000"}, {"/missing.apk", md5(APK)}};
        for (String[] failure : failures) {
            notifications.cancelAll();
            // Every round starts over: the notification is cleared, the service host is registered
            // again and a new activity is started.
            ServiceHost.register();
            game = startGame().get();
            assertEquals(0, answerUpdate(failure[0], failure[1], DialogInterface.BUTTON_POSITIVE));
            // Failure is shown as a notification whose flags are exactly auto-cancel.
            await(() -> notification() != null && notification().flags == Notification.FLAG_AUTO_CANCEL);
            Context app = RuntimeEnvironment.getApplication();
            // The notification's RemoteViews are inflated so the text of progressTv can be read.
            TextView text = notification().contentView.apply(app, null)
                    .findViewById(app.getResources().getIdentifier("progressTv", "id", pkg()));
            assertEquals("\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", text.getText().toString());
            assertEquals(pkg() + ".DownloadFileService", stoppedService());
            // A failed download must not start the installer.
            assertNull(android.getNextStartedActivity());
        }
    }

    @Test
    public void tappingTheNotificationCancelsTheDownload() throws Throwable {
        // /slow.apk keeps the download running while the notification is tapped.
        answerUpdate("/slow.apk", md5(APK), DialogInterface.BUTTON_POSITIVE);
        await(() -> notification() != null);

        notification().contentIntent.send();
        idle();
        assertNull(notification());
        assertEquals(pkg() + ".DownloadFileService", stoppedService());
        // Lets the server finish sending; the sleep and idle give any late callback a chance to
        // start an installer, which must not happen.
        release.countDown();
        Thread.sleep(300);
        idle();
        assertNull(android.getNextStartedActivity());
    }

    @Test
    public void laterCallsAndServiceAnswersOneAndTwo() throws Throwable {
        assertEquals(0, answerUpdate("/slow.apk", md5(APK), DialogInterface.BUTTON_POSITIVE));
        // A second call while the download runs returns -1.
        assertEquals(-1, startDownLoadUrl("/slow.apk", md5(APK)));

        game = startGame().get();
        answerUpdate("/slow.apk", md5(APK), DialogInterface.BUTTON_POSITIVE);
        assertEquals("已经在下载", ShadowToast.getTextOfLatestToast());

        // With the card removed, a fresh service host and activity answer the accepted dialog with
        // the no-card dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ServiceHost.register();
        game = startGame().get();
        answerUpdate("/slow.apk", md5(APK), DialogInterface.BUTTON_POSITIVE);
        assertEquals("没有外接sdcard,无法更新", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The notification's cancel, so that the running download ends with this test.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.ES_Update_Notify").putExtra("Type", "Canncel"));
        idle();
    }

    @Test
    public void cancelInTheDialogStartsNothing() throws Throwable {
        // After Cancel, no service starts and a later call returns 0 again, so a cancelled dialog
        // does not leave a download marked as running.
        assertEquals(0, answerUpdate("/app.apk", md5(APK), DialogInterface.BUTTON_NEGATIVE));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(android.getNextStartedService());
        assertEquals(0, startDownLoadUrl("/app.apk", md5(APK)));
    }

    @Test
    public void clearApkEmptiesTheApkFolderAndKeepsIt() throws Throwable {
        File apkDir = new File(folder.getRoot(), "APK");
        new File(apkDir, "old").mkdirs();
        Files.write(new File(apkDir, "old/app.apk").toPath(), APK);
        Files.write(new File(apkDir, "app.apk").toPath(), APK);

        // ClearAPK takes the root folder and works on its APK subfolder, removing nested folders
        // too while keeping APK itself.
        call(game, "ClearAPK", folder.getRoot().getPath());
        assertTrue(apkDir.isDirectory());
        assertEquals(0, apkDir.list().length);
    }
}
