// Stand-in for an outside server: the bug tracker SafetyDataDMPTask files bugs in (app token, login, numbered bugs), on 127.0.0.1.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BugTracker {
    private static HttpServer server;
    private static final Set<String> APP_TOKENS = new HashSet<>();
    private static final Set<String> ACCESS_TOKENS = new HashSet<>();
    private static int bugCount;

    private BugTracker() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Settings.port("bugtracker.port")), 0);
        server.createContext("/api/getAppToken.do", ex -> reply(ex, appToken(body(ex))));
        server.createContext("/api/login.do", ex -> reply(ex, login(body(ex))));
        server.createContext("/kapi/app/dmp/DmpBugApi", ex -> reply(ex, file(ex.getRequestURI().getQuery(), body(ex))));
        startAsDaemon(server);
    }

    /** Starts a server from a daemon thread: its threads are daemons too and do not keep the runner alive. */
    static void startAsDaemon(HttpServer server) {
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static synchronized Map<String, Object> appToken(JSONObject req) {
        if (isBlank(req.getString("appId")) || isBlank(req.getString("appSecret"))) {
            return state("fail", null);
        }
        String token = UUID.randomUUID().toString();
        APP_TOKENS.add(token);
        return state("success", Collections.singletonMap("app_token", token));
    }

    private static synchronized Map<String, Object> login(JSONObject req) {
        if (isBlank(req.getString("user")) || !APP_TOKENS.contains(req.getString("apptoken"))) {
            return state("fail", null);
        }
        String token = UUID.randomUUID().toString();
        ACCESS_TOKENS.add(token);
        return state("success", Collections.singletonMap("access_token", token));
    }

    private static synchronized Map<String, Object> file(String query, JSONObject req) {
        Map<String, Object> out = new LinkedHashMap<>();
        String token = query == null ? null : query.replaceFirst("^.*access_token=", "");
        JSONArray bugs = req.getJSONArray("data");
        if (!ACCESS_TOKENS.contains(token) || !"insert".equals(req.getString("action")) || bugs == null) {
            out.put("success", false);
            return out;
        }
        for (int i = 0; i < bugs.size(); i++) {
            if (isBlank(bugs.getJSONObject(i).getString("route"))) {
                // An error answer, without a success flag.
                out.put("error", "route is required");
                return out;
            }
        }
        List<Map<String, Object>> numbers = new ArrayList<>();
        for (int i = 0; i < bugs.size(); i++) {
            String number = "BUG-" + (++bugCount);
            numbers.add(Collections.singletonMap("number", number));
            JSONObject bug = bugs.getJSONObject(i);
            Records.add("bug tracker: " + number + " " + bug.getString("name") + " / " + bug.getString("bugdes")
                    + " [" + bug.getString("product") + ", " + bug.getString("dataenv") + ", route " + bug.getString("route")
                    + ", pic " + bug.getString("pic") + "]");
        }
        out.put("success", true);
        out.put("data", numbers);
        return out;
    }

    private static Map<String, Object> state(String state, Object data) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("state", state);
        out.put("data", data);
        return out;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    static void reply(HttpExchange ex, Object answer) throws IOException {
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
