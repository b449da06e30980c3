/*
 * Reads the ANDROID_ID secure setting through the Context's ContentResolver. WeexHost fixes that
 * setting under test.
 */
package com.evlevex.agent.jpush;

import android.content.Context;
import android.provider.Settings;

/**
 * Helpers for the push module.
 */
public class ExampleUtil {

    /**
     * The device's id as Android gives it to this app (Settings.Secure.ANDROID_ID).
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
