/*
 * The start: runs the app under Robolectric (the phone's stand-in) against the backend and chat
 * stand-ins. It launches MainActivity as player 7, lets its calls finish, prints what the screen
 * shows, then opens the chats tab on tourna 1's channel. Screenshots go to target/start-*.png.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bean.matourna.MainActivity;
import com.bean.matourna.R;
import com.bean.matourna.ui.chat.ChatViewModel;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Harness harness = new Harness();
        System.out.println("backend stand-in: " + harness.backend.url() + ", chat stand-in: port " + harness.chat.getPort());
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                .edit().putString("userIDString", "7").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        BadgeDrawable badge = nav.getBadge(R.id.navigation_notifications);
        Harness.await(() -> badge.hasNumber());

        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("tab: " + menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " (selected)" : ""));
        }
        System.out.println("notifications badge: " + (badge.isVisible() ? String.valueOf(badge.getNumber()) : "hidden"));
        screenshot(activity.getWindow().getDecorView(), "target/start-main.png");

        ChatViewModel chatViewModel = new ViewModelProvider(activity).get(ChatViewModel.class);
        chatViewModel.setChannelType("tourna");
        chatViewModel.setChannelID(1);
        nav.setSelectedItemId(R.id.navigation_chats);
        Harness.await(() -> activity.findViewById(R.id.chat_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.chat_recycler_view)).getChildCount() > 0);
        RecyclerView messages = activity.findViewById(R.id.chat_recycler_view);
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < messages.getChildCount(); i++) {
            TextView row = (TextView) messages.getChildAt(i);
            System.out.println("chat: " + row.getText() + ((row.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END ? " (own)" : ""));
        }
        screenshot(activity.getWindow().getDecorView(), "target/start-chat.png");
        harness.stop();
    }

    private static void screenshot(View view, String file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
