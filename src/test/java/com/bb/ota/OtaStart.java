package com.bb.ota;

import android.content.Intent;

import com.bb.ota.model.OtaDao;
import com.bb.ota.model.OtaTask;
import com.bb.ota.service.OtaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part under Robolectric. It points the settings at the stand-ins that
 * the README's start command runs, starts OtaService with ACTION_AUTO_CHECK, runs the main looper
 * until every check has settled and prints each stored OtaTask.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaStart {
    @Test
    public void start() throws Exception {
        OtaTestBase.setting("OTA_URL", "http://127.0.0.1:18080");
        OtaTestBase.setting("DCON_PRO_SERVER", "127.0.0.1");
        OtaTestBase.setting("DCON_PRO_PORT", "18081");
        Robolectric.buildService(OtaService.class, new Intent(OtaService.ACTION_AUTO_CHECK)).create().startCommand(0, 1);
        OtaTestBase.settle(() -> {
            for (OtaTask task : OtaDao.getInstance().getAllOtaTasks()) {
                if (task.getState() == null || !task.getState().isFinalState()) {
                    return false;
                }
            }
            return OtaDao.getInstance().getAllOtaTasks().size() == 5;
        });
        for (OtaTask task : OtaDao.getInstance().getAllOtaTasks()) {
            System.out.println(task.getUpdateType() + ": " + task.getState() + ", latest version " + task.getLatestVersion()
                    + ", message " + task.getMessage() + "\n  " + task);
        }
    }
}
