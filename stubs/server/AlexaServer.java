// Stand-in for Alexa Voice Service (avs-alexa-na.amazon.com, api.amazonalexa.com): downchannel, events, ping, pushed directives.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlexaServer {
    private static final String B = "avs-standin-boundary";
    /** Metadata JSON of every event posted, in order, with the audio size of Recognize: "name|json|bytes". */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    /** Directives (namespace, name, payload) added to the answer of the next Recognize event, after its Speak. */
    public static final BlockingQueue<String[]> nextAnswer = new LinkedBlockingQueue<>();
    private static final LinkedBlockingDeque<byte[]> pushed = new LinkedBlockingDeque<>();
    private static volatile int downchannels;

    public static void start() throws Exception {
        events.clear();
        nextAnswer.clear();
        pushed.clear();
        downchannels++;
        StandInServer.serve("avs-alexa-na.amazon.com", AlexaServer::handle);
        StandInServer.serve("api.amazonalexa.com", AlexaServer::handle);
    }

    /** Pushes a directive down the open downchannel: namespace, name, payload JSON. */
    public static void push(String namespace, String name, String payload) {
        pushed.add(part(directive(namespace, name, payload, null)));
    }

    /** Names of the events posted so far. */
    public static List<String> eventNames() {
        List<String> names = new CopyOnWriteArrayList<>();
        for (String e : events) names.add(e.substring(0, e.indexOf('|')));
        return names;
    }

    static String directive(String ns, String name, String payload, String dialog) {
        return "{\"directive\":{\"header\":{\"namespace\":\"" + ns + "\",\"name\":\"" + name + "\",\"messageId\":\""
                + UUID.randomUUID() + "\"" + (dialog == null ? "" : ",\"dialogRequestId\":\"" + dialog + "\"")
                + "},\"payload\":" + payload + "}}";
    }

    static byte[] part(String json) {
        return ("Content-Type: application/json; charset=UTF-8\r\n\r\n" + json + "\r\n--" + B + "\r\n").getBytes(StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] body = x.getRequestBody().readAllBytes();
        if (path.endsWith("/directives")) {
            int me = ++downchannels;
            x.getResponseHeaders().set("Content-Type", "multipart/related; boundary=" + B + "; type=\"application/json\"");
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            out.write(("--" + B + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                while (me == downchannels) {
                    byte[] p = pushed.poll(200, TimeUnit.MILLISECONDS);
                    try {
                        if (p != null) { out.write(p); out.flush(); }
                    } catch (IOException e) {
                        pushed.addFirst(p);
                        throw e;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            x.close();
            return;
        }
        if (path.endsWith(".wav")) {
            x.sendResponseHeaders(200, wav().length);
            x.getResponseBody().write(wav());
            x.close();
            return;
        }
        if (!path.endsWith("/events")) {
            x.sendResponseHeaders(204, -1);
            x.close();
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher json = Pattern.compile("\\{\"(context|event)\".*?\\}\\s*(?=\r\n--)", Pattern.DOTALL).matcher(text);
        String meta = json.find() ? new String(json.group().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "";
        Matcher name = Pattern.compile("\"event\":\\{\"header\":\\{[^}]*?\"name\":\"(\\w+)\"").matcher(meta);
        String event = name.find() ? name.group(1) : "";
        int audio = text.indexOf("application/octet-stream");
        int audioSize = audio < 0 ? 0 : text.indexOf("\r\n--", audio) - text.indexOf("\r\n\r\n", audio) - 4;
        events.add(event + "|" + meta + "|" + audioSize);
        if (!event.equals("Recognize")) {
            x.sendResponseHeaders(204, -1);
            x.close();
            return;
        }
        Matcher d = Pattern.compile("\"dialogRequestId\":\"([^\"]*)\"").matcher(meta);
        String dialog = d.find() ? d.group(1) : null;
        String cid = "speak-" + UUID.randomUUID();
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        res.write(("--" + B + "\r\n").getBytes(StandardCharsets.UTF_8));
        res.write(part(directive("SpeechSynthesizer", "Speak",
                "{\"url\":\"cid:" + cid + "\",\"format\":\"AUDIO_MPEG\",\"token\":\"" + cid + "\"}", dialog)));
        for (String[] more; (more = nextAnswer.poll()) != null; ) res.write(part(directive(more[0], more[1], more[2], dialog)));
        res.write(("Content-Type: application/octet-stream\r\nContent-ID: <" + cid + ">\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        res.write(wav());
        res.write(("\r\n--" + B + "--\r\n").getBytes(StandardCharsets.UTF_8));
        x.getResponseHeaders().set("Content-Type", "multipart/related; boundary=" + B + "; type=\"application/json\"");
        x.sendResponseHeaders(200, res.size());
        x.getResponseBody().write(res.toByteArray());
        x.close();
    }

    /** 0.2 s of silence as a 16 kHz mono 16-bit WAV file. */
    static byte[] wav() {
        int n = 6400;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        return b.array();
    }
}
