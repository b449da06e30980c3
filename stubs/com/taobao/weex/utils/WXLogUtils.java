package com.taobao.weex.utils;

import android.util.Log;

/**
 * Stand-in for the Weex SDK's logger: writes to the Android log under the tag "weex".
 */
public class WXLogUtils {
    public static void w(String msg) {
        Log.w("weex", msg);
    }
}
