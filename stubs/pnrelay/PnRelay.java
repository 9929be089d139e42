/*
 * Keeps messages only in this process's memory, so a new relay on the same port starts empty. Each
 * publish takes the next value of one shared counter as its timetoken. Unlike the PubNub service,
 * it accepts any publish or subscribe key and matches subscribers to messages only by equal
 * subscribe key and channel name.
 */
package pnrelay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the PubNub network, which these machines can't reach: a small relay server, JDK
 * only, that does the publish, subscribe and leave requests of the PubNub 3.7 client. The client
 * reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT with sslOn false.
 * Runs on its own with: java stubs/pnrelay/PnRelay.java PORT
 */
public class PnRelay {

    private static final long POLL_MILLIS = 20000;
    private static final AtomicLong CLOCK = new AtomicLong(System.currentTimeMillis() * 10000);

    private record Message(long timeToken, String subscribeKey, String channel, String json) {
    }

    private final List<Message> messages = new ArrayList<>();
    private final HttpServer server;

    public PnRelay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new PnRelay(Integer.parseInt(args[0])).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The message of a publish is the last segment and may itself hold '/'.
        String[] path = exchange.getRequestURI().getRawPath().split("/", 8);
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        String answer;
        try {
            if (path.length == 8 && path[1].equals("publish")) {
                answer = "[1,\"Sent\",\"" + publish(path[3], path[5], path[7]) + "\"]";
            } else if (path.length == 6 && path[2].equals("subscribe")) {
                answer = subscribe(path[3], Arrays.asList(path[4].split(",")), timeToken(exchange.getRequestURI().getRawQuery()));
            } else if (path.length == 8 && path[7].equals("leave")) {
                answer = "{\"status\":200,\"action\":\"leave\"}";
            } else {
                answer = null;
            }
        } catch (InterruptedException e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{\"status\":404,\"error\":\"Not found\"}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private long publish(String subscribeKey, String channel, String json) {
        synchronized (messages) {
            long timeToken = CLOCK.incrementAndGet();
            messages.add(new Message(timeToken, subscribeKey, channel, json));
            messages.notifyAll();
            return timeToken;
        }
    }

    /**
     * Answers the messages on the channels newer than timeToken, waiting for one up to
     * POLL_MILLIS; to timeToken 0 it answers the current timetoken at once.
     */
    private String subscribe(String subscribeKey, List<String> channels, long timeToken) throws InterruptedException {
        if (timeToken == 0) {
            return "[[],\"" + CLOCK.get() + "\"]";
        }
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        synchronized (messages) {
            while (true) {
                List<String> found = new ArrayList<>();
                List<String> names = new ArrayList<>();
                long newest = timeToken;
                for (Message message : messages) {
                    if (message.timeToken() > timeToken && message.subscribeKey().equals(subscribeKey) && channels.contains(message.channel())) {
                        found.add(message.json());
                        names.add(message.channel());
                        newest = message.timeToken();
                    }
                }
                if (!found.isEmpty()) {
                    return "[[" + String.join(",", found) + "],\"" + newest + "\",\"" + String.join(",", names) + "\"]";
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return "[[],\"" + timeToken + "\"]";
                }
                messages.wait(left);
            }
        }
    }

    private static long timeToken(String query) {
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("tt=")) {
                return Long.parseLong(parameter.substring(3));
            }
        }
        return 0;
    }
}
