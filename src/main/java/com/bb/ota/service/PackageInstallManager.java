/*
 * Registers a receiver for the broadcast that OtaAutoCheck's install sessions are committed with,
 * and turns each result into the stored task's final state. When a result asks for the user's
 * confirmation, the installer's own activity is started and nothing is saved. Success is saved as
 * FINISHED and any failure as INSTALL_FAILED. Call onDestroy on the same object to unregister.
 */
package com.bb.ota.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.bb.ota.model.EUpdateState;
import com.bb.ota.model.EUpdateType;
import com.bb.ota.model.OtaDao;
import com.bb.ota.model.OtaTask;

import timber.log.Timber;

/**
 * Receives the results of the app install sessions that OtaAutoCheck commits.
 */
public class PackageInstallManager {
    /**
     * Used both by the IntentFilter and by the intent that installApp commits with, so both sides
     * must use these constants.
     */
    public static final String ACTION_INSTALL_RESULT = "com.bb.ota.action.INSTALL_RESULT";
    public static final String EXTRA_UPDATE_TYPE = "update_type";

    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onInstallResult(intent);
        }
    };

    public PackageInstallManager(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_RESULT);
        // From Android 13, a receiver registered at runtime must say whether it is exported;
        // NOT_EXPORTED means only this app can deliver the action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void onDestroy() {
        context.unregisterReceiver(receiver);
    }

    private void onInstallResult(Intent intent) {
        // An intent with this action but no session status is ignored.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            return; // no session result
        }
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The installer needs confirmation. Its activity is started from outside an Activity,
        // which is why NEW_TASK is added, and the task stays INSTALLING until a final result
        // arrives.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // installApp sets the type name; valueOf throws if the name is missing or unknown.
        OtaTask task = OtaDao.getInstance().getOtaTask(EUpdateType.valueOf(intent.getStringExtra(EXTRA_UPDATE_TYPE)));
        if (status == PackageInstaller.STATUS_SUCCESS) {
            task.setState(EUpdateState.FINISHED);
        } else {
            task.setState(EUpdateState.INSTALL_FAILED);
            // Each failure status adds one to the count, and the installer's message, which may be
            // null, replaces the task's message.
            task.setInstallFailedCount(task.getInstallFailedCount() + 1);
            task.setMessage(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
        Timber.i("%s install result %d: %s", task.getUpdateType(), status, task.getState());
        OtaDao.getInstance().saveOtaTask(task);
    }
}
