/*
 * Stand-in for the game centre that Downloader uploads the score to (GET /gamecenter/night2.jsp):
 * the game's real server is not rebuilt. It keeps each upload's type, gameid and val1..val3 and
 * replies with that upload's rank by val1 among the uploads it holds of the same type and gameid.
 * Start: java stubs/GameCenter.java [port] (8080 unless given), listening on 127.0.0.1 only.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class GameCenter {
    static final String[] FIELDS = { "type", "gameid", "val1", "val2", "val3" };

    public static HttpServer start(int port) throws IOException {
        List<int[]> uploads = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gamecenter/night2.jsp", exchange -> {
            int[] upload = parse(exchange.getRequestURI().getRawQuery());
            String reply;
            int status = 200;
            if (upload == null) {
                status = 400;
                reply = "bad upload";
            } else {
                synchronized (uploads) {
                    uploads.add(upload);
                    int rank = 1;
                    int total = 0;
                    for (int[] other : uploads) {
                        if (other[0] == upload[0] && other[1] == upload[1]) {
                            total++;
                            rank += other[2] > upload[2] ? 1 : 0;
                        }
                    }
                    reply = "Rank " + rank + " of " + total;
                }
            }
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** the five figures of a query, or null when one is missing or not a number */
    static int[] parse(String query) {
        int[] values = new int[FIELDS.length];
        boolean[] seen = new boolean[FIELDS.length];
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            for (int i = 0; eq > 0 && i < FIELDS.length; i++) {
                if (pair.substring(0, eq).equals(FIELDS[i])) {
                    try {
                        values[i] = Integer.parseInt(pair.substring(eq + 1));
                        seen[i] = true;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
        }
        for (boolean s : seen) {
            if (!s) {
                return null;
            }
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game centre stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/gamecenter/night2.jsp");
    }
}
