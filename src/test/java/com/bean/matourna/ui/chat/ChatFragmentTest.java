/*
 * Robolectric tests of the chats screen against Harness's local WebSocket chat server, whose room
 * for channel tourna 1 starts with two messages, the second from user 7. Each test stores user id
 * 7, launches MainActivity, and opens a chat by filling the activity-scoped ChatViewModel before
 * clicking the chats tab. The tests cover how history is shown and aligned, sending with a live
 * echo seen by a second client, join errors, reconnecting after the server stops, and that leaving
 * the chat stops the retries.
 */
package com.bean.matourna.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bean.matourna.MainActivity;
import com.bean.matourna.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ChatServer;
import standin.Harness;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    private Harness harness;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                .edit().putString("userIDString", "7").commit();
        // Built in setUp, so every test starts on the default tab with the preferences already
        // written.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    /** Opens the chats tab on the channel, as whoever opens a chat sets it. */
    private void openChat(String channelType, int channelID) {
        // Scoped to the activity, the same store the chat screen must read from for these values
        // to reach it.
        ChatViewModel chatViewModel = new ViewModelProvider(activity).get(ChatViewModel.class);
        chatViewModel.setChannelType(channelType);
        chatViewModel.setChannelID(channelID);
        activity.findViewById(R.id.navigation_chats).performClick();
        // The idle runs the navigation, so the chat fragment is created and starts connecting
        // before the test waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView messages() {
        return activity.findViewById(R.id.chat_recycler_view);
    }

    private TextView row(int position) {
        // Indexes child views rather than adapter positions, which match only while every row fits
        // on screen.
        return (TextView) messages().getChildAt(position);
    }

    private static boolean own(TextView row) {
        // Masks off the vertical bits; ChatAdapter sets END on own messages and START on others.
        return (row.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END;
    }

    @Test
    public void joiningShowsTheRoomHistoryWithOwnMessagesMarkedAndHistoryWithoutPayloadEmptiesIt() throws Exception {
        openChat("tourna", 1);
        // Two rows means the room history, sent after the join, has arrived.
        Harness.await(() -> messages().getChildCount() == 2);
        assertEquals("good luck everyone", row(0).getText().toString());
        assertEquals(false, own(row(0)));
        assertEquals("see you in the final", row(1).getText().toString());
        assertTrue(own(row(1)));

        // A roomMessages frame with a null payload must clear the list rather than keep the old
        // rows.
        harness.chat.broadcast("{\"payload_type\":\"roomMessages\",\"payload\":null}");
        Harness.await(() -> messages().getChildCount() == 0);
    }

    @Test
    public void typedMessageReachesTheRoomAndComesBackLiveWhileEmptyInputSendsNothing() throws Exception {
        List<JsonObject> received = new CopyOnWriteArrayList<>();
        // A second client joins the same room as user 8 to observe what the app sends out.
        WebSocketClient other = new WebSocketClient(URI.create("ws://127.0.0.1:" + harness.chat.getPort())) {
            public void onOpen(ServerHandshake handshake) {
                send("{\"payload_type\":\"joinRequest\",\"payload\":{\"channel_type\":\"tourna\",\"channel_id\":1,\"userID\":8}}");
            }
            public void onMessage(String message) {
                received.add(JsonParser.parseString(message).getAsJsonObject());
            }
            public void onClose(int code, String reason, boolean remote) {
            }
            public void onError(Exception ex) {
            }
        };
        assertTrue(other.connectBlocking());
        openChat("tourna", 1);
        // Waits for both the app's history and the other client's first frame, so both sides have
        // joined before sending.
        Harness.await(() -> messages().getChildCount() == 2 && received.size() == 1);

        EditText input = activity.findViewById(R.id.message_input);
        // Whitespace only: nothing is sent, and the input keeps its text.
        input.setText("   ");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals("   ", input.getText().toString());
        input.setText("ready for round two");
        activity.findViewById(R.id.send_button).performClick();
        // A real message clears the input right away, before any echo arrives.
        assertEquals("", input.getText().toString());

        // The server relays the message to both clients: the other one gets a second frame, and
        // the app adds it as a third row.
        Harness.await(() -> received.size() == 2 && messages().getChildCount() == 3);
        JsonObject live = received.get(1);
        assertEquals("message", live.get("payload_type").getAsString());
        assertEquals("ready for round two", live.getAsJsonObject("payload").get("content").getAsString());
        // The app stamps the message with the stored user id 7.
        assertEquals(7, live.getAsJsonObject("payload").get("userID").getAsInt());
        assertEquals("ready for round two", row(2).getText().toString());
        assertTrue(own(row(2)));
        other.closeBlocking();
    }

    @Test
    public void joinErrorIsToasted() throws Exception {
        // A null channel type makes the server answer with a join error, which the app toasts
        // behind the prefix "join room failed:".
        openChat(null, 0);
        Harness.await(() -> "join room failed: no channel type".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverThatGoesAwayIsToastedAndTheChatConnectsAgain() throws Exception {
        openChat("tourna", 1);
        Harness.await(() -> messages().getChildCount() == 2);
        // The port is kept so a new server can listen on the address the app keeps retrying.
        int port = harness.chat.getPort();
        harness.chat.stop();

        Harness.await(() -> {
            // Each poll advances the main looper's clock by ten seconds, so scheduled retries fire
            // without waiting for real time to pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return "connection lost. retrying...".equals(ShadowToast.getTextOfLatestToast());
        });
        // The new server starts with empty data, so zero rows after rejoining shows the history
        // was loaded again.
        harness.chat = ChatServer.start(port, new JsonObject());
        Harness.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return !harness.chat.getConnections().isEmpty() && messages().getChildCount() == 0;
        });
        // After a pause, exactly one connection shows that the retries stop once one succeeds
        // instead of piling up sockets.
        Thread.sleep(500);
        assertEquals(1, harness.chat.getConnections().size());
    }

    @Test
    public void leftChatOpensNoSocketAgainWhileTheServerIsDown() throws Exception {
        openChat("tourna", 1);
        Harness.await(() -> messages().getChildCount() == 2);
        // Leaving for another tab must close the socket, which shows as the server's connection
        // set going empty.
        activity.findViewById(R.id.navigation_tournas).performClick();
        Harness.await(() -> harness.chat.getConnections().isEmpty());
        int port = harness.chat.getPort();
        harness.chat.stop();
        // Three rounds of real waits and ten-second looper advances give any scheduled retry time
        // to fire while the server is down.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        harness.chat = ChatServer.start(port, new JsonObject());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(500);
        // No connection after the server returns shows that leaving the chat also ended its
        // retries.
        assertTrue(harness.chat.getConnections().isEmpty());
    }
}
