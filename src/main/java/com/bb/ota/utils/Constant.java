package com.bb.ota.utils;

public class Constant {
    /**
     * False until this process has fetched the OTA profile.
     */
    public static boolean OTA_PROFILE_SYNC_FLAG = false;
}
