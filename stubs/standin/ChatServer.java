/*
 * Stand-in for the chat server, which can't be had here: a WebSocket server on localhost that
 * speaks ChatFragment's protocol. Rooms are keyed by channel_type and channel_id; each keeps its
 * history as JSON strings (seeded from data.json's "chat").
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class ChatServer extends WebSocketServer {

    private final Map<String, List<String>> history = new ConcurrentHashMap<>();
    private final Map<String, Set<WebSocket>> members = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /** Starts a server on the port (0: a free one) and returns once it listens. */
    public static ChatServer start(int port, JsonObject seed) throws InterruptedException {
        ChatServer server = new ChatServer(port);
        for (Map.Entry<String, JsonElement> room : seed.entrySet()) {
            for (JsonElement message : room.getValue().getAsJsonArray()) {
                server.store(room.getKey(), message.getAsJsonObject());
            }
        }
        server.setReuseAddr(true);
        server.start();
        server.started.await();
        return server;
    }

    private ChatServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        members.values().forEach(room -> room.remove(conn));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject envelope = JsonParser.parseString(text).getAsJsonObject();
        JsonObject payload = envelope.getAsJsonObject("payload");
        String type = envelope.get("payload_type").getAsString();
        if (!payload.has("channel_type")) {
            if (type.equals("joinRequest")) {
                conn.send(envelope("joinRoomError", new JsonPrimitive("no channel type")));
            }
            return;
        }
        String room = payload.get("channel_type").getAsString() + ":" + payload.get("channel_id").getAsInt();
        if (type.equals("joinRequest")) {
            members.computeIfAbsent(room, r -> ConcurrentHashMap.newKeySet()).add(conn);
            JsonArray messages = new JsonArray();
            history.getOrDefault(room, List.of()).forEach(messages::add);
            conn.send(envelope("roomMessages", messages));
        } else if (type.equals("message")) {
            JsonObject message = new JsonObject();
            message.add("userID", payload.get("userID"));
            message.add("username", payload.get("username"));
            message.add("content", payload.get("content"));
            String stored = store(room, message);
            members.getOrDefault(room, Set.of()).forEach(member -> member.send(envelope("message", message)));
            System.out.println("stand-in chat: " + stored);
        }
        // "ping" only keeps the connection alive: nothing to answer.
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    private synchronized String store(String room, JsonObject message) {
        List<String> messages = history.computeIfAbsent(room, r -> new ArrayList<>());
        message.addProperty("roomId", room);
        message.addProperty("id", messages.size() + 1);
        message.addProperty("createdAt", Instant.now().toString());
        messages.add(message.toString());
        return message.toString();
    }

    private static String envelope(String type, JsonElement payload) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("payload_type", type);
        envelope.add("payload", payload);
        return envelope.toString();
    }
}
