// Stand-in for the Twitter API (api.twitter.com, v1.1): users, tweets, retweets, likes, follows and direct messages in memory.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterApi {
    public static final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
    public static final List<Map<String, Object>> tweets = new ArrayList<>(), dms = new ArrayList<>();
    public static final Set<String> follows = new HashSet<>(), likes = new HashSet<>(); // "a>b", "user>tweet"
    private static final Map<Long, long[]> window = new HashMap<>(); // user -> {reset seconds, used}
    private static long nextId = 1000;

    public static void start() throws Exception {
        StandInServer.serve("api.twitter.com", TwitterApi::handle);
    }

    public static synchronized void reset() {
        users.clear(); tweets.clear(); dms.clear(); follows.clear(); likes.clear(); window.clear();
    }

    public static synchronized long user(long id, String screenName, String name) {
        users.computeIfAbsent(id, k -> new LinkedHashMap<>(Map.of("id", id, "id_str", "" + id, "screen_name", screenName, "name", name)));
        return id;
    }

    public static synchronized void follow(long follower, long followed) {
        follows.add(follower + ">" + followed);
    }

    // A new tweet or direct message: its date, id and text.
    private static Map<String, Object> posted(String text) {
        Map<String, Object> p = new LinkedHashMap<>();
        long id = ++nextId;
        p.put("created_at", date());
        p.put("id", id);
        p.put("id_str", "" + id);
        p.put("text", text);
        return p;
    }

    public static synchronized Map<String, Object> tweet(long userId, String text, Long inReplyTo) {
        Map<String, Object> t = posted(text);
        t.put("user", users.get(userId));
        Map<String, Object> replied = find(inReplyTo);
        if (replied != null) {
            t.put("in_reply_to_status_id", inReplyTo);
            t.put("in_reply_to_screen_name", ((Map<?, ?>) replied.get("user")).get("screen_name"));
        }
        tweets.add(0, t);
        return t;
    }

    public static synchronized Map<String, Object> dm(long from, long to, String text) {
        Map<String, Object> m = posted(text);
        m.put("sender", users.get(from));
        m.put("sender_id", from);
        m.put("sender_screen_name", users.get(from).get("screen_name"));
        m.put("recipient", users.get(to));
        m.put("recipient_id", to);
        m.put("recipient_screen_name", users.get(to).get("screen_name"));
        dms.add(0, m);
        return m;
    }

    private static Map<String, Object> find(Long id) {
        for (Map<String, Object> t : tweets) if (t.get("id").equals(id)) return t;
        return null;
    }

    private static String date() {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        synchronized (TwitterApi.class) {
            answer(ex, q);
        }
    }

    private static void answer(HttpExchange ex, Map<String, String> q) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The signed-in user is the one whose id starts the OAuth token (see TwitterLoginButton).
        Matcher token = Pattern.compile("oauth_token=\"(\\d+)-").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (!token.find()) { error(ex, 401, 89, "Invalid or expired token."); return; }
        long me = user(Long.parseLong(token.group(1)), "user" + token.group(1), "user" + token.group(1));
        int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
        Matcher retweet = Pattern.compile("/1.1/statuses/retweet/(\\d+).json").matcher(path);
        if (path.equals("/1.1/statuses/update.json")) {
            String text = q.getOrDefault("status", "");
            if (text.isEmpty() || text.length() > 280) { error(ex, 403, 186, "Tweet needs to be a bit shorter."); return; }
            send(ex, 200, tweet(me, text, q.containsKey("in_reply_to_status_id") ? Long.valueOf(q.get("in_reply_to_status_id")) : null));
        } else if (path.equals("/1.1/statuses/home_timeline.json")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> t : tweets) {
                long author = (Long) ((Map<?, ?>) t.get("user")).get("id"), id = (Long) t.get("id");
                if ((author == me || follows.contains(me + ">" + author)) && out.size() < count
                        && id > Long.parseLong(q.getOrDefault("since_id", "0")) && id <= Long.parseLong(q.getOrDefault("max_id", "" + Long.MAX_VALUE)))
                    out.add(t);
            }
            send(ex, 200, out);
        } else if (retweet.matches() || path.equals("/1.1/favorites/create.json")) {
            Map<String, Object> t = find(Long.valueOf(retweet.matches() ? retweet.group(1) : q.get("id")));
            String key = me + ">" + (t == null ? "" : t.get("id")) + (retweet.matches() ? "rt" : "");
            if (t == null) error(ex, 404, 144, "No status found with that ID.");
            else if (!likes.add(key)) error(ex, 403, retweet.matches() ? 327 : 139, retweet.matches()
                    ? "You have already retweeted this Tweet." : "You have already favorited this status.");
            else if (!retweet.matches()) send(ex, 200, t);
            else {
                Map<String, Object> rt = tweet(me, "RT @" + ((Map<?, ?>) t.get("user")).get("screen_name") + ": " + t.get("text"), null);
                rt.put("retweeted_status", t);
                send(ex, 200, rt);
            }
        } else if (path.equals("/1.1/followers/list.json")) {
            // 15 requests per 15-minute window, as Twitter allows for this endpoint.
            long now = System.currentTimeMillis() / 1000;
            long[] w = window.computeIfAbsent(me, k -> new long[2]);
            if (w[0] <= now) { w[0] = now + 900; w[1] = 0; }
            ex.getResponseHeaders().add("X-Rate-Limit-Limit", "15");
            ex.getResponseHeaders().add("X-Rate-Limit-Remaining", "" + Math.max(0, 15 - ++w[1]));
            ex.getResponseHeaders().add("X-Rate-Limit-Reset", "" + w[0]);
            if (w[1] > 15) { error(ex, 429, 88, "Rate limit exceeded"); return; }
            long of = Long.parseLong(q.getOrDefault("user_id", "" + me));
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> u : users.values()) if (follows.contains(u.get("id") + ">" + of)) all.add(u);
            int from = Math.max(0, Integer.parseInt(q.getOrDefault("cursor", "-1"))), to = Math.min(all.size(), from + count);
            long next = to < all.size() ? to : 0, prev = from == 0 ? 0 : -1;
            send(ex, 200, Map.of("users", all.subList(from, to), "next_cursor", next, "next_cursor_str", "" + next,
                    "previous_cursor", prev, "previous_cursor_str", "" + prev));
        } else if (path.equals("/1.1/direct_messages.json")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : dms) if (m.get("recipient_id").equals(me) && out.size() < count) out.add(m);
            send(ex, 200, out);
        } else if (path.equals("/1.1/direct_messages/new.json")) {
            Long to = null;
            for (Map<String, Object> u : users.values())
                if (u.get("id_str").equals(q.get("user_id")) || u.get("screen_name").equals(q.get("screen_name"))) to = (Long) u.get("id");
            if (to == null) error(ex, 404, 34, "Sorry, that page does not exist.");
            else if (!follows.contains(to + ">" + me)) error(ex, 403, 150, "You cannot send messages to users who are not following you.");
            else send(ex, 200, dm(me, to, q.getOrDefault("text", "")));
        } else {
            error(ex, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private static Map<String, String> params(String s) {
        Map<String, String> out = new HashMap<>();
        if (s != null && !s.isEmpty()) for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            out.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        send(ex, status, Map.of("errors", List.of(Map.of("code", code, "message", message))));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        Cloud.answer(ex, status, new Gson().toJson(body));
    }
}
