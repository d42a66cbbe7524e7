/*
 * Collects app install, uninstall and upgrade events, queues them in memory and in preferences as
 * a JSON list, and reports each one with device and client fields through MetricSender. The
 * constructor reads the device fields and reloads any queued events. It then schedules one of two
 * things: a one-time scan of launchable apps recorded as INIT events, or, if an earlier run
 * already did that scan, a refresh of the package-to-label map plus a send of leftover events.
 * Scheduled work goes through one Handler. Each scheduling call first removes the pending copy of
 * its runnable, so repeated requests collapse into one run after the latest delay. addAppEvent
 * takes package changes, and onDestroy clears the Handler queue.
 */
package com.bb.ota.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bb.ota.service.UpdateConfigs;
import com.bb.ota.utils.NetworkUtils;
import com.bb.ota.utils.JsonUtils;
import com.bb.ota.utils.PreferenceUtils;
import com.bb.ota.utils.PackageUtils;
import com.bb.ota.utils.SignatureUtils;
import com.google.gson.reflect.TypeToken;
import com.uv.droid.time.TimeSource;
import com.peltalia.metric.sender.service.MetricSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

// 搜集应用的安装、卸载、升级事件并上报埋点数据
public class MetricData {
    /**
     * Strings written into the userEvent field; the AppEvent type-code constructor maps codes 0 to
     * 4 onto them.
     */
    private final String EVENT_INIT = "INIT";
    private final String EVENT_INSTALL = "INSTALL";
    private final String EVENT_UNINSTALL = "UNINSTALL";
    private final String EVENT_UPGRADE = "UPGRADE";
    private final String EVENT_CHANGED = "CHANGED";
    private final String EVENT_UNKNOWN = "UNKNOWN";

    /**
     * The first key marks that the one-time launcher scan has run; the second holds the pending
     * events as a JSON list of AppEvent.
     */
    private final String SP_KEY_METRIC_SENT_ALL_APPS = "metric_sent_all_apps";
    private final String SP_KEY_METRIC_DATA = "metric_data";
    /**
     * Gates Timber logging only; setDebugOn changes it after construction.
     */
    private boolean DBG = false;

    //埋点所需要的数据
    private String did; // 设备id
    private String language; // 语言
    private String brand; // 品牌
    private String model; // 型号
    private int sdk; // 安卓版本 SDK
    private String os; // 安卓版本 OS
    private int firmwareVersion; // 固件版本
    private String clientId; // 客户端(app)标识
    private int clientVersion; // 客户端(app)版本
    private String clientSignature; // 客户端(app)签名
    private String productKey;
    private Context mContext;
    /**
     * Events waiting to be sent, oldest first; filled from preferences, the scan and addAppEvent,
     * and emptied by the send runnable.
     */
    private List<AppEvent> apps = new ArrayList<AppEvent>();

    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so all posted
     * runnables run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Until this is true, addAppEvent queues events without scheduling a send.
     */
    private boolean mHadGetAllApps = false;
    private boolean mGettingAllAppsName;
    /**
     * Label cache, filled by scans and by install or upgrade events; uninstall events read it
     * because the package can no longer be queried.
     */
    private Map<String, String> packageNames = new HashMap<String, String>(); //    <应用包名，应用名称>

    public MetricData(Context context) {
        this.mContext = context;
        init();
    }

    private void init() {
        if (DBG) Timber.d("init start.");

        did = NetworkUtils.getDeviceId();
        brand = Build.BRAND;
        model = Build.MODEL;
        sdk = Build.VERSION.SDK_INT;
        os = Build.VERSION.RELEASE;
        productKey = Build.PRODUCT;

        try {
            // A missing or non-numeric firmware value makes parseInt throw, leaving -1 in the
            // reports.
            firmwareVersion = Integer.parseInt(UpdateConfigs.getValue(mContext, EUpdateType.BTV_FIRMWARE));
        } catch (Exception e) {
            firmwareVersion = -1;
        }

        clientId = "otaBTVB13";
        // Version code and signature of this client's own package, sent with every event.
        clientVersion = PackageUtils.getVersionCode(mContext, mContext.getPackageName());
        clientSignature = SignatureUtils.getSignature(mContext, mContext.getPackageName());
        language = getLanguage();

        metricDataInit();

        if (DBG) Timber.d("init end. did=%s, brand=%s, model=%s, sdk=%d, os=%s, firmwareVersion=%d, clientId=%s, clientVersion=%d, clientSignature=%s, language=%s", did, brand, model, sdk, os, firmwareVersion, clientId, clientVersion, clientSignature, language);
    }

    private void metricDataInit() {
        loadMetricDataFromSP();
        if (DBG) Timber.d("bootUpTime=%d", SystemClock.elapsedRealtime());
        //开机超过5分钟时1秒后执行，否则延迟1分钟
        int delay = SystemClock.elapsedRealtime() > 5 * 60 * 1000 ? 1000 : 60 * 1000;
        mHadGetAllApps = PreferenceUtils.load(SP_KEY_METRIC_SENT_ALL_APPS, false);
        if (!mHadGetAllApps) {
            getAllAppsPostDelay(delay);
        } else {
            //已上报过全部应用，只刷新应用名称
            getAllAppsNamePostDelay(delay);
            // Leftover events from an earlier run are sent after a minute; in the first-run branch
            // they go out with the scan's send instead.
            if (apps.size() > 0) sendMetricDataPostDelay(60 * 1000);
        }
    }

    private void getAllAppsNamePostDelay(int delay) {
        if (DBG) Timber.d("getAllAppsNamePostDelay delay = %d", delay);
        // Removing first keeps at most one pending refresh, timed from the latest call.
        handler.removeCallbacks(mGetAllAppsNameRunnable);
        handler.postDelayed(mGetAllAppsNameRunnable, delay);
    }

    private void getAllAppsPostDelay(int delay) {
        if (DBG) Timber.d("getAllAppsPostDelay delay = %d", delay);
        handler.removeCallbacks(mGetAllAppsRunnable);
        handler.postDelayed(mGetAllAppsRunnable, delay);
    }

    private void loadMetricDataFromSP() {
        String data = PreferenceUtils.load(SP_KEY_METRIC_DATA, "");
        // An empty string or a null parse result leaves apps unchanged; otherwise stored events
        // are appended after any already in memory.
        if (!TextUtils.isEmpty(data)) {
            List<AppEvent> mMetricData = JsonUtils.gson().fromJson(data, new TypeToken<List<AppEvent>>() {
            }.getType());
            if (mMetricData != null) {
                apps.addAll(mMetricData);
                if (DBG) Timber.d("loadMetricDataFromSP load data size=%d", mMetricData.size());
            }
        }
    }

    private Runnable mGetAllAppsRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked again because the runnable may have been posted before the scan
            // completed.
            if (!mHadGetAllApps) {
                addAllApps();
                mHadGetAllApps = true;
                // Persisted so later process starts take the name-refresh branch instead of
                // scanning again.
                PreferenceUtils.save(SP_KEY_METRIC_SENT_ALL_APPS, true);
            }
        }
    };
    //刷新<应用包名，应用名称>，供卸载事件使用
    private Runnable mGetAllAppsNameRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the refresh while one is marked as running.
            if (!mGettingAllAppsName) {
                mGettingAllAppsName = true;
                getAllAppsName();
                mGettingAllAppsName = false;
            }
        }
    };

    /**
     * Builds one INIT event per launcher entry whose package info resolves, so a package with two
     * launcher activities yields two events. The AppEvent constructor also fills packageNames.
     */
    private void addAllApps() {
        if (DBG) Timber.d("addAllApps start");
        List<AppEvent> initAllApps = new ArrayList<AppEvent>();
        //遍历所有可启动的app
        List<ResolveInfo> infos = PackageUtils.queryLauncherActivities(mContext);
        for (int index = 0; index < infos.size(); index++) {
            String packageName = infos.get(index).activityInfo.applicationInfo.packageName;
            PackageInfo packageInfo = PackageUtils.getPackageInfo(mContext, packageName);
            if (packageInfo != null) {
                AppEvent event = new AppEvent(EVENT_INIT,
                        packageName,
                        infos.get(index).loadLabel(mContext.getPackageManager()).toString(),
                        packageInfo.versionCode,
                        packageInfo.versionName,
                        (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                initAllApps.add(event);
            }
        }
        if (initAllApps.size() > 0) {
            // Stored before being queued in memory, so the events are still in preferences if the
            // process ends before the send.
            saveMetricDataToSP(initAllApps);
            apps.addAll(initAllApps);
            // Runs only when the scan found something; with an empty result no send is scheduled
            // here.
            sendMetricDataPostDelay(1000);
        }
        if (DBG) Timber.d("addAllApps end");
    }

    /**
     * Only refreshes the label cache; no events are created or sent.
     */
    private void getAllAppsName() {
        if (DBG) Timber.d("getAllAppsName start");
        //遍历所有可启动的app
        List<ResolveInfo> infos = PackageUtils.queryLauncherActivities(mContext);
        for (int index = 0; index < infos.size(); index++) {
            String packageName = infos.get(index).activityInfo.applicationInfo.packageName;
            PackageInfo packageInfo = PackageUtils.getPackageInfo(mContext, packageName);
            if (packageInfo != null) {
                packageNames.put(packageName, infos.get(index).loadLabel(mContext.getPackageManager()).toString());
            }
        }
        if (DBG) Timber.d("getAllAppsName end");
    }

    private Runnable mSendMetricDataRunnable = new Runnable() {
        @Override
        public void run() {
            // While productKey is empty or the network is down, the send retries every minute;
            // events stay in memory and in preferences meanwhile.
            if (TextUtils.isEmpty(productKey)) {
                sendMetricDataPostDelay(60 * 1000);
                if (DBG) Timber.d("mSendMetricDataRunnable productKey empty");
                return;
            } else if (!NetworkUtils.isAvailable(mContext)) {
                sendMetricDataPostDelay(60 * 1000);
                if (DBG) Timber.d("mSendMetricDataRunnable network not available");
                return;
            }
            // Removing from the head sends events in the order they were queued.
            while (apps.size() > 0) {
                AppEvent event = apps.remove(0);
                sendMetricData(event);
            }
            // The stored list is cleared only after the in-memory queue is empty.
            deleteMetricDataFromSP();
        }
    };

    private void deleteMetricDataFromSP() {
        if (DBG) Timber.d("deleteMetricDataFromSP");
        PreferenceUtils.save(SP_KEY_METRIC_DATA, "");
    }

    /**
     * Each event carries the device and client fields plus its own fields; a null signature is
     * sent as an empty string.
     */
    private void sendMetricData(AppEvent event) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("productKey", productKey);
        data.put("did", did);
        data.put("brand", brand);
        data.put("model", model);
        data.put("sdk", sdk);
        data.put("os", os);
        data.put("firmwareVersion", firmwareVersion);
        data.put("language", language);
        data.put("clientId", clientId);
        data.put("clientVersion", clientVersion);
        data.put("clientSignature", clientSignature == null ? "" : clientSignature);

        data.put("userEvent", event.getEventType());
        data.put("appPackageName", event.getPackageName());
        data.put("appName", event.getAppName());
        data.put("appVersionCode", event.getVersionCode());
        data.put("appVersionName", event.getVersionName());
        data.put("isSystemApp", event.isSystemApp());
        data.put("eventTimestamp", event.getTimestamp());

        // Hands the map to MetricSender under the "remote" target and this event name.
        MetricSender.put("remote", "ota_mrt_metric_app_action_message", data);
        if (DBG) Timber.d("sendMetricData packageName=%s, userEvent=%s", event.getPackageName(), event.getEventType());
    }

    private void sendMetricDataPostDelay(int delay) {
        if (DBG) Timber.d("sendMetricDataPostDelay delay = %d", delay);
        // A new request replaces any pending send, so bursts of events go out together one delay
        // after the latest.
        handler.removeCallbacks(mSendMetricDataRunnable);
        handler.postDelayed(mSendMetricDataRunnable, delay);
    }

    /**
     * Accepts only codes 1, 2 and 4. Example: type 3 returns at once, and no event is stored or
     * queued.
     */
    public void addAppEvent(int type, String packageName) {
        if (DBG) Timber.d("addAppEvent state=%d, packageName=%s", type, packageName);
        // 只处理 1:卸载 2:安装 4:升级
        if (type != 1
                && type != 2
                && type != 4) {
            if (DBG) Timber.d("addAppEvent not added or removed or upgrade, return it");
            return;
        }
        // Built right away, so install and upgrade read the package while it exists, and uninstall
        // reads the cached label.
        AppEvent event = new AppEvent(type, packageName);
        // Persisted before being queued, matching addAllApps.
        saveMetricDataToSP(event);
        apps.add(event);
        // Before the scan has run, the event waits in apps; the send scheduled by addAllApps
        // carries it too.
        if (!mHadGetAllApps) {
            if (DBG) Timber.d("addAppEvent wait for getAllApps");
            return;
        }
        // A one-second delay lets several close package changes share one send.
        sendMetricDataPostDelay(1000);
    }

    private String getLanguage() {
        // Only the language code of the default locale is reported, without country.
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * Read-modify-write of the stored JSON list: an empty string or a null parse result starts a
     * new one-element list; otherwise the event is appended and the whole list is written back.
     */
    private void saveMetricDataToSP(AppEvent event) {
        String data = PreferenceUtils.load(SP_KEY_METRIC_DATA, "");
        List<AppEvent> mDatas;
        if (!TextUtils.isEmpty(data)) {
            mDatas = JsonUtils.gson().fromJson(data, new TypeToken<List<AppEvent>>() {
            }.getType());
            if (mDatas != null) {
                mDatas.add(event);
                PreferenceUtils.save(SP_KEY_METRIC_DATA, JsonUtils.gson().toJson(mDatas, new TypeToken<List<AppEvent>>() {
                }.getType()));
            } else {
                mDatas = new ArrayList<AppEvent>();
                mDatas.add(event);
                PreferenceUtils.save(SP_KEY_METRIC_DATA, JsonUtils.gson().toJson(mDatas, new TypeToken<List<AppEvent>>() {
                }.getType()));
            }
        } else {
            mDatas = new ArrayList<AppEvent>();
            mDatas.add(event);
            PreferenceUtils.save(SP_KEY_METRIC_DATA, JsonUtils.gson().toJson(mDatas, new TypeToken<List<AppEvent>>() {
            }.getType()));
        }
    }

    /**
     * Same read-modify-write as the single-event version, appending the whole batch; with nothing
     * usable stored, the batch alone is written.
     */
    private void saveMetricDataToSP(List<AppEvent> events) {
        String data = PreferenceUtils.load(SP_KEY_METRIC_DATA, "");
        List<AppEvent> mDatas;
        if (!TextUtils.isEmpty(data)) {
            mDatas = JsonUtils.gson().fromJson(data, new TypeToken<List<AppEvent>>() {
            }.getType());
            if (mDatas != null) {
                mDatas.addAll(events);
                PreferenceUtils.save(SP_KEY_METRIC_DATA, JsonUtils.gson().toJson(mDatas, new TypeToken<List<AppEvent>>() {
                }.getType()));
            } else {
                PreferenceUtils.save(SP_KEY_METRIC_DATA, JsonUtils.gson().toJson(events, new TypeToken<List<AppEvent>>() {
                }.getType()));
            }
        } else {
            PreferenceUtils.save(SP_KEY_METRIC_DATA, JsonUtils.gson().toJson(events, new TypeToken<List<AppEvent>>() {
            }.getType()));
        }
    }

    public void onDestroy() {
        // A null token removes every pending runnable and message on this Handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Inner class so it can read mContext, packageNames and the event strings of the enclosing
     * instance.
     */
    private class AppEvent {
        private String eventType = EVENT_UNKNOWN;
        private String packageName; //应用包名
        private String appName; //应用名称
        private int versionCode; //应用版本code
        private String versionName; //应用版本名字
        private boolean systemApp; //是否为系统应用
        private long timestamp;  //事件记录时间

        // type: 0:初始化 1:卸载 2:安装 3:变更 4:升级
        public AppEvent(int type, String packageName) {
            this.packageName = packageName;
            switch (type) {
                case 0:
                    this.eventType = EVENT_INIT;
                    loadPackageInfo();
                    break;
                case 1:
                    this.eventType = EVENT_UNINSTALL;
                    this.systemApp = false;
                    // Takes the label from the cache; null if no scan or earlier event recorded
                    // this package. Version fields are zeroed because the package is gone.
                    this.appName = packageNames.get(this.packageName);
                    this.versionCode = 0;
                    this.versionName = "";
                    break;
                case 2:
                    this.eventType = EVENT_INSTALL;
                    loadPackageInfo();
                    break;
                case 4:
                    this.eventType = EVENT_UPGRADE;
                    loadPackageInfo();
                    break;
                // CHANGED and UNKNOWN keep only the package name and timestamp; addAppEvent never
                // passes these codes.
                case 3:
                    this.eventType = EVENT_CHANGED;
                    break;
                default:
                    this.eventType = EVENT_UNKNOWN;
                    break;
            }
            this.timestamp = TimeSource.getInstance().now();
            logEvent();
        }

        /**
         * Used by the scan with data already read from the package manager; also records the label
         * in the cache for later uninstalls.
         */
        public AppEvent(String eventType, String packageName, String appLabel, int versionCode, String versionName, boolean isSystemApp) {
            this.eventType = eventType;
            this.packageName = packageName;
            this.appName = appLabel;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.systemApp = isSystemApp;

            this.timestamp = TimeSource.getInstance().now();
            packageNames.put(this.packageName, this.appName);
            logEvent();
        }

        /**
         * The label is cached before the package lookup, so it is recorded even when the lookup
         * fails.
         */
        private void loadPackageInfo() {
            this.appName = PackageUtils.getAppLabel(mContext, this.packageName);
            packageNames.put(this.packageName, this.appName);
            PackageInfo packageInfo = PackageUtils.getPackageInfo(mContext, this.packageName);
            if (packageInfo != null) {
                this.systemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                this.versionCode = packageInfo.versionCode;
                this.versionName = packageInfo.versionName;
            } else {
                this.systemApp = false;
                this.versionCode = 0;
                this.versionName = "";
            }
        }

        private void logEvent() {
            if (DBG)
                Timber.d("AppInfo event=%s, packageName=%s, appName=%s, versionCode=%d, versionName=%s, isSystemApp=%b, timestamp=%d", eventType, packageName, appName, versionCode, versionName, systemApp, timestamp);
        }

        public String getEventType() {
            return eventType;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getAppName() {
            return appName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return versionName;
        }

        public boolean isSystemApp() {
            return systemApp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Affects only later log calls; logs from the constructor follow the value DBG had at that
     * time.
     */
    public void setDebugOn(boolean on) {
        this.DBG = on;
    }
}
