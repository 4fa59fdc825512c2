package com.yg.duliao;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A backend for the tests on 127.0.0.1: answers each path with the body set for it (404 when none)
 * and keeps every request as "METHOD path body".
 */
class TestServer {
    /** The web app's address: MainActivity keeps the first URL_APP it sees, so every test uses this one. */
    static final String APP_URL = "http://127.0.0.1/app/";

    final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] answer = answers.get(path);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("duliao.profile.url", url("/profile"));
        System.setProperty("duliao.install.url", url("/app/stats/install"));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void answer(String path, String body) {
        answer(path, body.getBytes(UTF_8));
    }

    void answer(String path, byte[] body) {
        answers.put(path, body);
    }

    /** A code-0 profile answer whose hosts point the API here and the app at APP_URL. */
    void answerHosts() {
        answer("/profile/version", "{\"code\":0,\"data\":{\"hosts\":\"{\\\"api-host\\\":\\\"" + url("/")
                + "\\\",\\\"app-host\\\":\\\"" + APP_URL + "\\\"}\"}}");
    }

    long count(String request) {
        return requests.stream().filter(r -> r.startsWith(request)).count();
    }

    void stop() {
        server.stop(0);
    }

    /** Runs the main looper, as the app's host does, while worker threads call the server. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(20);
        }
    }
}
