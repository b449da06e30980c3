/*
 * Lambda-friendly callback taking an org.json object; it may throw JSONException.
 */
package com.evlevex.agent.network;

import org.json.JSONException;
import org.json.JSONObject;

@FunctionalInterface
public interface CallBackInterface {
    void callbackMethod(JSONObject v) throws JSONException;
}
