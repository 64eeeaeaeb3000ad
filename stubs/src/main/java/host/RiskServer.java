// Stand-in for an outside server: the risk algorithm server (echo, warn dates and hours, text similarity), on 127.0.0.1.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Warn dates and hours: the buckets {"ds","y"} whose count y is above mean + 2 standard deviations
 * of all buckets. Similarity: the Dice coefficient of the character bigrams of two texts (of the
 * characters for one-character texts), in [0, 1].
 */
public final class RiskServer {
    private static HttpServer server;

    private RiskServer() {
    }

    /** Starts the server once; when another runner on this machine already serves the port, that one answers (a note says so). */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Settings.port("risk.server.port")), 0);
        } catch (BindException e) {
            System.err.println("risk server stand-in not started (" + e.getMessage() + "); another runner may serve its port");
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/echo", ex -> BugTracker.reply(ex, BugTracker.body(ex)));
        server.createContext("/getwarndate", ex -> BugTracker.reply(ex, warn(JSON.parseArray(text(ex)))));
        server.createContext("/getwarntime", ex -> BugTracker.reply(ex, warn(JSON.parseArray(text(ex)))));
        server.createContext("/similar/desc", ex -> BugTracker.reply(ex, desc(BugTracker.body(ex))));
        server.createContext("/similar/business", ex -> BugTracker.reply(ex, business(BugTracker.body(ex))));
        BugTracker.startAsDaemon(server);
    }

    private static String text(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static List<Map<String, Object>> warn(JSONArray buckets) {
        List<Map<String, Object>> out = new ArrayList<>();
        int n = buckets.size();
        if (n == 0) {
            return out;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += buckets.getJSONObject(i).getDoubleValue("y");
        }
        double mean = sum / n;
        double squares = 0;
        for (int i = 0; i < n; i++) {
            double d = buckets.getJSONObject(i).getDoubleValue("y") - mean;
            squares += d * d;
        }
        double limit = mean + 2 * Math.sqrt(squares / n);
        for (int i = 0; i < n; i++) {
            JSONObject bucket = buckets.getJSONObject(i);
            if (bucket.getDoubleValue("y") > limit) {
                Map<String, Object> hit = new LinkedHashMap<>();
                hit.put("ds", bucket.getString("ds"));
                hit.put("y", bucket.get("y"));
                out.add(hit);
            }
        }
        return out;
    }

    private static Map<String, Object> desc(JSONObject req) {
        List<Map<String, Object>> data = new ArrayList<>();
        JSONArray items = req.getJSONArray("data");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            data.add(score(item.getString("id"), similarity(item.getString("desc"), item.getString("business"))));
        }
        return Map.of("data", data);
    }

    private static Map<String, Object> business(JSONObject req) {
        List<Map<String, Object>> data = new ArrayList<>();
        JSONArray items = req.getJSONArray("data");
        String billBusiness = req.getString("billBusiness");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            data.add(score(item.getString("id"), similarity(billBusiness, item.getString("business"))));
        }
        return Map.of("data", data);
    }

    private static Map<String, Object> score(String id, double similarity) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("similarity", Math.round(similarity * 10000) / 10000.0);
        return out;
    }

    private static double similarity(String a, String b) {
        if (a == null || b == null || a.trim().isEmpty() || b.trim().isEmpty()) {
            return 0;
        }
        Map<String, Integer> left = grams(a.trim());
        Map<String, Integer> right = grams(b.trim());
        int common = 0;
        int total = 0;
        for (Map.Entry<String, Integer> e : left.entrySet()) {
            common += Math.min(e.getValue(), right.getOrDefault(e.getKey(), 0));
            total += e.getValue();
        }
        for (int count : right.values()) {
            total += count;
        }
        return 2.0 * common / total;
    }

    private static Map<String, Integer> grams(String text) {
        Map<String, Integer> grams = new HashMap<>();
        int size = text.length() < 2 ? 1 : 2;
        for (int i = 0; i + size <= text.length(); i++) {
            grams.merge(text.substring(i, i + size), 1, Integer::sum);
        }
        return grams;
    }
}
