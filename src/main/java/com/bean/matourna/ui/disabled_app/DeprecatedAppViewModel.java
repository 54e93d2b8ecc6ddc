/*
 * Asks the backend whether this app build is deprecated and publishes the answer's data through
 * LiveData. Each checkDeprecationStatus call sends an empty map. On a successful response that
 * carries data, it replaces the LiveData value with setValue, which works because APIClient runs
 * Retrofit callbacks on the main thread.
 */
package com.bean.matourna.ui.disabled_app;

import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bean.matourna.APIClient;
import com.bean.matourna.APIInterface;
import com.bean.matourna.APIResponse;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeprecatedAppViewModel extends ViewModel {

    private final MutableLiveData<ValidityCheckResponse> isAppDeprecated = new MutableLiveData<>();

    public void checkDeprecationStatus(Context context) {
        APIInterface service = APIClient.getClient().create(APIInterface.class);
        service.checkDeprecationStatus(new HashMap<>()).enqueue(new Callback<APIResponse<ValidityCheckResponse>>() {
            @Override
            public void onResponse(Call<APIResponse<ValidityCheckResponse>> call, Response<APIResponse<ValidityCheckResponse>> response) {
                // Unsuccessful statuses and envelopes without data leave the previous value in
                // place, so observers are not notified.
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    isAppDeprecated.setValue(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<APIResponse<ValidityCheckResponse>> call, Throwable t) {
                // Only transport failures or request-building errors reach here; the context
                // passed in is held by the callback until the call ends.
                Toast.makeText(context, "failed to check app deprecation status", Toast.LENGTH_LONG).show();
            }
        });
    }

    public LiveData<ValidityCheckResponse> getIsAppDeprecated() {
        return isAppDeprecated;
    }
}
