/*
 * Runs the join-tourna dialog end to end inside a Robolectric MainActivity, with Harness pointing
 * the app's API and chat URLs at local servers it starts for each test. Each test seeds the tourna
 * and user through showJoin, taps buttons with click, then waits with awaitToast, because server
 * replies arrive off the main thread and only take effect once the main looper is idled.
 * Assertions check the dialog's views and the backend's request log, its pending codes keyed
 * "tournaID:playerID", and its JSON data.
 */
package com.bean.matourna.ui.join_tourna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.bean.matourna.APIClient;
import com.bean.matourna.MainActivity;
import com.bean.matourna.R;
import com.bean.matourna.ui.standings.TournaParticipationsViewModel;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.Harness;

@RunWith(RobolectricTestRunner.class)
public class JoinTournaFragmentTest {

    private Harness harness;
    private MainActivity activity;

    /**
     * Harness is built before the activity so that both static URLs already name the new servers
     * when MainActivity is set up; this also undoes any base URL a previous test changed.
     */
    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    /** Shows the join dialog for the tourna to the player, as the tournas screen would. */
    private JoinTournaFragment showJoin(String tournaJSON, String userID) {
        // commit() writes before returning, so both values are stored before the dialog is shown.
        activity.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("clickedTournaJSON", tournaJSON).putString("userIDString", userID).commit();
        JoinTournaFragment fragment = JoinTournaFragment.newInstance();
        fragment.show(activity.getSupportFragmentManager(), "JoinTourna");
        // Idling runs the pending fragment transaction, so getDialog() and its views exist when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static View view(DialogFragment fragment, int id) {
        // Looks in the dialog's own window; an id missing there gives null, and click would then
        // throw.
        return fragment.getDialog().findViewById(id);
    }

    private static void click(DialogFragment fragment, int id) {
        view(fragment, id).performClick();
        // This only runs work already posted to the main looper; network replies come later, so
        // each click is followed by awaitToast or Harness.await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Polls for up to 10 seconds, idling every 10 ms, and compares only the latest toast, so
        // waiting twice for the same text needs ShadowToast.reset() in between or the second wait
        // passes at once.
        Harness.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private boolean shown(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void confirmedCodeJoinsReloadsParticipationsAndClosesTheDialog() throws Exception {
        JoinTournaFragment fragment = showJoin("{\"id\":1,\"game_id\":3}", "7");
        click(fragment, R.id.btnConfirmJoin);
        awaitToast("otp sent");
        assertEquals(View.GONE, view(fragment, R.id.join_tourna_progressBar).getVisibility());

        ((EditText) view(fragment, R.id.etOtpCode)).setText(harness.backend.otps.get("1:7"));
        click(fragment, R.id.btnConfirmCode);
        awaitToast("you joined the tourna");
        assertFalse(shown("JoinTourna"));
        Harness.await(() -> harness.backend.requests.contains("GET tourna-participations/1/get-tourna-participations/"));
        // The server is stopped before the ViewModel is read, so no new fetch can supply the row;
        // player 7 must come from the reload awaited above.
        harness.backend.stop();
        LiveData<JsonArray> participations = new ViewModelProvider(activity)
                .get(TournaParticipationsViewModel.class).getTournaParticipations(1);
        Harness.await(() -> participations.getValue() != null
                && participations.getValue().toString().contains("\"player_id\":7"));
    }

    @Test
    public void wrongCodeIsToastedAndTheDialogStays() throws Exception {
        JoinTournaFragment fragment = showJoin("{\"id\":1,\"game_id\":3}", "7");
        click(fragment, R.id.btnConfirmJoin);
        awaitToast("otp sent");
        ((EditText) view(fragment, R.id.etOtpCode)).setText("000");
        click(fragment, R.id.btnConfirmCode);
        awaitToast("invalid otp");
        assertTrue(shown("JoinTourna"));
        assertNotNull(view(fragment, R.id.etOtpCode));
    }

    @Test
    public void cancelClosesTheDialogAndResendAsksForANewCode() throws Exception {
        click(showJoin("{\"id\":1,\"game_id\":3}", "7"), R.id.btnCancelJoinReq);
        assertFalse(shown("JoinTourna"));

        JoinTournaFragment fragment = showJoin("{\"id\":1,\"game_id\":3}", "7");
        click(fragment, R.id.btnConfirmJoin);
        awaitToast("otp sent");
        // Needed because the latest toast is still "otp sent" from the first request.
        ShadowToast.reset();
        click(fragment, R.id.btnResendCode);
        awaitToast("otp sent");
        // One POST from btnConfirmJoin and one from btnResendCode; each replaces the stored code
        // for "1:7".
        assertEquals(2, harness.backend.requests.stream().filter("POST tourna-participations/request-join/"::equals).count());
        click(fragment, R.id.btnCancelJoinProcess);
        assertFalse(shown("JoinTourna"));
    }

    @Test
    public void missingUsernameOpensAddUsernameWhichLetsTheNextJoinGoOn() throws Exception {
        // Tourna 2 is for game 4; the backend checks for a username under "4" before the wallet
        // and answers with data "add_username".
        click(showJoin("{\"id\":2,\"game_id\":4}", "7"), R.id.btnConfirmJoin);
        awaitToast("add your username for this game first");
        assertFalse(shown("JoinTourna"));
        DialogFragment addUsername = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AddUsernameFragment");

        ((EditText) view(addUsername, R.id.etGameUsername)).setText("ana_racer");
        click(addUsername, R.id.btnAddUsername);
        awaitToast("username added");
        assertFalse(shown("AddUsernameFragment"));
        // The username is stored under game id "4", the key that request-join checks next.
        assertEquals("ana_racer", harness.backend.data.getAsJsonObject("users").getAsJsonObject("7")
                .getAsJsonObject("usernames").get("4").getAsString());

        // A new dialog is needed since the first closed; the request now passes the username check
        // and a code lands under "2:7".
        click(showJoin("{\"id\":2,\"game_id\":4}", "7"), R.id.btnConfirmJoin);
        awaitToast("otp sent");
        assertNotNull(harness.backend.otps.get("2:7"));
    }

    @Test
    public void shortWalletShowsLoadCreditAndAFailedRequestIsToasted() throws Exception {
        // The backend compares player 8's wallet with tourna 1's fee only after the username check
        // and answers with data "load_credit".
        JoinTournaFragment fragment = showJoin("{\"id\":1,\"game_id\":3}", "8");
        click(fragment, R.id.btnConfirmJoin);
        awaitToast("load credit to pay this tourna's fee");
        ArrayList<View> found = new ArrayList<>();
        fragment.getDialog().getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.load_credit_notice), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        // A refused connection gives the same toast as a refused answer.
        harness.backend.stop();
        click(showJoin("{\"id\":1,\"game_id\":3}", "7"), R.id.btnConfirmJoin);
        awaitToast("failed to generate otp");
    }

    @Test
    public void refusedOrFailedRequestsGiveTheControlsBackWithAMessage() throws Exception {
        String url = APIClient.baseUrl;
        // The backend answers 404 under a path it doesn't know.
        APIClient.baseUrl = url + "v0/";
        JoinTournaFragment fragment = showJoin("{\"id\":1,\"game_id\":3}", "7");
        click(fragment, R.id.btnConfirmJoin);
        awaitToast("failed to generate otp");
        // After a failure the controls are shown again, so the player can retry without reopening
        // the dialog.
        assertEquals(View.VISIBLE, view(fragment, R.id.antiProgressBarComponents).getVisibility());

        // These steps switch URLs under one open dialog, so they rely on each request reading
        // APIClient.baseUrl as it stands then.
        APIClient.baseUrl = url;
        click(fragment, R.id.btnResendCode);
        awaitToast("otp sent");
        ((EditText) view(fragment, R.id.etOtpCode)).setText(harness.backend.otps.get("1:7"));
        // The 404 keeps the confirm from reaching the backend, so the code for "1:7" is not used
        // up.
        APIClient.baseUrl = url + "v0/";
        click(fragment, R.id.btnConfirmCode);
        awaitToast("failed to confirm otp");
        assertEquals(View.GONE, view(fragment, R.id.join_tourna_progressBar).getVisibility());

        // Resetting makes the next wait see a toast from this new attempt, which fails on a
        // stopped server instead of a 404.
        ShadowToast.reset();
        harness.backend.stop();
        click(fragment, R.id.btnConfirmCode);
        awaitToast("failed to confirm otp");
        assertEquals(View.VISIBLE, view(fragment, R.id.antiProgressBarComponents).getVisibility());
    }

    @Test
    public void retrievedSmsFillsTheShownCodeField() throws Exception {
        JoinTournaFragment fragment = showJoin("{\"id\":1,\"game_id\":3}", "7");
        click(fragment, R.id.btnConfirmJoin);
        awaitToast("otp sent");
        EditText code = (EditText) view(fragment, R.id.etOtpCode);

        // With TIMEOUT status the field stays empty even though the text holds a code.
        activity.sendBroadcast(sms(CommonStatusCodes.TIMEOUT, "<#> Your join code is 482913 FA+9qCX9VSu"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", code.getText().toString());
        // With SUCCESS the six digits 482913 from the message fill the field and the rest of the
        // text does not.
        activity.sendBroadcast(sms(CommonStatusCodes.SUCCESS, "<#> Your join code is 482913 FA+9qCX9VSu"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("482913", code.getText().toString());
    }

    /**
     * Builds the broadcast the SMS Retriever API sends: its action, a Status under EXTRA_STATUS
     * and the text under EXTRA_SMS_MESSAGE.
     */
    private static Intent sms(int statusCode, String message) {
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
    }
}
