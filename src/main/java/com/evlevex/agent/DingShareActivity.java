/*
 * Bridges JS share requests to the DingTalk share SDK. A process-wide singleton, built from a
 * Context, creates one IDDShareApi and records whether the app is installed and which APIs it
 * supports. initShareData checks the installed flag, reads options.sharetype and hands the request
 * to a builder. The builder wraps a web page, an image URL or a local image file in a
 * DDMediaMessage inside a SendMessageToDD.Req. The isSendDing flag picks sendReqToDing over
 * sendReq, and initShareData always passes false.
 */
package com.evlevex.agent;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDTextMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDZhiFuBaoMesseage;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.android.dingtalk.share.ddsharemodule.plugin.SignatureCheck;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;

public class DingShareActivity extends Activity {

	// IDDShareApi，该对象是API与钉钉通信的入口
	private IDDShareApi iddShareApi;
	private static final String ONLINE_APP_ID = "YOUR_DINGTALK_APP_ID";
	private static final String ONLINE_PACKAGE_NAME = "com.evlevex.agent";
	/**
	 * MD5 value that checkShareToDingDingValid compares with SignatureCheck.getMD5Signature for
	 * this package, after the package name has matched ONLINE_PACKAGE_NAME.
	 */
	private static final String ONLINE_SIGNATURE = "4e98388449a9c10daf3b9778c9e54040";
	/**
	 * Capability flags are set once in initShareApi and never refreshed, so they reflect the state
	 * when the singleton was first built.
	 */
	private boolean isInstalled;
	private boolean isSupport;
	private boolean isSupportDing;
	private  JSCallback mjsCallback = null;
	/**
	 * Held by getInstance; it keeps the first Context it was given for as long as the class is
	 * loaded.
	 */
	private static DingShareActivity _DingShareActivity = null;
	Context mContext;

	public DingShareActivity(Context context) {
		mContext = context;
		initShareApi();
	}


	/**
	 * The outer null test skips locking once the instance exists, and the inner one stops two
	 * threads from each constructing it. The context argument matters only on the first call.
	 */
	public static DingShareActivity getInstance(Context context) {
		if (_DingShareActivity == null) {
			synchronized (DingShareActivity.class) {
				if (_DingShareActivity == null) {
					_DingShareActivity = new DingShareActivity(context);
				}
			}
		}

		return _DingShareActivity;
	}

	/**
	 * The null check builds the API and the capability flags once per instance; onCreate replaces
	 * iddShareApi without setting the flags.
	 */
	private void initShareApi(){
		if(iddShareApi == null){
			// 通过DDShareApiFactory工厂创建IDDShareApi的对象
			iddShareApi = DDShareApiFactory.createDDShareApi(mContext,ONLINE_APP_ID, true);
			System.out.println("pkg name=====>" + getPackageName(mContext));
			isInstalled = iddShareApi.isDDAppInstalled();//检测是否安装了钉钉
			isSupport = iddShareApi.isDDSupportAPI();//检测钉钉版本是否支持
			isSupportDing = iddShareApi.isDDSupportDingAPI();//检测钉钉版本是否支持分享到钉钉對話
		}
	}


   /**
    * options must hold a non-null sharetype, since equals is called on it. used_1 and retal_1
    * share a web page, single_1 an image URL, and used_2, retal_2, single_2 and customer a local
    * file; any other value sends nothing. jsCallback is invoked only when the app is not
    * installed, so sharetype single_1 with the app installed calls sendOnlineImage and returns
    * with no callback.
    */
   public void initShareData(JSONObject options, JSCallback jsCallback){

	   if(!isInstalled){//未安装钉钉

	   	  // A null callback still ends the call, so nothing is shared when the app is missing.
	   	  if(jsCallback==null) return;
	   	  JSONObject obj = new JSONObject();

		  obj.put("msg","你未安装钉钉，请先安装钉钉。");
	   	  jsCallback.invoke(obj);

	   	  return;
	   }


	   String shareType = options.getString("sharetype");

	   if(shareType.equals("used_1") || shareType.equals("retal_1")){
		   sendWebPageMessage(false,options);
	   }

	   if(shareType.equals("used_2") ){//分享本地圖片
		   sendLocalImage(false,options);

	   }

	   if( shareType.equals("retal_2")){
		   sendLocalImage(false,options);
	   }

	   if(shareType.equals("single_1")){//分享前台course

		   sendOnlineImage(false,options);
	   }


	   if(shareType.equals("single_2")){//分享前台空房信息
		   sendLocalImage(false,options);

	   }

	   if(shareType.equals("customer")){//海报

           sendLocalImage(false,options);
       }


   }


	/**
	 * @see {@link Activity#onCreate}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When the framework starts this as a real Activity, the API is created from this activity
		// rather than mContext, and the capability flags stay false.
		super.onCreate(savedInstanceState);
		// 通过DDShareApiFactory工厂创建IDDShareApi的对象
		iddShareApi = DDShareApiFactory.createDDShareApi(this, ONLINE_APP_ID, true);
		Log.d("ddshare", "pkg name=====>" + getPackageName());
	}


	// 授权登录
	private void sendAuth() {
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "sns_login";
		req.state = "test";
		// getSupportVersion is the API level the auth request needs; if the installed app reports
		// a lower one, a toast is shown and nothing is sent.
		if (req.getSupportVersion() > iddShareApi.getDDSupportAPI()) {
			Toast.makeText(this, "钉钉版本过低，不支持登录授权", Toast.LENGTH_SHORT).show();
			return;
		}

        iddShareApi.sendReq(req);	//注意不要调用sendReqToDing
    }

	private void sendTextMessage(boolean isSendDing){
		String text = "分享文本";
		DDTextMessage textObject = new DDTextMessage();
		textObject.mText = text;

		DDMediaMessage mediaMessage = new DDMediaMessage();
		mediaMessage.mMediaObject = textObject;

		SendMessageToDD.Req req = new SendMessageToDD.Req();
		req.mMediaMessage = mediaMessage;
		if(isSendDing) { //如果是分享到钉钉，就使用sendReqToDing
			iddShareApi.sendReqToDing(req);
		}else{
			//如果是分享对话，使用sendReq
			iddShareApi.sendReq(req);
		}
	}

	// 检测包名与签名
	private boolean checkShareToDingDingValid() {
		// getPackageName can return null, which TextUtils.equals treats as unequal to the
		// constant, so a failed lookup fails the check.
		if (!TextUtils.equals(ONLINE_PACKAGE_NAME, getPackageName(this.mContext))) {
			Toast.makeText(this.mContext, "包名与线上申请的不匹配", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!TextUtils.equals(ONLINE_SIGNATURE,
				SignatureCheck.getMD5Signature(this.mContext, getPackageName(this.mContext)))) {
			Toast.makeText(this.mContext, "签名与线上生成的不符", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Returns the name read back through PackageManager, or null after printing any exception. As
	 * a static synchronized method it locks the same class object as the block in getInstance.
	 */
	public static synchronized String getPackageName(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

   //有参数
	private void sendWebPageMessage(boolean isSendDing,JSONObject options) {
		String title = options.getString("title");
		String summary = options.getString("summary");
		String imageUrl = options.getString("imageUrl");
		String shareUrl = options.getString("shareUrl");
		DDWebpageMessage webPageObject = new DDWebpageMessage();
		webPageObject.mUrl = shareUrl ;

		DDMediaMessage webMessage = new DDMediaMessage();
		webMessage.mMediaObject = webPageObject;
		webMessage.mTitle = title;  //消息标题
		webMessage.mContent = summary; //消息内容
		webMessage.mThumbUrl = imageUrl;  //消息缩略图URL地址

		SendMessageToDD.Req webReq = new SendMessageToDD.Req();
		webReq.mMediaMessage = webMessage;

		if(isSendDing) { //如果是分享到钉钉，就使用sendReqToDing
			iddShareApi.sendReqToDing(webReq);
		}else{
			//如果是分享对话，使用sendReq
			iddShareApi.sendReq(webReq);
		}
	}

	/**
	 * Here imageUrl carries Base64 image data rather than a URL, and it is decoded to a Bitmap for
	 * DDImageMessage.
	 */
	private void sendByteImage(boolean isSendDing,JSONObject options) {

		String picUrl = options.getString("imageUrl");

		Bitmap bmp =base64ToBitmap(picUrl);

		DDImageMessage imageObject = new DDImageMessage(bmp);
		if(bmp != null){
			bmp.recycle();
			bmp = null;
		}
		DDMediaMessage mediaMessage = new DDMediaMessage();
		mediaMessage.mMediaObject = imageObject;

		SendMessageToDD.Req req = new SendMessageToDD.Req();
		req.mMediaMessage = mediaMessage;
		if(isSendDing) { //如果是分享到钉钉，就使用sendReqToDing
			iddShareApi.sendReqToDing(req);
		}else{
			//如果是分享对话，使用sendReq
			iddShareApi.sendReq(req);
		}
	}

	private void sendOnlineImage(boolean isSendDing,JSONObject options) {
		String picUrl = options.getString("imageUrl");
		DDImageMessage imageObject = new DDImageMessage();
		imageObject.mImageUrl = picUrl;

		DDMediaMessage mediaMessage = new DDMediaMessage();
		mediaMessage.mMediaObject = imageObject;

		SendMessageToDD.Req req = new SendMessageToDD.Req();
		req.mMediaMessage = mediaMessage;
		if(isSendDing) { //如果是分享到钉钉，就使用sendReqToDing
			iddShareApi.sendReqToDing(req);
		}else{
			//如果是分享对话，使用sendReq
			iddShareApi.sendReq(req);
		}
	}

	//有參數
	private void sendLocalImage(boolean isSendDing,JSONObject options) {
		// Here imageUrl is a local file path; if the file is missing, a long toast shows the path
		// and the method returns without sending or calling back.
		String path = options.getString("imageUrl");
		File file = new File(path);

		if (!file.exists()) {
			String tip = "no pic";
			Toast.makeText(this.mContext, tip + " path = " + path, Toast.LENGTH_LONG).show();
			return;
		}

		DDImageMessage imageObject = new DDImageMessage();
		imageObject.mImagePath = path;

		DDMediaMessage mediaMessage = new DDMediaMessage();
		mediaMessage.mMediaObject = imageObject;

		SendMessageToDD.Req req = new SendMessageToDD.Req();
		req.mMediaMessage = mediaMessage;
		if(isSendDing) { //如果是分享到钉钉，就使用sendReqToDing
			iddShareApi.sendReqToDing(req);
		}else{
			//如果是分享对话，使用sendReq
			iddShareApi.sendReq(req);
		}
	}

	/**
	 * Builds the card from fixed title, content, link and thumbnail values, and takes nothing from
	 * options.
	 */
	private void sendZFBMessage(boolean isSendDing){
		DDZhiFuBaoMesseage webPageObject = new DDZhiFuBaoMesseage();
		webPageObject.mUrl = "http://www.baidu.com";//目标测试URL
		DDMediaMessage webMessage = new DDMediaMessage();
		webMessage.mMediaObject = webPageObject;
		webMessage.mTitle = "支付宝红包标题这是一个很长很长的标题";  //消息标题
		webMessage.mContent = "支付宝红包内容描述";	 //消息内容
		webMessage.mThumbUrl = "https://t.alipayobjects.com/images/rmsweb/T1vs0gXXhlXXXXXXXX.jpg";//缩略图，必填

		SendMessageToDD.Req webReq = new SendMessageToDD.Req();
		webReq.mMediaMessage = webMessage;
		if(isSendDing) {
			iddShareApi.sendReqToDing(webReq);
		}else{
			iddShareApi.sendReq(webReq);
		}

	}

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
     * returns null when the bytes are not a decodable image.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

}
