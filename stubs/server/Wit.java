// Stand-in for Wit.ai's speech API (api.wit.ai/speech): takes the streamed 16 kHz PCM, answers the candidates a run sets.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.List;

public final class Wit {
    private static volatile List<String> heard = Arrays.asList();
    /** The audio of the last request, as posted. */
    public static volatile byte[] audio;

    /** Serves api.wit.ai; each request's speech is recognised as these candidates, best first. */
    public static void hear(String... candidates) throws Exception {
        heard = Arrays.asList(candidates);
        StandInServer.serve("api.wit.ai", Wit::handle);
    }

    private static void handle(HttpExchange x) throws java.io.IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(x.getRequestMethod()) || !x.getRequestURI().getPath().equals("/speech")) {
            Cloud.answer(x, 404, "{\"error\":\"Unknown path\",\"code\":\"not-found\"}");
        } else if (!String.valueOf(x.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
            Cloud.answer(x, 401, "{\"error\":\"Bad auth, check token/params\",\"code\":\"no-auth\"}");
        } else if (type == null || !type.startsWith("audio/raw") || !type.contains("rate=16000")) {
            Cloud.answer(x, 400, "{\"error\":\"Bad request\",\"code\":\"wrong-content-type\"}");
        } else {
            audio = x.getRequestBody().readAllBytes();
            String n = Cloud.query(x, "n");
            StringBuilder outcomes = new StringBuilder();
            List<String> said = heard.subList(0, Math.min(heard.size(), n == null ? 1 : Integer.parseInt(n)));
            for (String text : said) {
                outcomes.append(outcomes.length() > 0 ? "," : "").append("{\"_text\":").append(Cloud.q(text))
                        .append(",\"confidence\":0.9,\"intent\":\"default_intent\",\"entities\":{}}");
            }
            Cloud.answer(x, 200, "{\"msg_id\":\"" + Long.toHexString(System.nanoTime()) + "\",\"_text\":"
                    + Cloud.q(said.isEmpty() ? "" : said.get(0)) + ",\"outcomes\":[" + outcomes + "]}");
        }
    }
}
