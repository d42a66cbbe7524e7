package com.bb.ota.api.model;

/**
 * One setting of the OTA profile.
 */
public class OtaProfileItem {
    private String configName;
    private String configValue;

    public String getConfigName() {
        return configName;
    }

    public String getConfigValue() {
        return configValue;
    }
}
