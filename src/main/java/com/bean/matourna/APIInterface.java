/*
 * Declares the Retrofit service that the app's HTTP calls go through: each method maps to one
 * endpoint and returns an unexecuted Call that the caller must enqueue or execute. Path
 * placeholders such as {userID} are filled from the int arguments, and body objects are serialized
 * as the request body. Most responses are typed as Object, so callers interpret the decoded JSON
 * themselves. Several flows come as request/confirm pairs (login, registration, season and tourna
 * joins, withdrawals): the first call starts the step and the second submits the security code or
 * confirmation.
 */
package com.bean.matourna;

import com.bean.matourna.ui.create_account.CreateAccountOTPRequest;
import com.bean.matourna.ui.create_account.CreateAccountRequest;
import com.bean.matourna.ui.disabled_app.ValidityCheckResponse;
import com.bean.matourna.ui.join_season.JoinSeasonOTPRequest;
import com.bean.matourna.ui.join_tourna.JoinTournaOTPRequest;
import com.bean.matourna.ui.load_credit.LoadCreditRequest;
import com.bean.matourna.ui.otp.SecurityCode;
import com.bean.matourna.ui.profile.Game;
import com.bean.matourna.ui.profile.GameUsernameRequest;
import com.bean.matourna.ui.withdraw_credit.ConfirmWithdrdawalRequest;
import com.bean.matourna.ui.withdraw_credit.InitiateWithdrdawalRequest;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface APIInterface {
    /**
     * The leading slash makes this path resolve from the host root and ignore any path segment in
     * the base URL; getLounges and registerFcmToken behave the same way, while the other endpoints
     * are relative to the base URL.
     */
    @GET("/tournas")
    @Headers("Content-Type: application/json")
    Call<List<Tourna>>getTournas();

    @GET("/lounges")
    @Headers("Content-Type: application/json")
    Call<List<Tourna>>getLounges();

    /**
     * The map parameter is serialized as the request body, so the POST always carries a body even
     * when the map is empty. The reply is decoded into APIResponse<ValidityCheckResponse> rather
     * than a raw Object.
     */
    @POST("app/deprecated/")
    Call<APIResponse<ValidityCheckResponse>> checkDeprecationStatus(@Body Map<String,String> emptyBody);

    @GET("user-game-ratings/{userID}/")
    @Headers("Content-Type: application/json")
    Call<Object> getUserGameRatings(@Path("userID") int userID);

    @GET("tournas/{tournaID}/user-game-ratings/")
    @Headers("Content-Type: application/json")
    Call<Object> getTournaUserGameRatings(@Path("tournaID") int tournaID);

    @GET("tournas/{tournaID}/get-tourna-seasons/")
    @Headers("Content-Type: application/json")
    Call<Object> getTournaSeasons(@Path("tournaID") int tournaID);

    @GET("season/{seasonID}/get-season-matches/")
    @Headers("Content-Type: application/json")
    Call<Object> getSeasonMatches(@Path("seasonID") int seasonID);

    /**
     * Uses PATCH, while the tourna counterpart below uses POST on a parallel path. In both, the
     * map becomes the JSON body.
     */
    @PATCH("seasons/{id}/update-description/")
    Call<Object> updateSeasonDescription(@Path("id") int seasonId, @Body Map<String, String> description);

    @POST("tournas/{id}/update-description/")
    Call<Object> updateTournaDescription(@Path("id") int tournaId, @Body Map<String, String> description);

    @GET("tournas/{tournaID}/get-tourna-matches/")
    @Headers("Content-Type: application/json")
    Call<Object> getTournaMatches(@Path("tournaID") int tournaID);

    @GET("tourna-participations/{tournaID}/get-tourna-participations/")
    @Headers("Content-Type: application/json")
    Call<Object> getTournaParticipations(@Path("tournaID") int tournaID);

    @GET("tourna-participations/{userID}/get-user-tourna-participations/")
    @Headers("Content-Type: application/json")
    Call<Object> getTournaParticipationsByUser(@Path("userID") int userID);

    @GET("season-participations/{seasonID}/get-season-participations/")
    @Headers("Content-Type: application/json")
    Call<Object> getSeasonParticipations(@Path("seasonID") int seasonID);

    @POST("accounts/register/")
    Call<Object> createAccount(@Body CreateAccountRequest createAccountRequest);

    /**
     * First step of login: posts the phone number. confirmLoginOTPCode then submits the
     * SecurityCode to a separate endpoint.
     */
    @POST("accounts/login-otp-request/")
    Call<Object> makeLoginOTPRequest(@Body PhoneNumber phoneNumber);

    @POST("accounts/login-otp-confirmation/")
    Call<Object> confirmLoginOTPCode(@Body SecurityCode securityCode);

    /**
     * Request and confirm for joining a season take the same JoinSeasonOTPRequest type and differ
     * only in endpoint; the tourna join pair below follows the same shape.
     */
    @POST("season-participations/request-join/")
    Call<Object> requestSeasonJoin(@Body JoinSeasonOTPRequest joinSeasonOTPRequest);

    @POST("season-participations/confirm-join/")
    Call<Object> confirmSeasonJoin(@Body JoinSeasonOTPRequest joinSeasonOTPRequest);

    @POST("tourna-participations/request-join/")
    Call<Object> requestTournaJoin(@Body JoinTournaOTPRequest joinTournaOTPRequest);

    @POST("tourna-participations/confirm-join/")
    Call<Object> confirmTournaJoin(@Body JoinTournaOTPRequest joinTournaOTPRequest);

    @GET("users/{userID}/get-user-wallet/")
    Call<Object> getUserWallet(@Path("userID") int userID);

    @GET("tournas/{tournaID}/get-active-conflicts-count/")
    @Headers("Content-Type: application/json")
    Call<Object> getTournaConflictsCount(@Path("tournaID") int tournaID);

    @GET("users/{userID}/active-matches/")
    Call<Object> getMyActiveMatches(@Path("userID") int userID);

    @POST("transactions/load-credit/")
    Call<Object> loadCredit(@Body LoadCreditRequest loadCreditRequest);

    @GET("notifications/{userID}/")
    @Headers("Content-Type: application/json")
    Call<Object> getNotifications(@Path("userID") int userID);

    /**
     * Relative path with no trailing slash; the body is decoded straight into a list of Game
     * objects.
     */
    @GET("games")
    Call<List<Game>> getGamePlatforms();


    /**
     * Withdrawal is two calls with distinct request types: initiateWithdrawal first, then
     * confirmWithdrawal.
     */
    @POST("transactions/request-withdraw-credit-otp/")
    Call<Object> initiateWithdrawal(@Body InitiateWithdrdawalRequest initiateWithdrdawalRequest);

    @POST("transactions/confirm-withdraw-credit-otp/")
    Call<Object> confirmWithdrawal(@Body ConfirmWithdrdawalRequest confirmWithdrdawalRequest);

    @POST("user-game-ratings/create")
    Call<Object> addGameUsername(@Body GameUsernameRequest gameUsernameRequest);

    @POST("accounts/confirm-register/")
    Call<Object> confirmCreateAccountOTPCode(@Body CreateAccountOTPRequest createAccountOTPRequest);

    @GET("matches/{matchID}/fetch-match-reports/")
    @Headers("Content-Type: application/json")
    Call<Object> getMatchReports(@Path("matchID") int matchID);

    /**
     * Multipart form: each RequestBody becomes a part named by its annotation. Every element of
     * attachments is added as its own part, so each element must already carry its own name and
     * headers.
     */
    @Multipart
    @POST("match-reports/report-match-result/")
    Call<Object> reportMatchResult(
            @Part("match_id") RequestBody matchID,
            @Part("reporter_id") RequestBody reporterID,
            @Part("player_one_score") RequestBody playerOneScore,
            @Part("player_two_score") RequestBody playerTwoScore,
            @Part MultipartBody.Part[] attachments
    );

    /**
     * Posts to the same endpoint as reportMatchResult with the same four named parts but no
     * attachment parts.
     */
    @Multipart
    @POST("match-reports/report-match-result/")
    Call<Object> confirmMatchResult(
            @Part("match_id") RequestBody matchID,
            @Part("reporter_id") RequestBody reporterID,
            @Part("player_one_score") RequestBody playerOneScore,
            @Part("player_two_score") RequestBody playerTwoScore
    );

    /**
     * Unlike most endpoints here, the reply is decoded directly into TokenResponse.
     */
    @POST("auth/refresh/")
    Call<TokenResponse> refreshToken(@Body RefreshTokenRequest refreshTokenRequest);

    @PATCH("notifications/{notificationID}/mark-read/")
    Call<Object> markNotificationRead(@Path("notificationID") int notificationId);

    /**
     * The Authorization header value is passed per call as an argument. Call<Void> means any
     * response body is discarded.
     */
    @POST("/register-fcm-token")
    Call<Void> registerFcmToken(@Body FcmTokenRequest request, @Header("Authorization") String authHeader);
}
