/*
 * Shows one showroom upload with its comments and lays login and registration panels over the same
 * screen. onCreate reads the upload from the "uploadInfo" extra and starts DownloadShowroomJSON
 * with its qup_id; the task's result replaces uploadInfo and comments, and updateInterface
 * rebuilds the list from them. Login and registration panels are inflated into mainLayout and
 * tracked in loginView and registerView, which the cancel buttons remove, and the login and
 * registration tasks remove after success. Each network call runs in an AsyncTask that posts to
 * JSONClient in the background and updates views and shared user state in onPostExecute on the
 * main thread.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvimex.userapp.lenzerheide.adapters.ShowroomDetailListAdapter;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowroomDetailActivity extends Activity {

    private static final String TAG = "ShowroomDetailActivity";
    private ListView contentListView;
    /**
     * uploadInfo starts as the intent extra and comments as null; both are replaced only by
     * DownloadShowroomJSON and read by updateInterface.
     */
    private JSONObject uploadInfo;
    private JSONArray comments;
    private RelativeLayout mainLayout;
    private EditText loginEmailEditText;
    private EditText loginPasswordEditText;
    private ImageButton loginButton;
    private ImageButton loginFacebookButton;
    private ImageButton loginCancelButton;
    private ImageButton loginOKButton;
    private Button loginRegisterButton;
    private Button logoutButton;
    private Button shootPicButton;
    private Button cancelChoosePiqButton;
    private Button libraryButton;
    private Button registerOKButton;
    private Button registerCancelButton;
    private EditText registerUsernameEditText;
    private EditText registerEmailEditText;
    private EditText registerPasswordEditText;
    private RadioButton registerMaleRadioButton;
    private RadioButton registerFemaleRadiobutton;
    /**
     * Each is null while its panel is not on screen; the cancel buttons and the tasks set it to
     * null after removing the panel from mainLayout.
     */
    private View loginView;
    private View choosePiqView;
    private View registerView;
    private SharedPreferences preferences;
    /**
     * Set only by the gender radio buttons and never reset, so a choice made once stays for later
     * register panels in the same activity instance.
     */
    private String selectedGender;

    @Override
    public void onCreate(android.os.Bundle icicle) {
        try {
            super.onCreate(icicle);
            // The layout is inflated with the parent activity's context, and DownloadShowroomJSON
            // builds its dialog on the same parent, so this activity has to run embedded in
            // another activity; getParent() returns null otherwise.
            LayoutInflater inflater = LayoutInflater.from(getParent());
            View container = inflater.inflate(R.layout.showroom_detail, null);
            setContentView(container);

            TextView title = (TextView) findViewById(R.id.navbarTitle);
            // The navbar views are optional in the layout; each null check lets the screen load
            // without them.
            if (title != null) {
                title.setText("Shrapiq");
            }
            ImageButton infoIcon = (ImageButton) findViewById(R.id.infoButton);
            if (infoIcon != null) {
                infoIcon.setVisibility(View.INVISIBLE);
            }
            ImageButton aboutIcon = (ImageButton) findViewById(R.id.aboutButton);
            if (aboutIcon != null) {
                aboutIcon.setVisibility(View.INVISIBLE);
            }

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Throws JSONException when the extra is not a JSON object or lacks qup_id; the catch
            // then only logs, and neither the download nor the view lookups below take place.
            uploadInfo = new JSONObject(getIntent().getExtras().getString("uploadInfo"));
            String qup_id = uploadInfo.getString("qup_id");
            // The task starts before contentListView and mainLayout are looked up. This works
            // because onPostExecute runs on the main thread and cannot run until onCreate has
            // returned. For qup_id 42 the query fragment is "&qup_id=42".
            new DownloadShowroomJSON("&qup_id=" + qup_id).execute();

            contentListView = (ListView) findViewById(R.id.showroom_detail_list);
            mainLayout = (RelativeLayout) findViewById(R.id.showroom_detail_layout_main);
        }
        catch (JSONException ex) {
            Logger.getLogger(ShowroomDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Starts the same download as onCreate for any id; its result replaces uploadInfo and comments
     * and rebuilds the list.
     */
    public void downloadShowroomJSON(String qup_id) {
        new DownloadShowroomJSON("&qup_id=" + qup_id).execute();
    }

    private void facebookLoginButtonClicked() {
    }

    /**
     * Swaps the login panel for a registration panel, full width and 250 pixels high, at the front
     * of mainLayout. Listeners are attached only when all seven views are found in the inflated
     * layout; otherwise the panel stays on screen with no working buttons and a log line is
     * written.
     */
    private void registerButtonClicked() {
        Log.i(TAG, "registerButtonClicked");
        registerView = LayoutInflater.from(this).inflate(R.layout.register, null);
        if (registerView != null) {
            // remove login screen
            mainLayout.removeView(loginView);
            loginView = null;
            // show register screen
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 250);
            mainLayout.addView(registerView, layoutParams);
            registerView.bringToFront();

            registerCancelButton = (Button) registerView.findViewById(R.id.register_bt_cancel);
            registerOKButton = (Button) registerView.findViewById(R.id.register_bt_ok);
            registerUsernameEditText = (EditText) registerView.findViewById(R.id.register_et_username);
            registerEmailEditText = (EditText) registerView.findViewById(R.id.register_et_email);
            registerPasswordEditText = (EditText) registerView.findViewById(R.id.register_et_password);
            registerMaleRadioButton = (RadioButton) registerView.findViewById(R.id.register_rb_gender_male);
            registerFemaleRadiobutton = (RadioButton) registerView.findViewById(R.id.register_rb_gender_female);

            if (registerCancelButton != null
                    && registerOKButton != null
                    && registerUsernameEditText != null
                    && registerEmailEditText != null
                    && registerPasswordEditText != null
                    && registerMaleRadioButton != null
                    && registerFemaleRadiobutton != null) {
                // Cancel only removes the panel; typed values are lost because the next
                // registerButtonClicked inflates a fresh layout.
                registerCancelButton.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        mainLayout.removeView(registerView);
                        registerView = null;
                    }
                });
                registerOKButton.setOnClickListener(new OnClickListener() {

                    public void onClick(final View v) {
                        String user = registerUsernameEditText.getText().toString();
                        String email = registerEmailEditText.getText().toString();
                        String pass = registerPasswordEditText.getText().toString();

                        // Registration is sent only with a gender chosen and username, email and
                        // password all non-empty; otherwise the click does nothing and shows no
                        // message. The repeat fields get the same email and password, so they
                        // always match.
                        if (selectedGender != null && selectedGender.length() > 0 && user.length() > 0 && email.length() > 0 && pass.length() > 0) {
                            try {
                                JSONObject jsonPost = new JSONObject();
                                jsonPost.put("qpu_user_name", user);
                                jsonPost.put("qpu_email_adress", email);
                                jsonPost.put("qpu_password", pass);
                                jsonPost.put("qpu_email_adress_repeat", email);
                                jsonPost.put("qpu_password_repeat", pass);
                                jsonPost.put("qpu_gender", selectedGender);
                                // The request runs off the main thread; RegistrationTask removes
                                // this panel only when the server reports action_complete.
                                new RegistrationTask(jsonPost).execute();
                            } catch (JSONException ex) {
                                Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                });

                registerMaleRadioButton.setOnClickListener(new OnClickListener() {

                    public void onClick(final View v) {
                        selectedGender = "male";
                    }
                });

                registerFemaleRadiobutton.setOnClickListener(new OnClickListener() {

                    public void onClick(final View v) {
                        selectedGender = "female";
                    }
                });

            } else {
                Log.i(TAG, "register view not properly loaded");
            }
        }
    }

    /**
     * Lays a login panel over mainLayout, full width and 250 pixels high. Each call inflates and
     * adds a new panel, and loginView then points only at the newest one, which is the panel that
     * the cancel button and a successful login remove.
     */
    private void loginButtonClicked() {
        Log.i(TAG, "loginButtonClicked");
        loginView = LayoutInflater.from(this).inflate(R.layout.login, null);
        if (loginView == null) {
            Log.i(TAG, "view was null");
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 250);
            mainLayout.addView(loginView, layoutParams);
            loginView.bringToFront();

            loginFacebookButton = (ImageButton) loginView.findViewById(R.id.login_bt_facebook);
            loginCancelButton = (ImageButton) loginView.findViewById(R.id.login_bt_cancel);
            loginOKButton = (ImageButton) loginView.findViewById(R.id.login_bt_ok);
            loginEmailEditText = (EditText) loginView.findViewById(R.id.login_et_email);
            loginPasswordEditText = (EditText) loginView.findViewById(R.id.login_et_password);
            loginRegisterButton = (Button) loginView.findViewById(R.id.login_bt_register);

            // Listeners are attached only when all six views exist; if any is missing the panel
            // stays on screen and only a log line is written.
            if (loginCancelButton != null
                    && loginOKButton != null
                    && loginEmailEditText != null
                    && loginPasswordEditText != null
                    && loginRegisterButton != null
                    && loginFacebookButton != null) {

                if (loginFacebookButton != null) {
                    loginFacebookButton.setOnClickListener(new OnClickListener() {

                        public void onClick(final View v) {
                            facebookLoginButtonClicked();
                        }
                    });
                }

                if (loginCancelButton != null) {
                    loginCancelButton.setOnClickListener(new OnClickListener() {

                        public void onClick(final View v) {
                            mainLayout.removeView(loginView);
                            loginView = null;
                        }
                    });
                }

                if (loginOKButton != null) {
                    loginOKButton.setOnClickListener(new OnClickListener() {

                        public void onClick(final View v) {
                            String login = loginEmailEditText.getText().toString();
                            String pass = loginPasswordEditText.getText().toString();

                            // An empty email or password makes the click a no-op. setsession is
                            // always sent as true together with the credentials.
                            if (login.length() > 0 && pass.length() > 0) {
                                try {
                                    JSONObject jsonPost = new JSONObject();
                                    jsonPost.put("qpu_email_adress", login);
                                    jsonPost.put("qpu_password", pass);
                                    jsonPost.put("setsession", true);
                                    new LoginTask(jsonPost).execute();
                                } catch (JSONException ex) {
                                    Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                                }

                            }
                        }
                    });
                }

                if (loginRegisterButton != null) {
                    loginRegisterButton.setOnClickListener(new OnClickListener() {

                        public void onClick(final View v) {
                            registerButtonClicked();
                        }
                    });

                }
            } else {
                Log.i(TAG, "could not retrieve login resources - this should not happen at all");
            }
        }
    }

    private void newpicButtonClicked() {
    }

    private void libraryButtonClicked() {
    }

    /**
     * Builds the rows as uploadInfo at index 0 followed by the comments in server order; a comment
     * entry that is not a JSON object is logged and left out. With three comments the adapter gets
     * four rows. Each call creates a new adapter that replaces the old one.
     */
    private void updateInterface() {
        // update view
        ArrayList<JSONObject> contentList = new ArrayList<JSONObject>();
        contentList.add(uploadInfo);
        if (comments != null) {
            for (int i = 0; i < comments.length(); i++) {
                try {
                    JSONObject comment = comments.getJSONObject(i);
                    contentList.add(comment);
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        ShowroomDetailListAdapter adapter = new ShowroomDetailListAdapter(this, contentList, mainLayout);
        adapter.notifyDataSetChanged();
        contentListView.setAdapter(adapter);
        contentListView.setOnItemClickListener(null);
        contentListView.setVisibility(View.VISIBLE);
        // Position 1 is the first comment, so the list opens scrolled past the upload row to the
        // comments.
        contentListView.setSelection(1);
    }

    private void enableFeatures() {
    }

    private void disableFeatures() {
    }

    /**
     * Fetches the detail data for one upload while a spinner dialog blocks the screen; url holds
     * only a query fragment such as "&qup_id=42".
     */
    class DownloadShowroomJSON extends AsyncTask<Void, Void, JSONObject> {

        ProgressDialog pd;
        private String url;

        public DownloadShowroomJSON(String url) {
            super();
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(ShowroomDetailActivity.this.getParent());
            // Not cancelable, so the user waits until onPostExecute dismisses it, whatever the
            // result.
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle("Loading...");
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Uses the JSONClient overload without a body, so everything travels in the fragment,
            // e.g. "&app_action=showroom_detail&qup_id=42".
            return JSONClient.sendHttpPost("&app_action=showroom_detail" + url);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            // The dialog is dismissed before any check, so a null response does not leave it
            // showing; a null response leaves the list untouched.
            pd.dismiss();
            Log.i("JSON Download", "showroom complete");

            if (jsonData != null) {
                // Each key is read on its own: a missing or malformed key keeps the earlier value,
                // so uploadInfo can still be the intent extra and comments can still be null, and
                // updateInterface runs either way.
                if (jsonData.has("upload_detail_data")) {
                    try {
                        uploadInfo = jsonData.getJSONObject("upload_detail_data");
                    } catch (JSONException ex) {
                        Logger.getLogger(ShowroomDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                if (jsonData.has("upload_comments")) {
                    try {
                        comments = jsonData.getJSONArray("upload_comments");
                    } catch (JSONException ex) {
                        Logger.getLogger(ShowroomDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                updateInterface();
            }
        }
    }

    /**
     * Posts the credentials to the login action. On success it stores the returned user in
     * DatabaseInstance.userData and in the default preferences, then closes the login panel. The
     * response must have the shape {"post_status":{"action_complete":true,"user_data":{...}}}.
     */
    class LoginTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject jsonPost;

        public LoginTask(JSONObject loginData) {
            super();
            jsonPost = loginData;
        }

        @Override
        protected JSONObject doInBackground(Void... nothing) {
            return JSONClient.sendHttpPost("&app_action=login", jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                JSONObject post_status;
                try {
                    post_status = response.getJSONObject("post_status");
                    boolean action_complete = post_status.getBoolean("action_complete");
                    if (action_complete) {
                        // A missing user_data throws here, before userData or the preferences
                        // change, and leads to the malformed-response toast.
                        DatabaseInstance.userData = post_status.getJSONObject("user_data");

                        Editor preferencesEditor = preferences.edit();
                        preferencesEditor.putString("userData", DatabaseInstance.userData.toString());
                        // commit writes synchronously on the main thread, so the user's JSON text
                        // is stored under "userData" before the toast appears.
                        preferencesEditor.commit();
                        // remove login screen
                        mainLayout.removeView(loginView);
                        loginView = null;

                        Toast.makeText(ShowroomDetailActivity.this, "Login successful, have fun!", Toast.LENGTH_LONG).show();
                    } else {
                        // A rejected login also clears any user who was signed in before.
                        DatabaseInstance.userData = null;
                        Toast.makeText(ShowroomDetailActivity.this, "Login failed, please check your input!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(ShowroomDetailActivity.this, "Login failed because of a malformed response from server!", Toast.LENGTH_LONG).show();
                }
            } else {
                // A null from JSONClient is reported as a server error, with no change to
                // userData.
                Toast.makeText(ShowroomDetailActivity.this, "Login failed because of a server error, try again", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow as LoginTask against the facebook_connect action; on success it also saves the
     * access token and its expiry, read from DatabaseInstance.facebook, next to the user data.
     */
    class FacebookLoginTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject jsonPost;

        public FacebookLoginTask(JSONObject loginData) {
            super();
            jsonPost = loginData;
        }

        @Override
        protected JSONObject doInBackground(Void... nothing) {
            return JSONClient.sendHttpPost("&app_action=facebook_connect", jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                JSONObject post_status;
                try {
                    post_status = response.getJSONObject("post_status");
                    boolean action_complete = post_status.getBoolean("action_complete");
                    if (action_complete) {
                        DatabaseInstance.userData = post_status.getJSONObject("user_data");

                        Editor preferencesEditor = preferences.edit();
                        preferencesEditor.putString("userData", DatabaseInstance.userData.toString());
                        preferencesEditor.putString("access_token", DatabaseInstance.facebook.getAccessToken());
                        preferencesEditor.putLong("access_expires", DatabaseInstance.facebook.getAccessExpires());
                        preferencesEditor.commit();
                        // remove login screen
                        mainLayout.removeView(loginView);
                        loginView = null;

                        Toast.makeText(ShowroomDetailActivity.this, "Login successful, have fun!", Toast.LENGTH_LONG).show();
                    } else {
                        DatabaseInstance.userData = null;
                        Toast.makeText(ShowroomDetailActivity.this, "Login failed, please check your input!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(ShowroomDetailActivity.this, "Login failed because of a malformed response from server!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ShowroomDetailActivity.this, "Login failed because of a server error, try again", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the registration form. Success only closes the register panel and asks the user to log
     * in, leaving DatabaseInstance.userData and the preferences as they were.
     */
    class RegistrationTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject jsonPost;

        public RegistrationTask(JSONObject registrationData) {
            super();
            jsonPost = registrationData;
        }

        @Override
        protected JSONObject doInBackground(Void... nothing) {
            return JSONClient.sendHttpPost("&app_action=register", jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                JSONObject post_status;
                try {
                    post_status = response.getJSONObject("post_status");
                    // A missing post_status or action_complete throws and is reported as a
                    // malformed response, so the panel stays open for another try.
                    boolean action_complete = post_status.getBoolean("action_complete");
                    if (action_complete) {
                        // remove register screen
                        mainLayout.removeView(registerView);
                        registerView = null;

                        Toast.makeText(ShowroomDetailActivity.this, "Registration successful, now please login!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ShowroomDetailActivity.this, "Registration failed, please check your input and try again!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(ShowroomDetailActivity.this, "Registration failed because of a malformed response from server, try again!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ShowroomDetailActivity.this, "Registration failed because of a server error, try again!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
