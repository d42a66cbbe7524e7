package com.bb.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.RecoverySystem;

import com.bb.ota.OtaTestBase;
import com.bb.ota.model.EUpdateState;
import com.bb.ota.model.EUpdateType;
import com.bb.ota.model.OtaTask;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Config(shadows = OtaAutoCheckTest.ShadowRecoverySystem.class)
public class OtaAutoCheckTest extends OtaTestBase {

    /** Stands in for the device's recovery: keeps the package it is handed. */
    @Implements(RecoverySystem.class)
    public static class ShadowRecoverySystem {
        static File installed;

        @Implementation
        protected static void installPackage(Context context, File packageFile) {
            installed = packageFile;
        }
    }

    @Test
    public void firmwareIsHandedToRecovery() throws Exception {
        ShadowRecoverySystem.installed = null;
        ShadowBuild.setVersionIncremental("5");
        addPackage(EUpdateType.BTV_FIRMWARE, 6, "FORCE", "firmware 6");
        startService(OtaService.ACTION_AUTO_CHECK);
        settle(() -> ShadowRecoverySystem.installed != null);
        OtaTask firmware = task(EUpdateType.BTV_FIRMWARE);
        assertEquals(EUpdateState.INSTALLING, firmware.getState());
        assertEquals("5", firmware.getCurrentVersion());
        assertEquals(firmware.getLocalFilePath(), ShadowRecoverySystem.installed.getPath());
        assertEquals("firmware 6", new String(Files.readAllBytes(ShadowRecoverySystem.installed.toPath()), StandardCharsets.UTF_8));
        assertEquals(10, firmware.getReceivedBytes());
    }

    @Test
    public void failingScriptIsInstallFailed() throws Exception {
        addPackage(EUpdateType.BTV_SCRIPT, 2, "SILENT", "exit 3\n");
        startService(OtaService.ACTION_AUTO_CHECK);
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.INSTALL_FAILED);
        OtaTask script = task(EUpdateType.BTV_SCRIPT);
        assertEquals(1, script.getInstallFailedCount());
        assertEquals("script exit code 3", script.getMessage());
        assertNull(OtaHelper.getCurrentVersion(null, EUpdateType.BTV_SCRIPT));
    }

    @Test
    public void checkOnlyDownloadsNothing() throws Exception {
        addPackage(EUpdateType.BTV_SCRIPT, 2, "CHECKONLY", "echo\n");
        startService(OtaService.ACTION_AUTO_CHECK);
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.NEED_UPDATE);
        OtaTask script = task(EUpdateType.BTV_SCRIPT);
        assertEquals("2", script.getLatestVersion());
        assertNull(script.getLocalFilePath());
    }

    @Test
    public void md5MismatchIsDownloadFailed() throws Exception {
        addPackage(EUpdateType.BTV_SCRIPT, 2, "SILENT", "echo\n");
        server.removeContext("/files/");
        server.createContext("/files/", exchange -> {
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("echo 2\n".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        startService(OtaService.ACTION_AUTO_CHECK);
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.DOWNLOAD_FAILED);
        OtaTask script = task(EUpdateType.BTV_SCRIPT);
        assertEquals(1, script.getDownloadFailedCount());
        assertTrue(script.getMessage().startsWith("MD5 mismatch"));
    }

    @Test
    public void serverErrorIsCheckFailed() throws Exception {
        setting("OTA_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing");
        startService(OtaService.ACTION_AUTO_CHECK);
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.CHECK_FAILED);
        assertTrue(task(EUpdateType.BTV_SCRIPT).getMessage().contains("404"));
    }
}
