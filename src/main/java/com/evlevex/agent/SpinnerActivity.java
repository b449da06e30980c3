/*
 * onCreate fills the spinner from the group's name array and wires the button. A tap disables the
 * button and runs HttpConnector.takePicture on a new thread, with this screen as listener. The
 * connector's status, file and download callbacks arrive on that thread, so every view change goes
 * through runOnUiThread. onCompleted downloads into a new file on the same thread and ends the
 * screen with its result.
 */
package com.evlevex.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.evlevex.agent.network.HttpConnector;
import com.evlevex.agent.network.HttpDownloadListener;
import com.evlevex.agent.network.HttpEventListener;

import java.io.File;
import java.io.IOException;

/**
 * Capture screen: the user picks the room's name from the names of the slot's group and the
 * camera takes the photo, which is downloaded into <external storage>/panoramicCamera/ under a new
 * name. It returns RESULT_OK with type "add", the index and itemIndex it was given, the name and
 * the saved file's path. A camera error shows its text and keeps the screen open.
 */
public class SpinnerActivity extends Activity implements HttpEventListener, HttpDownloadListener {

    // Room names per group key; a screen opened from JS has no group and gets the other rooms.
    private static final int[] roomNames = {R.array.room_4, R.array.room_1, R.array.room_2, R.array.room_3, R.array.room_4};

    /**
     * The shared HttpConnector, whose kept session id takePicture uses.
     */
    private HttpConnector camera = null;
    private int index = 0;
    private int itemIndex = 0;
    private String name = "";
    private String fileUrl = "";
    private long totalSize = 0;
    private long received = 0;

    private Spinner roomSpinner = null;
    private Button takeButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spinner_activity);
        camera = HttpConnector.getInstance();
        Intent intent = getIntent();
        // index picks the roomNames entry and must be 0 to 4; without the extra it is 0, which
        // picks roomNames[0].
        index = intent.getIntExtra("index", 0);
        itemIndex = intent.getIntExtra("itemIndex", 0);

        roomSpinner = findViewById(R.id.room_spinner);
        roomSpinner.setAdapter(ArrayAdapter.createFromResource(this, roomNames[index], android.R.layout.simple_spinner_item));
        takeButton = findViewById(R.id.take_picture);
        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read on the UI thread at the tap, so the result carries the room chosen then.
                name = roomSpinner.getSelectedItem().toString();
                // Stops a second capture from starting while one runs; only onError enables the
                // button again.
                takeButton.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // takePicture blocks on requests and sleeps between polls, so it runs off
                        // the UI thread.
                        camera.takePicture(SpinnerActivity.this);
                    }
                }).start();
            }
        });
    }

    @Override
    public void onCheckStatus(boolean cameraStatus) {
        // cameraStatus is not looked at; every poll sets the same text.
        showStatus("正在拍摄，请稍候");
    }

    @Override
    public void onObjectChanged(String latestFileUrl) {
        // Kept for onCompleted, which the connector calls right after this.
        fileUrl = latestFileUrl;
    }

    /**
     * Runs on the capture thread: downloads the new photo and returns it to the caller.
     */
    @Override
    public void onCompleted() {
        File dir = new File(Environment.getExternalStorageDirectory() + "/panoramicCamera/");
        dir.mkdirs();
        // Named by the current milliseconds, as <millis>.jpg.
        final File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try {
            // Runs on this same capture thread and reports to onTotalSize and onDataReceived. On
            // IOException no result is set and the screen stays open.
            camera.getImage(fileUrl, file, this);
        } catch (IOException e) {
            onError(e.toString());
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                data.putExtra("type", "add");
                data.putExtra("index", index);
                data.putExtra("itemIndex", itemIndex);
                data.putExtra("name", name);
                data.putExtra("path", file.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                // Puts back the button's label in place of the progress text.
                takeButton.setText("拍摄");
                takeButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onTotalSize(long size) {
        totalSize = size;
        // Starts the count again for each download. Size is -1 when the server sends no length,
        // and the check below then skips the percentage.
        received = 0;
    }

    @Override
    public void onDataReceived(int count) {
        received += count;
        if (totalSize > 0) {
            // The long math keeps large sizes from overflowing: 512 of 2048 bytes gives 512 * 100
            // / 2048 = 25, shown as 25%.
            showStatus("正在下载 " + (received * 100 / totalSize) + "%");
        }
    }

    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                takeButton.setText(status);
            }
        });
    }
}
