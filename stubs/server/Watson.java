// Stand-in for Watson's speech-to-text HTTP API (stream.watsonplatform.net/speech-to-text/api/v1/recognize): takes the streamed PCM, answers the candidates a run sets.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.util.Arrays;
import java.util.List;

public final class Watson {
    private static volatile List<String> heard = Arrays.asList();
    /** The audio of the last request, as posted. */
    public static volatile byte[] audio;

    /** Serves stream.watsonplatform.net; each request's speech is one final result with these alternatives, best first. */
    public static void hear(String... candidates) throws Exception {
        heard = Arrays.asList(candidates);
        StandInServer.serve("stream.watsonplatform.net", Watson::handle);
    }

    private static void handle(HttpExchange x) throws java.io.IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(x.getRequestMethod()) || !x.getRequestURI().getPath().equals("/speech-to-text/api/v1/recognize")) {
            Cloud.answer(x, 404, "{\"error\":\"Not Found\",\"code\":404}");
        } else if (!String.valueOf(x.getRequestHeaders().getFirst("Authorization")).startsWith("Basic ")) {
            Cloud.answer(x, 401, "{\"error\":\"Not Authorized\",\"code\":401}");
        } else if (type == null || !type.startsWith("audio/l16") || !type.contains("rate=16000")) {
            Cloud.answer(x, 415, "{\"error\":\"Unsupported content type\",\"code\":415}");
        } else {
            audio = x.getRequestBody().readAllBytes();
            String max = Cloud.query(x, "max_alternatives");
            StringBuilder alternatives = new StringBuilder();
            for (String text : heard.subList(0, Math.min(heard.size(), max == null ? 1 : Integer.parseInt(max)))) {
                alternatives.append(alternatives.length() > 0 ? "," : "").append("{\"transcript\":").append(Cloud.q(text + " "))
                        .append(alternatives.length() > 0 ? "}" : ",\"confidence\":0.9}");
            }
            Cloud.answer(x, 200, "{\"results\":[" + (heard.isEmpty() ? "" : "{\"alternatives\":[" + alternatives
                    + "],\"final\":true}") + "],\"result_index\":0}");
        }
    }
}
