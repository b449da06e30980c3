/*
 * Checks the share calls of UnitoAndroidModule. Without the share target apps installed, each
 * share call replies a message asking the user to install them. createQRCode replies a Base64
 * image of the code, or an error when there is no content.
 */
package com.evlevex.agent;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ShareTest extends AgentTest {

    @Test
    public void dingShareWithoutDingTalkSaysSo() throws Exception {
        JSONObject reply = call("UnitoAndroidModule", "initDingShare", "{\"sharetype\":\"used_1\",\"shareUrl\":\"https://app.example/h\"}");
        // The test device has no such app installed, so the reply is only the install prompt.
        assertEquals("你未安装钉钉，请先安装钉钉。", reply.getString("msg"));
    }

    @Test
    public void wechatShareWithoutWechatSaysSo() throws Exception {
        JSONObject reply = call("UnitoAndroidModule", "initWShare", "{\"imageUrl\":\"/sdcard/panoramicCamera/1.jpg\"}");
        assertEquals("你未安装微信，请先安装微信。", reply.getString("msg"));
    }

    @Test
    public void qrCodeDecodesBackToItsContent() throws Exception {
        // The QR check is a round trip. The Base64 reply is decoded to an image, which must be
        // square. Its RGB pixels become a luminance source, and ZXing's QRCodeReader must read the
        // same URL back.
        JSONObject reply = call("UnitoAndroidModule", "createQRCode", "{\"content\":\"https://app.example/house/H1001\"}");
        assertEquals(200, reply.getIntValue("code"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(reply.getString("content"))));
        assertEquals(image.getWidth(), image.getHeight());
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        assertEquals("https://app.example/house/H1001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void qrCodeOfNoContentRepliesTheError() throws Exception {
        JSONObject reply = call("UnitoAndroidModule", "createQRCode", "{\"content\":\"\"}");
        // Empty content is refused with code 400 and an error text in place of the image.
        assertEquals(400, reply.getIntValue("code"));
        assertEquals("二维码内容不能为空", reply.getString("content"));
    }
}
