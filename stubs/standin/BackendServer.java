package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the agency's backend (a server that can't be had here): an HTTP server on loopback
 * doing the three calls that HouseActivity and UploadImg make, on the houses of a JSON file.
 * House/HouseDetail gives a house by its number; TakePic/uploadImg stores a multipart upload's
 * file under the store folder and keeps its fields, refusing an upload without a file;
 * TakePic/updateTakePicStatus accepts a task once it has photos.
 */
public class BackendServer extends StandInServer {
    private static final Pattern NAME = Pattern.compile(" name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Each stored upload's form fields, with "file" set to the stored file's path. */
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());

    private final JSONObject houses;
    private final File store;

    public BackendServer(File housesFile, File store) throws IOException {
        houses = JSON.parseObject(new String(Files.readAllBytes(housesFile.toPath()), StandardCharsets.UTF_8));
        this.store = store;
        server.createContext("/House/HouseDetail", exchange -> {
            JSONObject house = houses.getJSONObject(form(exchange).get("number"));
            sendJson(exchange, 200, house == null ? refusal("房源不存在") : new JSONObject().fluentPut("code", 200).fluentPut("data", house));
        });
        server.createContext("/TakePic/uploadImg", this::upload);
        server.createContext("/TakePic/updateTakePicStatus", exchange -> {
            String task = form(exchange).get("t_number");
            boolean hasPhotos = false;
            synchronized (uploads) {
                for (Map<String, String> upload : uploads) {
                    hasPhotos |= upload.get("t_number").equals(task);
                }
            }
            sendJson(exchange, 200, hasPhotos ? new JSONObject().fluentPut("code", 200).fluentPut("msg", "ok") : refusal("该任务还没有上传照片"));
        });
        server.start();
    }

    /** The base URL that the app puts its paths after. */
    public String baseUrl() {
        return "http://" + address() + "/";
    }

    private static JSONObject refusal(String msg) {
        return new JSONObject().fluentPut("code", 400).fluentPut("msg", msg);
    }

    /**
     * Splits the multipart body at its boundary; a part with a filename is the file, the others are
     * fields. The body is read as ISO-8859-1 so that the file's bytes come through unchanged.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] data = new byte[0];
        for (String part : new String(body(exchange), StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.endsWith("\r\n")) continue;
            String headers = new String(part.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            byte[] content = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            Matcher file = FILENAME.matcher(headers);
            if (file.find()) {
                fileName = file.group(1);
                data = content;
            } else if (name.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        if (fileName == null || data.length == 0) {
            sendJson(exchange, 200, refusal("未收到照片文件"));
            return;
        }
        File folder = new File(store, String.valueOf(fields.get("t_number")));
        folder.mkdirs();
        File stored = new File(folder, uploads.size() + "_" + fileName + ".jpg");
        Files.write(stored.toPath(), data);
        fields.put("file", stored.getPath());
        uploads.add(fields);
        sendJson(exchange, 200, new JSONObject().fluentPut("code", 200).fluentPut("msg", "上传成功"));
    }
}
