/*
 * Runs a stack of child activities inside one tab. idList keeps their IDs in order, and the last
 * ID is the child on screen. startChildActivity pushes a child, finishFromChild pops one and shows
 * the child below it, and goToFirstOne pops down to the root. The back key is consumed here and
 * handled on key up. It also turns camera and gallery results into an ImageUploadActivity child
 * and passes every result to DatabaseInstance.facebook. A task downloads the showroom overview
 * into DatabaseInstance, shows a progress dialog and broadcasts "showroomComplete" on success.
 */
package com.velvimex.userapp.lenzerheide.tabhost;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.velvimex.userapp.lenzerheide.ImageUploadActivity;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TabGroupActivity extends ActivityGroup {
    /**
     * onActivityResult tells gallery and camera results apart by these two request codes.
     */
    private static final int SELECT_IMAGE_RETURN_CODE = 2;
    private static final int CAPTURE_IMAGE_RETURN_CODE = 1;
    private ArrayList<String> idList;
    private static final String TAG = "TabGroupActivity";
    /**
     * Set when a back key press goes down in this group, and cleared by onBackPressed. A back
     * press only acts when its key-down was seen here.
     */
    private boolean isFromInside = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (idList == null)
            idList = new ArrayList<String>();
    }

    @Override
    public void finishFromChild(Activity child) {
        LocalActivityManager localActivityManager = getLocalActivityManager();
        // idCount is the index of the top child. With three IDs it is 2: index 2 is destroyed and
        // removed, and index 1 is shown again. With one or zero IDs the whole group finishes.
        int idCount = idList.size() - 1;
        if (idCount < 1) {

            finish();

        } else {
            localActivityManager.destroyActivity(idList.get(idCount), true);

            idList.remove(idCount);
            idCount--;

            String id = idList.get(idCount);
            // Restarts the child below with its own intent and shows its window.
            Intent intent = localActivityManager.getActivity(id).getIntent();
            Window window = localActivityManager.startActivity(id, intent);
            setContentView(window.getDecorView());
        }

    }

    public void startChildActivity(String ID, Intent intent) {
        LocalActivityManager localActivityManager = getLocalActivityManager();

        Window window = localActivityManager.startActivity(ID,
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        if (window != null) {
            // The ID is appended only when a window came back. A reused ID replaced its earlier
            // activity, so it leaves its earlier place in the list.
            idList.remove(ID);
            idList.add(ID);
            setContentView(window.getDecorView());
        } else {
            Log.i(TAG, "could not start child for id " + ID + " with intent: " + intent.getClass().getName());
        }

    }

    /**
     * idList must not be empty, or get(0) throws. Removing from the end keeps the lower indices
     * valid: [A, B, C] loses C, then B, and A is shown.
     */
    public void goToFirstOne() {
        LocalActivityManager localActivityManager = getLocalActivityManager();
        int idCount = idList.size() - 1;
        for (int i = idCount; i >= 1; i--) {
            localActivityManager.destroyActivity(idList.get(i), true);
            idList.remove(i);
        }
        String id = idList.get(0);
        Intent intent = localActivityManager.getActivity(id).getIntent();
        Window window = localActivityManager.startActivity(id, intent);
        setContentView(window.getDecorView());
    }

    /**
     * Back key-down is consumed and only marks the press. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isFromInside = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled on key-up, after onKeyDown has set isFromInside.
            onBackPressed();
        } else {
            ret = super.onKeyUp(keyCode, event);
        }

        return ret;

    }

    @Override
    public void onBackPressed() {
        // Clearing the flag means each press finishes at most one child.
        if (isFromInside) {
            isFromInside = false;
        } else {
            return;
        }
        int idCount = idList.size();
        // The root child is never finished from here.
        if (idCount > 1) {
            Activity activity = getLocalActivityManager().getActivity(idList.get(idCount - 1));

            // Finishing a child makes the framework call this group's finishFromChild, which pops
            // the stack.
            activity.finish();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For a capture, the image location comes from DatabaseInstance.uri, not from the result
        // intent. The broadcast asks the media scanner to pick up the captured file.
        if ((requestCode == CAPTURE_IMAGE_RETURN_CODE) && (resultCode == RESULT_OK)) {

            // DatabaseInstance.uri and capturedImage must describe the same captured file. The
            // broadcast scans capturedImage, while the upload gets uri.
            if (DatabaseInstance.uri != null) {
                sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(DatabaseInstance.capturedImage)));

                Intent intent = new Intent(this,
                        ImageUploadActivity.class);

                intent.putExtra("uri", DatabaseInstance.uri);
                // isLibrary tells ImageUploadActivity whether the image came from the camera
                // (false) or the gallery (true).
                intent.putExtra("isLibrary", false);
                startChildActivity("ImageUploadActivity", intent);

            }

        } else if ((requestCode == SELECT_IMAGE_RETURN_CODE)
                && (resultCode == RESULT_OK)) {

            // The gallery picker returns the chosen image's URI in the result intent's data.
            Uri selectedImage = data.getData();


            Intent intent = new Intent(this,
                    ImageUploadActivity.class);

            intent.putExtra("uri", selectedImage);
            intent.putExtra("isLibrary", true);
            startChildActivity("ImageUploadActivity", intent);

        }
        // Every result reaches this call, including camera and gallery results.
        // DatabaseInstance.facebook must therefore be set before any result arrives.
        DatabaseInstance.facebook.authorizeCallback(requestCode, resultCode, data);


    }

    public void downloadShowroomJSON(){

        DownloadShowroomJSON jsonRetriever = new DownloadShowroomJSON();
        jsonRetriever.execute();

    }

    /**
     * filterString is appended to the showroom request's query text.
     */
    public void downloadShowroomJSON(String filterString){

        DownloadShowroomJSON jsonRetriever = new DownloadShowroomJSON(filterString);
        jsonRetriever.execute();

    }

    class DownloadShowroomJSON extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Holds the text appended to the request, or an empty string when no filter is given.
         */
        private String url;
        ProgressDialog pd;
        private SharedPreferences preferences;

        public DownloadShowroomJSON() {
            this.url = "";
            this.preferences = PreferenceManager.getDefaultSharedPreferences(TabGroupActivity.this);

        }

        public DownloadShowroomJSON(String filterString) {
            if (filterString == null) this.url = "";
            else this.url = filterString;

            this.preferences = PreferenceManager.getDefaultSharedPreferences(TabGroupActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled and stays up until onPostExecute dismisses it.
            pd = new ProgressDialog(TabGroupActivity.this);
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle("Loading...");
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            // Cleared at the start of every download. It is set true again only after a reply
            // arrives, so it stays false after a failure.
            DatabaseInstance.didParseShowroom = false;

            // A null result means no reply. onPostExecute treats it as failure.
            JSONObject jsonObject = JSONClient.sendHttpPost("&app_action=showroom_overview" + this.url);

            return jsonObject;

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            Log.i("JSON Download", "showroom complete");
            pd.dismiss();
            if(jsonObject != null) {
                // Only a reply replaces the earlier overview, which the showroom screens still
                // read after a failed one.
                DatabaseInstance.showroom = jsonObject;

                try {

                    // A reply without "user_data" throws here and falls into the catch.
                    DatabaseInstance.userData = jsonObject.getJSONObject("user_data");
                    // Stores the user data as JSON text so it is available after a restart.
                    preferences.edit().putString("userData", DatabaseInstance.userData.toString()).commit();

                } catch (JSONException ex) {
                    Logger.getLogger(TabGroupActivity.class.getName()).log(Level.SEVERE, null, ex);

                    // Clears the saved user data and grid position, the same as the no-reply
                    // branch below.
                    preferences.edit().remove("userData").remove("gridPosition").commit();
                    DatabaseInstance.userData = null;

                }

                DatabaseInstance.didParseShowroom = true;


                // Sent only after a reply has been stored, so listeners can read
                // DatabaseInstance.showroom at once.
                Intent intent = new Intent("showroomComplete");
                sendBroadcast(intent);

            } else {

                preferences.edit().remove("userData").remove("gridPosition").commit();
                DatabaseInstance.userData = null;

            }

        }
    }
}
