/*
 * Chooses a listener by broadcast action, then builds one JSONObject from the notification's
 * title, alert text and extras and passes it on. Any other action, or a missing listener, ends the
 * call with nothing sent.
 */
package com.evlevex.agent.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * Takes JPush's notification broadcasts: an opened notification goes to OpenNotificationListener's
 * listener, a received one to receiveListener, each as {title, content, extras}.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Static, so whichever code sets it serves every receiver instance; while it is null, received
     * notifications are dropped.
     */
    public static OnOpenNotificationListener receiveListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        OnOpenNotificationListener listener = null;
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            listener = OpenNotificationListener.getRefreshListener();
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            listener = receiveListener;
        }
        if (listener == null) return;
        JSONObject obj = new JSONObject();
        obj.put("title", intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE));
        obj.put("content", intent.getStringExtra(JPushInterface.EXTRA_ALERT));
        String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        // extras arrive as a JSON string; a missing one becomes an empty object, so JS always gets
        // an object.
        obj.put("extras", extras == null ? new JSONObject() : JSON.parseObject(extras));
        listener.OpenNotificationListener(obj);
    }
}
