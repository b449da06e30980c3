/*
 * Writes the multipart body by hand: a text part for each param, then the file part streamed from
 * disk, then the closing boundary. Every outcome becomes a String, and each failure becomes
 * FAILED.
 */
package com.evlevex.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Sends one photo to the agency's backend as a multipart/form-data POST.
 */
public class UploadImg {

    private static final String FAILED = "文件上传失败";

    /**
     * POSTs to baseUrl + "TakePic/uploadImg" each param as a form field and the file as the part
     * "file" named newName. Returns the server's reply, or the literal 文件上传失败 when the request
     * fails, which HouseActivity compares with.
     */
    public static String uploadForm(Map<String, String> params, File file, String newName, String baseUrl) throws IOException {
        // A random boundary, which the fields and the image bytes are unlikely to contain.
        String boundary = UUID.randomUUID().toString();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "TakePic/uploadImg").openConnection();
            conn.setRequestMethod("POST");
            // Only connecting has a time limit; no read timeout is set.
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            StringBuilder head = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each field becomes "--boundary", its disposition line, a blank line and the
                // value: {room: "A"} gives --B, Content-Disposition: form-data; name="room", a
                // blank line, then A, with each line ending in CRLF.
                head.append("--").append(boundary).append("\r\n");
                head.append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"\r\n\r\n");
                head.append(param.getValue()).append("\r\n");
            }
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(newName).append("\"\r\n");
            head.append("Content-Type: image/jpeg\r\n\r\n");

            OutputStream out = conn.getOutputStream();
            out.write(head.toString().getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The CRLF ends the file's bytes, and "--boundary--" closes the body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            // Any status but 200, even another 2xx, gives FAILED.
            if (conn.getResponseCode() != 200) {
                return FAILED;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line breaks, so a reply of several lines comes back joined.
                reply.append(line);
            }
            reader.close();
            return reply.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return FAILED;
        }
    }
}
