package com.bb.ota.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bb.ota.MyApplication;
import com.bb.ota.OtaTestBase;
import com.bb.ota.model.EUpdateState;
import com.bb.ota.model.EUpdateType;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OtaServiceTest extends OtaTestBase {

    private static OtaService startService(String action) {
        return Robolectric.buildService(OtaService.class, new Intent(action)).create().startCommand(0, 1).get();
    }

    @Test
    public void autoCheckFetchesProfileAndRunsTheScriptUpdate() throws Exception {
        addPackage(EUpdateType.BTV_SCRIPT, 3, "SILENT", "echo done\n");
        startService(OtaService.ACTION_AUTO_CHECK);
        settle(() -> state(EUpdateType.BTV_SCRIPT) == EUpdateState.FINISHED);
        assertEquals("sample value", MyApplication.getInstance().getSp().getString("SAMPLE_NAME", null));
        assertEquals("3", OtaHelper.getCurrentVersion(MyApplication.getInstance(), EUpdateType.BTV_SCRIPT));
        settle(() -> state(EUpdateType.BTV_LAUNCHER) == EUpdateState.UP_TO_DATE);
        System.out.println(task(EUpdateType.BTV_SCRIPT));
    }
}
