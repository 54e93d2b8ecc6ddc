/*
 * Fetches a tourna's participations and exposes them as one shared LiveData array. Each call to
 * getTournaParticipations starts a new request and returns the same LiveData at once, before any
 * data arrives. Observers get the array when the response lands, and when calls overlap the last
 * response to arrive wins.
 */
package com.bean.matourna.ui.standings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bean.matourna.APIClient;
import com.bean.matourna.APIInterface;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A tourna's participations, loaded anew on each call and shared by the screens of the activity.
 */
public class TournaParticipationsViewModel extends ViewModel {

    private final MutableLiveData<JsonArray> participations = new MutableLiveData<>();

    public LiveData<JsonArray> getTournaParticipations(int tournaID) {
        APIInterface service = APIClient.getClient().create(APIInterface.class);
        service.getTournaParticipations(tournaID).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // A failed or empty response leaves the earlier array in place, even when that
                    // array belongs to another tourna.
                    participations.setValue(new Gson().toJsonTree(response.body()).getAsJsonObject().getAsJsonArray("data"));
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
            }
        });
        return participations;
    }
}
