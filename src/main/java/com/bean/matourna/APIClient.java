package com.bean.matourna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for APIInterface. The stored "access" token, when there is one, is
 * sent as a bearer token with every request.
 */
public class APIClient {

    public static Context context;

    /**
     * The backend's base URL, a setting: runs and tests point it at a server on this machine.
     */
    public static String baseUrl = "https://api.example/api/";

    private static Retrofit retrofit;

    public static Retrofit getClient() {
        // Built once per base URL, so requests share OkHttp's connections and threads.
        if (retrofit != null && retrofit.baseUrl().toString().equals(baseUrl)) {
            return retrofit;
        }
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            String access = context == null ? null
                    : context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).getString("access", null);
            if (access != null) {
                request.header("Authorization", "Bearer " + access);
            }
            return chain.proceed(request.build());
        }).build();

        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // What Retrofit does by itself on Android: callbacks run on the main thread.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit;
    }
}
