/*
 * Stores the Firebase messaging token and registers it with the app's server once per token.
 * onTokenRefresh saves a new token and clears the registered flag. When a resource flag enables
 * notifications and the registered flag is clear, controllaRegistrazioneToken posts the saved
 * token from a background task. sendRegistrationToServer builds the request with a random device
 * id created once per install, and it sets the registered flag only on a successful reply, so a
 * failure is retried on the next check.
 */
package it.onit.servizisanita.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.Gson;

import it.onit.app.common.util.HttpUtils;
import it.onit.servizisanita.Constants;
import it.onit.servizisanita.R;
import it.onit.servizisanita.data.BaseResponse;
import it.onit.servizisanita.data.RegistraTokenRequest;

import java.util.UUID;

public class MessagingInstanceIDService extends FirebaseInstanceIdService {

    private static final String FIREBASE_PREFERENCE_FILE = "it.onit.servizisanita.services.FIREBASE_PREFERENCE_FILE";
    private static final String FBMTOKEN_PREFERENCE_KEY = "it.onit.servizisanita.services.FBMTOKEN_PREFERENCE_KEY";
    private static final String DEVICE_REGISTERED_PREFERENCE_KEY = "it.onit.servizisanita.services.DEVICE_REGISTERED_PREFERENCE_KEY";
    /**
     * Preference key for the generated device id.
     */
    private static final String DEVICE_NOTIFICATION_UID = "";

    /**
     * Saving the token with the registered flag false makes the next controllaRegistrazioneToken
     * call send it. If the token is null, that call finds no token and skips registration.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d("Firebase", "Refreshed token");

        getSharedPreferences(FIREBASE_PREFERENCE_FILE, MODE_PRIVATE).edit().
            putString(FBMTOKEN_PREFERENCE_KEY, refreshedToken).
            putBoolean(DEVICE_REGISTERED_PREFERENCE_KEY, false).
            apply();
    }

    /**
     * Called from the AsyncTask in controllaRegistrazioneToken, off the main thread; cookies are
     * passed to the POST.
     */
    private static void sendRegistrationToServer(String token, Context context, String cookies) {

        SharedPreferences preferences = context.getSharedPreferences(FIREBASE_PREFERENCE_FILE, MODE_PRIVATE);

        String deviceUid = preferences.getString(DEVICE_NOTIFICATION_UID, null);

        // The id is created once and reused, so the server sees the same DeviceId across token
        // refreshes.
        if(deviceUid == null) {
            deviceUid = UUID.randomUUID().toString();
            context.getSharedPreferences(FIREBASE_PREFERENCE_FILE, MODE_PRIVATE).edit().putString(DEVICE_NOTIFICATION_UID, deviceUid).apply();
        }

        RegistraTokenRequest request = new RegistraTokenRequest();
        request.Token = token;
        request.DeviceId = deviceUid;
        request.Type = 1;

        BaseResponse response = null;
        // Any exception, whether from the network or from JSON, leaves response null and is only
        // printed, so the registered flag stays false.
        try {
            Gson gson = new Gson();
            String result = HttpUtils.Post(Constants.getUrlConnection(Constants.API_REGISTRA_MESSAGING_TOKEN, context), gson.toJson(request), cookies);
            response = gson.fromJson(result, BaseResponse.class);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // A reply with successo false also leaves the flag clear and logs the server's message.
        if(response == null)
            Log.e("RegistrazioneToken", "Impossibile registrare il token, risposta nulla");
        else if(!response.successo)
            Log.e("RegistrazioneToken", "Impossibile registrare il token, risposta errore: " + response.messaggioErrore);
        else {
            context.getSharedPreferences(FIREBASE_PREFERENCE_FILE, MODE_PRIVATE).edit()
                    .putBoolean(DEVICE_REGISTERED_PREFERENCE_KEY, true).apply();
        }


    }

    /**
     * Returns without work when the resource flag turns notifications off, when the token is
     * already registered, or when no token has been saved yet.
     */
    public static void controllaRegistrazioneToken(final Context context, final String cookies) {
        boolean needRegister = context.getResources().getBoolean(R.bool.p_notifications) &&
                (!context.getSharedPreferences(FIREBASE_PREFERENCE_FILE, MODE_PRIVATE)
                        .getBoolean(DEVICE_REGISTERED_PREFERENCE_KEY, false));

        if(needRegister) {
            final String token
                    = context.getSharedPreferences(FIREBASE_PREFERENCE_FILE, MODE_PRIVATE)
                    .getString(FBMTOKEN_PREFERENCE_KEY, null);

            if(token != null) {
                // Each qualifying call starts its own task, so calls made before the first one
                // finishes can each send the token.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        sendRegistrationToServer(token, context, cookies);
                        return null;
                    }

                }.execute();
            }
        }
    }

}
