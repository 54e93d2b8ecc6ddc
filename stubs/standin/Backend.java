/*
 * Stand-in for the app's REST backend, which can't be had here: a small HTTP server on localhost
 * that answers the endpoints the app calls, from state it keeps (seeded from data.json). Every
 * answer is the envelope the app reads: code, detail, data.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {

    /** The backend's state: deprecation, users (wallet, game usernames, notifications), tournas. */
    public final JsonObject data;

    /** The one-time codes sent and not used yet, by "tournaID:playerID". */
    public final Map<String, String> otps = new ConcurrentHashMap<>();

    /** Each request as "METHOD path", path relative to /api/. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public Backend(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String[] parts = path.split("/");
        requests.add(exchange.getRequestMethod() + " " + path);
        JsonObject answer;
        try {
            JsonObject body = "POST".equals(exchange.getRequestMethod())
                    ? JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
                    : null;
            if (path.equals("app/deprecated/")) {
                answer = answer("success", "app version checked", data.get("deprecation"));
            } else if (parts[0].equals("notifications")) {
                answer = answer("success", "notifications", user(parts[1]).get("notifications"));
            } else if (path.equals("tourna-participations/request-join/")) {
                answer = requestJoin(body);
            } else if (path.equals("tourna-participations/confirm-join/")) {
                answer = confirmJoin(body);
            } else if (path.endsWith("/get-tourna-participations/")) {
                answer = answer("success", "participations", tourna(parts[1]).get("participations"));
            } else if (path.equals("user-game-ratings/create")) {
                user(body.get("player_id").getAsString()).getAsJsonObject("usernames")
                        .add(body.get("game_id").getAsString(), body.get("username"));
                answer = answer("success", "username added", null);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (RuntimeException e) {
            answer = answer("error", "bad request: " + e, null);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject requestJoin(JsonObject body) {
        JsonObject tourna = tourna(body.get("tourna_id").getAsString());
        JsonObject user = user(body.get("player_id").getAsString());
        if (!user.getAsJsonObject("usernames").has(tourna.get("game_id").getAsString())) {
            return answer("error", "add your username for this game first", "add_username");
        }
        if (user.get("wallet").getAsInt() < tourna.get("fee").getAsInt()) {
            return answer("error", "load credit to pay this tourna's fee", "load_credit");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        otps.put(key(body), code);
        System.out.println("stand-in backend: SMS to player " + body.get("player_id") + ": your join code is " + code);
        return answer("success", "otp sent", null);
    }

    private JsonObject confirmJoin(JsonObject body) {
        String code = otps.get(key(body));
        if (code == null || !code.equals(body.get("join_otp").getAsString())) {
            return answer("error", "invalid otp", null);
        }
        otps.remove(key(body));
        JsonObject tourna = tourna(body.get("tourna_id").getAsString());
        JsonObject user = user(body.get("player_id").getAsString());
        user.addProperty("wallet", user.get("wallet").getAsInt() - tourna.get("fee").getAsInt());
        JsonObject participation = new JsonObject();
        participation.add("player_id", body.get("player_id"));
        tourna.getAsJsonArray("participations").add(participation);
        return answer("success", "you joined the tourna", null);
    }

    private static String key(JsonObject body) {
        return body.get("tourna_id").getAsString() + ":" + body.get("player_id").getAsString();
    }

    private JsonObject user(String id) {
        return data.getAsJsonObject("users").getAsJsonObject(id);
    }

    private JsonObject tourna(String id) {
        return data.getAsJsonObject("tournas").getAsJsonObject(id);
    }

    private static JsonObject answer(String code, String detail, Object data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("detail", detail);
        if (data instanceof JsonElement) {
            answer.add("data", (JsonElement) data);
        } else if (data != null) {
            answer.addProperty("data", data.toString());
        }
        return answer;
    }
}
