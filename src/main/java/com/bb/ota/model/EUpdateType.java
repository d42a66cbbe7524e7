package com.bb.ota.model;

import com.bb.ota.BuildConfig;

/**
 * 升级类型: the type name on the OTA server and, for apps, the package whose versionCode is the
 * installed version.
 */
public enum EUpdateType
{
    BTV_FIRMWARE(BuildConfig.UT_FIRMWARE, null),
    BTV_LAUNCHER(BuildConfig.UT_LAUNCHER, BuildConfig.LAUNCHER_PACKAGE),
    BTV_OTAMAIN(BuildConfig.UT_OTAMAIN, BuildConfig.APPLICATION_ID),
    BTV_SCRIPT(BuildConfig.UT_SCRIPT, null),
    BTV_OTABACK(BuildConfig.UT_OTABACK, BuildConfig.OTABACK_PACKAGE);

    private final String typeName;
    private final String packageName;

    EUpdateType(String typeName, String packageName) {
        this.typeName = typeName;
        this.packageName = packageName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getPackageName() {
        return packageName;
    }
}
