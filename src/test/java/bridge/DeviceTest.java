/*
 * Each test starts MainActivity and clears the log, then sets what Robolectric's shadows report
 * (telephony, Wi-Fi, StatFs, storage state) and checks that the bridge methods, called by name,
 * return it. The asset tests copy the app's bundled files into a temporary folder and compare the
 * bytes, and the TalkingData test compares the calls logged under that tag.
 */
package bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the device and the app report, asset copy, viewer, TalkingData. */
public class DeviceTest extends BridgeCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Activity game;

    @Before
    public void start() throws Throwable {
        game = startGame().get();
        ShadowLog.clear();
    }

    @Test
    public void deviceIdsAreWhatTheDeviceReports() throws Throwable {
        TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setSimSerialNumber("89860000000000000001");
        shadowOf(phone).setSubscriberId("460000000000001");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        // The Wi-Fi info has to be set on the WifiManager as its connection info, or
        // GetDeviceMacID has nothing to read.
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        assertEquals("860000000000001", call(game, "GetDeviceId"));
        assertEquals("89860000000000000001", call(game, "GetIccId"));
        assertEquals("460000000000001", call(game, "GetImsi"));
        assertEquals("02:11:22:33:44:55", call(game, "GetDeviceMacID"));
    }

    @Test
    public void freeSpaceIsTheDataPartitionsAndTheCardIsThereOnlyWhenMounted() throws Throwable {
        // The arguments are total, free and available blocks. Robolectric's StatFs block size is
        // 4096, so the expected 4,096,000,000 bytes comes from the available count, not the free
        // count; the value is beyond int range, so a long is expected.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_500_000, 1_000_000);
        assertEquals(4096L * 1_000_000, call(game, "GetSdCardFreeSize"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(1, call(game, "ExistSDCard"));
        // Read-only media does not count as a card: only MEDIA_MOUNTED gives 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(0, call(game, "ExistSDCard"));
    }

    @Test
    public void versionAndMetaDataComeFromTheFlavoursManifest() throws Throwable {
        assertEquals("1.0.0-1", call(game, "GetVersion"));
        assertEquals(channelId(), call(game, "GetMetaData", isVelleNex() ? "com.ww.channelid" : "com.channelid"));
        // A key missing from the manifest gives null, not an exception.
        assertNull(call(game, "GetMetaData", "no.such.key"));
    }

    @Test
    public void copyAssetsWritesTheAssetAndReportsToTheObject() throws Throwable {
        File dest = new File(folder.getRoot(), "a/b/copy.txt");
        // The folders a/b do not exist beforehand, so the copy has to create them.
        call(game, "CopyAssets", "copy_me.txt", dest.getPath(), "Copier");
        // The result comes back through the main looper, so await idles it until the message
        // arrives.
        await(() -> !unity().isEmpty());

        assertEquals(Arrays.asList("Copier.CopyFileProgress 1.01"), unity());
        try (InputStream asset = game.getAssets().open("copy_me.txt")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(dest.toPath()));
        }
    }

    @Test
    public void aListOfAssetsIsCopiedIntoTheFolderEachUnderItsName() throws Throwable {
        String[] assets = {"copy_me.txt", "copy_me_too.txt"};
        // CopyThread is looked up in the flavour's package by reflection, and run is called on the
        // test thread, so the copy is finished when run returns.
        Runnable copy = (Runnable) appClass("CopyThread").getConstructor(String[].class, String.class, Handler.class)
                .newInstance(assets, folder.getRoot().getPath(), new Handler(Looper.getMainLooper()));
        copy.run();
        for (String name : assets) {
            try (InputStream asset = game.getAssets().open(name)) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
            }
        }
    }

    @Test
    public void installOpensAViewerForTheFile() throws Throwable {
        // The file need not exist; only the started viewer intent is checked.
        call(game, "Install", "/sdcard/game/APK/app.apk", "application/vnd.android.package-archive");
        Intent viewer = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/game/APK/app.apk")), viewer.getData());
        assertEquals("application/vnd.android.package-archive", viewer.getType());
    }

    @Test
    public void talkingDataGetsEachCallAndOnlyTheTenCustomEvents() throws Throwable {
        call(game, "_aInit", "app1", "ch1");
        call(game, "_aOnRegister", "acc1");
        call(game, "_aOnLogin", "acc1");
        call(game, "_aOnCreateRole", "Hero");
        // 600 is passed as an Integer so that reflection can unbox it into an int parameter.
        call(game, "_aOnPay", "t1", "gem", 600, "CNY", "alipay");
        // Ids 0 and 11 log nothing, while 1 and 10 log their own event, so the expected list has
        // exactly two custom entries.
        for (int id : new int[] {0, 1, 10, 11}) {
            call(game, "_aOnCustEvent", id);
        }
        assertEquals(Arrays.asList("init app1 ch1", "onRegister acc1", "onLogin acc1", "onCreateRole Hero",
                "onPay t1 gem 600 CNY alipay", "onCustEvent1", "onCustEvent10"), logged("TalkingData"));
    }
}
