/*
 * Does two separate jobs. initShareData sends a file path to WeChat through the IWXAPI that the
 * constructor made and registered. The static createQRCodeBitmap needs no instance and draws QR
 * modules into a Bitmap. getInstance builds at most one object, so later Contexts are ignored. The
 * object is made with new, so toasts use mContext.
 */
package com.evlevex.agent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Shares images to WeChat and makes QR codes. Like DingShareActivity it is used as a plain
 * singleton built from a Context: the first Context passed is kept.
 */
public class WxShareImgActivity extends Activity {

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static final int QR_SIZE = 400;
	/**
	 * Cleared by AgentTest through reflection before each test.
	 */
	private static WxShareImgActivity _WxShareImgActivity = null;
	private IWXAPI iwxapi;
	Context mContext;

	public WxShareImgActivity(Context context) {
		mContext = context;
		iwxapi = WXAPIFactory.createWXAPI(context, APP_ID, true);
		iwxapi.registerApp(APP_ID);
	}

	public static WxShareImgActivity getInstance(Context context) {
		if (_WxShareImgActivity == null) {
			synchronized (WxShareImgActivity.class) {
				// Checked again inside the lock so that two threads racing past the first check
				// make only one instance.
				if (_WxShareImgActivity == null) {
					_WxShareImgActivity = new WxShareImgActivity(context);
				}
			}
		}
		return _WxShareImgActivity;
	}

	/**
	 * Shares the local image at imageUrl to a WeChat chat. Only the not-installed case replies
	 * through jsCallback; a missing file shows a toast with the path and sends nothing.
	 */
	public void initShareData(JSONObject options, JSCallback jsCallback) {
		if (!iwxapi.isWXAppInstalled()) {
			// Without a callback, the not-installed case ends silently.
			if (jsCallback == null) return;
			JSONObject obj = new JSONObject();
			obj.put("msg", "你未安装微信，请先安装微信。");
			jsCallback.invoke(obj);
			return;
		}

		// imageUrl must be given, as a local file path.
		String path = options.getString("imageUrl");
		if (!new File(path).exists()) {
			Toast.makeText(this.mContext, "no pic path = " + path, Toast.LENGTH_LONG).show();
			return;
		}
		WXImageObject imageObject = new WXImageObject();
		imageObject.setImagePath(path);

		WXMediaMessage mediaMessage = new WXMediaMessage();
		mediaMessage.mediaObject = imageObject;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Unique to the millisecond, so each request is told apart.
		req.transaction = "img" + System.currentTimeMillis();
		req.message = mediaMessage;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		// Nothing is sent back to JS on success.
		iwxapi.sendReq(req);
	}

	/**
	 * Encodes options content into a square QR code and replies {code: 200, content: the PNG in
	 * base64}; an empty content, or one that cannot be encoded, replies code 400 with the reason.
	 */
	public static void createQRCodeBitmap(JSONObject options, JSCallback jsCallback) {
		JSONObject result = new JSONObject();
		String content = options.getString("content");
		if (content == null || content.isEmpty()) {
			result.put("code", 400);
			result.put("content", "二维码内容不能为空");
			jsCallback.invoke(result);
			return;
		}
		try {
			// Asks ZXing for a 400 by 400 matrix, which the loops below read cell by cell.
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			int[] pixels = new int[QR_SIZE * QR_SIZE];
			for (int y = 0; y < QR_SIZE; y++) {
				for (int x = 0; x < QR_SIZE; x++) {
					// Row-major: pixel (x, y) sits at y * 400 + x, so (3, 2) is index 803. A set
					// cell is black.
					pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			result.put("code", 200);
			// NO_WRAP keeps the base64 on one line, without line breaks.
			result.put("content", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
		} catch (WriterException e) {
			result.put("code", 400);
			result.put("content", e.toString());
		}
		// Both the image and an encoding failure reply here; jsCallback must not be null.
		jsCallback.invoke(result);
	}
}
