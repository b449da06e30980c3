/*
 * Drives a screen for photographing a dwelling room by room with a networked camera and then
 * uploading the photos. onCreate reads the property and task numbers from the launching Intent and
 * fetches the property's details on a worker thread. The handler then builds, on the main thread,
 * text fields and groups of square photo slots, and each group ends with an add button. Slot state
 * lives in buttonMap as one list of maps per group, kept in the same order as the buttons in the
 * group's layout, and child screens report taken, deleted or added photos back through
 * onActivityResult. Slots open the camera screens only after startSession has stored a sessionId,
 * which connectToWifi triggers when the Wi-Fi name passes its suffix test; submitting uploads
 * every photographed slot in turn, clears the local photo folder and reports the task done.
 */
package com.evlevex.agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevex.agent.model.ImageButtonEx;
import com.evlevex.agent.network.CallBackInterface;
import com.evlevex.agent.network.HttpConnector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseActivity extends Activity {

    /**
     * Handler message code that makes the handler build the view once roomData has arrived;
     * handleMessage acts on no other code.
     */
    private static final int roomData_code = 257;
    /**
     * Sent by the startSession callback after sessionId is stored; handleMessage has no case for
     * it, so it causes no view change.
     */
    private static final int sessionId_code = 258;
    /**
     * Request code for every child activity started here; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int request_code = 259;


    /**
     * Root of every server endpoint, read from the agent.baseUrl system property with a built-in
     * fallback; paths are appended directly, so the value must end with a slash.
     */
    private String baseUrl = System.getProperty("agent.baseUrl", "https://app.example/");
    /**
     * Task number, property number and type; onCreate overwrites all three from the Intent, so
     * each becomes null if its extra is missing.
     */
    private String t_number = "";
    private String h_number = "";
    private String h_type = "used";

    /**
     * Static, so it is shared across instances; assigned in initView, disabled while uploads run
     * and re-enabled by any upload failure.
     */
    private static Button submitButton = null;


    /**
     * The data object from the detail reply; it stays null until getRoomData succeeds, and while
     * it is null the view builders skip their room-specific parts.
     */
    private JSONObject roomData = null;

    /**
     * Group layouts keyed 1 to 4; submitData and getImageIndex loop from 1 up to this map's size,
     * so keys must stay consecutive from 1.
     */
    private Map<Integer, LinearLayout> LinearLayoutArr = new HashMap<>();
    /**
     * One add button per group key, kept so resetButton can move it back to the end after
     * inserting a slot.
     */
    private Map<Integer, ImageButtonEx> addButtonArr = new HashMap<>();

    /**
     * Shared connector from HttpConnector.getInstance, used to record the camera link state and to
     * open its session.
     */
    private HttpConnector camera = null;

    /**
     * Empty means no camera session; buttonClick refuses to open camera screens until startSession
     * fills it, and connectToWifi clears it when the Wi-Fi name stops matching.
     */
    private String sessionId = "";



    /**
     * Per group key, a list of slot maps with the keys imageButton, itemIndex, imagePath, title
     * and isShowDel; list position equals the slot button's child position in the group layout,
     * which resetButton and delButton rely on.
     */
    Map<Integer, ArrayList> buttonMap = new HashMap<>();

    /**
     * Upload queue built by submitData with keys 0 to n-1; uploadImg removes each key once its
     * upload succeeds, so an empty map means every upload is done.
     */
    Map<Integer, Map<String,Object>> imgArr = new HashMap<>();

    /**
     * Created without a Looper argument while the activity is being constructed, so it binds to
     * the main thread and handleMessage can touch views even when messages come from worker
     * threads.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case roomData_code: {
                    initView();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.house_activity);
        camera = HttpConnector.getInstance();
        Intent intent = getIntent();
        h_number = intent.getStringExtra("h_number");
        t_number = intent.getStringExtra("number");
        h_type = intent.getStringExtra("type");
        // The fetch runs asynchronously, so the photo groups and the submit button are wired only
        // after its reply arrives.
        getRoomData();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after each child screen closes, so the
        // camera session is checked again whenever the user comes back.
        connectToWifi();
    }

    /**
     * Posts number=h_number as a form to House/HouseDetail on a new thread. A JSON reply with code
     * 200 stores its data object and signals the handler, and any other code shows the reply's msg
     * as a toast. A non-200 HTTP status shows nothing, and any exception is only printed.
     */
    private void getRoomData(){
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = baseUrl+"House/HouseDetail";
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    String data = "number="+h_number;
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(5000);
                    conn.setRequestProperty("Content-type","application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length",""+data.length());
                    conn.setDoOutput(true);

                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(data.getBytes());
                    outputStream.close();

                    if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                        InputStream is = conn.getInputStream();
                        String content = InputStreamToString(is);
                        JSONObject output = new JSONObject(content);
                        int code = output.getInt("code");
                        if (code == 200){
                            roomData = output.getJSONObject("data");
                            // The message is sent from yet another thread, but the handler
                            // delivers it on the main thread, where initView touches views.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(roomData_code);
                                }
                            }).start();
                        }else{
                            showToast(output.getString("msg"));
                        }
                    }
                    conn.disconnect();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines without separators, so line
     * breaks are dropped; JSON parsing tolerates this because they only separate tokens.
     */
    private String InputStreamToString(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
        StringBuilder sb = new StringBuilder();
        String l = null;
        while ((l=br.readLine())!=null) {
            sb.append(l);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Callable from worker threads because the toast is always shown through runOnUiThread.
     */
    public void showToast(final String content){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),content, Toast.LENGTH_LONG).show();
            }
        });
    }

    /*
     *
     * 渲染界面
     * */
    private void initView(){

        // Text and buttons are built inside separate try blocks, so a missing text field still
        // leaves the photo slots built.
        try {
            initViewData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            initViewButton();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Looked up and wired only after the room data arrives, so submitting is not possible
        // before then.
        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitData();
            }
        });
    }


    /**
     * Builds the upload queue from photographed slots and starts the upload chain; if no slot has
     * a photo, or checkWifi reports the camera network, it only shows a toast.
     */
    private void submitData(){
        imgArr.clear();
        // Groups are read by key from 1 up to the number of group layouts; a group without slots
        // has no key and is skipped.
        for (int m = 0 ; m < LinearLayoutArr.size(); m++){
            ArrayList objArr = buttonMap.get(m+1);
            if (objArr != null){
                for (int k = 0 ; k < objArr.size() ; k++){
                    Map<String,Object> arrList = (Map<String,Object>) objArr.get(k);
                    // Slots still holding the empty-string literal set at creation or deletion
                    // have no photo and are left out.
                    if (arrList.get("imagePath") != ""){
                        String picPath = (String) arrList.get("imagePath");
                        String newName = (String) arrList.get("title");
                        File file = new File(picPath);
                        HashMap<String,String> params = new HashMap<>();
                        params.put("t_number",t_number);
                        params.put("h_number",h_number);
                        params.put("h_type",h_type);
                        // pic_type carries the slot's title, so the server receives the room label
                        // the slot was created with.
                        params.put("pic_type",newName);
                        Map<String,Object> imageList = new HashMap<>();
                        imageList.put("params", params);
                        imageList.put("file", file);
                        imageList.put("newName", newName);
                        // Using the current size as the key gives consecutive keys 0, 1, 2 in slot
                        // order, which uploadImg walks in sequence.
                        imgArr.put((imgArr.size()),imageList);
                    }
                }
            }
        }

        if (imgArr.size()==0){
            showToast("请先拍摄全景后再提交");
        }else{
            // checkWifi returns false while the phone is on the Wi-Fi that connectToWifi treats as
            // the camera, so uploading waits until the phone is on another network.
            Boolean isConnect = checkWifi();
            if (!isConnect){
                showToast("您当前的网络不可用，请先检查网络后再上传.");
            }else{
                // Disabled during the chain so a second tap cannot start a parallel upload of the
                // same queue; uploadImg re-enables it on any failure.
                submitButton.setEnabled(false);
                submitButton.setText("正在上传照片，请耐心等待.");
                // Starting at -1 makes the first upload use key 0, the lowest key that submitData
                // assigns.
                uploadImg(-1);
            }
        }
    }

    /**
     * True when either the mobile or the Wi-Fi network reports connected; a missing NetworkInfo
     * for a type counts as not connected.
     */
    public static boolean checkNet(Context context) {
        boolean mobileinfo = isMobileConnection(context);
        boolean wifiinfo = isWIFIConnection(context);
        return mobileinfo || wifiinfo;

    }

    /**
     * Looks up the NetworkInfo for the mobile network; a null result or a disconnected state gives
     * false.
     */
    public static boolean isMobileConnection(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null) {
            if (info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isMobileConnection, applied to the Wi-Fi network type.
     */
    public static boolean isWIFIConnection(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null) {
            if (info.isConnected()) {
                return true;
            }
        }
        return false;
    }



    /**
     * Returns false only for a Wi-Fi name longer than 10 characters whose text after the first dot
     * is OSC followed by the closing quote. Quotes become commas, so the extra info "ABCDEFGH.OSC"
     * (14 characters with its quotes) gives indexOf('.') = 9 and substring from 10 = OSC", which
     * becomes OSC, and matches. Any other name, or no name, returns true.
     */
    public boolean checkWifi(){
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String ssid=wifi.getExtraInfo();
        if (ssid != null) {
            System.out.println(ssid.length());
            if (ssid.length()>10){
                String suffix = ssid.substring(ssid.indexOf('.')+1).replace('"', ',');
                if(suffix.equals("OSC,")){
                    return false;
                }
            }
        }
        return  true;
    }

    /**
     * Counts photographed slots using the same group walk and empty-path test as submitData; the
     * count is passed to child screens as imgNum.
     */
    private int getImageIndex(){
        int index = 0;
        for (int m = 0 ; m < LinearLayoutArr.size(); m++){
            ArrayList objArr = buttonMap.get(m+1);
            if (objArr != null) {
                for (int k = 0; k < objArr.size(); k++) {
                    Map<String,Object> arrList = (Map<String,Object>) objArr.get(k);
                    if (arrList.get("imagePath") != ""){
                        index += 1;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Uploads the entry at key _index + 1 on a new thread and, on a code 200 reply, removes it and
     * calls itself with that key, so keys are visited in the order 0, 1, 2. Once the map is empty,
     * it deletes the local photo folder and calls updateStatus. Any failure stops the chain,
     * leaves the remaining entries in imgArr and re-enables the submit button; the next submit
     * clears the queue and builds it again.
     */
    private void uploadImg(final int _index){
        final int i = _index + 1;

        if (imgArr.size() == 0){
            // The folder the photos are kept in; it is deleted only after every entry has
            // uploaded.
            String sdCardDir = Environment.getExternalStorageDirectory() + "/panoramicCamera/";
            deleteDirs(sdCardDir);
            updateStatus();
        }else{
            final Map<String,Object> imgItem = imgArr.get(i);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {

                        Map<String,String> _params = (Map<String,String>) imgItem.get("params");
                        File _file = (File) imgItem.get("file");
                        String _newName = (String) imgItem.get("newName");
                        // The returned string is either the failure text, which is compared below
                        // and shown as-is in a toast, or JSON, which is parsed for its code.
                        String result =  UploadImg.uploadForm(_params, _file, _newName, baseUrl);
                        System.out.println("result:"+result);
                        if (result != "文件上传失败") {
                            JSONObject output = new JSONObject(result);
                            int code = output.getInt("code");
                            if (code == 200) {
                                // Removing the key before recursing lets the empty-map test at the
                                // top of uploadImg end the chain after the last entry; each step
                                // runs on a fresh thread.
                                imgArr.remove(i);
                                uploadImg(i);
                            } else {
                                showToast(output.getString("msg"));
                                runOnUiThread(() -> {
                                    submitButton.setEnabled(true);
                                    submitButton.setText("上传照片");
                                });
                            }
                        }else{
                            showToast(result);
                            runOnUiThread(() -> {
                                submitButton.setEnabled(true);
                                submitButton.setText("上传照片");
                            });
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> {
                            submitButton.setEnabled(true);
                            submitButton.setText("上传照片");
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Posts t_number to TakePic/updateTakePicStatus on a new thread. A code 200 reply returns
     * RESULT_OK to the caller and closes the screen, and any other code shows the reply's msg.
     * HTTP errors and exceptions leave the screen open.
     */
    private void updateStatus(){
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = baseUrl+"TakePic/updateTakePicStatus";
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    String data = "t_number="+t_number;
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(5000);
                    conn.setRequestProperty("Content-type","application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length",""+data.length());
                    conn.setDoOutput(true);

                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(data.getBytes());
                    outputStream.close();

                    if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                        InputStream is = conn.getInputStream();
                        String content = InputStreamToString(is);
                        JSONObject output = new JSONObject(content);

                        int code = output.getInt("code");
                        if (code == 200){
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }else{
                            showToast(output.getString("msg"));
                        }
                    }
                    conn.disconnect();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /*
    *
    * 渲染文本
    * */
    private void initViewData() throws JSONException{
        // Skips all text when roomData is null; getString throws JSONException for a missing key,
        // initView catches it, and any later labels stay unset.
        if (roomData != null){
            String title = roomData.getString("title");
            TextView titleText = findViewById(R.id.title);
            titleText.setText("房源标题: " + title);
            String number = roomData.getString("number");
            TextView numberText = findViewById(R.id.number);
            numberText.setText("房源标号: " + number);
            String bedroom = roomData.getString("bedroom");
            String livingRoom = roomData.getString("livingroom");
            String wc = roomData.getString("wc");
            TextView infoText = findViewById(R.id.info);
            // Shows the three counts as text, e.g. bedroom 3, livingroom 2 and wc 1 give 3室 | 2厅 |
            // 1卫 | 0其他; the last part is fixed.
            infoText.setText("户型信息: " + bedroom + "室 | " + livingRoom+ "厅 | "+wc +"卫 | 0其他");

            String direction = roomData.getString("direction");
            TextView directionText = findViewById(R.id.direction);
            directionText.setText("房源朝向: " + direction);
        }
    }

    /*
    *
    * 渲染按钮
    * */
    private void  initViewButton() throws JSONException{
        // Builds groups 1 to 3 with slots from the bedroom, livingroom and wc counts, and group 4
        // with only an add button. A group whose layout is not found is skipped entirely, and its
        // key is then missing from LinearLayoutArr.
        final LinearLayout oneLinearLayout = findViewById(R.id.oneLinearlayout);
        final LinearLayout twoLinearLayout = findViewById(R.id.twoLinearlayout);
        final LinearLayout threeLinearLayout = findViewById(R.id.threeLinearlayout);
        final LinearLayout fourLinearLayout = findViewById(R.id.fourLinearlayout);


        // Cleared first so the maps hold only this build's buttons; the layouts themselves are not
        // emptied here.
        LinearLayoutArr.clear();
        addButtonArr.clear();
        buttonMap.clear();
        if (oneLinearLayout != null){
            if (roomData != null){
                final int bedroom = roomData.getInt("bedroom");

                // The first slot gets one title and every later slot a second, e.g. bedroom 3
                // gives the titles 主卧, 次卧, 次卧 with itemIndex 0, 1, 2.
                for (int i = 0 ; i < bedroom ; i++){
                    String Title = "主卧";
                    if (i != 0){
                        Title = "次卧";
                    }
                    ImageButtonEx itemButton = new ImageButtonEx(HouseActivity.this,R.drawable.fj_takepic_plac,Title
                    );

                    itemButton.setLayoutParams(new ViewGroup.LayoutParams(Dp2Px(100),Dp2Px(100)));
                    itemButton.setPadding(10,0,10,0);

                    // Captured as final so each listener keeps its own position; built-in slots
                    // are never removed from the layout and sit before any added ones, so the
                    // fixed index stays valid.
                    final int finalI = i;
                    itemButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buttonClick(1, finalI);
                        }
                    });
                    oneLinearLayout.addView(itemButton);

                    Map<String,Object> arrList = new HashMap<>();
                    arrList.put("imageButton",itemButton);
                    arrList.put("itemIndex",i);
                    arrList.put("imagePath","");
                    arrList.put("title",Title);
                    // 0 marks a built-in slot: deleting its photo clears the slot but keeps its
                    // button.
                    arrList.put("isShowDel",0);
                    ArrayList objArr = buttonMap.get(1);
                    if (objArr == null){
                        objArr = new ArrayList();
                    }
                    objArr.add(arrList);
                    buttonMap.put(1,objArr);
                }
            }

            // Registered before initAddButton, which looks the layout up by key and appends the
            // add button after the slots as the last child.
            LinearLayoutArr.put(1,oneLinearLayout);
            initAddButton(1);
        }

        if (twoLinearLayout != null){
            if (roomData != null){
                final int livingRoom = roomData.getInt("livingroom");

                for (int i = 0 ; i < livingRoom ; i++){
                    String Title = "客厅";
                    if (i != 0){
                        Title = "餐厅";
                    }
                    final int finalI = i;
                    ImageButtonEx itemButton = new ImageButtonEx(HouseActivity.this,R.drawable.fj_takepic_plac,Title
                    );

                    itemButton.setLayoutParams(new ViewGroup.LayoutParams(Dp2Px(100),Dp2Px(100)));
                    itemButton.setPadding(10,0,10,0);

                    itemButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buttonClick(2, finalI);
                        }
                    });
                    twoLinearLayout.addView(itemButton);

                    Map<String,Object> arrList = new HashMap<>();
                    arrList.put("imageButton",itemButton);
                    arrList.put("itemIndex",i);
                    arrList.put("imagePath","");
                    arrList.put("title",Title);
                    arrList.put("isShowDel",0);
                    ArrayList objArr = buttonMap.get(2);
                    if (objArr == null){
                        objArr = new ArrayList();
                    }
                    objArr.add(arrList);
                    buttonMap.put(2,objArr);
                }
            }
            LinearLayoutArr.put(2,twoLinearLayout);
            initAddButton(2);
        }

        if (threeLinearLayout != null){
            if (roomData != null){
                final int wcNum = roomData.getInt("wc");

                for (int i = 0 ; i < wcNum; i++){
                    String Title = "主卫";
                    if (i != 0){
                        Title = "次卫";
                    }
                    final int finalI = i;
                    ImageButtonEx itemButton = new ImageButtonEx(HouseActivity.this,R.drawable.fj_takepic_plac,Title
                    );

                    itemButton.setLayoutParams(new ViewGroup.LayoutParams(Dp2Px(100),Dp2Px(100)));
                    itemButton.setPadding(10,0,10,0);

                    itemButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            buttonClick(3, finalI);
                        }
                    });
                    threeLinearLayout.addView(itemButton);

                    Map<String,Object> arrList = new HashMap<>();
                    arrList.put("imageButton",itemButton);
                    arrList.put("itemIndex",i);
                    arrList.put("imagePath","");
                    arrList.put("title",Title);
                    arrList.put("isShowDel",0);
                    ArrayList objArr = buttonMap.get(3);
                    if (objArr == null){
                        objArr = new ArrayList();
                    }
                    objArr.add(arrList);
                    buttonMap.put(3,objArr);
                }
            }
            LinearLayoutArr.put(3,threeLinearLayout);
            initAddButton(3);
        }

        // Group 4 starts with no slots and no buttonMap entry; the entry appears only when the
        // first add result creates its list.
        if (fourLinearLayout != null){
            LinearLayoutArr.put(4,fourLinearLayout);
            initAddButton(4);
        }



    }

    /**
     * Creates the group's add button, stores it in addButtonArr and appends it to that group's
     * layout; LinearLayoutArr must already hold the key.
     */
    protected void initAddButton(final int index){
        ImageButtonEx addButtonItem = new ImageButtonEx(HouseActivity.this,R.drawable.fj_takepic_add,""
        );

        addButtonItem.setLayoutParams(new ViewGroup.LayoutParams(Dp2Px(100),Dp2Px(100)));
        addButtonItem.setPadding(10,0,10,0);

        addButtonItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New slots are offered only when every existing slot in the group has a photo; -1
                // tells buttonClick and resetButton to append a slot instead of reusing one.
                Boolean isAdd = checkAdd(index);
                if (isAdd){
                    buttonClick(index,-1);
                }else{
                    showToast("请先拍摄已有项目");
                }
            }
        });
        addButtonArr.put(index,addButtonItem);
        LinearLayoutArr.get(index).addView(addButtonArr.get(index));
    }

    /*
    *
    * 判断是否可新增
    * */
    private boolean checkAdd(int _index){
        // A group with no list, such as group 4 before its first photo, always allows adding.
        ArrayList objArr = buttonMap.get(_index);
        if (objArr != null) {
            for (int k = 0; k < objArr.size(); k++) {
                Map<String, Object> arrList = (Map<String, Object>) objArr.get(k);
                if (arrList.get("imagePath") == "") {
                    return false;
                }
            }
        }

        return true;
    }

    /*
    *
    * 按钮点击方法
    * */
    protected void buttonClick(int _index,int _itemIndex){
        // Camera screens open only once a session id is set; otherwise a toast is shown and
        // connectToWifi is retried, which may start a session in time for the next tap.
        if (sessionId != ""){
            ArrayList objArr = buttonMap.get(_index);
            String _path = "";
            // Index -1 from the add button leaves _path empty, so adding always goes straight to
            // SpinnerActivity.
            if (objArr != null && _itemIndex > -1){
                _path = (String) ((Map<String,Object>)objArr.get(_itemIndex)).get("imagePath");
            }
            if (_path != ""){
                // A slot that already has a photo opens SelectPicPopupWindow with that photo's
                // path, and onActivityResult then acts on the type it returns.
                Intent intent = new Intent(HouseActivity.this, SelectPicPopupWindow.class);
                intent.putExtra("index", _index);
                intent.putExtra("itemIndex", _itemIndex);
                intent.putExtra("imgNum", getImageIndex());
                intent.putExtra("imgPath", _path);
                startActivityForResult(intent, HouseActivity.request_code);
            }else{
                Intent intent = new Intent(HouseActivity.this, SpinnerActivity.class);
                intent.putExtra("index", _index);
                intent.putExtra("itemIndex", _itemIndex);
                intent.putExtra("imgNum", getImageIndex());
                startActivityForResult(intent, HouseActivity.request_code);
            }
        }else{
            showToast("您还未连接相机，请先连接相机在重试。");
            connectToWifi();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each child screen returns a type extra: add stores a photo, del removes one, take opens
        // SpinnerActivity again for the same slot, and look opens LookSpinnerActivity on the given
        // path.
        switch (requestCode){
            case request_code: {
                if (resultCode == RESULT_OK) {
                    String _type = data.getStringExtra("type");
                    if (_type.equals("add")) {
                        resetButton(data);
                    }
                    if (_type.equals("del")) {
                        delButton(data);
                    }
                    if (_type.equals("take")) {
                        Intent intent = new Intent(HouseActivity.this, SpinnerActivity.class);
                        intent.putExtra("index", data.getIntExtra("index", 0));
                        intent.putExtra("itemIndex", data.getIntExtra("itemIndex", 0));
                        intent.putExtra("imgNum", data.getIntExtra("imgNum", 0));
                        startActivityForResult(intent, HouseActivity.request_code);
                    }
                    if (_type.equals("look")) {
                        Intent intent = new Intent(HouseActivity.this, LookSpinnerActivity.class);
                        intent.putExtra("imgPath", data.getStringExtra("imgPath"));
                        startActivityForResult(intent, HouseActivity.request_code);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * With an itemIndex below 0, it appends a new slot with the photo before the add button and
     * marks it isShowDel 1. Otherwise it replaces the map at that position with a copy carrying
     * the new path and title, keeps the button, itemIndex and isShowDel, and repaints that child
     * button.
     */
    private void resetButton(Intent data){
        final int _index = data.getIntExtra("index",0);
        final int _itemIndex = data.getIntExtra("itemIndex",0);
        final String _selectText = data.getStringExtra("name");
        final String _path = data.getStringExtra("path");
        int itemSize = 0;
        ArrayList itemButtonArr = buttonMap.get(_index);
        if (itemButtonArr != null){
            itemSize = itemButtonArr.size();
        }

        if (_itemIndex < 0){
            // Removing the add button and adding it back keeps it last, so each slot's child
            // position matches its list position.
            LinearLayoutArr.get(_index).removeView(addButtonArr.get(_index));

            ImageButtonEx itemButton = new ImageButtonEx(HouseActivity.this,R.drawable.fj_takepic_plac,_selectText
            );

            itemButton.setLayoutParams(new ViewGroup.LayoutParams(Dp2Px(100),Dp2Px(100)));
            itemButton.setPadding(10,0,10,0);

            itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // deleting an earlier added slot moves this one down
                    buttonClick(_index, LinearLayoutArr.get(_index).indexOfChild(view));
                }
            });

            Bitmap bitmap = null;
            bitmap = getLocalBitmap(_path);
            // getLocalBitmap returns null when the file cannot be read, and that null is passed on
            // to setBtnImage.
            itemButton.setBtnImage(bitmap);

            LinearLayoutArr.get(_index).addView(itemButton);

            LinearLayoutArr.get(_index).addView(addButtonArr.get(_index));

            Map<String,Object> arrList = new HashMap<>();
            arrList.put("imageButton",itemButton);
            // The size before appending is the position the new slot takes, e.g. a group with 2
            // slots puts it at index 2.
            arrList.put("itemIndex",itemSize);
            arrList.put("imagePath",_path);
            arrList.put("title",_selectText);
            arrList.put("isShowDel",1);
            ArrayList objArr = buttonMap.get(_index);
            if (objArr == null){
                objArr = new ArrayList();
            }
            objArr.add(arrList);
            buttonMap.put(_index,objArr);
        }else{

            Map<String,Object> item = (Map<String,Object>) itemButtonArr.get(_itemIndex);
            Map<String,Object> arrList = new HashMap<>();
            arrList.put("imageButton",item.get("imageButton"));
            arrList.put("itemIndex",item.get("itemIndex"));
            arrList.put("imagePath",_path);
            arrList.put("title",_selectText);
            arrList.put("isShowDel",item.get("isShowDel"));
            ArrayList objArr = buttonMap.get(_index);
            if (objArr != null){
                // Removing and then inserting at the same index keeps the neighbouring slots at
                // their positions.
                objArr.remove(_itemIndex);
                objArr.add(_itemIndex,arrList);
                buttonMap.put(_index,objArr);
            }

            // Child position equals list position here, so the same index finds the button to
            // repaint.
            ImageButtonEx itemButton = (ImageButtonEx)LinearLayoutArr.get(_index).getChildAt(_itemIndex);
            Bitmap bitmap = null;
            bitmap = getLocalBitmap(_path);
            itemButton.setBtnImage(bitmap);
        }
    }

    /**
     * Only slots with a photo react. Added slots (isShowDel 1) lose both their map and their
     * button, so later added slots shift down one place. Built-in slots keep their button, get an
     * empty path and show the placeholder image again.
     */
    private void delButton(Intent data){
        int _index = data.getIntExtra("index",0);
        int _itemIndex = data.getIntExtra("itemIndex",0);

        ArrayList objArr = buttonMap.get(_index);
        if (objArr != null){
            Map<String,Object> item = (Map<String,Object>) objArr.get(_itemIndex);
            String _path = (String)item.get("imagePath");
            int isShowDel = (int)item.get("isShowDel");
            if (_path != ""){
                if (isShowDel == 1){
                    objArr.remove(_itemIndex);
                    LinearLayoutArr.get(_index).removeViewAt(_itemIndex);
                    buttonMap.put(_index,objArr);
                }else{
                    item.put("imagePath","");
                    if (objArr != null){
                        objArr.remove(_itemIndex);
                        objArr.add(_itemIndex,item);
                        buttonMap.put(_index,objArr);
                        ImageButtonEx itemButton = (ImageButtonEx)LinearLayoutArr.get(_index).getChildAt(_itemIndex);
                        itemButton.setImageResource(R.drawable.fj_takepic_plac);
                    }
                }
            }

        }
    }

    /**
     * Reads the current Wi-Fi extra info and applies the same over-10-characters and OSC-suffix
     * test as checkWifi. A match marks the camera connected and starts a session, and a mismatch
     * marks it disconnected and clears sessionId. When there is no extra info nothing changes, so
     * an earlier session id is kept.
     */
    public void connectToWifi(){
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String ssid=wifi.getExtraInfo();
        if (ssid != null) {
            System.out.println(ssid.length());
            if (ssid.length()>10){
                String suffix = ssid.substring(ssid.indexOf('.')+1).replace('"', ',');
                if(suffix.equals("OSC,")){
                    camera.setConnect(true);
                    startSession();
                }else{
                    camera.setConnect(false);
                    sessionId = "";
                }
            }else{
                camera.setConnect(false);
                sessionId = "";
            }

        }
    }

    /**
     * Asks the camera connector for a session on a new thread and stores the sessionId from the
     * callback's JSON; the null check lets this run even before onCreate has set camera.
     */
    public void startSession(){
        if (camera == null){
            camera = HttpConnector.getInstance();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                camera.startSession(new CallBackInterface() {
                    @Override
                    public void callbackMethod(JSONObject _obj)  throws JSONException{
                        sessionId = _obj.getString("sessionId");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(sessionId_code);
                            }
                        }).start();
                    }
                });
            }
        }).start();
    }

    public  Bitmap getLocalBitmap(String url) {
        try {
            WindowManager wm = this.getWindowManager();
            // Scales the image to a square as wide as the display, ignoring its aspect ratio and
            // without filtering, e.g. a 1080-pixel-wide screen gives 1080 by 1080 whatever the
            // photo's shape.
            int width = wm.getDefaultDisplay().getWidth();
            FileInputStream fis = new FileInputStream(url);
            Bitmap bitmap  = BitmapFactory.decodeStream(fis);
            fis.close();
            return Bitmap.createScaledBitmap(bitmap, width, width, false);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloads an image with a plain GET; a connect timeout of 0 means waiting without limit, and
     * any I/O failure leaves the result null.
     */
    public static Bitmap getHttpBitmap(String url){
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(0);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    // 根据手机的分辨率从 dp 的单位 转成为 px(像素)
    public int Dp2Px(float dp) {
        // 获取当前手机的像素密度
        final float scale = getResources().getDisplayMetrics().density;
        // 实现四舍五入
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Deletes a file or a whole directory tree depth first and reports whether everything was
     * removed. A missing path counts as success, and a directory that cannot be listed returns
     * false at once.
     */
    private boolean deleteDirs(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            File[] childes = file.listFiles();
            if (null == childes) {
                return false;
            }

            boolean result = true;
            for (File child : childes) {
                // Because && short-circuits, once one child fails the remaining children are not
                // attempted; the directory delete below is still tried, and it fails if the
                // directory is not empty.
                result = result && deleteDirs(child.getAbsolutePath());
            }

            try {
                boolean ret = file.delete();
                return result && ret;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                return file.delete();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
