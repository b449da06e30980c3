/*
 * Bridges calls from a Weex JavaScript layer to a panoramic camera. It launches activities by
 * class name, checks the Wi-Fi name, and sends HttpConnector results back through JSCallback as
 * fastjson objects. One shared instance comes from getInstance, and each camera method fetches the
 * connector again if it is null. Although it extends Activity, it is built with new and uses the
 * supplied Context for system services and for starting activities.
 */
package com.evlevex.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;
import com.evlevex.agent.network.CallBackInterface;
import com.evlevex.agent.network.DeviceInfo;
import com.evlevex.agent.network.HttpConnector;
import com.taobao.weex.bridge.JSCallback;

import org.json.JSONException;

public class panoramicCamera extends Activity {
    Context mContext = null;
    private HttpConnector camera = null;
    /**
     * Lazily created shared instance; only the context from the first getInstance call is kept.
     */
    private static panoramicCamera _panoramicCamera = null;
    private JSCallback mjsCallback = null;
    public panoramicCamera(Context context) {
        mContext = context;
        camera = HttpConnector.getInstance();
    }
    public static panoramicCamera getInstance(Context context) {
        if (_panoramicCamera == null) {
            synchronized (panoramicCamera.class) {
                // The second check, made inside the lock, stops two racing threads from each
                // building an instance.
                if (_panoramicCamera == null) {
                    _panoramicCamera = new panoramicCamera(context);
                }
            }
        }
        return _panoramicCamera;
    }
    /**
     * Starts HouseActivity with the h_number, number and type strings from options; jsCallback is
     * not invoked.
     */
    public void initRoomData(JSONObject options,JSCallback jsCallback){
        Intent intent = new Intent();
        intent.setClassName("com.evlevex.agent", "com.evlevex.agent.HouseActivity");
        String h_number = options.getString("h_number");
        String number = options.getString("number");
        String h_type = options.getString("type");
        intent.putExtra("h_number",h_number);
        intent.putExtra("number",number);
        intent.putExtra("type",h_type);
        mContext.startActivity(intent);
    }
    /**
     * Tells JavaScript whether the Wi-Fi name looks like the camera's access point, and marks the
     * connector disconnected when it does not.
     */
    public void connectToWifi(JSCallback jsCallback){
        ConnectivityManager mWifiConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = mWifiConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String   SSIDname = wifi.getExtraInfo();
        // Without a Wi-Fi connection there is no name, which reads as not connected.
        if (SSIDname == null) SSIDname = "";
        JSONObject jsRet = new JSONObject();
        System.out.println(SSIDname.length());
        // Names of ten characters or fewer count as not the camera.
        if(SSIDname.length() > 10) {
            // the camera's access point SSID ends in ".OSC"
            String SSIDsuffix = SSIDname.substring(SSIDname.indexOf('.') + 1).replace('"', ',');
            if (SSIDsuffix.equals("OSC,") ) {
                // On a match the connector's connect state is left unchanged.
                jsRet.put("connect", true);
                jsCallback.invoke(jsRet);
            } else {
                jsRet.put("connect", false);
                camera.setConnect(false);
                jsCallback.invoke(jsRet);
            }
        }else {
            jsRet.put("connect", false);
            camera.setConnect(false);
            jsCallback.invoke(jsRet);
        }
    }
    /**
     * Starts a camera session on a new thread, so jsCallback runs on that thread, not the
     * caller's.
     */
    public void startSession(JSCallback jsCallback){
        if (camera == null) {
            camera = HttpConnector.getInstance();
        }
        new Thread(new Runnable(){
            @Override
            public void run() {
                camera.startSession(new CallBackInterface() {
                    @Override
                    public void callbackMethod(org.json.JSONObject _obj) throws JSONException {
                        // If sessionId is absent, getString throws and jsCallback is never
                        // invoked.
                        String ret = _obj.getString("sessionId");
                        JSONObject jsRet = new JSONObject();
                        jsRet.put("sessionId", ret);
                        jsCallback.invoke(jsRet);
                    }
                });
            }}).start();

    }
    /**
     * Keeps the callback in a field and opens SpinnerActivity with the literal extras "name" and
     * "number"; nothing is invoked here.
     */
    public void takePicture(JSCallback jsCallback){
        mjsCallback = jsCallback;
        Intent intent = new Intent();
        intent.setClassName("com.evlevex.agent", "com.evlevex.agent.SpinnerActivity");
        //传递参数
        intent.putExtra("name","name");
        intent.putExtra("number","number");
        mContext.startActivity(intent);

    }
    public void contentDevice(JSCallback jsCallback){
        if (camera == null) {
            camera = HttpConnector.getInstance();
        }
        // Unlike startSession, this request is made on the caller's thread.
        camera.getDeviceInfo(new CallBackInterface(){
            @Override
            public void callbackMethod(org.json.JSONObject _obj) throws JSONException {
                DeviceInfo mInfo = new DeviceInfo();
                String model = _obj.getString("model");
                mInfo.setModel(model);
                String firmwareVersion = _obj.getString("firmwareVersion");
                mInfo.setDeviceVersion(firmwareVersion);
                String serialNumber = _obj.getString("serialNumber");
                mInfo.setSerialNumber(serialNumber);
                // Joins the class's simple name with the three getters' values, for example
                // DeviceInfo:<M1, 1.0, 123>.
                String showInfo= mInfo.getClass().getSimpleName() + ":" + "<" + mInfo.getModel() + ", " + mInfo.getDeviceVersion() + ", " +mInfo.getSerialNumber() + ">";
                JSONObject jsRet = new JSONObject();
                jsRet.put("deviceInfo", showInfo);
                jsCallback.invoke(jsRet);
            }
        });

    }

}
