// Stand-in for the push (APL) server that the app's push requests go to (push_regist_push_key_url,
// push_get_concent_info, push_opening_result_url), which cannot be had here. It runs on this
// machine and keeps its own device records: regist_push_key without a data_id registers a device
// and hands out a new data_id, with one it updates that record's token or agreement;
// get_concent_info answers a record's permission_flag; opening_result records the opened message.
// An unknown data_id gets the server's "no data" result 999999999, a record without an agreement
// 100000000.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import localserver.LocalServer;

public class PushServer extends LocalServer {
    public static final String NO_DATA = "999999999";
    public static final String NO_AGREEMENT_STATE = "100000000";

    /** One registered device: its current token and agreement ("1" accept, "0" deny, null unset). */
    public static class Device {
        public volatile String registrationId;
        public volatile String permissionFlag;
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** The xAPL_msg_id of each opening report, in the order they came. */
    public final List<String> openedMessages = new ArrayList<>();
    private int nextDataId = 1;

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/push/regist_push_key", e -> answer(e, this::register));
        server.createContext("/push/get_concent_info", e -> answer(e, this::agreement));
        server.createContext("/push/opening_result", e -> answer(e, this::opened));
    }

    /** Registers a device as a registration without data_id would, and returns its data_id. */
    public synchronized String register(String registrationId, String permissionFlag) {
        String dataId = "D" + nextDataId++;
        Device device = new Device();
        device.registrationId = registrationId;
        device.permissionFlag = permissionFlag;
        devices.put(dataId, device);
        return dataId;
    }

    private JSONObject register(JSONObject request) throws JSONException {
        if (!request.has("data_id")) {
            String dataId = register(request.optString("registration_id", null), request.optString("permission_flag", null));
            return new JSONObject().put("result", "000000000").put("data_id", dataId);
        }
        Device device = devices.get(request.getString("data_id"));
        if (device == null) {
            return new JSONObject().put("result", NO_DATA);
        }
        if (request.has("registration_id")) {
            device.registrationId = request.getString("registration_id");
        }
        if (request.has("permission_flag")) {
            device.permissionFlag = request.getString("permission_flag");
        }
        return new JSONObject().put("result", "000000000");
    }

    private JSONObject agreement(JSONObject request) throws JSONException {
        Device device = devices.get(request.optString("data_id"));
        if (device == null) {
            return new JSONObject().put("result", NO_DATA);
        }
        if (device.permissionFlag == null) {
            return new JSONObject().put("result", NO_AGREEMENT_STATE);
        }
        return new JSONObject().put("result", "000000000").put("permission_flag", device.permissionFlag);
    }

    private JSONObject opened(JSONObject request) throws JSONException {
        if (!devices.containsKey(request.optString("data_id"))) {
            return new JSONObject().put("result", NO_DATA);
        }
        synchronized (openedMessages) {
            openedMessages.add(request.getString("xAPL_msg_id"));
        }
        return new JSONObject().put("result", "000000000");
    }

    private interface Handler {
        JSONObject handle(JSONObject request) throws JSONException;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        int status = 200;
        byte[] reply;
        try {
            reply = handler.handle(new JSONObject(body.toString("UTF-8"))).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}
