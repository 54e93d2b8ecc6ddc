/*
 * Shows one chat channel's messages and sends new ones over a WebSocket. onViewCreated reads the
 * user id from preferences and the channel from the activity-scoped ChatViewModel, then opens the
 * socket. When the socket opens, the fragment sends a join request and starts a one-minute ping
 * timer. Incoming text is posted to the main thread and handled by its payload_type: a room
 * history replaces chatMessages, a single message is appended, and a join error becomes a toast. A
 * close or an error stops the pings and schedules one reconnect ten seconds later, which builds a
 * fresh client; outgoing frames are Gson-encoded PayloadObject envelopes.
 */
package com.bean.matourna.ui.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bean.matourna.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class ChatFragment extends Fragment {

    private RecyclerView recyclerView;
    private EditText messageInput;
    private ImageButton sendButton;
    private ChatAdapter chatAdapter;
    /**
     * Backing list shared with ChatAdapter; it is changed only inside handleWebSocketMessage,
     * which runs on the main thread, and each change is followed by an adapter notify call.
     */
    private List<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Compared with each decoded message's userID to mark the user's own messages.
     */
    private int userID;

    private int channelId; // channel Id
    private String channelType; // channel type
    private ChatViewModel chatViewModel;

    private SharedPreferences sharedPreferences;

    private WebSocketClient webSocketClient;
    private final Gson gson = new Gson();
    /**
     * Socket callbacks arrive on the client's own thread, so UI work and the delayed reconnect are
     * routed through this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isConnected = false;

    /**
     * Set while a socket is open; cancelled and cleared on close, on error and in onDestroy.
     */
    private Timer pingTimer;

    /**
     * The one pending reconnect: a failed attempt fires both onError and onClose, and each asks
     * for it.
     */
    private final Runnable reconnect = this::connectWebSocket;

    /**
     * The chat server's address, a setting: runs and tests point it at a server on this machine.
     */
    public static String chatServerUrl = "wss://chat.example";


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sharedPreferences = getActivity().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        // A missing key gives 0; a stored value that is not an integer throws
        // NumberFormatException here.
        userID = Integer.valueOf(sharedPreferences.getString("userIDString", "0"));

        // Initialize views
        recyclerView = view.findViewById(R.id.chat_recycler_view);
        messageInput = view.findViewById(R.id.message_input);
        sendButton = view.findViewById(R.id.send_button);

        // Set up RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds this same list instance, so later clear and add calls on chatMessages
        // appear once the adapter is notified.
        chatAdapter = new ChatAdapter(chatMessages);
        recyclerView.setAdapter(chatAdapter);

        // Lays items out from the bottom, so a short history sits next to the input instead of at
        // the top.
        layoutManager.setStackFromEnd(true);

        // Get channelType and channelId from ViewModel
        chatViewModel = new ViewModelProvider(requireActivity()).get(ChatViewModel.class);
        // These are read before connectWebSocket() starts, since joinRoom, run as soon as the
        // socket opens, sends them.
        channelType = chatViewModel.getChannelType();
        channelId = chatViewModel.getChannelID();

        // Initialize the WebSocket
        connectWebSocket();

        // Set up button listeners
        sendButton.setOnClickListener(v -> sendMessage());
    }

    /**
     * Builds a new client for chatServerUrl and starts connecting without blocking; the anonymous
     * subclass routes its four callbacks into this fragment. Each call replaces webSocketClient,
     * so sendMessage and the ping task use the latest client. A malformed URL is printed, no
     * client is built and no retry is scheduled.
     */
    private void connectWebSocket() {
        // A reconnect that comes due after the fragment has left its activity opens no socket.
        if (getActivity() == null) {
            return;
        }
        URI uri;
        try {
            uri = new URI(chatServerUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Log.d("WebSocket", "Connected");
                // Runs on the socket thread once per successful handshake, so every reconnect
                // sends the join request again and restarts the pings.
                isConnected = true;
                joinRoom();
                startPingTimer(); // Start the ping timer
            }

            // Parsing and list changes must happen on the main thread, where the RecyclerView
            // lives, so the raw text is handed to handler.
            @Override
            public void onMessage(String message) {
                // Handle incoming messages
                handler.post(() -> handleWebSocketMessage(message));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d("WebSocket", "Disconnected: " + reason);
                isConnected = false;
                stopPingTimer(); // Stop the ping timer
                retryConnection();
            }

            @Override
            public void onError(Exception ex) {
                Log.e("WebSocket", "Error: " + ex.toString());
                isConnected = false;
                stopPingTimer(); // Stop the ping timer
                // Toast needs a thread with a Looper and this callback runs on the socket thread,
                // so the toast is posted to the main thread.
                handler.post(() -> showConnectionError());
                retryConnection();
            }
        };
        webSocketClient.connect();
    }

    /**
     * Wire form:
     * {"payload_type":"joinRequest","payload":{"channel_type":…,"channel_id":…,"userID":…,"username":"mobile"}}.
     */
    private void joinRoom() {
        JoinRoomObj joinRoomObj = new JoinRoomObj(channelType, channelId, userID, "mobile");
        PayloadObject joinRequest = new PayloadObject("joinRequest", joinRoomObj);
        webSocketClient.send(gson.toJson(joinRequest));
    }

    /**
     * Sends the trimmed input as a "message" payload; whitespace-only input sends nothing and
     * leaves the field as it is. The list is not changed here: entries appear only through
     * handleWebSocketMessage. A client that is still connecting is not closed, so send throws
     * WebsocketNotConnectedException, which shows the same toast as a closed client.
     */
    private void sendMessage() {
        try {
            if (webSocketClient.isClosed()) {
                Toast.makeText(getContext(), "failed to connect to chat server", Toast.LENGTH_SHORT).show();
                return;
            }

            String messageText = messageInput.getText().toString().trim();
            if (!messageText.isEmpty()) {
                SendMsgObj sendMsgObj = new SendMsgObj(channelType, channelId, userID, "mobile", messageText);
                PayloadObject messagePayload = new PayloadObject("message", sendMsgObj);
                webSocketClient.send(gson.toJson(messagePayload));

                // Cleared only after send returns, so the typed text survives a throw from send.
                messageInput.setText("");
            }

        } catch (WebsocketNotConnectedException e) {
            Toast.makeText(getContext(), "failed to connect to chat server", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }

    }

    /**
     * Decodes one frame into PayloadObject. Because payload is declared as Object, Gson leaves it
     * as a generic map, list or string, and each case converts it by re-encoding it to JSON and
     * decoding it into the type it needs. A payload_type with no matching case does nothing; a
     * missing one makes the switch throw, and the catch logs that like any parse error.
     */
    private void handleWebSocketMessage(String message) {
        try {
            PayloadObject payloadObject = gson.fromJson(message, PayloadObject.class);

            switch (payloadObject.getPayload_type()) {

                case "joinRoomError":
                    // joinRoomError carries a plain JSON string as its payload, e.g.
                    // {"payload_type":"joinRoomError","payload":"text"}.
                    String errMsg = gson.fromJson(gson.toJson(payloadObject.getPayload()), String.class);
                    Toast.makeText(getContext(), "join room failed: " + errMsg, Toast.LENGTH_SHORT).show();
                    break;

                case "roomMessages":
                    Log.d("debug", "roomMessages imehappen");
                    // Parse the received payload
                    JsonObject roomMessageJson = gson.toJsonTree(payloadObject).getAsJsonObject();
                    Log.d("debug roomMessageJson ", roomMessageJson.toString());
                    // Null when the frame had no payload, in which case the list is simply
                    // emptied.
                    JsonArray messagesArray = roomMessageJson.getAsJsonArray("payload");

                    // Each roomMessages frame replaces the whole list rather than adding to it,
                    // which is why the adapter gets a full notifyDataSetChanged afterwards instead
                    // of an insert.
                    chatMessages.clear();

                    Log.d("debug", "roomMessages size" + (messagesArray != null ? messagesArray.size() : 0));

                    if (messagesArray != null) {
                        for (int i = 0; i < messagesArray.size(); i++) {
                            // Each element is itself a JSON string holding one encoded message, so
                            // it is decoded twice: once as part of the frame and once here. An
                            // element that is an object instead of a string throws and ends the
                            // loop through the outer catch.
                            String messageJsonStr = messagesArray.get(i).getAsString();
                            ChatMessage msg = gson.fromJson(messageJsonStr, ChatMessage.class);
                            boolean isUserMessage = msg.getUserID() == userID;
                            msg.setIsUser(isUserMessage);
                            chatMessages.add(msg);
                        }
                    }

                    Log.d("debug", "roomMessages size agains" + chatMessages.size());

                    // Notify adapter and scroll to the latest message
                    chatAdapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(chatMessages.size() - 1);
                    break;

                case "message":
                    Log.d("debug", "message imehappen, check timing");

                    // Parse the incoming message.
                    ChatMessage msg = gson.fromJson(gson.toJson(payloadObject.getPayload()), ChatMessage.class);
                    // Own messages are those whose sender id equals the stored userID; with the
                    // default 0, only messages carrying userID 0 match.
                    boolean isUserMessage = msg.userID == userID;
                    msg.setIsUser(isUserMessage);
                    chatMessages.add(msg);

                    // Notify the adapter that an item has been inserted.
                    chatAdapter.notifyItemInserted(chatMessages.size() - 1);

                    // Scroll to the bottom of the RecyclerView.
                    recyclerView.scrollToPosition(chatMessages.size() - 1);
                    break;
            }

        } catch (Exception e) {
            Log.e("WebSocket", "Error parsing message: " + e.toString());
        }
    }

    /**
     * First ping 60 000 ms after opening, then one every 60 000 ms: a socket opened at t=0 pings
     * at 60 s, 120 s and so on until stopPingTimer runs. The task runs on the Timer's thread and
     * reads webSocketClient on every run.
     */
    private void startPingTimer() {
        try {
            pingTimer = new Timer();
            pingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Create and send the ping payload
                    PayloadObject pingPayload = new PayloadObject("ping", new PingObj(channelType, channelId, userID, "mobile"));
                    try {
                        webSocketClient.send(gson.toJson(pingPayload));
                    } catch (WebsocketNotConnectedException e) {
                        // The socket closed or is being replaced; its onClose stops this timer.
                    }
                }
            }, 60000, 60000); // Delay and period of 1 minute
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), "failed to ping server", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The null check and reset let close, error and onDestroy all call this without cancelling a
     * timer twice.
     */
    private void stopPingTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    private void showConnectionError() {
        // An error can arrive after the fragment has left its activity: no toast then.
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity().getApplicationContext(), "connection lost. retrying...", Toast.LENGTH_SHORT).show();
    }

    private void retryConnection() {
        // connectWebSocket runs on the main thread 10 000 ms later and replaces webSocketClient
        // with a new client. A reconnect already pending is dropped, so one failure builds one
        // client.
        handler.removeCallbacks(reconnect);
        handler.postDelayed(reconnect, 10000);
    }

    @Override
    public void onDestroy() {
        // close() in this library is asynchronous and leads to onClose on the socket thread, which
        // also posts a reconnect; stopping the timer here ends the pings without waiting for that.
        super.onDestroy();
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        stopPingTimer();
    }

    /**
     * Envelope for every frame in both directions; Gson uses field names as JSON keys, so renaming
     * payload_type or payload changes the wire format.
     */
    private static class PayloadObject {
        String payload_type;
        Object payload;

        public PayloadObject(String payload_type, Object payload) {
            this.payload_type = payload_type;
            this.payload = payload;
        }

        public String getPayload_type() {
            return payload_type;
        }

        public Object getPayload() {
            return payload;
        }
    }

    /**
     * Shared body of messages and pings; Gson serializes inherited fields as well, so subclasses
     * send these four keys plus their own.
     */
    static class PayloadObj {
        String channel_type;
        int channel_id;
        int userID;
        String username;

        public PayloadObj(String channel_type, Integer channel_id, int userID, String username) {
            this.channel_type = channel_type;
            this.channel_id = channel_id;
            this.userID = userID;
            this.username = username;
        }

    }

    /**
     * Body of an outgoing "message": the four PayloadObj keys plus content.
     */
    private static class SendMsgObj extends PayloadObj {
        String content;

        public SendMsgObj(String channel_type, Integer channel_id, int userID, String username, String content) {
            super(channel_type, channel_id, userID, username);
            this.content = content;
        }
    }

    private static class PingObj extends PayloadObj {
        public PingObj(String channel_type, Integer channel_id, int userID, String username) {
            super(channel_type, channel_id, userID, username);
        }
    }

    /**
     * Body of joinRequest, with the same four keys as PayloadObj declared separately.
     */
    private static class JoinRoomObj {
        String channel_type;
        int channel_id;
        int userID;
        String username;

        public JoinRoomObj(String channel_type, Integer channel_id, int userID, String username) {
            this.channel_type = channel_type;
            this.channel_id = channel_id;
            this.userID = userID;
            this.username = username;
        }
    }

    private static class RoomMessages {
        List<ChatMessage> messages;

        public List<ChatMessage> getMessages() {
            return messages;
        }
    }
}
