/*
 * Compares one fixed product string with four OTA main names; both sides are literals, so no
 * runtime state affects the result.
 */
package com.bb.ota.utils;

import android.text.TextUtils;

public class Utils {

    public static boolean isSupportTranparentBackground(){
        return TextUtils.equals("MYTVFUN_OTAMAIN","BTV_OTAMAIN") || TextUtils.equals("MYTVFUN_OTAMAIN","MYTV_OTAMAIN")
                || TextUtils.equals("MYTVFUN_OTAMAIN","BTVRP_OTAMAIN")  || TextUtils.equals("MYTVFUN_OTAMAIN","BTVRPP_OTAMAIN");
    }
}
