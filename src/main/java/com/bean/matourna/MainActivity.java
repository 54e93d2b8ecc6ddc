/*
 * Hosts the app's bottom-navigation screens and runs session, version and notification checks each
 * time it returns to the foreground. onCreate connects the navigation controller to the action bar
 * and bottom bar, requests SMS, phone-state and, on Android 13+, notification permissions when
 * missing, prepares the notification badge, and creates the default notification channel. onResume
 * handles an incoming shared file by storing its URI and opening the active-matches screen;
 * otherwise it checks the stored access token's expiry, then asks DeprecatedAppViewModel and
 * NotificationsViewModel for results that arrive through observers. Other screens toggle the
 * bottom bar and the logged-out modal through the public methods, and isModalVisible prevents
 * stacked dialogs.
 */
package com.bean.matourna;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.auth0.android.jwt.JWT;
import com.bean.matourna.databinding.ActivityMainBinding;
import com.bean.matourna.ui.BlockingModalFragment;
import com.bean.matourna.ui.disabled_app.DeprecatedAppViewModel;
import com.bean.matourna.ui.notifications.NotificationsViewModel;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Date;

public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_SMS_PERMISSION = 1;

    private static final int REQUEST_CODE_PHONE_NUMBER = 2;

    public static String number;

    private  ActivityMainBinding binding;

    private BottomNavigationView bottomNavigationView;
    private NotificationsViewModel notificationsViewModel;
    private DeprecatedAppViewModel deprecatedAppViewModel;

    private SharedPreferences sharedPreferences;

    /**
     * True while the BlockingModal dialog is considered shown, so showLoggedOutStrip adds at most
     * one copy; hideLoggedOutStrip and setModalVisible reset it.
     */
    private boolean isModalVisible = false;

    private BadgeDrawable badgeDrawable;

    private static final String KEY_DEPRECATION_LAST_CALLED = "deprecationLastCalled";

    private static final String KEY_NOTIFICATION_LAST_CALLED = "notificationLastCalled";

    private static final long NOTIFICATION_REFRESH_MILLIS = 30 * 60 * 1000; // 30 minutes

    private static final long DEPRECATION_REFRESH_MILLIS = 6 * 60 * 60 * 1000; // 6 hours


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the application context rather than the activity in APIClient's static field, so
        // the static reference does not keep this activity alive. It is set again in onResume.
        APIClient.context = getApplicationContext();
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());


        bottomNavigationView = findViewById(R.id.nav_view);




        // These five destinations count as top level, so the action bar shows no Up arrow on them.
        // Other destinations get one, and its clicks reach onOptionsItemSelected as
        // android.R.id.home.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_my_active_matches, R.id.navigation_chats, R.id.navigation_tournas, R.id.navigation_profile, R.id.navigation_notifications)
                .build();
        NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment_activity_main);
        NavigationUI.setupActionBarWithNavController(MainActivity.this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(binding.navView, navController);


        // Requests SMS receipt only when it is not already granted. The answer comes back in
        // onRequestPermissionsResult with REQUEST_CODE_SMS_PERMISSION.
        if (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECEIVE_SMS},
                    REQUEST_CODE_SMS_PERMISSION);
        }




        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_CODE_PHONE_NUMBER);
            TelephonyManager tMgr = (TelephonyManager) MainActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
        }


        // Credentials live in the private PREFERENCES file. The default "None" marks a missing
        // access token, and any other stored value is decoded as a JWT.
        sharedPreferences = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        String access = sharedPreferences.getString("access", "None");

        if (!access.equals("None")) {

            String jwtToken = sharedPreferences.getString("access", "");
            // Decodes the stored token locally, without a network call, to read its expiry. A
            // compareTo result above 0 means the current time is past that expiry.
            JWT jwt = new JWT(jwtToken);
            Date expiry = jwt.getExpiresAt();
            Date now = new Date();

            if (now.compareTo(expiry) > 0) {
                Log.d("problem", "A");
            }
        }


        // Creating the badge here gives updateNotificationBadge an object to change. It stays
        // visible, without a number, until the first unread count arrives.
        badgeDrawable = bottomNavigationView.getOrCreateBadge(R.id.navigation_notifications);
        badgeDrawable.setVisible(true); // Always visible for initial setup
        badgeDrawable.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
        badgeDrawable.setBadgeTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

        // The view model is scoped to this activity, so every onResume check reuses the same
        // instance.
        deprecatedAppViewModel = new ViewModelProvider(this).get(DeprecatedAppViewModel.class);

        askNotificationPermission();

        // Notification channels exist only from Android 8.0 (O). On older versions this block is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    "General Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Shows the number only when it is positive. Zero or a negative count hides the badge entirely
     * instead of showing 0.
     */
    private void updateNotificationBadge(int unreadCount) {
        if (unreadCount > 0) {
            badgeDrawable.setNumber(unreadCount);
            badgeDrawable.setVisible(true);
        } else {
            badgeDrawable.setVisible(false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.i("item.getItemId()", String.valueOf(item.getItemId()));
        // Up-arrow clicks arrive as android.R.id.home and are turned into back navigation. Every
        // other item falls through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        APIClient.context = getApplicationContext();

        // getIntent() keeps returning the launching intent, so the share branch clears its action:
        // only the first resume takes it.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a send intent that has a MIME type and a non-null EXTRA_STREAM URI takes this
        // branch. Any other intent continues to the token, deprecation and notification checks.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // commit() writes synchronously rather than in the background like apply(), so the
                // URI is stored before navigation starts.
                if (fileUri != null) {
                    // Keep the shared file URI for later processing
                    sharedPreferences.edit().putString("fileUriString", fileUri.toString()).commit();

                    // With inclusive set, the pop removes the active-matches entry and everything
                    // above it. The following navigate therefore pushes a fresh instance of that
                    // screen instead of leaving an older one beneath it.
                    NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment_activity_main);

                    // Pop the current entry from the stack with inclusive set to true to remove the destination
                    navController.popBackStack(R.id.navigation_my_active_matches, true);

                    // Navigate to the navigation_my_active_matches fragment
                    navController.navigate(R.id.navigation_my_active_matches);
                    intent.setAction(null);
                    // The share's own resume skips the token, deprecation and notification checks.
                    return;
                }
        }

        // An expired token sends the user to the logged-out info screen and ends this resume. The
        // deprecation and notification checks then do not run.
        String access = sharedPreferences.getString("access", "None");
        if (!access.equals("None")) {
            String jwtToken = sharedPreferences.getString("access", "");
            JWT jwt = new JWT(jwtToken);
            Date expiry = jwt.getExpiresAt();
            Date now = new Date();
            if (now.compareTo(expiry) > 0) {
                redirectToLoggedOutInfoFragment();
                return;
            }
        }

        // Only exceptions thrown while starting the check land here. A deprecated result reported
        // later arrives through the observer set up in checkDeprecationStatus.
        try {
            checkDeprecationStatus();
        } catch(Exception e) {
            Toast.makeText(getApplicationContext(), "failed to check app deprecation status", Toast.LENGTH_LONG).show();
            redirectToDeprecatedView("failed app validity check","failed to check app deprecation status");
            // onResume ends here after the toast and navigation, so the notification check is
            // skipped.
            return;
        }

        try {
            checkForNotifications();
        } catch(Exception e) {
            Toast.makeText(getApplicationContext(), "failed to get notifications", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Navigates with an empty argument bundle and keeps the current back stack beneath the
     * logged-out info screen.
     */
    private void redirectToLoggedOutInfoFragment() {
        NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment_activity_main);
        Bundle args = new Bundle();
        navController.navigate(R.id.navigation_logged_out_info, args);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_SMS_PERMISSION && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    /**
     * GONE removes the bar from layout, so the host fragment can use its space; displayBottomNav
     * makes it visible again.
     */
    public void hideBottomNav() {
        Toast.makeText(getApplicationContext(),"hide bottom iafaa",Toast.LENGTH_SHORT);
        bottomNavigationView.setVisibility(View.GONE);
    }

    public void displayBottomNav() {
        bottomNavigationView.setVisibility(View.VISIBLE);
    }

    public boolean isModalVisible() {
        return isModalVisible;
    }

    public void setModalVisible(boolean visible) {
        isModalVisible = visible;
    }

    /**
     * The tag BlockingModal is how hideLoggedOutStrip finds the dialog again. The flag stops
     * repeated calls from showing a second copy.
     */
    public void showLoggedOutStrip() {
        // Show the blocking dialog
        if (!isModalVisible) {
            BlockingModalFragment modal = new BlockingModalFragment();
            modal.show(getSupportFragmentManager(), "BlockingModal");
            isModalVisible = true;
        }
    }

    /**
     * Looks the dialog up by tag instead of keeping a reference, so it also finds one the fragment
     * manager restored. The flag is cleared even when no dialog is found.
     */
    public void hideLoggedOutStrip() {
        Fragment modal = getSupportFragmentManager().findFragmentByTag("BlockingModal");
        if (modal != null) {
            ((DialogFragment) modal).dismiss();
        }
        isModalVisible = false;
    }

    /**
     * Dismisses the logged-out modal first so it cannot cover the deprecated-app screen. message
     * and details are passed to that screen as navigation arguments.
     */
    public void redirectToDeprecatedView(String message, String details) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("details", details);
        hideLoggedOutStrip();
        NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment_activity_main);
        navController.navigate(R.id.navigation_deprecated_app, bundle);
    }

    /**
     * Starts the check, then removes this activity's earlier observers before adding a new one.
     * Without that, repeated resumes would stack callbacks that each navigate. A deprecated result
     * redirects with the server's details. A valid result leaves the deprecated screen for the
     * tournaments screen, but only when the deprecated screen is current.
     */
    public void checkDeprecationStatus() {
        deprecatedAppViewModel.checkDeprecationStatus(getApplicationContext());
        deprecatedAppViewModel.getIsAppDeprecated().removeObservers(this);
        deprecatedAppViewModel.getIsAppDeprecated().observe(this, isDeprecated -> {
            if (isDeprecated.isAppDeprecated) {
                redirectToDeprecatedView("failed app validity check", isDeprecated.details);
            } else {
                NavController navController = Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment_activity_main);
                int currentDestinationId = navController.getCurrentDestination().getId();
                if (currentDestinationId == R.id.navigation_deprecated_app) {
                    navController.navigate(R.id.navigation_tournas);
                }
            }
        });
    }

    public void checkForNotifications() {
        notificationsViewModel = new ViewModelProvider(this).get(NotificationsViewModel.class);

        // The user ID is stored as a string. A missing value gives 0, and a non-numeric value
        // throws NumberFormatException, which onResume catches and reports with a toast.
        int userID = Integer.valueOf(sharedPreferences.getString("userIDString", String.valueOf(0)));
        notificationsViewModel.getNotifications(userID);
        // Clearing before observing keeps one list observer per resume. Each list update likewise
        // replaces the unread-count observer and then asks the view model to update the count that
        // drives the badge.
        notificationsViewModel.getNotificationsList(userID).removeObservers(this);
        notificationsViewModel.getNotificationsList(userID).observe(this, notifications -> {
                notificationsViewModel.getUnreadCount().removeObservers(MainActivity.this);
                notificationsViewModel.getUnreadCount().observe(MainActivity.this, new Observer<Integer>() {
                    @Override
                    public void onChanged(Integer unreadCount) {
                        // Update the notification badge
                        MainActivity.this.updateNotificationBadge(unreadCount);
                    }
                });

                notificationsViewModel.updateUnreadCount();
            });
    }


    /**
     * On Android 13 and later, posting notifications needs a runtime permission. The launcher is
     * used only when the permission is neither granted nor flagged for a rationale.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // The app can already post notifications.
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // A rationale should be shown; the permission is not requested here.
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });



}
