/*
 * Single-method callback contract that hands a fastjson JSONObject to its implementer.
 */
package com.evlevex.agent.jpush;

import com.alibaba.fastjson.JSONObject;

public interface OnOpenNotificationListener {
    public void OpenNotificationListener(JSONObject jsonObject);

}
