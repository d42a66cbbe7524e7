package com.bb.ota.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bb.ota.MyApplication;
import com.bb.ota.model.EUpdateState;
import com.bb.ota.model.EUpdateType;
import com.bb.ota.model.OtaDao;
import com.bb.ota.model.OtaTask;

import java.io.File;

public class OtaHelper {
    /** The preference that keeps the version of the script last run. */
    static final String SP_SCRIPT_VERSION = "script_version";

    /**
     * The installed version: the firmware's build number, an app's versionCode, the version of
     * the script last run; null when unknown.
     */
    public static String getCurrentVersion(Context context, EUpdateType type) {
        switch (type) {
            case BTV_FIRMWARE:
                return Build.VERSION.INCREMENTAL.matches("\\d+") ? Build.VERSION.INCREMENTAL : null;
            case BTV_SCRIPT:
                return MyApplication.getInstance().getSp().getString(SP_SCRIPT_VERSION, null);
            default:
                try {
                    return String.valueOf(context.getPackageManager().getPackageInfo(type.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
        }
    }

    /**
     * The task back to DEFAULT: counts and received bytes zero, its file deleted.
     */
    public static void resetOtaTask(OtaTask task) {
        task.setState(EUpdateState.DEFAULT);
        task.setDownloadFailedCount(0);
        task.setInstallFailedCount(0);
        task.setReceivedBytes(0);
        if (task.getLocalFilePath() != null) {
            new File(task.getLocalFilePath()).delete();
        }
        OtaDao.getInstance().saveOtaTask(task);
    }
}
