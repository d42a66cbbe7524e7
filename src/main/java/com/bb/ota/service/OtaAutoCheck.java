/*
 * Moves each update type through states stored in its OtaTask: check, then download with an MD5
 * check, then install. Each step saves its new state first, runs its blocking work on
 * Schedulers.io(), and returns results to the given looper, where the next step starts. CHECKING,
 * DOWNLOADING and INSTALLING mark a task as busy, so checkAll skips it and requestUpgrade refuses
 * to run. App installs finish elsewhere: PackageInstallManager sets their final state from the
 * session result. Call addTasks before start, because the check loop reads the same list on the
 * looper.
 */
package com.bb.ota.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.os.RecoverySystem;

import com.bb.ota.MyApplication;
import com.bb.ota.api.OtaApiService;
import com.bb.ota.api.model.UpdateDesc;
import com.bb.ota.api.model.UpdateInfo;
import com.bb.ota.model.EUpdateMethod;
import com.bb.ota.model.EUpdateState;
import com.bb.ota.model.EUpdateType;
import com.bb.ota.model.OtaDao;
import com.bb.ota.model.OtaTask;
import com.bb.ota.utils.MD5Utils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Emitter;
import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * One checker of the service. On its looper it checks each of its update types at once and then on
 * an interval, keeps one OtaTask per type, downloads, verifies and installs by update method and
 * type. Network and file work run on Schedulers.io(); results come back on the looper.
 */
public class OtaAutoCheck {
    /**
     * Four hours from the end of one checkAll to the next; the asynchronous work that checkAll
     * starts does not delay this timer.
     */
    private static final long CHECK_INTERVAL_MS = TimeUnit.HOURS.toMillis(4);
    private static final int TIMEOUT_MS = 15000;
    private static final int BUFFER_SIZE = 64 * 1024;

    private final Context context;
    private final String name;
    private final Handler handler;
    /**
     * Both the handler and this scheduler are bound to the same looper, so checkRunnable and every
     * subscriber callback run one at a time on that thread.
     */
    private final Scheduler looperScheduler;
    private final List<EUpdateType> updateTypes = new ArrayList<>();
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkAll();
            // The runnable reposts itself, so checks repeat for as long as the looper runs; each
            // call to start() posts one more such loop.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public OtaAutoCheck(Context context, String name, Looper looper) {
        this.context = context;
        this.name = name;
        handler = new Handler(looper);
        looperScheduler = AndroidSchedulers.from(looper);
    }

    public void addTasks(EUpdateType... types) {
        updateTypes.addAll(Arrays.asList(types));
    }

    public void start() {
        handler.post(checkRunnable);
    }

    /**
     * False while one of the tasks is checking, downloading or installing. Otherwise installs each
     * downloaded task, or checks again at once where none is downloaded.
     */
    public boolean requestUpgrade() {
        // Tasks are collected first, so nothing is installed unless no task at all is busy.
        List<OtaTask> tasks = new ArrayList<>();
        for (EUpdateType type : updateTypes) {
            OtaTask task = OtaDao.getInstance().getOtaTask(type);
            // A single busy task returns false before any install starts; for example, a firmware
            // task in DOWNLOADING blocks a launcher task that is in DOWNLOAD_SUCCESS.
            if (isBusy(task)) {
                return false;
            }
            tasks.add(task);
        }
        boolean installing = false;
        for (OtaTask task : tasks) {
            if (task.getState() == EUpdateState.DOWNLOAD_SUCCESS) {
                install(task);
                installing = true;
            }
        }
        // When no task was ready to install, the request becomes an immediate check of the idle
        // tasks instead of waiting for the timer.
        if (!installing) {
            checkAll();
        }
        return true;
    }

    /**
     * These are the states saved just before asynchronous work starts; the result of that work
     * moves the task out of them.
     */
    private static boolean isBusy(OtaTask task) {
        EUpdateState state = task.getState();
        return state == EUpdateState.CHECKING || state == EUpdateState.DOWNLOADING || state == EUpdateState.INSTALLING;
    }

    private void checkAll() {
        for (EUpdateType type : updateTypes) {
            OtaTask task = OtaDao.getInstance().getOtaTask(type);
            // Busy tasks are skipped; every other state, including failed and finished ones, is
            // checked again.
            if (!isBusy(task)) {
                check(task);
            }
        }
    }

    /**
     * Logs the transition and persists it at once, so the stored state shows a step before that
     * step's asynchronous work begins.
     */
    private void save(OtaTask task, EUpdateState state) {
        Timber.i("%s: %s %s", name, task.getUpdateType(), state);
        task.setState(state);
        OtaDao.getInstance().saveOtaTask(task);
    }

    private void check(OtaTask task) {
        EUpdateType type = task.getUpdateType();
        // Stored on the task before the request so the server compares against the version read
        // now; a null (unknown) version drops the version parameter.
        String currentVersion = OtaHelper.getCurrentVersion(context, type);
        task.setCurrentVersion(currentVersion);
        save(task, EUpdateState.CHECKING);
        // A null response, such as one from an empty body, is treated like an answer with no
        // result and ends in UP_TO_DATE.
        OtaApiService.getInstance().rxCheckUpdate(type.getTypeName(), currentVersion)
                .subscribeOn(Schedulers.io())
                .observeOn(looperScheduler)
                .subscribe(ret -> onChecked(task, ret == null ? null : ret.getResult()), error -> {
                    Timber.e(error, "%s: check of %s failed", name, type);
                    task.setMessage(error.getMessage());
                    save(task, EUpdateState.CHECK_FAILED);
                });
    }

    private void onChecked(OtaTask task, UpdateInfo info) {
        // No result means no newer version; the update fields from an earlier check stay on the
        // task unchanged.
        if (info == null) {
            save(task, EUpdateState.UP_TO_DATE);
            return;
        }
        task.setUpdateId(info.getUpdateId());
        task.setLatestVersion(info.getLatestVersion());
        task.setUrl(info.getUrl());
        task.setMd5(info.getMd5());
        task.setTotalBytes(info.getSize());
        task.setUpdateMethod(info.getUpdateMethod());
        task.setUpdateDesc(describe(info.getUpdateDescs()));
        // NEED_UPDATE is saved before any download starts, so a CHECKONLY update stays in this
        // state.
        save(task, EUpdateState.NEED_UPDATE);
        if (info.getUpdateMethod() != EUpdateMethod.CHECKONLY) {
            download(task);
        }
    }

    /**
     * The description in the device's language, else the first one.
     */
    private static String describe(List<UpdateDesc> descs) {
        // Null for a missing or empty list.
        if (descs == null || descs.isEmpty()) {
            return null;
        }
        for (UpdateDesc desc : descs) {
            // Compares the bare language code, such as "en" for an English locale, with each
            // entry; the first match wins.
            if (Locale.getDefault().getLanguage().equals(desc.getLanguge())) {
                return desc.getDescription();
            }
        }
        // When no entry matches the device language, the first entry is used, whatever its
        // language.
        return descs.get(0).getDescription();
    }

    private void download(OtaTask task) {
        // One file per type under files/ota, such as files/ota/BTV_LAUNCHER, so a new download of
        // the same type overwrites the previous one.
        File file = new File(context.getFilesDir(), "ota/" + task.getUpdateType().name());
        String url = task.getUrl();
        String md5 = task.getMd5();
        task.setLocalFilePath(file.getPath());
        // Progress restarts at zero because the download always fetches the whole file again.
        task.setReceivedBytes(0);
        save(task, EUpdateState.DOWNLOADING);
        // Emits the running byte count after each chunk and completes only after the MD5 matches.
        // LATEST backpressure keeps only the newest count when the looper falls behind.
        Observable.<Long>create(emitter -> {
            try {
                fetch(url, file, emitter);
                // The comparison ignores case, so an upper-case hex digest from the server still
                // matches.
                if (!StringUtils.equalsIgnoreCase(md5, MD5Utils.fileMD5(file))) {
                    throw new IOException("MD5 mismatch of " + url);
                }
                emitter.onCompleted();
            } catch (Exception e) {
                // Any exception, including the MD5 mismatch, goes to onError and ends as
                // DOWNLOAD_FAILED.
                emitter.onError(e);
            }
        }, Emitter.BackpressureMode.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(looperScheduler)
                .subscribe(received -> {
                    // Each progress count is saved without a state change or log line; a 1 MiB
                    // file read in 64 KiB chunks gives at least 16 saves.
                    task.setReceivedBytes(received);
                    OtaDao.getInstance().saveOtaTask(task);
                }, error -> {
                    Timber.e(error, "%s: download of %s failed", name, task.getUpdateType());
                    // Failure counts add up across attempts; OtaHelper.resetOtaTask sets them back
                    // to zero.
                    task.setDownloadFailedCount(task.getDownloadFailedCount() + 1);
                    task.setMessage(error.getMessage());
                    save(task, EUpdateState.DOWNLOAD_FAILED);
                }, () -> {
                    save(task, EUpdateState.DOWNLOAD_SUCCESS);
                    // SILENT and FORCE updates install at once; any other method stays in
                    // DOWNLOAD_SUCCESS until requestUpgrade installs it.
                    if (task.getUpdateMethod() == EUpdateMethod.SILENT || task.getUpdateMethod() == EUpdateMethod.FORCE) {
                        install(task);
                    }
                });
    }

    private static void fetch(String url, File file, Emitter<Long> emitter) throws IOException {
        // Creates files/ota on first use. The result is ignored, and any failure surfaces when the
        // FileOutputStream opens.
        file.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // The HTTP status is not checked here: an error status makes getInputStream throw, and an
        // unexpected body fails the MD5 check.
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long received = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                received += len;
                emitter.onNext(received);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Firmware goes to recovery and an app to PackageInstaller, whose result PackageInstallManager
     * takes; the script runs here with sh, and exit code 0 finishes it.
     */
    private void install(OtaTask task) {
        EUpdateType type = task.getUpdateType();
        // Uses the path saved by download(), so a task must have been downloaded before it can be
        // installed.
        File file = new File(task.getLocalFilePath());
        // INSTALLING makes the task busy; for apps it is changed later by PackageInstallManager,
        // and for scripts by the subscriber below.
        save(task, EUpdateState.INSTALLING);
        Observable.fromCallable(() -> {
            switch (type) {
                case BTV_FIRMWARE:
                    // installPackage reboots the device into recovery to apply the file; an
                    // IOException goes to installFailed.
                    RecoverySystem.installPackage(context, file);
                    return 0;
                case BTV_SCRIPT:
                    return new ProcessBuilder("sh", file.getPath()).redirectErrorStream(true)
                            .redirectOutput(new File(file.getPath() + ".log")).start().waitFor();
                default:
                    installApp(type, file);
                    return 0;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(looperScheduler)
                .subscribe(exitCode -> {
                    // Firmware and apps return 0 only to show the hand-over worked; their final
                    // state comes from elsewhere, so only the script's result is handled here.
                    if (type != EUpdateType.BTV_SCRIPT) {
                        return;
                    }
                    if (exitCode == 0) {
                        // Stores the script's version so that getCurrentVersion reports it on the
                        // next check.
                        MyApplication.getInstance().getSp().edit()
                                .putString(OtaHelper.SP_SCRIPT_VERSION, task.getLatestVersion()).apply();
                        save(task, EUpdateState.FINISHED);
                    } else {
                        installFailed(task, "script exit code " + exitCode);
                    }
                }, error -> installFailed(task, error.getMessage()));
    }

    private void installFailed(OtaTask task, String reason) {
        Timber.e("%s: install of %s failed: %s", name, task.getUpdateType(), reason);
        // Used both for a non-zero script exit and for any exception from the three install paths,
        // such as an IOException while writing the session.
        task.setInstallFailedCount(task.getInstallFailedCount() + 1);
        task.setMessage(reason);
        save(task, EUpdateState.INSTALL_FAILED);
    }

    private void installApp(EUpdateType type, File file) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // A full install replaces the whole APK of the package set below.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to the type's package, so PackageInstaller fails an APK that belongs to
        // another package.
        params.setAppPackageName(type.getPackageName());
        try (PackageInstaller.Session session = installer.openSession(installer.createSession(params))) {
            // Writes the APK under the type's name, such as BTV_LAUNCHER, with its length given in
            // advance.
            try (OutputStream out = session.openWrite(type.name(), 0, file.length());
                 InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // fsync makes sure the written bytes reach storage before the commit.
                session.fsync(out);
            }
            // The intent targets this app's package so that the receiver registered by
            // PackageInstallManager gets it; the extra tells the receiver which task to finish.
            Intent intent = new Intent(PackageInstallManager.ACTION_INSTALL_RESULT)
                    .setPackage(context.getPackageName())
                    .putExtra(PackageInstallManager.EXTRA_UPDATE_TYPE, type.name());
            // The request code is the type's ordinal, so each type gets its own PendingIntent and
            // FLAG_UPDATE_CURRENT refreshes only that type's extras. FLAG_MUTABLE lets the
            // installer add its status extras.
            PendingIntent sender = PendingIntent.getBroadcast(context, type.ordinal(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // Returns at once and the outcome arrives later as the broadcast; try-with-resources
            // closes the session.
            session.commit(sender.getIntentSender());
        }
    }
}
