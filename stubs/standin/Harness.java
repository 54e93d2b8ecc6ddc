/*
 * Part of the stand-ins: starts the backend and chat stand-ins on free localhost ports and points
 * the app's two settings at them; await() runs the app's main looper until a condition holds.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bean.matourna.APIClient;
import com.bean.matourna.ui.chat.ChatFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

public class Harness {

    public final Backend backend;
    public ChatServer chat;

    public Harness() throws IOException, InterruptedException {
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/standin/data.json"))).getAsJsonObject();
        backend = new Backend(seed);
        chat = ChatServer.start(0, seed.getAsJsonObject("chat"));
        APIClient.baseUrl = backend.url();
        ChatFragment.chatServerUrl = "ws://127.0.0.1:" + chat.getPort();
    }

    public void stop() throws InterruptedException {
        backend.stop();
        chat.stop();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
