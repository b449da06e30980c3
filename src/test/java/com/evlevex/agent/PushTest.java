/*
 * Checks JVerificationWXModule's push calls. initJpush and getRegistrationID reply ids through the
 * JPushInterface stub. The listener calls keep a callback that each JPush notification broadcast
 * reaches as a JSON object. The notify helper registers a listener, sends two broadcasts and waits
 * until both have arrived.
 */
package com.evlevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jpush.android.api.JPushInterface;
import host.WeexHost;

public class PushTest extends AgentTest {

    @Test
    public void initJpushRepliesTheDeviceAndRegistrationIds() throws Exception {
        JSONObject reply = call("JVerificationWXModule", "initJpush", "{}");
        assertEquals("a1b2c3d4e5f60718", reply.getString("deviceId"));
        // Before init the stub's getRegistrationID gives an empty string, so a non-empty id shows
        // that initJpush registered the app.
        assertFalse(reply.getString("registrationID").isEmpty());
    }

    @Test
    public void getRegistrationIdRepliesTheRegisteredId() throws Exception {
        String id = call("JVerificationWXModule", "initJpush", "{}").getString("registrationID");
        JSONObject reply = call("JVerificationWXModule", "getRegistrationID", "{}");
        assertEquals(200, reply.getIntValue("code"));
        // The reply carries the same id, prefixed with "RegistrationID:", under code 200.
        assertEquals("RegistrationID:" + id, reply.getString("content"));
    }

    /** Adds a listener through the module, then has JPush broadcast two notifications. */
    private List<Object> notify(String listener, String action) throws Exception {
        // A copy-on-write list, because the listener's callback adds to it while settle's
        // condition reads its size.
        List<Object> heard = new CopyOnWriteArrayList<>();
        // The list's add serves as the callback, so every reply the module delivers is recorded in
        // order.
        host.call("JVerificationWXModule", listener, new JSONObject(), heard::add);
        for (String house : new String[]{"H1001", "H1002"}) {
            Intent intent = new Intent(action).setPackage("com.evlevex.agent").addCategory("com.evlevex.agent")
                    .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "新房源")
                    .putExtra(JPushInterface.EXTRA_ALERT, house + " 待拍摄")
                    .putExtra(JPushInterface.EXTRA_EXTRA, "{\"h_number\":\"" + house + "\"}");
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
        // Waits up to 1000 ms for both notifications, but returns whatever arrived, so the size
        // assertions still catch a lost one.
        WeexHost.settle(() -> heard.size() > 1, 1000);
        return heard;
    }

    @Test
    public void everyOpenedNotificationReachesTheOpenListener() throws Exception {
        List<Object> heard = notify("addJYJPushReceiveOpenNotificationListener", JPushInterface.ACTION_NOTIFICATION_OPENED);
        // The first reply is H1001's, built from the intent's title, alert and extra under the
        // keys title, content and extras.
        assertEquals(JSON.parseObject("{\"title\":\"新房源\",\"content\":\"H1001 待拍摄\",\"extras\":{\"h_number\":\"H1001\"}}"), heard.get(0));
        // A count of 2 shows the listener stays registered after its first delivery.
        assertEquals(2, heard.size());
    }

    @Test
    public void everyReceivedNotificationReachesTheReceiveListener() throws Exception {
        List<Object> heard = notify("addJYJPushReceiveNotificationListener", JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        assertEquals(JSON.parseObject("{\"title\":\"新房源\",\"content\":\"H1001 待拍摄\",\"extras\":{\"h_number\":\"H1001\"}}"), heard.get(0));
        assertEquals(2, heard.size());
    }

    @Test
    public void assetsBitmapOfAMissingAssetIsNull() throws Exception {
        // A missing asset gives null rather than an exception.
        assertNull(((JVerificationWXModule) host.module("JVerificationWXModule")).getAssetsBitmap("missing.png"));
    }
}
