// Stand-in for the outside servers the app reaches: one HTTPS server on 127.0.0.1:443 (or the
// address that -Dstandin.address names) that hands
// each request to the stand-in registered for its Host. Runs map the hosts here (hosts file) and
// trust the certificate that the build makes (see build/android-resources.sh and the pom).
package server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static final ExecutorService THREADS = Executors.newCachedThreadPool();
    private static HttpServer server;

    /** Serves the given host (as named in the app's URLs) with the handler, starting the server once. */
    public static synchronized void serve(String host, HttpHandler handler) throws Exception {
        HOSTS.put(host, handler);
        if (server != null) return;
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.setExecutor(THREADS);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestHeaders().getFirst("Host");
            HttpHandler target = name == null ? null : HOSTS.get(name.replaceFirst(":\\d+$", ""));
            if (target == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                try {
                    target.handle(exchange);
                } catch (IOException | RuntimeException e) {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                }
            }
        });
        server.start();
        // TLS ends here, and each request goes on to the server above with its request line's target in the
        // characters that java.net.URI takes (the server refuses others, e.g. Branch's SDK's "?metadata={}").
        ServerSocket tlsSocket = tls.getServerSocketFactory().createServerSocket(443, 50,
                InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")));
        THREADS.execute(() -> {
            while (true) {
                try {
                    Socket client = tlsSocket.accept();
                    THREADS.execute(() -> relay(client, server.getAddress().getPort()));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void relay(Socket client, int port) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            THREADS.execute(() -> { // the answers go back as they come
                try (Socket closed = c) {
                    s.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException e) {
                    // the client went
                }
            });
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String line = line(in); line != null; line = line(in)) {
                StringBuilder head = new StringBuilder();
                for (char ch : line.toCharArray()) {
                    head.append(ch > ' ' && ch < 127 && "\"<>\\^`{|}".indexOf(ch) < 0 || ch == ' ' || ch == '\r' || ch == '\n'
                            ? String.valueOf(ch) : String.format("%%%02X", (int) ch));
                }
                long length = 0;
                boolean chunked = false;
                for (String header = line(in); header != null && !header.equals("\r\n"); header = line(in)) {
                    String h = header.toLowerCase();
                    if (h.startsWith("content-length:")) length = Long.parseLong(h.substring(15).trim());
                    if (h.startsWith("transfer-encoding:") && h.contains("chunked")) chunked = true;
                    head.append(header);
                }
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                while (chunked) { // each chunk's size line, data and end of line, up to the last chunk and its trailer
                    String size = line(in);
                    out.write(size.getBytes(StandardCharsets.ISO_8859_1));
                    long n = Long.parseLong(size.trim().split(";")[0], 16);
                    if (n == 0) {
                        for (String trailer = line(in); trailer != null; trailer = line(in)) {
                            out.write(trailer.getBytes(StandardCharsets.ISO_8859_1));
                            if (trailer.equals("\r\n")) break;
                        }
                        chunked = false;
                    } else {
                        copy(in, out, n + 2);
                    }
                }
                copy(in, out, length);
            }
        } catch (IOException | RuntimeException e) {
            // either end went
        }
    }

    /** A line as sent, with its end; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            line.write(b);
            if (b == '\n') break;
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; n > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, n))) > 0; n -= read) {
            out.write(buffer, 0, read);
            out.flush();
        }
    }
}
