/*
 * Stand-in for the app's backend, which can't be had here: a small plain-http server on
 * 127.0.0.1 that answers what the app calls, in the envelope NetBusiness reads.
 *   java stubs/Backend.java PORT [ADS_FILE]      (ADS_FILE defaults to stubs/ads.json)
 * GET /profile/version   hosts pointing the app's API and web app at this server
 * GET /app/ads/list      the ads of ADS_FILE; a picture path "/x.png" in pics becomes this server's address
 * GET /x.png             that file from stubs/
 * POST /app/stats/install  prints the posted JSON on one line
 * Anything else answers 404.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Backend {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path ads = Paths.get(args.length > 1 ? args[1] : "stubs/ads.json");
        String self = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Path picture = Paths.get("stubs", exchange.getRequestURI().getPath());
            if (request.equals("GET /profile/version")) {
                String hosts = "{\"api-host\":\"" + self + "\",\"app-host\":\"" + self + "app/\"}";
                send(exchange, 200, "{\"code\":0,\"data\":{\"hosts\":\"" + hosts.replace("\"", "\\\"") + "\"}}");
            } else if (request.equals("GET /app/ads/list")) {
                String list = Files.readString(ads).replace("\\\"/", "\\\"" + self);
                send(exchange, 200, "{\"code\":0,\"data\":" + list + "}");
            } else if (request.equals("POST /app/stats/install")) {
                System.out.println("install report: " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                send(exchange, 200, "{\"code\":0}");
            } else if (request.startsWith("GET ") && request.endsWith(".png") && Files.isRegularFile(picture)) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, Files.readAllBytes(picture));
            } else {
                send(exchange, 404, "{\"code\":404}");
            }
        });
        server.start();
        System.out.println("backend stand-in on " + self);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
