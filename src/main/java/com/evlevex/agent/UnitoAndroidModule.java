/*
 * Routes Weex JS calls to process-wide helpers: image sharing and QR codes go to
 * WxShareImgActivity, sharing to DingShareActivity, and room, connection, session and capture
 * calls to panoramicCamera. Each method acts only when the Weex instance's context is an Activity,
 * and otherwise returns without invoking jsCallback. Each call fetches its helper through
 * getInstance and caches it in a field.
 */
package com.evlevex.agent;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.utils.WXLogUtils;

public class UnitoAndroidModule  extends WXSDKEngine.DestroyableModule {

    /**
     * Options key read by contentDevice, takePicture and startSession.
     */
    public String CONTENT = "content";
    panoramicCamera pCamera = null;
    DingShareActivity pDingShare = null;
    WxShareImgActivity pWxShare = null;


    @JSMethod(uiThread = true)
    public void initWShare(JSONObject options, JSCallback jsCallback){
        if (mWXSDKInstance.getContext() instanceof Activity) {
            pWxShare =  WxShareImgActivity.getInstance(mWXSDKInstance.getContext());
            pWxShare.initShareData(options,jsCallback);
        }

    }


    @JSMethod(uiThread = true)
    public void createQRCode(JSONObject options, JSCallback jsCallback){
        if (mWXSDKInstance.getContext() instanceof Activity) {

            // getInstance runs with this context before the static createQRCodeBitmap call, which
            // takes no context of its own.
            pWxShare = WxShareImgActivity.getInstance(mWXSDKInstance.getContext());

            WxShareImgActivity.createQRCodeBitmap(options,jsCallback);
       }

    }
    @JSMethod(uiThread = true)
    public void initDingShare(JSONObject options, JSCallback jsCallback){
        if (mWXSDKInstance.getContext() instanceof Activity) {
            pDingShare =  DingShareActivity.getInstance(mWXSDKInstance.getContext());
            pDingShare.initShareData(options,jsCallback);

        }

    }


    @JSMethod(uiThread = true)
    public void initRoom(JSONObject options, JSCallback jsCallback){

        if (mWXSDKInstance.getContext() instanceof Activity) {

            pCamera =  panoramicCamera.getInstance(mWXSDKInstance.getContext());
            pCamera.initRoomData(options,jsCallback);

        }

    }

    @JSMethod(uiThread = true)
    public void contentDevice(JSONObject options, JSCallback jsCallback){
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // options must be non-null here, because getString is called on it.
            String content = options.getString(CONTENT);

            pCamera =  panoramicCamera.getInstance(mWXSDKInstance.getContext());
            pCamera.contentDevice(jsCallback);
        }
    }

    @JSMethod(uiThread = true)
    public void takePicture(JSONObject options, JSCallback jsCallback){
        System.out.println("takePicture click");
        if (mWXSDKInstance.getContext() instanceof Activity) {
            String content = options.getString(CONTENT);

            pCamera =  panoramicCamera.getInstance(mWXSDKInstance.getContext());
            pCamera.takePicture(jsCallback);
        }

    }

    @JSMethod(uiThread = true)
    public void startSession(JSONObject options, JSCallback jsCallback){
        System.out.println("startSession click");
        if (mWXSDKInstance.getContext() instanceof Activity) {
            String content = options.getString(CONTENT);

            pCamera =  panoramicCamera.getInstance(mWXSDKInstance.getContext());
            pCamera.startSession(jsCallback);
        }

    }

    /**
     * 连接摄像头
     * @param options
     * @param jsCallback
     */
    @JSMethod(uiThread = true)
    public void initConnect(JSONObject options, JSCallback jsCallback){
        if (mWXSDKInstance.getContext() instanceof Activity) {
            pCamera =  panoramicCamera.getInstance(mWXSDKInstance.getContext());
            pCamera.connectToWifi(jsCallback);
        }
    }

    /**
     * Closes nothing by itself: destroy only writes a warning log.
     */
    @JSMethod(uiThread=true)
    public void dismiss() {
        destroy();
    }

    @Override
    public void destroy() {
        WXLogUtils.w("Dismiss the active dialog");
    }

}
