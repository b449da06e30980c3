package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi 360° camera (a device): an HTTP server on loopback answering the Open
 * Spherical Camera calls that HttpConnector makes. /osc/info gives the camera's info;
 * camera.startSession opens a session with a new id; camera.takePicture, in an open session,
 * makes a new 2:1 JPEG and reports it in progress, and /osc/commands/status then reports it done
 * with the URL where this server serves it.
 */
public class CameraServer extends StandInServer {
    public static final String MODEL = "OSC Stand-in";
    public static final String FIRMWARE = "1.0.0";
    public static final String SERIAL = "00010001";

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, String> commands = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int counter = 0;

    public CameraServer() throws IOException {
        server.createContext("/osc/info", exchange -> {
            JSONObject info = new JSONObject();
            info.put("manufacturer", "Stand-in");
            info.put("model", MODEL);
            info.put("serialNumber", SERIAL);
            info.put("firmwareVersion", FIRMWARE);
            info.put("apiLevel", new int[]{2});
            sendJson(exchange, 200, info);
        });
        server.createContext("/osc/commands/execute", exchange -> {
            JSONObject command = JSON.parseObject(new String(body(exchange), "UTF-8"));
            execute(exchange, command.getString("name"), command.getJSONObject("parameters"));
        });
        server.createContext("/osc/commands/status", exchange -> {
            String id = JSON.parseObject(new String(body(exchange), "UTF-8")).getString("id");
            String file = commands.remove(id);
            if (file == null) {
                error(exchange, "camera.takePicture", "invalidParameterValue", "no command " + id);
                return;
            }
            JSONObject reply = new JSONObject();
            reply.put("name", "camera.takePicture");
            reply.put("id", id);
            // The command is always done on the first poll, whereas an OSC camera may answer
            // inProgress first.
            reply.put("state", "done");
            reply.put("results", new JSONObject().fluentPut("fileUrl", "http://" + address() + "/files/" + file));
            sendJson(exchange, 200, reply);
        });
        server.createContext("/files/", exchange -> {
            byte[] data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
            if (data == null) {
                send(exchange, 404, "text/plain", "not found".getBytes());
            } else {
                send(exchange, 200, "image/jpeg", data);
            }
        });
        server.start();
    }

    private synchronized int next() {
        return ++counter;
    }

    private void execute(HttpExchange exchange, String name, JSONObject parameters) throws IOException {
        JSONObject reply = new JSONObject();
        reply.put("name", name);
        if ("camera.startSession".equals(name)) {
            String sessionId = "SID_" + String.format("%04d", next());
            sessions.add(sessionId);
            reply.put("state", "done");
            reply.put("results", new JSONObject().fluentPut("sessionId", sessionId).fluentPut("timeout", 180));
        } else if ("camera.takePicture".equals(name)) {
            if (!sessions.contains(parameters.getString("sessionId"))) {
                error(exchange, name, "invalidParameterValue", "no open session " + parameters.getString("sessionId"));
                return;
            }
            int number = next();
            String file = "R" + String.format("%07d", number) + ".JPG";
            files.put(file, picture(number));
            commands.put(String.valueOf(number), file);
            reply.put("state", "inProgress");
            reply.put("id", String.valueOf(number));
        } else {
            error(exchange, name, "unknownCommand", "unknown command " + name);
            return;
        }
        sendJson(exchange, 200, reply);
    }

    private static void error(HttpExchange exchange, String name, String code, String message) throws IOException {
        JSONObject reply = new JSONObject();
        reply.put("name", name);
        reply.put("state", "error");
        reply.put("error", new JSONObject().fluentPut("code", code).fluentPut("message", message));
        sendJson(exchange, 400, reply);
    }

    /** A new 512 x 256 equirectangular JPEG, its colours turned by the shot's number. */
    private static byte[] picture(int number) throws IOException {
        BufferedImage image = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(number / 7f, 0.6f, 0.9f), 512, 256, Color.DARK_GRAY));
        g.fillRect(0, 0, 512, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
