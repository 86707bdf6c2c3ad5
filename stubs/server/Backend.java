// Stand-in for the app's backend: the app_to_server/*.plp endpoints on the *.example hosts.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/** Keeps every post (endpoint and form fields; an uploaded file under its field name, unzipped). */
public final class Backend {
    public static final List<Map<String, String>> posts = new ArrayList<>();
    private static final Map<String, Long> devices = new HashMap<>();
    private static long installs, sessions;

    /** Serves the backend's hosts, forgetting earlier posts. */
    public static void start() throws Exception {
        synchronized (posts) { posts.clear(); }
        for (String host : new String[] {"www.server.example", "www.sessions.example", "www.upload-host.example",
                "www.logserver.example", "www.app.example", "www.app-server.example"}) {
            StandInServer.serve(host, Backend::handle);
        }
    }

    /** The posts to this endpoint (e.g. "record_milestone.plp"), in order. */
    public static List<Map<String, String>> posted(String endpoint) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (posts) {
            for (Map<String, String> post : posts) if (endpoint.equals(post.get("endpoint"))) found.add(post);
        }
        return found;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        Map<String, String> form = form(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody());
        form.put("endpoint", endpoint);
        String answer;
        synchronized (posts) {
            posts.add(form);
            answer = answer(endpoint, form);
        }
        byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String answer(String endpoint, Map<String, String> form) {
        switch (endpoint) {
            case "register_device.plp":
                Long device = devices.get(form.get("android_id"));
                if (device == null) devices.put(form.get("android_id"), device = (long) devices.size() + 1);
                return "{\"success\":true,\"install_id\":" + ++installs + ",\"device_id\":" + device
                        + ",\"install_date\":" + System.currentTimeMillis() / 1000 + "}";
            case "record_session.plp":
                return "{\"success\":true,\"session_id\":" + ++sessions + "}";
            case "record_session_network.plp":
                return ok(Long.parseLong(form.get("session_id")) <= sessions);
            case "handle_log.plp":
                return "{\"success\":true,\"file_number\":" + posted(endpoint).size() + "}";
            case "get_recognizers.plp":
            case "report_recognizer_usage.plp":
                return "{\"success\":true,\"command_recognizer\":\"wit\",\"menu_recognizer\":\"wit\","
                        + "\"message_recognizer\":\"wit\",\"audio_recognizer\":\"wit\"}";
            case "process_code.plp":
                return ok(false);
            case "record_milestone.plp":
            case "handle_error.plp":
            case "record_invitation.plp":
            case "record_reward.plp":
            case "update_referrer.plp":
                return ok(true);
            default:
                return null;
        }
    }

    private static String ok(boolean success) {
        return "{\"success\":" + success + "}";
    }

    private static Map<String, String> form(String type, InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            for (String pair : IOUtils.toString(in, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            return form;
        }
        MultipartStream parts = new MultipartStream(in, boundary.group(1).getBytes(StandardCharsets.ISO_8859_1), 4096, null);
        for (boolean more = parts.skipPreamble(); more; more = parts.readBoundary()) {
            String headers = parts.readHeaders();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            parts.readBodyData(data);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            byte[] bytes = data.toByteArray();
            if (headers.toLowerCase().contains("gzip")) bytes = IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(bytes)));
            form.put(name.find() ? name.group(1) : "", new String(bytes, StandardCharsets.UTF_8));
        }
        return form;
    }
}
