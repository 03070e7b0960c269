package feedbackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the feedback server that com.soltador.common.cloud.Api posts to
 * (https://feedback.example/send_feedback.php), which can't be had here. It answers that path over
 * HTTPS on this machine (loopback), records each text it receives and answers 200; another path
 * gets 404, another method 405. Its key is server.p12 beside this file; the client trusts it
 * through truststore.p12, and the JVM finds the host through the hosts file beside it
 * (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore: see the pom's feedback test run).
 */
public class FeedbackServer {

    public static final String PATH = "/send_feedback.php";

    private final HttpsServer mServer;
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<>());

    private FeedbackServer(HttpsServer server) {
        mServer = server;
    }

    public static FeedbackServer start(int port, String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        FeedbackServer feedback = new FeedbackServer(server);
        server.createContext("/", feedback::handle);
        server.start();
        return feedback;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            mReceived.add(body.toString(StandardCharsets.UTF_8));
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The texts received so far, in order. */
    public List<String> received() {
        return new ArrayList<>(mReceived);
    }

    public void stop() {
        mServer.stop(0);
    }
}
