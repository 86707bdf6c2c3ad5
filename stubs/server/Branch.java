// Stand-in for Branch's server (api.branch.io, the v1 API of Branch's Android SDK): sessions (install, open, close),
// user identities, short links that keep their data, channel and maker, events, and referral credits: an install
// that comes through one of its links gets the link's data as its referring params and earns the new identity and the
// link's maker a credit each; redeeming takes credits off, and more than an identity holds is refused.
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Branch {
    /** The paths of the requests answered, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** The links made, by URL: the referring params that a session through the link gets. */
    public static final Map<String, JSONObject> links = new HashMap<>();
    private static final Map<String, String> makers = new HashMap<>(); // link -> identity_id of who made it
    private static final Map<String, String> identities = new HashMap<>(); // the app's user identity -> identity_id
    private static final Map<String, String> firstParams = new HashMap<>(); // identity_id -> params of its install
    private static final Map<String, Integer> credits = new HashMap<>(); // identity_id -> credits (default bucket)
    private static final String DOMAIN = "drivingmode.test-app.link"; // the app's link domain at Branch, for a test key
    private static long ids;
    private static volatile boolean answering;

    /** Serves api.branch.io afresh: no links, identities or credits yet. */
    public static synchronized void start() throws Exception {
        requests.clear(); links.clear(); makers.clear(); identities.clear(); firstParams.clear(); credits.clear();
        answering = true;
        StandInServer.serve("api.branch.io", Branch::handle);
    }

    /** The server stops answering: requests get no answer. */
    public static void stop() {
        answering = false;
    }

    /** A link that the user with this identity made on another phone, for this channel. */
    public static synchronized String link(String identity, String channel) throws JSONException {
        String id = identities.computeIfAbsent(identity, k -> "" + ++ids);
        return url(new JSONObject().put("identity_id", id).put("channel", channel));
    }

    /** Another phone installs the app through this link. */
    public static synchronized void installThrough(String link) throws JSONException {
        session(new JSONObject().put("android_app_link_url", link), true);
    }

    private static void handle(HttpExchange x) throws IOException {
        if (!answering) {
            x.close();
            return;
        }
        String path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            synchronized (Branch.class) {
                answer = answer(path, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
        } catch (JSONException e) {
            answer = null;
        }
        requests.add(path);
        Cloud.answer(x, answer == null ? 400 : 200, answer == null ? "{\"error\":{\"code\":400,\"message\":\"Bad request\"}}" : answer.toString());
    }

    private static JSONObject answer(String path, JSONObject post) throws JSONException {
        switch (path.startsWith("/v1/credits/") ? "/v1/credits/" : path) {
            case "/v1/install":
            case "/v1/open":
                return session(post, path.endsWith("install"));
            case "/v1/profile":
                String id = identities.computeIfAbsent(post.getString("identity"), k -> post.optString("identity_id"));
                return new JSONObject().put("identity_id", id).put("link", userLink(post, id))
                        .put("referring_data", firstParams.getOrDefault(id, "{}"));
            case "/v1/url":
                return new JSONObject().put("url", url(post));
            case "/v1/credits/":
                return new JSONObject().put("default", credits.getOrDefault(path.substring(12), 0));
            case "/v1/redeem":
                int amount = post.getInt("amount");
                if (amount > credits.getOrDefault(post.getString("identity_id"), 0)) return null;
                credits.merge(post.getString("identity_id"), -amount, Integer::sum);
                return new JSONObject();
            case "/v1/event":
            case "/v1/close":
                return new JSONObject();
            default:
                return null;
        }
    }

    /** An install or open: a new session, with the params of the link that the app was handed, if Branch made it. */
    private static JSONObject session(JSONObject post, boolean install) throws JSONException {
        String id = install ? "" + ++ids : post.getString("identity_id");
        JSONObject link = links.get(post.optString("android_app_link_url"));
        JSONObject params = new JSONObject(link == null ? "{\"+clicked_branch_link\":false}" : link.toString());
        params.put("+is_first_session", install);
        if (install) {
            firstParams.put(id, params.toString());
            if (link != null) {
                credits.merge(makers.get(post.getString("android_app_link_url")), 1, Integer::sum);
                credits.merge(id, 1, Integer::sum);
            }
        }
        return new JSONObject().put("session_id", "" + ++ids).put("identity_id", id).put("device_fingerprint_id", id)
                .put("link", userLink(post, id)).put("data", params.toString());
    }

    /** A new short link on the app's link domain, keeping the data, channel and feature it was made with. */
    private static String url(JSONObject post) throws JSONException {
        String url = "https://" + DOMAIN + "/" + Long.toString(++ids * 7919, 36);
        JSONObject params = new JSONObject(post.optString("data", "{}"));
        params.put("~channel", post.optString("channel")).put("~feature", post.optString("feature"))
                .put("~referring_link", url).put("+clicked_branch_link", true).put("+match_guaranteed", true);
        links.put(url, params);
        makers.put(url, post.getString("identity_id"));
        return url;
    }

    /** The user's own link, which names the user's identity_id. */
    private static String userLink(JSONObject post, String id) {
        return "https://" + DOMAIN + "/a/" + post.optString("branch_key") + "?%24identity_id=" + id;
    }
}
