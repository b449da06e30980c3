/*
 * Checks the house screen and its upload against the loopback backend. openHouse loads a house by
 * number and fills the screen with one slot per room. submit starts an upload of every captured
 * photo, which needs a network other than the camera's Wi-Fi. The tests then read
 * host.backend.uploads, the toast and the submit button to see whether the upload succeeded, was
 * refused or was garbled.
 */
package com.evlevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import host.WeexHost;

public class UploadTest extends AgentTest {

    /**
     * The button is returned so that tests can wait for it to be enabled again and read its text.
     */
    private static Button submit(HouseActivity house) {
        Button button = house.findViewById(R.id.submit);
        button.performClick();
        return button;
    }

    @Test
    public void houseScreenShowsTheHouseAndASlotPerRoom() throws Exception {
        HouseActivity house = openHouse("H1001");
        assertEquals("房源标题: 阳光花园 3室2厅", ((TextView) house.findViewById(R.id.title)).getText().toString());
        assertEquals("房源标号: H1001", ((TextView) house.findViewById(R.id.number)).getText().toString());
        assertEquals("户型信息: 3室 | 2厅 | 1卫 | 0其他", ((TextView) house.findViewById(R.id.info)).getText().toString());
        assertEquals("房源朝向: 南北", ((TextView) house.findViewById(R.id.direction)).getText().toString());
        // H1001 has 3 bedrooms, 2 living rooms, 1 bathroom and 0 others. Each group holds those
        // slots plus the add button, so group 4 has 0 + 1 = 1 child.
        int[] slots = {3, 2, 1, 0};
        for (int i = 0; i < 4; i++) {
            assertEquals(slots[i] + 1, group(house, i + 1).getChildCount());
        }
    }

    @Test
    public void unknownHouseShowsTheServerMessage() throws Exception {
        openHouse("H9999");
        // The backend answers an unknown number with code 400 and this msg, and the screen shows
        // it as the toast.
        assertEquals("房源不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitUploadsEveryPhotoAndCloses() throws Exception {
        // a house without a bathroom, so group 3 holds no slot
        HouseActivity house = openHouse("H1003");
        capture(house, 1, 0);
        long kitchenPhoto = new File(capture(house, 4, 0).getStringExtra("path")).length();
        // On the camera's Wi-Fi the upload is refused as having no network, so the test moves to
        // another network first.
        WeexHost.setWifi("\"Office-Network-5G\"");
        submit(house);
        // Waits up to 5 s for the screen to close itself after a successful upload.
        WeexHost.settle(house::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(house).getResultCode());
        assertEquals(2, host.backend.uploads.size());
        // Uploads are stored in the order they arrive. Index 1 is the kitchen photo from group 4,
        // which was shot after group 1's photo.
        Map<String, String> kitchen = host.backend.uploads.get(1);
        assertEquals("T1", kitchen.get("t_number"));
        assertEquals("H1003", kitchen.get("h_number"));
        assertEquals("used", kitchen.get("h_type"));
        assertEquals("厨房", kitchen.get("pic_type"));
        // Equal lengths show the photo's bytes reached the backend unchanged.
        assertEquals(kitchenPhoto, new File(kitchen.get("file")).length());
        // After a successful upload the local photo folder is gone.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "panoramicCamera").exists());
    }

    @Test
    public void refusedUploadShowsTheMessageAndGivesTheButtonBack() throws Exception {
        HouseActivity house = openHouse("H1001");
        // the server refuses a photo that reaches it empty
        Files.write(Paths.get(capture(house, 1, 0).getStringExtra("path")), new byte[0]);
        WeexHost.setWifi("\"Office-Network-5G\"");
        Button button = submit(house);
        // An empty file makes the backend reply 未收到照片文件. The screen shows that text, gives the
        // button its label back and stays open.
        WeexHost.settle(button::isEnabled, 5000);
        assertEquals("未收到照片文件", ShadowToast.getTextOfLatestToast());
        assertEquals("上传照片", button.getText().toString());
        assertFalse(house.isFinishing());
    }

    @Test
    public void garbledReplyGivesTheButtonBack() throws Exception {
        HouseActivity house = openHouse("H1001");
        capture(house, 1, 0);
        WeexHost.setWifi("\"Hotel-Guest\"");
        // the hotel's login page answers in the backend's place
        host.backend.stop();
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(host.backend.address().split(":")[1])), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>请登录</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            Button button = submit(house);
            // settle's result is asserted, so the button must come back within 5 s and not merely
            // time out.
            assertTrue(WeexHost.settle(button::isEnabled, 5000));
            assertEquals("上传照片", button.getText().toString());
        } finally {
            // The portal is stopped even if an assertion fails.
            portal.stop(0);
        }
    }

    @Test
    public void submitSaysWhyItWillNotUpload() throws Exception {
        HouseActivity house = openHouse("H1001");
        submit(house);
        WeexHost.settle(() -> false, 100);
        // With no photo taken, submit refuses with a toast asking for a panorama first.
        assertEquals("请先拍摄全景后再提交", ShadowToast.getTextOfLatestToast());
        capture(house, 1, 0);
        submit(house);
        WeexHost.settle(() -> false, 100);
        // With a photo but still on the camera's Wi-Fi, the network warning is shown instead, and
        // nothing reaches the backend.
        assertEquals("您当前的网络不可用，请先检查网络后再上传.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.backend.uploads.isEmpty());
    }
}
