// Stand-in for the REST server that holds each device's current data entry; JDK only.
// PUT /tim/rest/device/currDataEntry/{device} keeps the body as that device's current entry,
// GET on the same path returns it (404 when there is none). Listens on 127.0.0.1.
// Run: java stubs/RestServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RestServer {
    public static void main(String[] args) throws Exception {
        Map<String, byte[]> entries = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/tim/rest/device/currDataEntry/", exchange -> {
            String device = exchange.getRequestURI().getPath();
            byte[] body = null;
            int status;
            switch (exchange.getRequestMethod()) {
                case "PUT":
                    entries.put(device, exchange.getRequestBody().readAllBytes());
                    status = 204;
                    break;
                case "GET":
                    body = entries.get(device);
                    status = body == null ? 404 : 200;
                    break;
                default:
                    status = 405;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }
}
