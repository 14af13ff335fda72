/*
 * Handles push registration broadcasts. It reads the registration id, the error extra and the
 * device's ANDROID_ID. When both ids are present, a background task posts them to the server
 * through JSONClient. The registration id is then stored in default preferences under
 * "authentication". onReceive sets the registrationId and deviceId fields, and the task reads them
 * later on its own thread.
 */
package com.velvimex.userapp.lenzerheide.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMRegistrationReceiver extends BroadcastReceiver {

    private static final String TAG = "C2DMRegistrationReceiver";
    private String registrationId;
    private String deviceId;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.i(TAG, "onReceive");

        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {

            registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");

            Log.i(TAG, "received registrationId: " + registrationId + " error: " + error);

            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // On an error the registration id extra is absent, so nothing is posted.
            if ((registrationId != null) && (deviceId != null)) {
                C2DMRegisterTask task = new C2DMRegisterTask();
                task.execute();
            }

            // Runs even when the id is null. SharedPreferences treats putString with null as
            // removing the key.
            saveRegistrationId(context, registrationId);

        }

    }

    /**
     * The server's reply is only logged. The task has no onPostExecute, so the result goes nowhere
     * else.
     */
    private class C2DMRegisterTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject jsonObject = null;
            try {

                JSONObject jsonPost = new JSONObject();
                jsonPost.put("qrh_handy_id", deviceId);
                jsonPost.put("qrh_android_registration_id", registrationId);

                jsonObject = JSONClient.sendHttpRegistrationPost(jsonPost);
                if (jsonObject != null) {
                    // toString(2) prints the reply indented by two spaces.
                    Log.i("c2dm", jsonObject.toString(2));
                }

            } catch (JSONException ex) {
                Logger.getLogger(C2DMRegistrationReceiver.class.getName()).log(Level.SEVERE, null, ex);
                jsonObject = null;
            }

            return jsonObject;
        }


    }

    private void saveRegistrationId(Context context, String registrationId) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("authentication", registrationId);
        editor.commit();

    }

}
