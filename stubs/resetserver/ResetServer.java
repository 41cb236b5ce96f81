// Stand-in for the app's passcode-reset server (https://app.example/reset_passcode/, which can't be
// had): a small JDK HttpServer on 127.0.0.1. It takes the GET that PasscodeUtils.sendResetRequest
// sends (?email=...&request_time=<seconds>), answers 200 "OK", and instead of mailing the reset link
// keeps it (lastLink()) and writes it to a file. The link https://app.example/reset_passcode/verify?key=...
// opens InputActivity, which checks the key with PasscodeUtils.verifyPasscode.
package resetserver;

import app.measure.PasscodeUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ResetServer {
    public static final String LINK_BASE = "https://app.example/reset_passcode/verify";

    private final HttpServer server;
    private final File linkFile;
    private volatile String lastLink;

    /** Starts at once on 127.0.0.1; port 0 picks a free port. linkFile may be null (link kept in memory only). */
    public ResetServer(int port, File linkFile) throws IOException {
        this.linkFile = linkFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/reset_passcode/", this::handle);
        server.start();
    }

    /** The value to give the app as system property passcode.reset.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/reset_passcode/";
    }

    /** The link the last valid request would have mailed, or null. */
    public String lastLink() {
        return lastLink;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (0 < eq) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String email = params.get("email");
        String requestTime = params.get("request_time");
        String key = email == null || requestTime == null ? null : PasscodeUtils.makePasscode(requestTime, email);
        int status = 400;
        String body = "missing email or request_time";
        if (key != null) {
            lastLink = LINK_BASE + "?key=" + key;
            if (linkFile != null) {
                Files.writeString(linkFile.toPath(), lastLink + "\n");
            }
            status = 200;
            body = "OK";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ResetServer server = new ResetServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "reset_link.txt"));
        System.out.println(server.getUrl());
    }
}
