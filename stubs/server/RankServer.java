/*
 * Stand-in for the game's ranking server (a game's server, which is not rebuilt here): a small
 * HTTP server on localhost that answers GameEngine.run()'s POST bodies in its "status|text" form.
 *   pn (digits)               -> 1, and it prints the password it issues (standing in for the SMS)
 *   pn with that pw           -> 1|<player id it assigns>
 *   a known uid with sc       -> the rank of that time among the times it has received (lower is better)
 *   anything else             -> 0
 * Start it with: java stubs/server/RankServer.java [port]   (the JAD's url names port 18080)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class RankServer {
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> players = new HashMap<String, String>();
    private final List<Integer> times = new ArrayList<Integer>();
    private final Random random = new Random();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new RankServer().start(port);
        System.out.println("rank server on http://localhost:" + port + "/rank");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply = "POST".equals(exchange.getRequestMethod()) ? answer(form(exchange.getRequestBody())) : "0";
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(Map<String, String> form) {
        String pn = form.get("pn");
        if (pn != null && form.containsKey("pw")) {
            String pw = passwords.get(pn);
            if (pw == null || !pw.equals(form.get("pw"))) {
                return "0";
            }
            String uid = "P" + (players.size() + 1);
            players.put(uid, pn);
            return "1|" + uid;
        }
        if (pn != null) {
            if (!pn.matches("[0-9]+")) {
                return "0";
            }
            String pw = String.valueOf(100000 + random.nextInt(900000));
            passwords.put(pn, pw);
            System.out.println("password for " + pn + ": " + pw);
            return "1";
        }
        String uid = form.get("uid");
        String sc = form.get("sc");
        if (uid != null && players.containsKey(uid) && sc != null && sc.matches("[0-9]+")) {
            int time = Integer.parseInt(sc);
            times.add(time);
            int rank = 1;
            for (int other : times) {
                if (other < time) {
                    rank++;
                }
            }
            return String.valueOf(rank);
        }
        return "0";
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
