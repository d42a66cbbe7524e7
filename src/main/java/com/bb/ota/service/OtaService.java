/*
 * Runs the OTA update checks as a started and bound Android service. On creation it compares each
 * stored OtaTask with the version now installed and resets tasks whose version has already been
 * reached. An AUTO_CHECK start fetches a remote profile into shared preferences, unless
 * Constant.OTA_PROFILE_SYNC_FLAG is already set. It then starts two OtaAutoCheck groups and a
 * DconAutoTask, each created only once. A CHECK start, or a bound client calling requestUpgrade,
 * asks both groups to upgrade, or first starts them if they do not exist yet.
 */
package com.bb.ota.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.bb.ota.MyApplication;
import com.bb.ota.api.OtaApiService;
import com.bb.ota.api.model.OtaProfileItem;
import com.bb.ota.log.test.DconAutoTask;
import com.bb.ota.model.DBHelper;
import com.bb.ota.model.EUpdateType;
import com.bb.ota.model.OtaDao;
import com.bb.ota.model.OtaTask;
import com.bb.ota.utils.Constant;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class OtaService extends Service {
    public static final String ACTION_AUTO_CHECK = "com.bb.ota.action.AUTO_CHECK";
    public static final String ACTION_CHECK = "com.bb.ota.action.CHECK";
    private static final String TAG = OtaService.class.getCanonicalName();

    private OtaBinder otaBinder;
    private OtaAutoCheck mainAutoCheck;
    private OtaAutoCheck bgAutoCheck;
    private DconAutoTask mDconAutoTask;
    private SharedPreferences mSp;
    private PackageInstallManager mPackageInstallManager;


    /**
     * Lets clients bound in the same process get this service instance directly and call
     * requestUpgrade on it.
     */
    public class OtaBinder extends Binder {
        public OtaService getService() {
            return OtaService.this;
        }
    }

    private Context context;

    @Override
    public IBinder onBind(Intent arg0) {
        return otaBinder;
    }

    public void onCreate() {
        super.onCreate();
        // Must be set before checkInstalled, because the firmware branch there passes context to
        // DBHelper.
        context = this;
        //查询安装包是否安装过升级
        checkInstalled();
        otaBinder = new OtaBinder();
        mPackageInstallManager = new PackageInstallManager(this);
    }

    public void onDestroy() {
        super.onDestroy();
        if (mPackageInstallManager != null) {
            mPackageInstallManager.onDestroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        if (intent == null)    // 服务被系统重启时 intent 可能为 null
            return START_STICKY;
        String action = intent.getAction();
        Log.i(TAG, "get a start cmd :" + action);
        // The data extra is only logged; no branch uses it.
        String ota = intent.getStringExtra("data");
        Log.d(TAG, "onStartCommand: ota ==" + ota);
        // The two checks are independent, so one intent runs at most the branch that matches its
        // action.
        if (ACTION_AUTO_CHECK.equals(action))
            startAutoCheck();
        if (ACTION_CHECK.equals(action))
            requestUpgrade();
        // Sticky restarts bring a null intent, which the guard above turns into a no-op.
        return Service.START_STICKY;
    }

    /**
     * Both the success and the error callbacks end in start(), so the checkers run even when the
     * profile fetch fails. The flag is set only on success, so a failed fetch is tried again on
     * the next AUTO_CHECK.
     */
    private synchronized void startAutoCheck() {
        if (!Constant.OTA_PROFILE_SYNC_FLAG) {
            OtaApiService.getInstance().rxProfile()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ret -> {
                        // Set before the result is checked, so a response with no items still
                        // counts as synced.
                        Constant.OTA_PROFILE_SYNC_FLAG = true;
                        if (ret != null && ret.getResult() != null) {
                            SharedPreferences sharedPreferences = MyApplication.getInstance().getSp();
                            for (OtaProfileItem item : ret.getResult()) {
                                // Each item is applied on its own, so when a config name repeats,
                                // the last value wins.
                                sharedPreferences.edit().putString(item.getConfigName(), item.getConfigValue()).apply();
                            }
                        }

                        start();
                    }, error -> {
                        Timber.e(error, "get ota profile error");
                        start();
                    });
        } else
            start();
    }

    /**
     * The null checks make repeated calls start nothing twice. Looper.myLooper() is the main
     * looper on both paths, because onStartCommand and the Rx callbacks observed on the main
     * thread both run there.
     */
    private void start() {
        if (mainAutoCheck == null) {
            mainAutoCheck = new OtaAutoCheck(context, "main", Looper.myLooper());
            mainAutoCheck.addTasks(EUpdateType.BTV_FIRMWARE, EUpdateType.BTV_LAUNCHER);
            mainAutoCheck.start();
        }
        if (bgAutoCheck == null) {
            bgAutoCheck = new OtaAutoCheck(context, "bg", Looper.myLooper());
            bgAutoCheck.addTasks(EUpdateType.BTV_OTAMAIN, EUpdateType.BTV_SCRIPT, EUpdateType.BTV_OTABACK);
            bgAutoCheck.start();
        }
        if (mDconAutoTask == null) {
            mDconAutoTask = new DconAutoTask("dcon");
            mDconAutoTask.start();
        }
    }

    /**
     * 检查OTA是否已经安装过，若安装了，则更新一些信息
     */
    private void checkInstalled() {
        // A null list means there is nothing to reconcile, so onCreate carries on.
        final List<OtaTask> otaTaskList = OtaDao.getInstance().getAllOtaTasks();
        if (otaTaskList == null) {
            return;
        }
        for (OtaTask task : otaTaskList) {
            final String mCurrentVersion = OtaHelper.getCurrentVersion(this, task.getUpdateType());
            // Tasks with no installed version or no saved target version are left unchanged.
            if (mCurrentVersion == null || task.getLatestVersion() == null) {
                continue;
            }
            // Versions are compared as integers, for example 10 >= 9.
            if (task.getUpdateType() == EUpdateType.BTV_FIRMWARE && Integer.parseInt(mCurrentVersion) >= Integer.parseInt(task.getLatestVersion())) {
                // Firmware that has reached its target also gets a DBHelper record update before
                // the generic reset below. Both version strings must be decimal numbers, or the
                // parse throws.
                DBHelper.getInstance(context).updateInfo("1", "update");
            }
            if (Long.parseLong(mCurrentVersion) >= Long.parseLong(task.getLatestVersion())) { // 当前版本大于等于任务中保存的版本时，重置升级状态
                Timber.i("%s has installed success,reset", task.getUpdateType());
                OtaHelper.resetOtaTask(task);
            }
        }

    }

    /**
     * If either group is missing, this only starts auto-checking and returns true without
     * requesting. Otherwise && short-circuits, so the bg group is not asked when the main group
     * returns false.
     */
    public boolean requestUpgrade() {
        if (mainAutoCheck == null || bgAutoCheck == null) {
            startAutoCheck();
            return true;
        }
        return mainAutoCheck.requestUpgrade() && bgAutoCheck.requestUpgrade();
    }
}
