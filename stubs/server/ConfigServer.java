// Stands in for the app's own config back end: answers the base URI and version data requests.
// Usage: java server.ConfigServer [port (default 8765)] [data dir (default stubs/server/data)]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigServer {
    private static final String VERSION_DATA = "/api/v1/version_data/";

    // Port 0 binds any free port; getAddress().getPort() on the result tells which.
    public static HttpServer start(int port, final File dataDir) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/base_uri", exchange -> {
            InetSocketAddress address = server.getAddress();
            send(exchange, 200, "{\"base_api_url\":\"http://" + address.getAddress().getHostAddress()
                    + ":" + address.getPort() + "/api/v1/\"}");
        });
        // <dir>/<app_string>.json is read on each request; 404 when it is missing.
        server.createContext(VERSION_DATA, exchange -> {
            String appString = exchange.getRequestURI().getPath().substring(VERSION_DATA.length());
            File file = new File(dataDir, appString + ".json");
            if (file.isFile()) {
                send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "{}");
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer server = start(port, dataDir);
        System.out.println("Config server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
