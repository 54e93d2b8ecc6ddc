/*
 * Robolectric tests that drive MainActivity against Harness's local backend, whose data JSON the
 * tests edit and whose recorded requests they inspect. Each test first stores user id 7 in the
 * "PREFERENCES" shared preferences, then builds the activity and uses Harness.await to wait for
 * asynchronous navigation, toasts or badge changes. Several tests change backend data and then
 * pause and resume the activity so it runs its checks again against the new answers.
 */
package com.bean.matourna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Harness;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Created fresh per test and stopped in tearDown, so no backend outlives its test.
     */
    private Harness harness;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        // Same preferences file the app reads; user id 7 explains the GET notifications/7/ path
        // and the users."7" entry edited in the badge test.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        preferences.edit().putString("userIDString", "7").commit();
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    /**
     * Reads the id of the nav host's current destination, for comparison with tab and screen ids.
     */
    private static int destination(MainActivity activity) {
        NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment_activity_main);
        return navController.getCurrentDestination().getId();
    }

    private static String shown(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the JsonObject held inside the backend data rather than a copy, so adding properties
     * to it changes what later deprecation checks receive.
     */
    private JsonObject deprecation() {
        return harness.backend.data.getAsJsonObject("deprecation");
    }

    /** A token that the app decodes as the backend's JWT, expiring secondsFromNow from now. */
    private static String jwt(long secondsFromNow) {
        // With a clock of 1000 s, secondsFromNow -60 gives exp 940, which has already passed,
        // while 3600 gives exp 4600.
        String payload = "{\"exp\":" + (System.currentTimeMillis() / 1000 + secondsFromNow) + "}";
        // URL-safe, unpadded, single-line Base64 is the JWT segment encoding; the
        // unexpired-session test shows the app accepts the literal third segment and goes by exp
        // alone.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"HS256\"}".getBytes(), flags) + "."
                + Base64.encodeToString(payload.getBytes(), flags) + ".signature";
    }

    @Test
    public void launchShowsActionBarAndFiveTabsThatOpenTheirDestinations() throws Exception {
        // setup runs the activity through create, start and resume and makes it visible, so the
        // start destination and its title are in place when it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("My matches", activity.getSupportActionBar().getTitle().toString());
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The menu must hold exactly these five tabs, in this order.
        int[] tabs = {R.id.navigation_my_active_matches, R.id.navigation_chats, R.id.navigation_tournas,
                R.id.navigation_profile, R.id.navigation_notifications};
        assertEquals(tabs.length, menu.size());
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], menu.getItem(i).getItemId());
        }

        // The click goes through the bottom navigation, and the navigation may complete later,
        // which is why the next line waits.
        activity.findViewById(R.id.navigation_tournas).performClick();
        Harness.await(() -> destination(activity) == R.id.navigation_tournas);
        assertEquals("Tournas", activity.getSupportActionBar().getTitle().toString());

        // From a tab the deprecated screen is pushed on top, so Up returns to the tab it was
        // opened from.
        activity.redirectToDeprecatedView("message", "details");
        Harness.await(() -> destination(activity) == R.id.navigation_deprecated_app);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Harness.await(() -> destination(activity) == R.id.navigation_tournas);
    }

    @Test
    public void expiredSessionOpensLoggedOutScreenAndSkipsServerChecks() throws Exception {
        // A token that expired one minute ago.
        preferences.edit().putString("access", jwt(-60)).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.await(() -> destination(activity) == R.id.navigation_logged_out_info);
        assertEquals("You are logged out", shown(activity, R.id.text_message));
        // The sleep and idle give any stray check time to be sent and its callback time to run, so
        // an empty request list really means no check was made.
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(harness.backend.requests.isEmpty());
    }

    @Test
    public void unexpiredSessionGoesOnToTheServerChecks() throws Exception {
        // A token valid for another hour, so the session counts as live.
        preferences.edit().putString("access", jwt(3600)).commit();
        Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both checks go out on launch, the notifications one with the stored user id 7.
        Harness.await(() -> harness.backend.requests.contains("POST app/deprecated/")
                && harness.backend.requests.contains("GET notifications/7/"));
    }

    @Test
    public void deprecatedAnswerOpensDeprecatedScreenAndPassingAnswerGoesToTournas() throws Exception {
        // The answer is set before launch, so the very first check sees it.
        deprecation().addProperty("isAppDeprecated", true);
        deprecation().addProperty("details", "update the app to go on");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Harness.await(() -> destination(activity) == R.id.navigation_deprecated_app);
        // The message comes from the activity itself, while the backend's details text passes
        // through unchanged.
        assertEquals("failed app validity check", shown(activity, R.id.text_message));
        assertEquals("update the app to go on", shown(activity, R.id.text_details));

        // Flipping the flag and then cycling pause and resume reruns the check, and a passing
        // answer navigates to the tournas tab.
        deprecation().addProperty("isAppDeprecated", false);
        controller.pause().resume();
        Harness.await(() -> destination(activity) == R.id.navigation_tournas);
    }

    @Test
    public void failedDeprecationCallIsToastedAndTheScreenStaysWhileACheckThatThrowsOpensTheDeprecatedScreen() throws Exception {
        // With the backend down, the call fails in transport and reaches the view model's
        // onFailure toast.
        harness.backend.stop();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Harness.await(() -> "failed to check app deprecation status".equals(ShadowToast.getTextOfLatestToast()));
        // A failed call on its own does not navigate, so the start tab stays.
        assertEquals(R.id.navigation_my_active_matches, destination(activity));

        // Without its closing slash the base URL makes building the client throw.
        APIClient.baseUrl = harness.backend.url().replaceAll("/$", "");
        controller.pause().resume();
        Harness.await(() -> destination(activity) == R.id.navigation_deprecated_app);
        // When building the client throws, the activity opens the deprecated screen and shows the
        // same failure text as its details.
        assertEquals("failed to check app deprecation status", shown(activity, R.id.text_details));
    }

    @Test
    public void badgeShowsUnreadNotificationsAndHidesAtZero() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BadgeDrawable badge = ((BottomNavigationView) controller.get().findViewById(R.id.nav_view))
                .getBadge(R.id.navigation_notifications);
        // The badge gets a number only after the notifications answer has arrived and been
        // counted.
        Harness.await(() -> badge.hasNumber());
        // User 7's backend data holds two unread notifications.
        assertEquals(2, badge.getNumber());
        assertTrue(badge.isVisible());

        for (JsonElement notification : harness.backend.data.getAsJsonObject("users").getAsJsonObject("7")
                .getAsJsonArray("notifications")) {
            // Once every notification is marked read, the resume recounts to 0, which hides the
            // badge rather than showing 0.
            notification.getAsJsonObject().addProperty("is_read", true);
        }
        controller.pause().resume();
        Harness.await(() -> !badge.isVisible());
    }

    @Test
    public void sharedFileIsStoredAndOpensMyActiveMatchesOnlyOnTheFirstResume() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/result.png"));
        // Checks that the manifest routes an image share to MainActivity before launching with
        // that share.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(share, 0).get(0).activityInfo.name);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        MainActivity activity = controller.get();
        // The shared stream's URI is stored under fileUriString during launch.
        assertEquals("content://gallery/result.png", preferences.getString("fileUriString", null));
        activity.findViewById(R.id.navigation_tournas).performClick();
        Harness.await(() -> destination(activity) == R.id.navigation_tournas);
        // On the launch that carries a share, no server check has been sent yet.
        assertTrue(harness.backend.requests.isEmpty());
        controller.pause().resume();
        Harness.await(() -> harness.backend.requests.contains("POST app/deprecated/"));
        // The second resume runs the checks but keeps the tab the user chose, so the redirect to
        // my active matches happens on the first resume only.
        assertEquals(R.id.navigation_tournas, destination(activity));
    }

    @Test
    public void loggedOutModalShowsOnceUntilHiddenAndBottomBarHidesAndShows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called twice on purpose: the second call must not add another dialog, as the fragment
        // count below proves.
        activity.showLoggedOutStrip();
        activity.showLoggedOutStrip();
        shadowOf(activity.getMainLooper()).idle();
        // The dialog sits under the tag BlockingModal, which is how it is found again to be
        // dismissed.
        DialogFragment modal = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BlockingModal");
        assertNotNull(modal);
        assertFalse(modal.isCancelable());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).count());

        activity.hideLoggedOutStrip();
        shadowOf(activity.getMainLooper()).idle();
        // The idle lets the dismissal's fragment transaction commit before the lookup.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("BlockingModal"));

        activity.showLoggedOutStrip();
        shadowOf(activity.getMainLooper()).idle();
        // Redirecting to the deprecated screen also removes an open modal.
        activity.redirectToDeprecatedView("failed app validity check", "details");
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("BlockingModal"));
        assertEquals(R.id.navigation_deprecated_app, destination(activity));

        // Hiding uses GONE, so the bar frees its layout space instead of only turning invisible.
        activity.hideBottomNav();
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        activity.displayBottomNav();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
    }

    @Test
    public void notificationChannelIsCreatedAndPermissionsAreAskedFor() {
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS};
        // Each launch requests the first permission not yet granted, so granting it before the
        // next launch moves the request on; the array order is the order the activity asks in.
        for (String permission : asked) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // The channel id is read from the same string resource the app uses, so a renamed channel
        // id cannot break the lookup.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(RuntimeEnvironment.getApplication()
                .getString(R.string.default_notification_channel_id)));
    }
}
