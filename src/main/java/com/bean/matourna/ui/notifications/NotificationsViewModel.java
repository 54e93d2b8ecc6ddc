/*
 * Loads the user's notifications as a raw JSON array and derives how many of them are unread.
 * getNotifications fills notificationsList asynchronously, and updateUnreadCount counts whatever
 * value the list holds at that moment. The count is therefore only right once it is called after
 * the list has arrived; before that it reports 0. Both LiveData values change through setValue, so
 * callers must run on the main thread.
 */
package com.bean.matourna.ui.notifications;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bean.matourna.APIClient;
import com.bean.matourna.APIInterface;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's notifications, each with an "is_read" flag, and how many of them are unread.
 */
public class NotificationsViewModel extends ViewModel {

    private final MutableLiveData<JsonArray> notificationsList = new MutableLiveData<>();
    private final MutableLiveData<Integer> unreadCount = new MutableLiveData<>();

    public void getNotifications(int userID) {
        APIInterface service = APIClient.getClient().create(APIInterface.class);
        service.getNotifications(userID).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Takes the envelope's "data" array; a body without one sets null, which
                    // updateUnreadCount counts as zero.
                    notificationsList.setValue(new Gson().toJsonTree(response.body()).getAsJsonObject().getAsJsonArray("data"));
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
            }
        });
    }

    public LiveData<JsonArray> getNotificationsList(int userID) {
        return notificationsList;
    }

    public LiveData<Integer> getUnreadCount() {
        return unreadCount;
    }

    public void updateUnreadCount() {
        int count = 0;
        if (notificationsList.getValue() != null) {
            for (JsonElement notification : notificationsList.getValue()) {
                // Each element must be an object with an is_read boolean, or this line throws;
                // flags false, true, false give a count of 2.
                if (!notification.getAsJsonObject().get("is_read").getAsBoolean()) {
                    count++;
                }
            }
        }
        unreadCount.setValue(count);
    }
}
