/*
 * Every call goes through request, which builds the URL from camera.address each time, so the
 * address can change between calls. execute wraps a command name and its parameters for
 * /osc/commands/execute. The one shared instance holds sessionId: startSession sets it and
 * takePicture reads it, so a session must have started before a capture. takePicture, startSession
 * and getImage block the calling thread, and only getDeviceInfo starts its own. Callbacks
 * therefore run on whichever thread did the work.
 */
package com.evlevex.agent.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the 360° camera on its Wi-Fi through the Open Spherical Camera HTTP API (JSON over
 * HTTP). The camera answers at its own default address unless the system property camera.address
 * names another host[:port]. The session id from startSession is kept for takePicture.
 */
public class HttpConnector {

    /**
     * Used when camera.address is not set.
     */
    private static final String DEFAULT_ADDRESS = "192.168.1.1";
    /**
     * Milliseconds between status polls.
     */
    private static final int STATUS_INTERVAL = 200;

    /**
     * Cleared by AgentTest through reflection before each test.
     */
    private static HttpConnector _httpConnector = null;

    private boolean isConnect = false;
    /**
     * Empty until startSession succeeds; takePicture sends whatever is held.
     */
    private String sessionId = "";

    /**
     * synchronized so that concurrent first calls make only one instance.
     */
    public static synchronized HttpConnector getInstance() {
        if (_httpConnector == null) {
            _httpConnector = new HttpConnector();
        }
        return _httpConnector;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    /**
     * Runs camera.startSession on the calling thread and hands its results, which hold sessionId,
     * to the callback. A failed request is only logged.
     */
    public void startSession(CallBackInterface callback) {
        try {
            JSONObject results = execute("camera.startSession", new JSONObject()).getJSONObject("results");
            // Stored before the callback runs, so a capture started from the callback already sees
            // it.
            sessionId = results.getString("sessionId");
            callback.callbackMethod(results);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the camera's info (model, firmwareVersion, serialNumber, ...) on a thread of its own,
     * since the module calls it from the UI thread. A failed request is only logged.
     */
    public void getDeviceInfo(CallBackInterface callback) {
        new Thread(() -> {
            try {
                // A null body makes request send a GET.
                callback.callbackMethod(new JSONObject(request("/osc/info", null)));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs camera.takePicture in the kept session on the calling thread and polls its status:
     * onCheckStatus(true) while the camera works, then onObjectChanged with the new file's URL and
     * onCompleted. The camera's error message, or a failed request, goes to onError.
     */
    public void takePicture(HttpEventListener listener) {
        try {
            // The reply is either "inProgress" with an id to poll, or already "done", or an error.
            JSONObject reply = execute("camera.takePicture", new JSONObject().put("sessionId", sessionId));
            // Each pass reports progress, sleeps 200 ms and asks /osc/commands/status about the
            // command id; three polls before "done" mean three onCheckStatus calls and about 600
            // ms.
            while ("inProgress".equals(reply.getString("state"))) {
                listener.onCheckStatus(true);
                Thread.sleep(STATUS_INTERVAL);
                // Each status reply must carry the id again, because the next poll reads it from
                // this reply; without it a JSONException goes to onError.
                reply = new JSONObject(request("/osc/commands/status", new JSONObject().put("id", reply.getString("id"))));
            }
            // Any state other than inProgress or done is treated as an error and must carry
            // error.message.
            if ("done".equals(reply.getString("state"))) {
                listener.onObjectChanged(reply.getJSONObject("results").getString("fileUrl"));
                listener.onCompleted();
            } else {
                listener.onError(reply.getJSONObject("error").getString("message"));
            }
        } catch (IOException | JSONException | InterruptedException e) {
            listener.onError(e.toString());
        }
    }

    /**
     * Downloads the camera's file at fileUrl into file on the calling thread, reporting its total
     * size and each count of bytes received.
     */
    public void getImage(String fileUrl, File file, HttpDownloadListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl).openConnection();
        conn.setConnectTimeout(5000);
        // Reported before reading; -1 when the server sends no length.
        listener.onTotalSize(conn.getContentLengthLong());
        // try-with-resources closes both streams, even when reading fails.
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // count is each read's size, at most 8192.
                listener.onDataReceived(count);
            }
        }
    }

    private JSONObject execute(String name, JSONObject parameters) throws IOException, JSONException {
        // takePicture sends {"name":"camera.takePicture","parameters":{"sessionId":…}}.
        JSONObject command = new JSONObject().put("name", name).put("parameters", parameters);
        return new JSONObject(request("/osc/commands/execute", command));
    }

    /**
     * GETs path, or POSTs body as JSON when there is one. An error reply's body is returned too, as
     * the camera describes its errors there.
     */
    private String request(String path, JSONObject body) throws IOException {
        URL url = new URL("http://" + System.getProperty("camera.address", DEFAULT_ADDRESS) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        // With no body the connection stays a GET.
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // Statuses of 400 and up are read from the error stream, so the caller gets the camera's
        // error JSON instead of an IOException from getInputStream.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // Decoded after all bytes are in, so a UTF-8 character split across two reads stays whole.
        return out.toString("UTF-8");
    }
}
