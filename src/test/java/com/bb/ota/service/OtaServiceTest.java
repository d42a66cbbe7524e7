package com.bb.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.bb.ota.MyApplication;
import com.bb.ota.OtaTestBase;
import com.bb.ota.model.DBHelper;
import com.bb.ota.model.EUpdateState;
import com.bb.ota.model.EUpdateType;
import com.bb.ota.model.OtaDao;
import com.bb.ota.model.OtaTask;
import com.bb.ota.utils.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public class OtaServiceTest extends OtaTestBase {

    private static OtaTask store(EUpdateType type, String latestVersion, EUpdateState state) {
        OtaTask task = task(type);
        task.setLatestVersion(latestVersion);
        task.setState(state);
        OtaDao.getInstance().saveOtaTask(task);
        return task;
    }

    @Test
    public void createResetsTasksWhoseVersionIsReached() throws Exception {
        ShadowBuild.setVersionIncremental("10");
        File file = tmp.newFile();
        OtaTask firmware = store(EUpdateType.BTV_FIRMWARE, "9", EUpdateState.INSTALLING);
        firmware.setInstallFailedCount(2);
        firmware.setReceivedBytes(5);
        firmware.setLocalFilePath(file.getPath());
        OtaDao.getInstance().saveOtaTask(firmware);
        store(EUpdateType.BTV_OTAMAIN, "9999", EUpdateState.FINISHED);
        store(EUpdateType.BTV_SCRIPT, "4", EUpdateState.DOWNLOAD_SUCCESS);

        Robolectric.buildService(OtaService.class).create();

        firmware = task(EUpdateType.BTV_FIRMWARE);
        assertEquals(EUpdateState.DEFAULT, firmware.getState());
        assertEquals(0, firmware.getInstallFailedCount());
        assertEquals(0, firmware.getReceivedBytes());
        assertFalse(file.exists());
        assertEquals(EUpdateState.DEFAULT, state(EUpdateType.BTV_OTAMAIN));
        assertEquals(EUpdateState.DOWNLOAD_SUCCESS, state(EUpdateType.BTV_SCRIPT));
        try (Cursor cursor = DBHelper.getInstance(MyApplication.getInstance()).getReadableDatabase()
                .rawQuery("SELECT value FROM " + DBHelper.TABLE_INFO + " WHERE name = ?", new String[]{"update"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals("1", cursor.getString(0));
        }
    }

    @Test
    public void autoCheckStoresProfileAndRunsBothCheckers() throws Exception {
        addPackage(EUpdateType.BTV_SCRIPT, 3, "SILENT", "echo done\n");
        addPackage(EUpdateType.BTV_OTAMAIN, 10008, "SILENT", "installed already");
        startService(OtaService.ACTION_AUTO_CHECK);
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.FINISHED
                && state(EUpdateType.BTV_LAUNCHER).isFinalState() && state(EUpdateType.BTV_OTAMAIN).isFinalState());
        assertEquals("sample value", MyApplication.getInstance().getSp().getString("SAMPLE_NAME", null));
        assertEquals("3", OtaHelper.getCurrentVersion(MyApplication.getInstance(), EUpdateType.BTV_SCRIPT));
        assertEquals("update 3", task(EUpdateType.BTV_SCRIPT).getUpdateDesc());
        assertEquals(EUpdateState.UP_TO_DATE, state(EUpdateType.BTV_LAUNCHER));
        assertEquals(EUpdateState.UP_TO_DATE, state(EUpdateType.BTV_OTAMAIN));
    }

    @Test
    public void failedProfileFetchStillStartsTheChecks() throws Exception {
        Files.delete(folder.resolve("profile.txt"));
        addPackage(EUpdateType.BTV_SCRIPT, 3, "SILENT", "echo done\n");
        startService(OtaService.ACTION_AUTO_CHECK);
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.FINISHED);
        assertFalse(Constant.OTA_PROFILE_SYNC_FLAG);
    }

    @Test
    public void intentWithoutActionIsIgnoredAndCheckIntentStartsTheChecks() throws Exception {
        addPackage(EUpdateType.BTV_SCRIPT, 3, "SILENT", "echo done\n");
        startService(null).withIntent(new Intent(OtaService.ACTION_CHECK)).startCommand(0, 2);
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.FINISHED);
    }

    @Test
    public void binderUpgradeIsRefusedWhileBusyAndInstallsWhatWaits() throws Exception {
        addPackage(EUpdateType.BTV_SCRIPT, 3, "STANDARD", "echo done\n");
        OtaService service = startService(OtaService.ACTION_AUTO_CHECK).get();
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.DOWNLOAD_SUCCESS && state(EUpdateType.BTV_FIRMWARE).isFinalState());
        OtaService.OtaBinder binder = (OtaService.OtaBinder) service.onBind(new Intent());

        store(EUpdateType.BTV_FIRMWARE, null, EUpdateState.DOWNLOADING);
        assertFalse(binder.getService().requestUpgrade());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EUpdateState.DOWNLOAD_SUCCESS, state(EUpdateType.BTV_SCRIPT));

        store(EUpdateType.BTV_FIRMWARE, null, EUpdateState.UP_TO_DATE);
        assertTrue(binder.getService().requestUpgrade());
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.FINISHED);
    }

    @Test
    public void dconLineReachesTheServer() throws Exception {
        try (ServerSocket dcon = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            setting("DCON_PRO_PORT", String.valueOf(dcon.getLocalPort()));
            Settings.Secure.putString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
            startService(OtaService.ACTION_AUTO_CHECK);
            settle(() -> !OtaDao.getInstance().getAllOtaTasks().isEmpty());
            dcon.setSoTimeout(20000);
            try (Socket socket = dcon.accept()) {
                assertEquals("androidId=device-1 version=1.0.8",
                        new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            }
        }
    }

    @Test
    public void appInstallResultsReachTheTaskUntilDestroy() throws Exception {
        addPackage(EUpdateType.BTV_LAUNCHER, 2, "SILENT", "apk");
        ServiceController<OtaService> controller = startService(OtaService.ACTION_AUTO_CHECK);
        MyApplication app = MyApplication.getInstance();
        Intent result = new Intent(PackageInstallManager.ACTION_INSTALL_RESULT).setPackage(app.getPackageName());
        settle(() -> PendingIntent.getBroadcast(app, EUpdateType.BTV_LAUNCHER.ordinal(), result,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null);
        PendingIntent sender = PendingIntent.getBroadcast(app, EUpdateType.BTV_LAUNCHER.ordinal(), result,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertEquals(EUpdateState.INSTALLING, state(EUpdateType.BTV_LAUNCHER));

        Intent confirm = new Intent("confirm.install");
        sender.send(app, 0, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirm.install", shadowOf(app).getNextStartedActivity().getAction());

        sender.send(app, 0, status(PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        shadowOf(Looper.getMainLooper()).idle();
        OtaTask launcher = task(EUpdateType.BTV_LAUNCHER);
        assertEquals(EUpdateState.INSTALL_FAILED, launcher.getState());
        assertEquals(1, launcher.getInstallFailedCount());
        assertEquals("no space", launcher.getMessage());

        sender.send(app, 0, status(PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EUpdateState.FINISHED, state(EUpdateType.BTV_LAUNCHER));

        controller.destroy();
        sender.send(app, 0, status(PackageInstaller.STATUS_FAILURE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EUpdateState.FINISHED, state(EUpdateType.BTV_LAUNCHER));
    }

    private static Intent status(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }
}
