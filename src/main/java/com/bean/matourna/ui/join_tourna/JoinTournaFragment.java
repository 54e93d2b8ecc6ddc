/*
 * Dialog that guides the user through joining a tournament with a one-time code. The first layout
 * only asks for confirmation. Confirming swaps in the OTP layout, requests a code for the
 * tournament stored in preferences under clickedTournaJSON, and registers an SMS receiver bound to
 * the code field. The server's reply decides the next step: wait for the code, open the
 * add-username dialog, or show the load-credit layout. Submitting the code calls the confirm
 * endpoint using the clickedTourna and userID set by the OTP step, and on success refreshes the
 * activity-scoped participations list before closing.
 */
package com.bean.matourna.ui.join_tourna;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.bean.matourna.APIClient;
import com.bean.matourna.APIInterface;
import com.bean.matourna.R;
import com.bean.matourna.SmsBroadcastReceiver;
import com.bean.matourna.Tourna;
import com.bean.matourna.ui.add_username.AddUsernameFragment;
import com.bean.matourna.ui.profile.Game;
import com.bean.matourna.ui.profile.ProfileViewModel;
import com.bean.matourna.ui.standings.TournaParticipationsViewModel;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JoinTournaFragment extends DialogFragment {

    private JoinTournaViewModel joinTournaViewModel;
    private Tourna clickedTourna;
    private int userID;
    private EditText etOtpCode;
    private ProfileViewModel profileViewModel;
    private List<Game> games;
    private SharedPreferences sharedPreferences;
    private boolean isJoinConfirmed = false;

    /**
     * Progress views shared by both network steps: progressBar shows while a call is in flight,
     * antiProgressBarComponents otherwise; they point into the latest OTP layout.
     */
    private LinearLayout progressBar;
    private TextView progressBarText;
    private LinearLayout antiProgressBarComponents;

    /**
     * Registered on the activity in showJoinOtpLayout and unregistered in onDestroyView.
     */
    private SmsBroadcastReceiver smsBroadcastReceiver;

    public static JoinTournaFragment newInstance() {
        return new JoinTournaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_join_tourna_confirm, container, false);

        Button btnCancelJoinReq = view.findViewById(R.id.btnCancelJoinReq);
        Button btnConfirmJoin = view.findViewById(R.id.btnConfirmJoin);

        btnCancelJoinReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnConfirmJoin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only moves to the OTP step; no request is sent before showJoinOtpLayout runs.
                showJoinOtpLayout();

            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        joinTournaViewModel = new ViewModelProvider(this).get(JoinTournaViewModel.class);

    }

    /**
     * Replaces the dialog content with a fresh OTP layout and starts the code request. Resend
     * calls this again, so each press inflates a new layout, points the progress fields at it,
     * sends a new request and registers a new receiver. The confirm-code button gets no listener
     * until the server answers success, so pressing it earlier does nothing.
     */
    private void showJoinOtpLayout() {

        // Inflate the join_tourna_otp layout

        View view = LayoutInflater.from(getContext()).inflate(R.layout.join_tourna_otp, null);

        Button btnConfirmCode = view.findViewById(R.id.btnConfirmCode);
        Button btnResendCode = view.findViewById(R.id.btnResendCode);
        Button btnCancelJoinProcess = view.findViewById(R.id.btnCancelJoinProcess);

        btnCancelJoinProcess.setOnClickListener(v -> dismiss());

        btnResendCode.setOnClickListener(v -> showJoinOtpLayout());

        this.progressBar = view.findViewById(R.id.join_tourna_progressBar);
        this.progressBarText = view.findViewById(R.id.progress_bar_text);
        this.antiProgressBarComponents = view.findViewById(R.id.antiProgressBarComponents);
        // The controls stay hidden while the request runs, so the user sees the confirm button
        // only after a reply has arrived.
        this.progressBar.setVisibility(View.VISIBLE);
        this.antiProgressBarComponents.setVisibility(View.GONE);
        this.progressBarText.setText("generating OTP ...");


        Activity activity = getActivity(); // Get the current activity
        SharedPreferences sharedPreferences = activity.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        String clickedTournaJSON = sharedPreferences.getString("clickedTournaJSON", "None");

        Gson gson = new Gson();
        clickedTourna = gson.fromJson(clickedTournaJSON, Tourna.class);

        // A missing key gives 0; a non-numeric stored value throws NumberFormatException.
        userID = Integer.valueOf(sharedPreferences.getString("userIDString", String.valueOf(0)));


        JoinTournaOTPRequest joinTournaOTPRequest = new JoinTournaOTPRequest();
        joinTournaOTPRequest.setTourna_id(clickedTourna.id);
        joinTournaOTPRequest.setPlayer_id(userID);


        // call api from apiInterface
        APIInterface service = APIClient.getClient().create(APIInterface.class);

        Call<Object> requestTournaJoinCall = service.requestTournaJoin(joinTournaOTPRequest);
        // Retrofit delivers both callbacks on the main thread, so they touch views directly. They
        // capture this call's layout and buttons, so a reply wires the code field of the layout
        // that was current when its request was sent.
        requestTournaJoinCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

                // dismiss progress bar here, whatever the status
                progressBar.setVisibility(View.GONE);
                antiProgressBarComponents.setVisibility(View.VISIBLE);

                if (response.isSuccessful()) {

                    Gson gson = new Gson();
                    // The body is decoded as Object, so it is re-encoded and parsed to read its
                    // keys; a body that is not a JSON object is skipped with no toast.
                    String requestTournaJoinRes = gson.toJson(response.body());
                    JsonElement requestTournaJoinResJSON = JsonParser.parseString(requestTournaJoinRes);

                    if (requestTournaJoinResJSON instanceof JsonObject) {
                        JsonObject requestTournaJoinResJSONObj = (JsonObject) requestTournaJoinResJSON;
                        // Only a body with code is acted on; after the branch runs, its detail
                        // entry is read with no check and shown, for success and error alike.
                        if (requestTournaJoinResJSONObj.has("code")) {

                            String code = requestTournaJoinResJSONObj.get("code").getAsString();

                            // if success, let the user confirm the OTP
                            if ("success".equals(code)) {
                                EditText etOtpCode = view.findViewById(R.id.etOtpCode);
                                // The code is read when the button is pressed, so text typed or
                                // filled in by the SMS receiver after this point is what gets
                                // sent.
                                btnConfirmCode.setOnClickListener(v -> confirmTournaJoin(etOtpCode.getText().toString()));
                            }
                            // if error,
                            else if ("error".equals(code)) {

                                if (requestTournaJoinResJSONObj.has("data")) {

                                    String data = requestTournaJoinResJSONObj.get("data").getAsString();

                                    // The username dialog is shown on the parent manager before
                                    // this dialog closes, so the dismiss right after does not take
                                    // it down.
                                    if ("add_username".equals(data)) {
                                        // display the add username layout
                                        showAddUsernameConfrimDialog();
                                        dismiss();
                                    }

                                    // load_credit keeps this dialog open and swaps its content for
                                    // the load-credit layout.
                                    if ("load_credit".equals(data)) {
                                        // display the load credit layout
                                        showLoadCreditConfrimDialog();
                                    }

                                } else {
                                    // dismiss the join confirm dialog
                                    dismiss();
                                }
                            }

                            // show toast to notify user on the status of the api call
                            Toast.makeText(getContext(), requestTournaJoinResJSONObj.get("detail").getAsString(), Toast.LENGTH_SHORT).show();

                        }
                    }

                } else {
                    Toast.makeText(getContext(), "failed to generate otp", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // dismiss progress bar here
                progressBar.setVisibility(View.GONE);
                antiProgressBarComponents.setVisibility(View.VISIBLE);

                Toast.makeText(getContext(), "failed to generate otp", Toast.LENGTH_SHORT).show();
            }
        });

        // The OTP layout becomes the dialog content right after the request is queued, before any
        // reply can reach the main thread.
        getDialog().setContentView(view);

        this.etOtpCode = view.findViewById(R.id.etOtpCode);

        // Register the SMS retriever broadcast receiver
        smsBroadcastReceiver = new SmsBroadcastReceiver(etOtpCode);
        IntentFilter smsIntentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Bound to this layout's code field.
        getActivity().registerReceiver(smsBroadcastReceiver, smsIntentFilter);

    }

    /**
     * Sends the entered code with the tournament and user saved by showJoinOtpLayout; it is
     * reachable only through the button wired on a success reply, so both are set. On success, the
     * participations view model shared through the activity reloads that tournament's list, then
     * the dialog closes.
     */
    public void confirmTournaJoin(String otp) {
        // Show the progress bar
        progressBar.setVisibility(View.VISIBLE);
        antiProgressBarComponents.setVisibility(View.GONE);
        progressBarText.setText("confirming OTP ...");

        JoinTournaOTPRequest joinTournaOTPRequest = new JoinTournaOTPRequest();
        joinTournaOTPRequest.setTourna_id(clickedTourna.id);
        joinTournaOTPRequest.setPlayer_id(userID);
        joinTournaOTPRequest.setJoin_otp(otp);


        // call api from apiInterface
        APIInterface service = APIClient.getClient().create(APIInterface.class);

        Call<Object> confirmTournaJoinCall = service.confirmTournaJoin(joinTournaOTPRequest);
        confirmTournaJoinCall.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

                progressBar.setVisibility(View.GONE);
                antiProgressBarComponents.setVisibility(View.VISIBLE);

                if (response.isSuccessful()) {

                    String msg = response.body().toString();

                    try {
                        Gson gson = new Gson();
                        String requestTournaJoinRes = gson.toJson(response.body());
                        JsonElement requestTournaJoinResJSON = JsonParser.parseString(requestTournaJoinRes);

                        if (requestTournaJoinResJSON instanceof JsonObject) {
                            JsonObject requestTournaJoinResJSONObj = (JsonObject) requestTournaJoinResJSON;
                            if (requestTournaJoinResJSONObj.has("code")) {

                                // For error and token_not_valid, only the detail toast follows:
                                // the dialog stays open on the OTP layout.
                                String code = requestTournaJoinResJSONObj.get("code").getAsString();

                                // if success, dismiss the join tourna dialog & update List
                                if ("success".equals(code)) {
                                    TournaParticipationsViewModel viewModel =
                                            new ViewModelProvider(requireActivity()).get(TournaParticipationsViewModel.class);

                                    viewModel.getTournaParticipations(clickedTourna.id);
                                    dismiss();
                                }
                                // if error,
                                else if ("error".equals(code)) {
                                }
                                // if token not valid
                                else if ("token_not_valid".equals(code)) {

                                }

                            }
                            // show toast to notify user on the status of the api call
                            Toast.makeText(getContext(), requestTournaJoinResJSONObj.get("detail").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // A failure while reading the reply is rethrown unchecked, so it is raised
                        // on the main thread instead of being handled here.
                        throw new RuntimeException(e);
                    }
                } else {
                    Toast.makeText(getContext(), "failed to confirm otp", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                antiProgressBarComponents.setVisibility(View.VISIBLE);
                Toast.makeText(getContext(), "failed to confirm otp", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Reads the tournament again from preferences and opens AddUsernameFragment for its game_id on
     * the parent fragment manager.
     */
    public void showAddUsernameConfrimDialog() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_platform_username, null);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        Activity activity = getActivity(); // Get the current activity
        SharedPreferences sharedPreferences = activity.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        String clickedTournaJSON = sharedPreferences.getString("clickedTournaJSON", "None");

        Gson gson = new Gson();
        Tourna clickedTourna = gson.fromJson(clickedTournaJSON, Tourna.class);

        AddUsernameFragment dialogFragment = AddUsernameFragment.newInstance(clickedTourna.game_id);

        dialogFragment.show(getParentFragmentManager(), "AddUsernameFragment");

    }

    /**
     * Swaps this dialog's content in place; the dialog stays shown.
     */
    public void showLoadCreditConfrimDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_redirect_load_credit, null);

        getDialog().setContentView(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister the SMS retriever broadcast receiver
        if (smsBroadcastReceiver != null) {
            // The receiver exists only if the OTP step ran; this pairs with its registration in
            // showJoinOtpLayout.
            getActivity().unregisterReceiver(smsBroadcastReceiver);
        }
    }

}
