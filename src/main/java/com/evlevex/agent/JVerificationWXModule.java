/*
 * Exposes push-notification setup to Weex JS. initJpush starts JPush and returns the device ID and
 * registration ID, and getRegistrationID reports that ID again later. Two listener methods forward
 * incoming and opened notifications to a JS callback kept alive for repeated calls. The receive
 * and jpush fields ensure each listener is set up at most once per module instance. The other
 * helpers build result objects, load asset bitmaps and convert dp to pixels.
 */
package com.evlevex.agent;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.evlevex.agent.jpush.ExampleUtil;
import com.evlevex.agent.jpush.NotificationReceiver;
import com.evlevex.agent.jpush.OnOpenNotificationListener;
import com.evlevex.agent.jpush.OpenNotificationListener;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;
import java.io.InputStream;

public class JVerificationWXModule extends WXSDKEngine.DestroyableModule {


    OpenNotificationListener jpush = null;
    OnOpenNotificationListener receive = null;


    /**
     * 初始化极光推送
     * @param options
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void initJpush(JSONObject options, JSCallback jsCallback){
        // The device ID is read before JPush is initialised, and init runs even when jsCallback is
        // null; only the reply is skipped.
        String deviceId = ExampleUtil.getDeviceId(mWXSDKInstance.getContext().getApplicationContext());
        JPushInterface.init(mWXSDKInstance.getContext().getApplicationContext());
        String rid = JPushInterface.getRegistrationID(mWXSDKInstance.getContext().getApplicationContext());
        if(jsCallback==null) return;
        JSONObject obj = new JSONObject();
        obj.put("deviceId",deviceId);
        obj.put("registrationID",rid);
        System.out.println("deviceId"+deviceId);
        jsCallback.invoke(obj);

    }

    /**
     * jsCallback must be non-null; the reply carries code 200 and content prefixed with
     * RegistrationID:.
     */
    @JSMethod(uiThread = true)
    public void getRegistrationID(JSONObject options, JSCallback jsCallback){
        String rid = JPushInterface.getRegistrationID(mWXSDKInstance.getContext().getApplicationContext());
        System.out.println("RegistrationID:"+rid);
        jsCallback.invoke(convertToResult(200,"RegistrationID:"+rid));
    }


    @JSMethod(uiThread = true)
    public void addJYJPushReceiveNotificationListener(JSONObject options, JSCallback jsCallback){
        // Only the first call installs a listener, so later calls keep the first callback. It is
        // stored in the static NotificationReceiver.receiveListener, and invokeAndKeepAlive lets
        // that one callback fire for every notification.
        if(receive == null){
            receive = new OnOpenNotificationListener() {

                @Override
                public void OpenNotificationListener(JSONObject obj) {
                    jsCallback.invokeAndKeepAlive(obj);
                }
            };
            NotificationReceiver.receiveListener = receive;
        }
    }

    /**
     * 监听点击通知栏消息
     *
     * @param options
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void addJYJPushReceiveOpenNotificationListener(JSONObject options, JSCallback jsCallback){
        // Same once-only guard: the wrapper is kept in jpush, so repeat calls are ignored along
        // with their callbacks.
        if(jpush == null){
            jpush = new OpenNotificationListener(new OnOpenNotificationListener() {

                @Override
                public void OpenNotificationListener(JSONObject obj) {
                    jsCallback.invokeAndKeepAlive(obj);
                }
            });
        }
    }

    /**
     * If the asset cannot be opened, the stream stays null and BitmapFactory.decodeStream returns
     * null, so the caller gets null.
     */
    public Bitmap getAssetsBitmap(String path){
        AssetManager am = mWXSDKInstance.getContext().getAssets();
        InputStream inputStream = null;
        try {
           inputStream = am.open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 将dp值转为pix值
     */
    private int dp2Pix(float dpValue) {
        float density = 0;
        try {
            density =  mWXSDKInstance.getContext().getResources().getDisplayMetrics().density;
        }catch (Exception e){
            return (int)dpValue;
        }

        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, truncated to
        // 28. If the density cannot be read, the dp value is returned unscaled.
        return (int) (dpValue * density + 0.5f);
    }


    private JSONObject convertToResult(boolean enable) {
        JSONObject result = new JSONObject();
        result.put("enable", enable);
        return result;
    }

    private JSONObject convertToResult(int code,String content) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("content", content);
        return result;
    }

    private JSONObject convertToResult(int code,String content,String operator) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("content", content);
        result.put("operator", operator);
        return result;
    }


    /**
     * Nothing is released here, so the static notification listener stays registered after the
     * module is destroyed.
     */
    @Override
    public void destroy() {


    }


}
