/*
 * Checks UnitoAndroidModule's camera calls and the house screen against the loopback camera
 * server. It switches the Wi-Fi name that WeexHost reports to show how the module behaves off the
 * camera's network.
 */
package com.evlevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.WeexHost;
import standin.CameraServer;

public class CameraTest extends AgentTest {

    @Test
    public void initConnectTellsTheCameraWifiFromOthers() throws Exception {
        // With the Wi-Fi that each test starts on, connect is true. Another network name, or no
        // Wi-Fi at all (null), gives false.
        assertEquals(true, call("UnitoAndroidModule", "initConnect", "{}").getBoolean("connect"));
        WeexHost.setWifi("\"Office-Network-5G\"");
        assertEquals(false, call("UnitoAndroidModule", "initConnect", "{}").getBoolean("connect"));
        WeexHost.setWifi("\"Home\"");
        assertEquals(false, call("UnitoAndroidModule", "initConnect", "{}").getBoolean("connect"));
        WeexHost.setWifi(null);
        assertEquals(false, call("UnitoAndroidModule", "initConnect", "{}").getBoolean("connect"));
    }

    @Test
    public void startSessionRepliesTheCameraSessionId() throws Exception {
        // CameraServer numbers sessions with a counter that starts at 0. The first startSession
        // gets next() = 1, which is formatted as SID_0001.
        assertEquals("SID_0001", call("UnitoAndroidModule", "startSession", "{}").getString("sessionId"));
    }

    @Test
    public void contentDeviceRepliesTheCameraInfo() throws Exception {
        assertEquals("DeviceInfo:<" + CameraServer.MODEL + ", " + CameraServer.FIRMWARE + ", " + CameraServer.SERIAL + ">",
                call("UnitoAndroidModule", "contentDevice", "{}").getString("deviceInfo"));
    }

    @Test
    public void houseScreenOnTheCameraWifiGetsASession() throws Exception {
        HouseActivity house = openHouse("H1001");
        // Tapping group 1, slot 0 opens SpinnerActivity only when the session can be had.
        assertNotNull(tap(house, 1, 0, SpinnerActivity.class));
    }

    @Test
    public void houseScreenWithoutTheCameraSaysSo() throws Exception {
        WeexHost.setWifi("\"Office-Network-5G\"");
        HouseActivity house = openHouse("H1001");
        tap(house, 1, 0, SpinnerActivity.class);
        // The condition never holds, so settle only gives the tap up to 100 ms to post its toast.
        // The toast asks the user to connect the camera first.
        WeexHost.settle(() -> false, 100);
        assertEquals("您还未连接相机，请先连接相机在重试。", ShadowToast.getTextOfLatestToast());
    }
}
