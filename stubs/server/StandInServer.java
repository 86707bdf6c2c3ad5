// Stand-in for the outside servers the app reaches: one HTTPS server on 127.0.0.1:443 (or the
// address that -Dstandin.address names) that hands
// each request to the stand-in registered for its Host. Runs map the hosts here (hosts file) and
// trust the certificate that the build makes (see build/android-resources.sh and the pom).
package server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpsServer server;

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
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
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
    }
}
