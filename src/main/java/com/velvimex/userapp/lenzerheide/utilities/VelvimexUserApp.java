/*
 * Restores the cached user profile from the default shared preferences into the static
 * DatabaseInstance at process start, and defines six background tasks that each POST one
 * app_action to the server through JSONClient. Each task clears its did-parse flag in
 * doInBackground on a worker thread. Then, on the main thread, onPostExecute stores the matching
 * part of the response in DatabaseInstance, sets the flag true and broadcasts a completion action.
 * A flag stays false when the response is null, lacks the expected key or fails to parse, so
 * readers should check it before trusting the stored data.
 */
package com.velvimex.userapp.lenzerheide.utilities;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.UserAppTabWidget;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass, so onCreate runs once per process before any activity, service or receiver
 * is created, and screens can read userData without loading it themselves.
 */
public class VelvimexUserApp extends Application {

    @Override
    public void onCreate() {
        // The framework requires the superclass call before any other setup.
        super.onCreate();

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // get userData thats stored in sharedpreferences
        String userDataString = appPrefs.getString("userData", null);

        // if there is userData
        if (userDataString != null) {

            // A stored string that is not a valid JSON object throws here.
            try {
                // convert it to json and set it in database
                DatabaseInstance.userData = new JSONObject(userDataString);
            } catch (JSONException ex) {
                Logger.getLogger(VelvimexUserApp.class.getName()).log(Level.SEVERE, null, ex);
                // On a parse failure, userData is left null, so later code treats a corrupt stored
                // value the same as no stored value.
                DatabaseInstance.userData = null;
            }

        }
    }

    /**
     * Fetches podcasts; the "podcasts" value must be a JSON array.
     */
    class DownloadPodcastsJSON extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Runs on a worker thread. Clearing the flag first means a screen that checks during the
         * download sees false instead of a stale true from an earlier run.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {

            // set flag to not done
            DatabaseInstance.didParsePodcasts = false;

            // get podcasts from server
            String postparams = "&app_action=podcasts";
            // The result may be null; onPostExecute checks for that before reading it.
            JSONObject response = JSONClient.sendHttpPost(postparams);
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            String TAG = "JSON Download";
            Log.i(TAG, "podcasts complete");

            // With a null response or a missing key, nothing is stored, no broadcast is sent and
            // the flag keeps the false set in doInBackground, so listeners hear only about
            // successful downloads.
            if (jsonObject != null) {
                if (jsonObject.has("podcasts")) {
                    try {
                        // The previous array is replaced only when this read succeeds, and it
                        // stays in place when the download fails.
                        DatabaseInstance.podcasts = jsonObject.getJSONArray("podcasts");

                        // set did parse flag and send broadcast
                        DatabaseInstance.didParsePodcasts = true;
                        Intent intent = new Intent("podcastsComplete");
                        // Receivers must register for this exact action string. sendBroadcast
                        // belongs to the enclosing Application, so each inner task needs a
                        // VelvimexUserApp instance to run.
                        sendBroadcast(intent);
                    } catch (JSONException ex) {
                        // Reached when "podcasts" is present but not an array; the flag stays
                        // false and no broadcast is sent.
                        Logger.getLogger(UserAppTabWidget.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

        }
    }

    /**
     * Fetches galleries using the same pattern as the podcasts task, with key "galleries" and the
     * action "galleriesComplete".
     */
    class DownloadGalleriesJSON extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {

            // set flag to not done
            DatabaseInstance.didParseGalleries = false;

            // get galleries from server
            String postparams = "&app_action=galleries";
            JSONObject response = JSONClient.sendHttpPost(postparams);
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            String TAG = "JSON Download";
            Log.i(TAG, "galleries complete");

            if (jsonObject != null) {
                if (jsonObject.has("galleries")) {
                    try {
                        DatabaseInstance.galleries = jsonObject.getJSONArray("galleries");

                        // set did parse flag and send broadcast
                        DatabaseInstance.didParseGalleries = true;
                        Intent intent = new Intent("galleriesComplete");
                        sendBroadcast(intent);
                    } catch (JSONException ex) {
                        Logger.getLogger(UserAppTabWidget.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Fetches weather; unlike the list tasks, it expects "weather" to hold a single JSON object.
     */
    class DownloadWeatherJSON extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {

            // set flag to not done
            DatabaseInstance.didParseWeather = false;

            // get weather from server
            String postparams = "&app_action=weather";
            JSONObject response = JSONClient.sendHttpPost(postparams);
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            String TAG = "JSON Download";
            Log.i(TAG, "weather complete");

            if (jsonObject != null) {
                if (jsonObject.has("weather")) {
                    try {
                        // Throws if "weather" is an array or a primitive, which leaves
                        // didParseWeather false.
                        DatabaseInstance.weather = jsonObject.getJSONObject("weather");

                        // set did parse flag and send broadcast
                        DatabaseInstance.didParseWeather = true;
                        Intent intent = new Intent("weatherComplete");
                        sendBroadcast(intent);
                    } catch (JSONException ex) {
                        Logger.getLogger(UserAppTabWidget.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Fetches news as an array under "news" and announces it with "newsComplete".
     */
    class DownloadNewsJSON extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {

            // set flag to not done
            DatabaseInstance.didParseNews = false;

            // get news from server
            String postparams = "&app_action=news";
            JSONObject response = JSONClient.sendHttpPost(postparams);
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            String TAG = "JSON Download";
            Log.i(TAG, "news complete");

            if (jsonObject != null) {
                if (jsonObject.has("news")) {
                    try {
                        DatabaseInstance.news = jsonObject.getJSONArray("news");

                        // set did parse flag and send broadcast
                        DatabaseInstance.didParseNews = true;
                        Intent intent = new Intent("newsComplete");
                        sendBroadcast(intent);
                    } catch (JSONException ex) {
                        Logger.getLogger(UserAppTabWidget.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Fetches park status, which needs the nested path park.obstacle_list plus a top-level
     * image_path.
     */
    class DownloadParkStatusJSON extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {

            // set flag to not done
            DatabaseInstance.didParseObstacles = false;

            // get park status from server
            String postparams = "&app_action=status";
            JSONObject response = JSONClient.sendHttpPost(postparams);
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            String TAG = "JSON Download";
            Log.i(TAG, "park status complete");

            if (jsonObject != null) {
                if (jsonObject.has("park")) {
                    try {

                        JSONObject park = jsonObject.getJSONObject("park");
                        // A "park" object without "obstacle_list" is skipped silently, with no
                        // exception, no broadcast and the flag still false.
                        if (park.has("obstacle_list")) {
                            DatabaseInstance.obstacles = park.getJSONArray("obstacle_list");
                            // image_path is read from the top level of the response, not from
                            // park. If it is missing, getString throws after obstacles has already
                            // been replaced, so the new obstacles are stored while
                            // didParseObstacles stays false.
                            DatabaseInstance.BASE_IMAGE_URL = jsonObject.getString("image_path");

                            // set did parse flag and send broadcast
                            DatabaseInstance.didParseObstacles = true;
                            Intent intent = new Intent("obstaclesComplete");
                            sendBroadcast(intent);
                        }

                    } catch (JSONException ex) {
                        Logger.getLogger(UserAppTabWidget.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
        }
    }

    /**
     * Fetches park info. It reads the same "park" key as the status task but keeps the whole
     * object.
     */
    class DownloadParkInfoJSON extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {

            // set flag to not done
            DatabaseInstance.didParsePark = false;

            // get park info from server
            String postparams = "&app_action=info";
            JSONObject response = JSONClient.sendHttpPost(postparams);
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            String TAG = "JSON Download";
            Log.i(TAG, "park info complete");

            if (jsonObject != null) {
                if (jsonObject.has("park")) {
                    try {
                        // Assigned before image_path is read, so a response without image_path
                        // still replaces park while didParsePark stays false.
                        DatabaseInstance.park = jsonObject.getJSONObject("park");
                        // This task and the status task both write BASE_IMAGE_URL, so the value
                        // from whichever one finishes last is kept.
                        DatabaseInstance.BASE_IMAGE_URL = jsonObject.getString("image_path");

                        // set did parse flag and send broadcast
                        DatabaseInstance.didParsePark = true;
                        // This broadcast is sent only after both park and BASE_IMAGE_URL are set,
                        // so receivers can build image URLs right away.
                        Intent intent = new Intent("parkComplete");
                        sendBroadcast(intent);
                    } catch (JSONException ex) {
                        Logger.getLogger(UserAppTabWidget.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
        }
    }
}
