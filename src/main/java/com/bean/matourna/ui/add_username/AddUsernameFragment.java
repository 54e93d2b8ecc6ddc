/*
 * Dialog that takes a game username and sends it together with the player id from shared
 * preferences and the game id from its arguments. newInstance must create it, because that is
 * where the game id argument is set. The button reads the text field at click time, and the
 * request runs asynchronously. On a successful HTTP answer the body's detail is toasted, and the
 * dialog closes only when the code is "success".
 */
package com.bean.matourna.ui.add_username;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bean.matourna.APIClient;
import com.bean.matourna.APIInterface;
import com.bean.matourna.R;
import com.bean.matourna.ui.profile.GameUsernameRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog that adds the player's username for one game, which joining that game's tournas needs.
 */
public class AddUsernameFragment extends DialogFragment {

    private static final String ARG_GAME_ID = "gameId";

    /**
     * The game id lives in the arguments bundle so it survives the fragment being recreated;
     * requireArguments in addGameUsername throws if the fragment was built any other way.
     */
    public static AddUsernameFragment newInstance(int gameId) {
        AddUsernameFragment fragment = new AddUsernameFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GAME_ID, gameId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_platform_username, container, false);
        EditText etGameUsername = view.findViewById(R.id.etGameUsername);
        view.findViewById(R.id.btnAddUsername).setOnClickListener(v -> addGameUsername(etGameUsername.getText().toString()));
        return view;
    }

    private void addGameUsername(String username) {
        // Falls back to "0" when no user id is stored, so the request then carries player id 0; a
        // stored value that is not an integer makes Integer.valueOf throw NumberFormatException.
        String userIDString = requireActivity().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                .getString("userIDString", String.valueOf(0));

        GameUsernameRequest gameUsernameRequest = new GameUsernameRequest();
        gameUsernameRequest.setPlayer_id(Integer.valueOf(userIDString));
        gameUsernameRequest.setGame_id(requireArguments().getInt(ARG_GAME_ID));
        gameUsernameRequest.setUsername(username);

        APIInterface service = APIClient.getClient().create(APIInterface.class);
        service.addGameUsername(gameUsernameRequest).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The body arrives as a generic Object, so it is turned back into a JsonObject
                    // tree to read its fields; a body without detail or code makes get return null
                    // and the chained call throw.
                    JsonObject answer = new Gson().toJsonTree(response.body()).getAsJsonObject();
                    Toast.makeText(getContext(), answer.get("detail").getAsString(), Toast.LENGTH_SHORT).show();
                    if ("success".equals(answer.get("code").getAsString())) {
                        dismiss();
                    }
                }
            }

            // Network failures show nothing and leave the dialog open for another try.
            @Override
            public void onFailure(Call<Object> call, Throwable t) {
            }
        });
    }
}
