package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's device-token server, which cannot be had here. It keeps each gym's
 * registered tokens in memory: POST /gyms/{gymId}/devices/{token} adds one, DELETE removes one.
 * Each answers true when it changed what the server holds, else false; a gym id that is not a
 * number is refused with 400. Start it by hand with: java -cp target/classes server.DeviceTokenServer 8765
 */
public class DeviceTokenServer {
    public final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DeviceTokenServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gyms/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "", "gyms", gym id, "devices", token
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status = 400;
        String answer = "false";
        if (path.length == 5 && path[2].matches("\\d+") && "devices".equals(path[3])) {
            Set<String> gymTokens = tokens.computeIfAbsent(path[2], id -> ConcurrentHashMap.newKeySet());
            if ("POST".equals(exchange.getRequestMethod())) {
                status = 200;
                answer = String.valueOf(gymTokens.add(path[4]));
            } else if ("DELETE".equals(exchange.getRequestMethod())) {
                status = 200;
                answer = String.valueOf(gymTokens.remove(path[4]));
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new DeviceTokenServer(Integer.parseInt(args[0]));
    }
}
