/*
 * Shows the showroom uploads in a grid with a category spinner and filter buttons, and lays login,
 * registration and picture-source panels over the main layout. Data comes through the shared
 * DatabaseInstance fields. The host TabGroupActivity is asked to download the showroom JSON, and a
 * "showroomComplete" broadcast makes updateInterface rebuild the grid and, the first time, the
 * spinner. Email and Facebook login run in AsyncTasks that post JSON through JSONClient and store
 * the returned user_data in DatabaseInstance.userData and in preferences. The user-only buttons
 * are then enabled or disabled to match. The activity must run as a child of a TabGroupActivity,
 * because getParent() is cast to it for every navigation and download.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvimex.userapp.lenzerheide.adapters.ShowroomGalleryAdapter;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Showroom activity - shows the current uploads as a gallery: all uploads, uploads from the user,
 * uploads from Facebook friends or uploads of a selected category.
 * User can register or login with either Facebook or email. Login button transforms into logout
 * button after user is logged in.
 */
public class ShowroomActivity extends Activity {

    // Constants
    private static final String TAG = "ShowroomActivity";
    /**
     * Request codes for startActivityForResult; onActivityResult compares them to tell a camera
     * capture from a gallery pick, and sends any result without image data to the Facebook SDK
     * instead.
     */
    private static final int CAPTURE_IMAGE_RETURN_CODE = 1;
    private static final int SELECT_IMAGE_RETURN_CODE = 2;
    // Views
    private RelativeLayout mainLayout;
    /**
     * Holds the grid and filters; updateInterface makes it visible only when the showroom JSON has
     * a showroom_uploads array, and invisible otherwise.
     */
    private RelativeLayout contentLayout;
    private GridView gridView;
    /**
     * Overlay panels inflated on demand and added to mainLayout; every place that removes one of
     * them from mainLayout also sets its field back to null.
     */
    private View loginView, registerView, choosePiqView;
    private ImageButton cameraButton,
            loginButton,
            logoutButton,
            aboutButton,
            infoButton,
            shootPicButton,
            libraryButton,
            cancelChoosePiqButton,
            loginCancelButton,
            loginOKButton,
            loginFacebookButton,
            registerCancelButton,
            registerOKButton;
    private Spinner categorySpinner;
    private Button myPicsButton,
            friendsPicsButton,
            allPicsButton,
            loginRegisterButton;
    private EditText loginEmailEditText,
            loginPasswordEditText,
            registerUsernameEditText,
            registerEmailEditText,
            registerPasswordEditText;
    private RadioButton registerMaleRadioButton,
            registerFemaleRadiobutton;
    // Others
    private JSONObject facebookData;
    private SharedPreferences preferences;
    private Uri imageUri;
    /**
     * Set only by the register radio buttons' click listeners; registration is not posted while it
     * is null or empty, and it keeps its value when the register panel is closed and opened again.
     */
    private String selectedGender;
    /**
     * Registered in onCreate for the "showroomComplete" action and unregistered in onDestroy; each
     * such broadcast calls updateInterface on the UI thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive");
            updateInterface();
        }
    };
    private int selectedSpinnerItem = -1;
    private boolean shouldRefreshSpinner = false;
    /** shouldRefreshSpinner as it was when the activity paused; onResume restores it. */
    private boolean spinnerArmedBeforePause = false;

    /**
     * Wires the navbar and filter buttons, restores the saved Facebook token and registers the
     * broadcast receiver; the gallery itself is filled later, by updateInterface.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set main content view to xml file
        View contentView = LayoutInflater.from(getParent()).inflate(R.layout.showroom_overview, null);
        // The layout is inflated through the parent activity's LayoutInflater, the same parent
        // context used below for every overlay, adapter and dialog.
        setContentView(contentView);

        // Set navbar buttons and texts
        // About button
        aboutButton = (ImageButton) findViewById(R.id.aboutButton);
        if (aboutButton != null) {
            aboutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    aboutButtonClicked(view);
                }
            });
        }
        // Info button
        infoButton = (ImageButton) findViewById(R.id.infoButton);
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    infoButtonClicked(view);
                }
            });
        }
        // Title
        TextView titleTextView = (TextView) findViewById(R.id.navbarTitle);
        if (titleTextView != null) {
            titleTextView.setText("Shrapiq");
        }

        // Calculate image size from the memory class
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();                                         // Get memory class
        int imageSize = (1024 * 1024) * memClass / 32;                              // Use 1/32 of the memory class

        // Restore auth token if any
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The Facebook session is rebuilt from the token and expiry that FacebookLoginTask saves.
        // A missing token reads as null and a missing expiry as 0, and in those cases the Facebook
        // object is not touched.
        DatabaseInstance.fbAccessToken = preferences.getString("access_token", null);
        if (DatabaseInstance.fbAccessToken != null) {
            DatabaseInstance.facebook.setAccessToken(DatabaseInstance.fbAccessToken);
        }
        DatabaseInstance.fbAccessExpires = preferences.getLong("access_expires", 0);
        if (DatabaseInstance.fbAccessExpires != 0) {
            DatabaseInstance.facebook.setAccessExpires(DatabaseInstance.fbAccessExpires);
        }

        // Load main layout
        mainLayout = (RelativeLayout) findViewById(R.id.showroom_overview_layout_main);

        // Load necessary views
        cameraButton = (ImageButton) findViewById(R.id.showroom_overview_bt_camera);
        myPicsButton = (Button) findViewById(R.id.showroom_overview_bt_mypics);
        friendsPicsButton = (Button) findViewById(R.id.showroom_overview_bt_friendpics);
        allPicsButton = (Button) findViewById(R.id.showroom_overview_bt_allpics);
        // Login and logout share one slot on screen: enableFeatures shows logout and hides login,
        // and disableFeatures does the reverse.
        loginButton = (ImageButton) findViewById(R.id.showroom_overview_bt_login);
        logoutButton = (ImageButton) findViewById(R.id.showroom_overview_bt_logout);
        contentLayout = (RelativeLayout) findViewById(R.id.showroom_overview_layout_content);
        gridView = (GridView) findViewById(R.id.showroom_overview_gv_gallery);
        categorySpinner = (Spinner) findViewById(R.id.showroom_overview_category_spinner);

        // Click listeners
        if (cameraButton != null) {
            // These listeners pass null as the view; none of the handlers they call reads its
            // argument.
            cameraButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cameraButtonClicked(null);
                }
            });
        }
        if (myPicsButton != null) {
            myPicsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    myPicsButtonClicked(null);
                }
            });
        }
        if (friendsPicsButton != null) {
            friendsPicsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    friendsPicsButtonClicked(null);
                }
            });
        }
        if (allPicsButton != null) {
            allPicsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    allPicsButtonClicked(null);
                }
            });
        }
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    loginButtonClicked(null);
                }
            });
        }
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    logoutButtonClicked(null);
                }
            });
        }
        if (categorySpinner != null) {
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // Position indexes the list built in updateInterface, where 0 is always "all".
                public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
                    // A spinner reports its initial selection on its own once an adapter is set.
                    // While this flag is false, that callback only re-arms the flag and downloads
                    // nothing, so building the list does not trigger a second showroom download.
                    // The flag is cleared before the adapter is set in updateInterface and while
                    // paused. Only a later, real selection reloads the gallery.
                    if (shouldRefreshSpinner) {
                        String selectedCategory = (String) categorySpinner.getItemAtPosition(position);
                        // "all" is added first when the list is built, so each category sits one
                        // position above its index in showroom_categories. Choosing "all" reloads
                        // the showroom without any filter, the same as the all-pics button.
                        if (selectedCategory.equals("all")) {
                            TabGroupActivity parent = (TabGroupActivity) getParent();
                            parent.downloadShowroomJSON();
                        } else {
                            try {
                                JSONArray categories = DatabaseInstance.showroom.getJSONArray("showroom_categories");
                                if (categories != null) {
                                    // Worked example: if showroom_categories holds entries with
                                    // sca_id 7 and 9, the list is [all, first, second]. Choosing
                                    // position 2 reads index 1 and requests "&sca_id=9".
                                    int categoryId = categories.getJSONObject(position - 1).getInt("sca_id");
                                    TabGroupActivity parent = (TabGroupActivity) getParent();
                                    parent.downloadShowroomJSON("&sca_id=" + categoryId);
                                }
                            } catch (JSONException ex) {
                                // A malformed category entry is only logged; no download starts,
                                // so the grid keeps what it shows.
                                Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                    shouldRefreshSpinner = true;
                }

                public void onNothingSelected(AdapterView<?> av) {
                }
            });
        }

        // Register receiver for broadcast
        registerReceiver(receiver, new IntentFilter("showroomComplete"));

    }

    /**
     * Restores the spinner flag saved in onPause, renews the Facebook token if needed, refreshes
     * the grid when a showroom has been parsed, reapplies the login state and scrolls back to the
     * saved grid position.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Armed again as it was before onPause.
        shouldRefreshSpinner = spinnerArmedBeforePause;
        // Called with a null listener, so the outcome of any token renewal is not reported to this
        // activity.
        DatabaseInstance.facebook.extendAccessTokenIfNeeded(this, null);

        // updateInterface reads DatabaseInstance.showroom, so it runs only once didParseShowroom
        // says a showroom was parsed.
        if (DatabaseInstance.didParseShowroom) {
            updateInterface();
        }
        // userData is a shared static field, so the buttons are matched to it again on every
        // resume; disableFeatures also removes the saved userData preference.
        if (DatabaseInstance.userData != null) {
            enableFeatures();
        } else {
            disableFeatures();
        }

        // Scrolls to the first visible position that onPause stored, or to 0 if none was stored
        // yet.
        gridView.setSelection(preferences.getInt("gridPosition", 0));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared so that a selection reported while the activity is paused does not start a
        // download; onResume sets it back.
        spinnerArmedBeforePause = shouldRefreshSpinner;
        shouldRefreshSpinner = false;
        // The first visible index is committed synchronously to the shared preferences, so it
        // outlives this instance and onResume can restore it.
        int gridPosition = gridView.getFirstVisiblePosition();
        preferences.edit().putInt("gridPosition", gridPosition).commit();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would stay registered
        // after destruction and keep calling updateInterface on dead views.
        unregisterReceiver(receiver);

        // Runs after the receiver is gone, so no broadcast can reach these views once the root
        // layout is handed to unbindReferences.
        DatabaseInstance.unbindReferences(this, R.id.showroom_overview_layout_main);
    }

    /**
     * Rebuilds the grid adapter from showroom_uploads on every call, builds the category spinner
     * only while it has no adapter, then reapplies the login state. It is called from onResume and
     * from each "showroomComplete" broadcast.
     */
    private void updateInterface() {
        // Load gridview
        if (DatabaseInstance.showroom.has("showroom_uploads")) { // Shrapiqs were found
            // Unhide the entire layout and set values
            contentLayout.setVisibility(View.VISIBLE);

            try {
                // Each upload object is copied into a list in array order, so grid position i
                // shows showroom_uploads[i].
                JSONArray showroomUploads = DatabaseInstance.showroom.getJSONArray("showroom_uploads");

                // Set up gridview using adapter
                List<JSONObject> uploadsList = new ArrayList<JSONObject>();
                JSONObject entry;
                for (int i = 0; i < showroomUploads.length(); i++) {
                    entry = showroomUploads.getJSONObject(i);
                    uploadsList.add(entry);
                }
                ShowroomGalleryAdapter adapter = new ShowroomGalleryAdapter(getParent(), uploadsList);
                gridView.setAdapter(adapter);
                // A tapped cell's upload object is passed to ShowroomDetailActivity as a JSON
                // string under "uploadInfo", and the activity is started inside the tab group.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                        // The cast assumes ShowroomGalleryAdapter returns the JSONObject it was
                        // given for that position.
                        JSONObject showroomEntry = (JSONObject) gridView.getItemAtPosition(position);
                        Intent intent = new Intent(getParent(), ShowroomDetailActivity.class);
                        intent.putExtra("uploadInfo", showroomEntry.toString());
                        TabGroupActivity parent = (TabGroupActivity) getParent();
                        parent.startChildActivity("ShowroomDetailActivity", intent);
                    }
                });

                // The category list is built once per activity instance; later downloads, filtered
                // or not, replace the grid but leave the spinner's list and selection alone.
                if (categorySpinner.getAdapter() == null) {

                    ArrayList<String> showroomCategories = new ArrayList<String>();
                    // If showroom_categories is missing, getJSONArray throws, the grid set above
                    // is kept and the spinner stays without an adapter, so the next call tries
                    // again.
                    JSONArray categories = DatabaseInstance.showroom.getJSONArray("showroom_categories");
                    showroomCategories.add("all");
                    for (int i = 0; i < categories.length(); i++) {
                        String categoryName = categories.getJSONObject(i).getString("sca_name");
                        showroomCategories.add(categoryName);
                    }

                    // Set the data-model for the category spinner
                    shouldRefreshSpinner = false;
                    // Clearing the flag has to come before setAdapter, so the selection report
                    // that setting the adapter causes finds it false.
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getParent(), android.R.layout.simple_spinner_item, showroomCategories);
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    categorySpinner.setAdapter(spinnerAdapter);
                    if (selectedSpinnerItem != -1) {
                        if (selectedSpinnerItem < showroomCategories.size()) {
                            categorySpinner.setSelection(selectedSpinnerItem);
                        } else {
                            categorySpinner.setSelection(0);
                        }
                    }
                }
            } catch (JSONException ex) {
                // A missing or malformed entry ends the rebuild after logging; by then the content
                // layout is already visible.
                Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else {                                        // No shrapiqs were found
            // Hide the content layout
            contentLayout.setVisibility(View.INVISIBLE);
        }

        // User data (login/logout)
        if (DatabaseInstance.userData != null) {
            // Needed here as well as in onResume, because a broadcast can call this method while
            // the activity stays resumed.
            enableFeatures();
        } else {
            disableFeatures();
        }

    }

    /**
     * For both request codes the image URI comes from the returned intent's data. An image with
     * RESULT_OK opens ImageUploadActivity as a child with the URI under "uri"; any other code with
     * an image shows a toast. Results with no image, whatever their code, go to the Facebook SDK
     * so its login can finish.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        Uri selectedImage = null;

        // A cancelled chooser returns no intent, hence no image.
        if (requestCode == CAPTURE_IMAGE_RETURN_CODE && intent != null) {
            selectedImage = intent.getData();
        } else if (requestCode == SELECT_IMAGE_RETURN_CODE && intent != null) {
            selectedImage = intent.getData();
        }

        if (selectedImage != null) {

            if (resultCode == RESULT_OK) {
                // The URI is passed as a Parcelable extra, and the upload screen is started
                // through the tab group rather than with startActivity.
                Intent prepareUpload = new Intent(getParent(), ImageUploadActivity.class);
                prepareUpload.putExtra("uri", selectedImage);
                TabGroupActivity parent = (TabGroupActivity) getParent();
                parent.startChildActivity("ImageUploadActivity", prepareUpload);


            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Not an image result - hand it to the Facebook login
            DatabaseInstance.facebook.authorizeCallback(requestCode, resultCode, intent);
        }

    }

    // Button clicks
    public void aboutButtonClicked(View v) {
        // Started through the parent's startChildActivity under a tag, so the credits screen opens
        // inside the tab group.
        Log.i(TAG, "aboutButtonClicked");
        Intent intent = new Intent(getParent(), CreditsActivity.class);
        TabGroupActivity parent = (TabGroupActivity) getParent();
        parent.startChildActivity("CreditsActivity", intent);
    }

    public void infoButtonClicked(View v) {
        Log.i(TAG, "infoButtonClicked");
        Intent intent = new Intent(getParent(), ParkInfoActivity.class);
        TabGroupActivity parent = (TabGroupActivity) getParent();
        parent.startChildActivity("ParkInfoActivity", intent);
    }

    /**
     * The camera button also serves as a login prompt: without userData it opens the login panel
     * instead of the picture-source panel.
     */
    public void cameraButtonClicked(View v) {
        if (DatabaseInstance.userData != null) {
            choosePiqButtonClicked();
        } else {
            loginButtonClicked(v);
        }
    }

    /**
     * Adds the panel at full width and wrapped height in front of the grid; only its cancel button
     * removes it again.
     */
    private void choosePiqButtonClicked() { // Only allowed when user is logged in
        choosePiqView = LayoutInflater.from(getParent()).inflate(R.layout.showroom_choose_piq, null);
        if (choosePiqView == null) {
            Log.i(TAG, "choosePiqView was null");
        } else { // Success
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.addView(choosePiqView, params);
            choosePiqView.bringToFront();
            // Initialize created views
            shootPicButton = (ImageButton) choosePiqView.findViewById(R.id.showroom_choose_bt_newpiq);
            libraryButton = (ImageButton) choosePiqView.findViewById(R.id.showroom_choose_bt_library);
            cancelChoosePiqButton = (ImageButton) choosePiqView.findViewById(R.id.showroom_choose_bt_cancel);
            // Click listeners
            if (shootPicButton != null) {
                shootPicButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        shootPiqButtonClicked();
                    }
                });
            }
            if (libraryButton != null) {
                libraryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        libraryButtonClicked();
                    }
                });
            }
            if (cancelChoosePiqButton != null) {
                cancelChoosePiqButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        cancelChoosePiqButtonClicked();
                    }
                });
            }
        }
    }

    /**
     * Requests the showroom filtered by the logged-in user's qpu_id; for an id of 42 it sends
     * "&qpu_id=42". Without userData it only shows a toast and resets the buttons. A user_data
     * without qpu_id throws, and that is only logged.
     */
    public void myPicsButtonClicked(View v) {
        try {
            if (DatabaseInstance.userData == null) {
                Toast.makeText(this, "Please login!", Toast.LENGTH_LONG).show();
                disableFeatures();
            } else {
                String userId = DatabaseInstance.userData.getString("qpu_id");
                TabGroupActivity parent = (TabGroupActivity) getParent();
                parent.downloadShowroomJSON("&qpu_id=" + userId);
            }

        } catch (JSONException ex) {
            Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Sends only the filter_friend_pics flag and adds no user id; enableFeatures and
     * disableFeatures tie the button's enabled state to userData.
     */
    public void friendsPicsButtonClicked(View v) {
        TabGroupActivity parent = (TabGroupActivity) getParent();
        parent.downloadShowroomJSON("&filter_friend_pics=1");
    }

    public void allPicsButtonClicked(View v) {
        TabGroupActivity parent = (TabGroupActivity) getParent();
        parent.downloadShowroomJSON();
    }

    /**
     * Swaps the login panel for the registration panel and wires the registration buttons, but
     * only if every one of the seven views was found.
     */
    private void registerButtonClicked() {
        Log.i(TAG, "registerButtonClicked");
        // Inflate register view and bring it to front
        registerView = LayoutInflater.from(getParent()).inflate(R.layout.register, null);
        if (registerView != null) {                          // Success
            // The login panel is removed first so the two panels never stack, and loginView is
            // nulled to match.
            mainLayout.removeView(loginView);
            loginView = null;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.addView(registerView, params);
            registerView.bringToFront();
            // Initialize created views
            registerCancelButton = (ImageButton) registerView.findViewById(R.id.register_bt_cancel);
            registerOKButton = (ImageButton) registerView.findViewById(R.id.register_bt_ok);
            registerUsernameEditText = (EditText) registerView.findViewById(R.id.register_et_username);
            registerEmailEditText = (EditText) registerView.findViewById(R.id.register_et_email);
            registerPasswordEditText = (EditText) registerView.findViewById(R.id.register_et_password);
            registerMaleRadioButton = (RadioButton) registerView.findViewById(R.id.register_rb_gender_male);
            registerFemaleRadiobutton = (RadioButton) registerView.findViewById(R.id.register_rb_gender_female);
            // Click listeners
            if (registerCancelButton != null && registerOKButton != null && registerUsernameEditText != null &&
                    registerEmailEditText != null && registerPasswordEditText != null &&
                    registerMaleRadioButton != null && registerFemaleRadiobutton != null) {
                registerCancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Cancel only removes the panel; typed values are discarded with it, but
                        // selectedGender keeps its value.
                        mainLayout.removeView(registerView);
                        registerView = null;
                    }
                });
                registerOKButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String username = registerUsernameEditText.getText().toString();
                        String email = registerEmailEditText.getText().toString();
                        String password = registerPasswordEditText.getText().toString();
                        // Every text field and a gender must be filled; if any is empty, the tap
                        // does nothing and shows no message. Email and password are each sent
                        // twice to fill the repeat fields of the request.
                        if (selectedGender != null && selectedGender.length() > 0 && username.length() > 0 && email.length() > 0 && password.length() > 0) {
                            JSONObject jsonPost;
                            try {
                                jsonPost = new JSONObject();
                                jsonPost.put("qpu_user_name", username);
                                jsonPost.put("qpu_email_adress", email);
                                jsonPost.put("qpu_password", password);
                                jsonPost.put("qpu_email_adress_repeat", email);
                                jsonPost.put("qpu_password_repeat", password);
                                jsonPost.put("qpu_gender", selectedGender);
                                new RegistrationTask(jsonPost).execute();
                            } catch (JSONException ex) {
                                Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                });
                registerMaleRadioButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        selectedGender = "male";
                    }
                });
                registerFemaleRadiobutton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        selectedGender = "female";
                    }
                });
            } else { // Error
                Log.i(TAG, "register view not properly loaded");
            }
        }
    }

    /**
     * Inflates a login panel, adds it in front of the grid and wires its Facebook, cancel, OK and
     * register buttons. The panel is removed by cancel, by a successful email or Facebook login,
     * or when switching to registration.
     */
    public void loginButtonClicked(View v) {
        Log.i(TAG, "loginButtonClicked");
        // Inflate login view and bring it to front
        loginView = LayoutInflater.from(getParent()).inflate(R.layout.login, null);
        if (loginView == null) {                            // Error
            Log.i(TAG, "view was null");
        } else {                                        // Success
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.addView(loginView, params);
            loginView.bringToFront();
            // Initialize created views
            loginFacebookButton = (ImageButton) loginView.findViewById(R.id.login_bt_facebook);
            loginCancelButton = (ImageButton) loginView.findViewById(R.id.login_bt_cancel);
            loginOKButton = (ImageButton) loginView.findViewById(R.id.login_bt_ok);
            loginEmailEditText = (EditText) loginView.findViewById(R.id.login_et_email);
            loginPasswordEditText = (EditText) loginView.findViewById(R.id.login_et_password);
            loginRegisterButton = (Button) loginView.findViewById(R.id.login_bt_register);
            // Click listeners
            if (loginCancelButton != null && loginOKButton != null && loginEmailEditText != null &&
                    loginPasswordEditText != null && loginRegisterButton != null && loginFacebookButton != null) {
                if (loginFacebookButton != null) {
                    loginFacebookButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Both branches start the Facebook login; the keyboard is hidden first
                            // only when some view has focus.
                            if (getCurrentFocus() == null) {
                                facebookLoginButtonClicked();
                            } else {
                                hideKeyBoard();
                                facebookLoginButtonClicked();
                            }
                        }
                    });
                }
                if (loginCancelButton != null) {
                    loginCancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mainLayout.removeView(loginView);
                            loginView = null;
                            hideKeyBoard();
                        }
                    });
                }
                if (loginOKButton != null) {
                    loginOKButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            hideKeyBoard();
                            String email = loginEmailEditText.getText().toString();
                            String password = loginPasswordEditText.getText().toString();
                            // An empty email or password does nothing; valid input is sent with
                            // "setsession" set to true.
                            if (email.length() > 0 && password.length() > 0) {
                                JSONObject jsonPost;
                                try {
                                    jsonPost = new JSONObject();
                                    jsonPost.put("qpu_email_adress", email);
                                    jsonPost.put("qpu_password", password);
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
                    loginRegisterButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            try {
                                hideKeyBoard();
                                registerButtonClicked();
                            } catch (NullPointerException ex) {
                            }
                        }
                    });
                }

            } else { // Error
                Log.i(TAG, "could not retrieve login resources - this should not happen at all");
            }
        }
    }

    /**
     * Clears the user in memory and in preferences and switches the buttons back. It then drops
     * the stored Facebook token and ends the Facebook session, whether the user logged in by email
     * or by Facebook.
     */
    public void logoutButtonClicked(View v) {
        // Always disable features
        DatabaseInstance.userData = null;
        preferences.edit().remove("userData").commit();
        disableFeatures();
        logoutFacebook();
    }

    /**
     * Creates a MediaStore entry and a new file in the public pictures folder and keeps both in
     * DatabaseInstance. It then opens a chooser for a camera app that is asked to write the photo
     * to that file.
     */
    public void shootPiqButtonClicked() {   // Create new uri for storing the captured image
        try {
            // The pattern gives day, month, four-digit year, an underscore, then hours, minutes
            // and seconds, so the title has the form IMG_ddMMyyyy_HHmmss.jpg.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmmss");
            Date now = new Date();
            String timeStamp = sdf.format(now);
            String filename = "IMG_" + timeStamp + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            DatabaseInstance.uri = getContentResolver().
                    insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // mkdirs creates the pictures directory if it is absent. Its result is not checked, so
            // a failure surfaces as the IOException from createTempFile.
            path.mkdirs();
            // createTempFile takes the title as a prefix and adds a generated part after it, so
            // two captures in the same second still get different files; the empty suffix stops it
            // from adding ".tmp".
            DatabaseInstance.capturedImage = File.createTempFile(filename, "", path);
            DatabaseInstance.capturedImagePath = DatabaseInstance.capturedImage.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT asks the camera app to write the full-size picture to this file URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(DatabaseInstance.capturedImage));

            // start the camera application
            getParent().startActivityForResult(Intent.createChooser(intent, "Select Picture"), CAPTURE_IMAGE_RETURN_CODE);
        } catch (IOException ex) {
            Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void libraryButtonClicked() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        getParent().startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE_RETURN_CODE);
    }

    public void cancelChoosePiqButtonClicked() {
        mainLayout.removeView(choosePiqView);
        choosePiqView = null;
    }

    /**
     * Starts Facebook authorization with the publish_stream and email permissions, and on success
     * runs two asynchronous requests, for the profile and the friends list.
     * DatabaseInstance.refresh is set false here and only FacebookLoginTask sets it back to true,
     * so a cancelled or failed login leaves it false.
     */
    private void facebookLoginButtonClicked() {

        DatabaseInstance.refresh = false;
        // A fresh object for each attempt, so keys from an earlier attempt are not sent again.
        facebookData = new JSONObject();

        DatabaseInstance.facebook.authorize(getParent(), new String[]{"publish_stream", "email"},
                new Facebook.DialogListener() {
                    public void onComplete(Bundle values) {
                        try {
                            Log.i(TAG, "Facebook: onComplete");
                            // Token and expiry are added before either request starts, so they are
                            // in the posted data whichever request finishes last.
                            facebookData.put("access_token", DatabaseInstance.facebook.getAccessToken());
                            facebookData.put("expiration_date", DatabaseInstance.facebook.getAccessExpires());
                            // AsyncFacebookRunner runs each request on its own thread, so the two
                            // callbacks below can finish in either order.
                            AsyncFacebookRunner fbThread = new AsyncFacebookRunner(DatabaseInstance.facebook);

                            // The login is sent once both the profile and the friends list have arrived
                            fbThread.request("me", new AsyncFacebookRunner.RequestListener() {

                                public void onComplete(String response, Object state) {
                                    try {
                                        JSONObject json = new JSONObject(response);

                                        // Every top-level key of the profile response is copied
                                        // into facebookData, including id and email, which the
                                        // friends callback checks for.
                                        Iterator<String> it = json.keys();
                                        String key;
                                        while (it.hasNext()) {
                                            key = it.next();
                                            facebookData.put(key, json.get(key));
                                        }

                                        // Whichever request finishes second sends the login: this
                                        // callback checks for the friends data, and the friends
                                        // callback checks for id and email.
                                        if (facebookData.has("fb_friends")) {
                                            new FacebookLoginTask(facebookData).execute();
                                        }
                                    } catch (JSONException ex) {
                                        Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }

                                // IO, file and URL failures are ignored here and in the friends
                                // request, so no login is sent and refresh stays false.
                                public void onIOException(IOException e, Object state) {
                                }

                                public void onFileNotFoundException(FileNotFoundException e, Object state) {
                                }

                                public void onMalformedURLException(MalformedURLException e, Object state) {
                                }

                                public void onFacebookError(com.facebook.android.FacebookError e, Object state) {
                                    Log.e(TAG, e.getErrorType());
                                }
                            });

                            fbThread.request("me/friends", new AsyncFacebookRunner.RequestListener() {

                                public void onComplete(String response, Object state) {
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        // The whole friends response object is stored under
                                        // fb_friends, not only its list.
                                        facebookData.put("fb_friends", json);
                                        if (facebookData.has("id") && facebookData.has("email")) {
                                            new FacebookLoginTask(facebookData).execute();
                                        }
                                    } catch (JSONException ex) {
                                        Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }

                                public void onIOException(IOException e, Object state) {
                                }

                                public void onFileNotFoundException(FileNotFoundException e, Object state) {
                                }

                                public void onMalformedURLException(MalformedURLException e, Object state) {
                                }

                                public void onFacebookError(FacebookError e, Object state) {
                                    Log.i(TAG, e.getErrorType());
                                }
                            });
                        } catch (JSONException ex) {
                            Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    // Authorization errors and dialog errors are only logged, and a cancel does
                    // nothing; no login task runs in any of these cases.
                    public void onFacebookError(FacebookError error) {
                        Log.i(TAG, error.getErrorType());
                    }

                    public void onError(DialogError e) {
                        Log.i(TAG, e.getMessage());
                    }

                    public void onCancel() {
                    }
                });
    }

    /////////////////////////////////////////////////////////////////////////////
    ////////////////////////// UTILITIES ////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////
    private void hideKeyBoard() {
        // Hides the soft keyboard for whichever view has focus and does nothing when none has
        // focus. Any exception is swallowed, so callers can use it in any state.
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception ignored) {
            // Ignore
        }
    }

    /**
     * Only switches views; it sets neither userData nor preferences, so callers must store
     * userData first.
     */
    private void enableFeatures() {
        // Enable his/her own pics and frinds pics button
        myPicsButton.setClickable(true);
        myPicsButton.setEnabled(true);
        friendsPicsButton.setClickable(true);
        friendsPicsButton.setEnabled(true);
        // Change login bt into logout bt
        loginButton.setVisibility(View.INVISIBLE);
        logoutButton.setVisibility(View.VISIBLE);
    }

    /**
     * Besides switching the buttons back, it clears userData and its saved preference, which logs
     * out the app user but keeps the Facebook token.
     */
    private void disableFeatures() {
        // Disable his/her own pics and friends pics button
        myPicsButton.setClickable(false);
        myPicsButton.setEnabled(false);
        friendsPicsButton.setClickable(false);
        friendsPicsButton.setEnabled(false);
        // Change logout bt into login bt
        loginButton.setVisibility(View.VISIBLE);
        logoutButton.setVisibility(View.INVISIBLE);
        // Reset all user data
        DatabaseInstance.userData = null;
        preferences.edit().remove("userData").commit();
    }

    /**
     * Removes the saved token and expiry and resets the shared fields before asking the SDK to log
     * out asynchronously; the listener ignores every outcome.
     */
    private void logoutFacebook() {

        preferences.edit().remove("access_token").remove("access_expires").commit();

        DatabaseInstance.userData = null;
        // An expiry of 0 is the same "nothing stored" value that onCreate checks for.
        DatabaseInstance.fbAccessExpires = 0;
        DatabaseInstance.fbAccessToken = null;

        AsyncFacebookRunner fbThread = new AsyncFacebookRunner(DatabaseInstance.facebook);
        fbThread.logout(getParent(), new AsyncFacebookRunner.RequestListener() {

            public void onComplete(String response, Object state) {
            }

            public void onIOException(IOException e, Object state) {
            }

            public void onFileNotFoundException(FileNotFoundException e, Object state) {
            }

            public void onMalformedURLException(MalformedURLException e, Object state) {
            }

            public void onFacebookError(FacebookError e, Object state) {
            }
        });

    }

    /**
     * Posts the registration JSON to the register action while a progress dialog is shown, then
     * reads post_status.action_complete. Success closes the register panel and asks the user to
     * log in; it does not log in.
     */
    class RegistrationTask extends AsyncTask<Void, Void, JSONObject> {

        ProgressDialog pd;
        private JSONObject jsonPost;

        public RegistrationTask(JSONObject json) {
            jsonPost = json;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(getParent());
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle("Loading...");
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs off the main thread; a null return is reported as a server error in
            // onPostExecute.
            return JSONClient.sendHttpPost("&app_action=register", jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            pd.dismiss();

            if (jsonResponse != null) {
                try {
                    // A response without post_status or action_complete throws and is reported as
                    // malformed.
                    boolean actionComplete = jsonResponse.getJSONObject("post_status").getBoolean("action_complete");
                    if (actionComplete) {
                        mainLayout.removeView(registerView);
                        registerView = null;
                        Toast.makeText(ShowroomActivity.this, "Registration successful, now please login!",
                                Toast.LENGTH_LONG).show();
                    } else {                                            // Fail - inform user
                        // Any refusal is reported as a taken username or email, whatever reason
                        // the server gave.
                        Toast.makeText(ShowroomActivity.this, "Registration failed, username and/or email already taken!",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(ShowroomActivity.this, "Registration failed because of a malformed response from server, try again!",
                            Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(ShowroomActivity.this, "Registration failed because of a server error, try again!",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the gathered Facebook data to the facebook_connect action, with no progress dialog.
     * The current user is cleared before the response is read, so only a complete success leaves
     * someone logged in, and a refusal also ends the Facebook session.
     */
    class FacebookLoginTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject jsonPost;

        public FacebookLoginTask(JSONObject json) {
            jsonPost = json;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return JSONClient.sendHttpPost("&app_action=facebook_connect", jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            // Reset user data
            DatabaseInstance.userData = null;
            preferences.edit().remove("userData").commit();
            disableFeatures();

            if (jsonResponse != null) {
                try {
                    JSONObject postStatus = jsonResponse.getJSONObject("post_status");
                    boolean actionComplete = postStatus.getBoolean("action_complete");

                    if (actionComplete) {                                   // Success - save user data, remove login view and enable features
                        // user_data is read from inside post_status, not from the top level of the
                        // response.
                        DatabaseInstance.userData = postStatus.getJSONObject("user_data"); // User data
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("userData", DatabaseInstance.userData.toString());
                        // Save the facebook token and its expiration date
                        editor.putString("access_token", DatabaseInstance.facebook.getAccessToken());
                        editor.putLong("access_expires", DatabaseInstance.facebook.getAccessExpires());
                        editor.commit();
                        // toString(2) pretty-prints the response with an indent of two spaces.
                        Log.i(TAG, jsonResponse.toString(2));
                        mainLayout.removeView(loginView);
                        loginView = null;
                        enableFeatures();
                        Toast.makeText(ShowroomActivity.this, "Login successful, have fun!", Toast.LENGTH_LONG).show();
                    } else {                                            // Fail - inform user and demand new attempt
                        // A refused connect also ends the Facebook session and removes its saved
                        // token, so the next attempt starts a new authorization.
                        logoutFacebook();
                        Toast.makeText(ShowroomActivity.this, "Login failed, please check your input!", Toast.LENGTH_LONG).show();
                        Log.i(TAG, postStatus.toString(2));
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(ShowroomActivity.this, "Login failed because of a malformed response from server!",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ShowroomActivity.this, "Login failed because of a server error, try again",
                        Toast.LENGTH_LONG).show();
            }
            // Set back to true after every outcome, including server and parse errors.
            DatabaseInstance.refresh = true;
        }
    }

    /**
     * Email login: posts the credentials to the login action while a non-cancelable progress
     * dialog is shown, and clears the current user before the response is read. On action_complete
     * it stores user_data in DatabaseInstance and preferences. Unlike the Facebook task, a refusal
     * leaves any Facebook token untouched.
     */
    class LoginTask extends AsyncTask<Void, Void, JSONObject> {

        ProgressDialog pd;
        private JSONObject jsonPost;

        public LoginTask(JSONObject json) {
            jsonPost = json;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(getParent());
            pd.setCancelable(false);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setTitle("Loading...");
            pd.setMessage("Please wait...");
            pd.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return JSONClient.sendHttpPost("&app_action=login", jsonPost);
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            // The dialog is dismissed before any branch, so it closes whatever the response.
            pd.dismiss();

            DatabaseInstance.userData = null;
            preferences.edit().remove("userData").commit();
            disableFeatures();

            if (jsonResponse != null) {
                try {
                    JSONObject postStatus = jsonResponse.getJSONObject("post_status");
                    boolean actionComplete = postStatus.getBoolean("action_complete");

                    if (actionComplete) {                                   // Success - save user data, remove login view and enable features
                        DatabaseInstance.userData = postStatus.getJSONObject("user_data"); // User data
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("userData", DatabaseInstance.userData.toString());
                        editor.commit();
                        hideKeyBoard();
                        enableFeatures();
                        mainLayout.removeView(loginView);
                        loginView = null;
                        Toast.makeText(ShowroomActivity.this, "Login successful, have fun!", Toast.LENGTH_LONG).show();
                    } else {                                            // Fail - inform user and demand new attempt
                        // A refused login keeps the login panel and its input open for another
                        // attempt.
                        Toast.makeText(ShowroomActivity.this, "Login failed, please check your input!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(ShowroomActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(ShowroomActivity.this, "Login failed because of a malformed response from server!",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ShowroomActivity.this, "Login failed because of a server error, try again",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
