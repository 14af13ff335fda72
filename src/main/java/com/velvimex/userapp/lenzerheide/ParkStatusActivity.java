/*
 * Shows a park's current state (open or closed, obstacle counts, opening hours, latest photo and
 * status text) and a list of obstacles filtered by category and area, all read from static JSON
 * held in DatabaseInstance. The data arrives in two halves. The broadcasts "parkComplete" and
 * "obstaclesComplete", or the parse flags checked in onResume, call updateStatusInterface and
 * updateObstaclesInterface respectively. The obstacle half builds two spinners whose selection
 * listeners share the selected category and area names, rebuild the list from both, then resize it
 * with updateListViewHeight, which also restores the saved scroll position. Navigation runs
 * through the hosting TabGroupActivity, so the activity must be started as its child.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.adapters.ObstacleListAdapter;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child screen of a TabGroupActivity tab; every getParent() cast below assumes that host, and any
 * other parent makes those casts throw ClassCastException. The activity is also the list's item
 * click listener, so taps on obstacle rows arrive in onItemClick.
 */
public class ParkStatusActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = "ParkStatusActivity";
    private Spinner obstacleSpinner;
    private Spinner areaSpinner;
    /**
     * Spinner positions use -1 for "nothing chosen yet", which makes updateObstaclesInterface
     * leave that spinner at its default; position 0 is always the "all" entry.
     */
    private int selectedObstacleSpinnerItem = -1;
    private int selectedAreaSpinnerItem = -1;
    /**
     * Lowercased category title or "all". Together with selectedAreaName it is read by both
     * spinner listeners, so choosing in one spinner still filters by the other spinner's current
     * choice.
     */
    private String selectedCategoryName = "all";
    private String selectedAreaName = "all";
    /**
     * Position of the last tapped obstacle row, re-selected whenever the filtered list is rebuilt;
     * -1 means there is no row to restore.
     */
    private int selectedListItem = -1;
    private ListView obstacleList;
    private SharedPreferences preferences;
    private ScrollView scrollView;
    private ImageView ivHills;
    private ImageView ivParkStatus;
    private TextView tvParkStatus;
    private TextView tvObstacleStatus;
    private TextView tvOpeningHours;
    private ImageButton ibLatestPic;
    private Button btStatusMessage;
    private TextView tvStatusTime;


    /**
     * Inflates the park status layout, binds the views and their click
     * handlers and registers the receivers for park and obstacle data.
     *
     * @param icicle
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Bundle.getInt yields 0 when the key is absent, so a bundle without this entry restores
        // the first row rather than none.
        if (icicle != null) { 
            this.selectedListItem = icicle.getInt("selectedListItem");
        }
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Inflated through the parent's inflater, so getParent() must already be set when onCreate
        // runs.
        LayoutInflater inflater = LayoutInflater.from(this.getParent());
        View v = inflater.inflate(R.layout.parkstatus, null);
        this.setContentView(v);

        TextView title = (TextView) findViewById(R.id.navbarTitle);
        if (title != null) {
            title.setText("Parkstatus");
        }
        
        ImageButton aboutButton = (ImageButton) this.findViewById(R.id.aboutButton);
        if (aboutButton != null) {
            aboutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    aboutButtonClicked(v);
                }
            });
        }

        ImageButton infoButton = (ImageButton) this.findViewById(R.id.infoButton);
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    infoButtonClicked(v);
                }
            });            
        }

        this.scrollView = (ScrollView) findViewById(R.id.parkstatus_scrollview);
        ivParkStatus = (ImageView) findViewById(R.id.parkstatus_iv_status);
        tvParkStatus = (TextView) findViewById(R.id.parkstatus_tv_status);
        tvObstacleStatus = (TextView) findViewById(R.id.parkstatus_tv_obstaclestatus);
        tvOpeningHours = (TextView) findViewById(R.id.parkstatus_tv_openinghours);
        ivHills = (ImageView) findViewById(R.id.parkstatus_iv_hills);
        tvStatusTime = (TextView) findViewById(R.id.parkstatus_tv_latestpic_status_time);
        btStatusMessage = (Button) findViewById(R.id.parkstatus_bt_latestpic_status_msg);
        // Opens the full status text; unlike the navbar views above, this button is not
        // null-checked and must exist in the layout.
        btStatusMessage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.i(TAG, "msgButton clicked");
                TabGroupActivity parent = (TabGroupActivity) getParent();
                // The text passed on is the button's label, which updateStatusInterface sets with
                // surrounding quote marks, so the receiving screen gets those quotes as well.
                String msg = (String) btStatusMessage.getText();
                Intent intent = new Intent(ParkStatusActivity.this, StatusTextActivity.class);
                intent.putExtra("statusMsg", msg);
                parent.startChildActivity("StatusTextActivity", intent);
            }
        });
        ibLatestPic = (ImageButton) findViewById(R.id.parkstatus_ib_latestpic);
        ibLatestPic.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    Log.i(TAG, "imageButton clicked");
                    Intent intent = new Intent(ParkStatusActivity.this, ImageActivity.class);
                    // Opens the full-size media path, whereas updateStatusInterface loads the
                    // thumbnail path of the same JSON object; a missing key is only logged and no
                    // screen opens.
                    String imageUrlString = DatabaseInstance.park.getJSONObject("image__qpa_latest_pic").getString("image__qpa_latest_pic_media_path");        
                    intent.putExtra("urlString", imageUrlString);
                    ParkStatusActivity.this.startActivity(intent);
                } catch (JSONException ex) {
                    Logger.getLogger(ParkStatusActivity.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        this.obstacleSpinner = (Spinner) this.findViewById(R.id.parkstatus_obstacle_spinner);
        this.areaSpinner = (Spinner) this.findViewById(R.id.parkstatus_area_spinner);
        this.obstacleList = (ListView) this.findViewById(R.id.parkstatus_obstacle_list);
        // onItemClick casts the clicked item to JSONObject, so the adapters set on this list must
        // hold JSONObjects.
        this.obstacleList.setOnItemClickListener(this);
        
        // The receiver fields are initialized when the activity object is constructed, before
        // onCreate runs, so they are non-null here. Each stays registered until onDestroy and
        // refreshes one half of the screen when its broadcast arrives.
        registerReceiver(statusReceiver, new IntentFilter("parkComplete"));
        registerReceiver(obstacleReceiver, new IntentFilter("obstaclesComplete"));
    }

    /**
     * Refreshes the interface with any data that has already been parsed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // maybe data was already retrieved
        if (DatabaseInstance.didParsePark) {
            this.updateStatusInterface();
        }
        
        // The two halves refresh independently, so the park status can show while the obstacle
        // list is still empty, or the reverse. Running on every resume also re-creates both
        // spinner adapters and their listeners.
        if (DatabaseInstance.didParseObstacles) {
            this.updateObstaclesInterface();
        }
    }

    /**
     * Unregisters the receivers and releases the view references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Mirrors the two registrations in onCreate, so both receivers stay bound for the
        // activity's whole lifetime, including while it is paused.
        unregisterReceiver(statusReceiver);
        unregisterReceiver(obstacleReceiver);
        
        // One call per view id of the layout, made only after both receivers are unregistered so
        // no broadcast can update these views meanwhile.
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_bt_latestpic_status_msg);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_ib_latestpic);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_iv_hills);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_iv_status);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_latestpic_bg);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_obstacle_list);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_obstacle_spinner);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_status_bg);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_tv_latestpic_status_time);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_tv_latestpic_text);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_tv_obstaclestatus);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_tv_openinghours);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_tv_openinghours_text);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_tv_parkstatus_text);
        DatabaseInstance.unbindReferences(this, R.id.parkstatus_tv_status);

        DatabaseInstance.logHeap(this.getClass());
    }

    /**
     * Saves the current selections and scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save last selected obstacle listitem
        SharedPreferences.Editor editor = this.preferences.edit();
        // Written to the default shared preferences, not to the bundle. commit() writes
        // synchronously before pause returns. updateListViewHeight scrolls back to "scrollY" (it
        // reads "scrollX" too, but a ScrollView only scrolls vertically).
        editor.putInt("selectedListItem", this.selectedListItem);
        editor.putInt("selectedObstacleSpinnerItem", this.selectedObstacleSpinnerItem);
        editor.putInt("selectedAreaSpinnerItem", this.selectedAreaSpinnerItem);
        editor.putInt("scrollY", this.scrollView.getScrollY());
        editor.putInt("scrollX", this.scrollView.getScrollX());
        editor.commit();

        DatabaseInstance.logHeap(this.getClass());
    }

    /**
     * Starts the credits screen inside the current tab through the host rather than as a separate
     * activity.
     */
    public void aboutButtonClicked(View v) {
        Log.i(TAG, "aboutButtonClicked");
        Intent intent = new Intent(this.getApplicationContext(), CreditsActivity.class);
        ((TabGroupActivity) this.getParent()).startChildActivity("CreditsActivity", intent);
    }

    public void infoButtonClicked(View v) {
        Log.i(TAG, "infoButtonClicked");
        // Uses the parent as the Intent context, whereas aboutButtonClicked uses the application
        // context; in both cases the host's startChildActivity launches the screen under the given
        // key.
        Intent intent = new Intent(this.getParent(),ParkInfoActivity.class);
        ((TabGroupActivity) this.getParent()).startChildActivity("ParkInfoActivity", intent);
    }
    
    /**
     * Fires on the "parkComplete" broadcast and redraws the status half; a receiver registered
     * this way runs on the main thread, so it may touch views directly.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ParkStatusActivity.this.updateStatusInterface();
        }
    };
    
    /**
     * Counterpart for "obstaclesComplete"; it rebuilds both spinners, and their listeners rebuild
     * the list.
     */
    private BroadcastReceiver obstacleReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ParkStatusActivity.this.updateObstaclesInterface();
        }
    };

    /**
     * Fills the status header from DatabaseInstance.park. A null park is treated as a failed
     * fetch: an error dialog is shown and no view changes. A missing or mistyped key stops the
     * update at that point, keeps the views already set and logs the exception.
     */
    private void updateStatusInterface() {
        if (DatabaseInstance.park == null) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ParkStatusActivity.this);
            alertDialog.setTitle("Connection error");
            alertDialog.setMessage("A network error occured while fetching data, check your internet connection and restart the app!");
            alertDialog.setNeutralButton("close", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = alertDialog.create();                    
            alert.show();            
            return;
        }

        try {
            // Only the integer 1 counts as open; 0 or 2, for example, both show "closed" with the
            // closed colour and image.
            if (DatabaseInstance.park.getInt("qpa_is_open") == 1) {
                this.tvParkStatus.setText("open");
                tvParkStatus.setTextColor(Color.rgb(149, 193, 13));
                ivParkStatus.setImageResource(R.drawable.open_dark);
            } else {
                this.tvParkStatus.setText("closed");
                tvParkStatus.setTextColor(Color.rgb(193, 13, 13));
                ivParkStatus.setImageResource(R.drawable.closed_dark);
            }

            String obstacleCount;
            String obstacleOpenCount;
            obstacleCount = DatabaseInstance.park.getString("obstacle_count");
            obstacleOpenCount = DatabaseInstance.park.getString("obstacle_open_count");
            // Built from the two count strings as given, e.g. obstacle_open_count "7" and
            // obstacle_count "12" yield "7 of 12 obstacles available".
            this.tvObstacleStatus.setText(obstacleOpenCount + " of " + obstacleCount + " obstacles available");

            String openingHours;
            // Joins the two times as plain strings, e.g. "09:00" and "18:00" become "09:00 -
            // 18:00"; they are neither parsed nor checked.
            openingHours = DatabaseInstance.park.getString("qpa_open_from") + " - " + DatabaseInstance.park.getString("qpa_open_till");
            this.tvOpeningHours.setText(openingHours);

            // Everything from the picture to the status message depends on this key; without it
            // the thumbnail, time and message button keep whatever they showed before.
            if (DatabaseInstance.park.has("image__qpa_latest_pic")) {
                JSONObject latestPicJSON = DatabaseInstance.park.getJSONObject("image__qpa_latest_pic");

                String imageUrlString = latestPicJSON.getString("image__qpa_latest_pic_media_path_thumb");
                // bind image to ImageButton Object, try to load from cache, if no avail call async task
                Bitmap bm = DatabaseInstance.categoryImageCache.get(imageUrlString);
                if (bm != null) {
                    ibLatestPic.setImageBitmap(bm);
                    ibLatestPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    // On a cache miss the load is handed to AsyncBitmapTask with the image button
                    // as its target; the second argument is passed exactly as given.
                    new AsyncBitmapTask(ibLatestPic).execute(new String [] {imageUrlString, "1"});
                }

                String latestPicTime = latestPicJSON.getString("image__qpa_latest_pic_media_upload_date");
                // Date and time come from separate fields and are joined by one space.
                latestPicTime += " " + latestPicJSON.getString("image__qpa_latest_pic_media_upload_date_time");
                tvStatusTime.setText(latestPicTime);

                String latestMsg = DatabaseInstance.park.getString("qpa_status_text");
                // INVISIBLE rather than GONE keeps the button's space in the layout, so the
                // surrounding views do not shift when the message is empty.
                if (latestMsg.equals("")) {
                    btStatusMessage.setVisibility(View.INVISIBLE);
                }
                else {
                    btStatusMessage.setVisibility(View.VISIBLE);
                    btStatusMessage.setText("\"" + latestMsg + "\"");
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(ParkStatusActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Rebuilds the area spinner when area data exists, then the category spinner, restores their
     * saved positions and installs their selection listeners. The obstacle list itself is filled
     * only inside those listeners, so it appears once a spinner reports its selection.
     */
    private void updateObstaclesInterface() {

        // A null parkAreas is handled as a park without areas. The area spinner is then hidden and
        // gets no adapter, and selectedAreaName keeps its current value, "all" unless set earlier.
        if (DatabaseInstance.parkAreas != null) {
            final int numAreas = DatabaseInstance.parkAreas.length();
            if (numAreas > 0) {
                this.areaSpinner.setVisibility(View.VISIBLE);
                // Below 1 covers both -1 (none chosen yet) and 0 ("all"), which show the
                // unfiltered background; any real category shows the selected background.
                if (this.selectedObstacleSpinnerItem < 1) {
                    this.obstacleSpinner.setBackgroundResource(R.drawable.parkstatus_spinner_obstacle_filter);
                }
                else {
                    this.obstacleSpinner.setBackgroundResource(R.drawable.parkstatus_spinner_filter_selected);
                }
            } else {
                this.areaSpinner.setVisibility(View.INVISIBLE);
            }

            // Index 0 is "all", so area k of parkAreas sits at spinner position k + 1. An entry
            // without qpt_title is logged and skipped, which moves every later area up one
            // position.
            ArrayList<String> areas = new ArrayList<String>(numAreas);
            areas.add("all");
            for (int i = 0; i < numAreas; ++i) {
                try {
                    areas.add(DatabaseInstance.parkAreas.getJSONObject(i).getString("qpt_title"));
                } catch (JSONException ex) {
                    Logger.getLogger(ParkStatusActivity.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            ArrayAdapter areaAdapter = new ArrayAdapter<String>(this.getParent(), android.R.layout.simple_spinner_item, areas);
            areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.areaSpinner.setAdapter(areaAdapter);
            // The list holds numAreas + 1 entries, so positions up to numAreas are valid: with 3
            // areas, a saved 3 is restored and a saved 4 falls back to "all".
            if (this.selectedAreaSpinnerItem != -1) {
                if (this.selectedAreaSpinnerItem <= numAreas) {
                    this.areaSpinner.setSelection(this.selectedAreaSpinnerItem);
                    this.areaSpinner.setBackgroundResource(R.drawable.parkstatus_spinner_filter_selected);
                }
                else {
                    this.areaSpinner.setSelection(0);
                    this.areaSpinner.setBackgroundResource(R.drawable.parkstatus_spinner_area_filter);
                }
            }


            // Keeps an obstacle when its lowercased category matches the selected category and its
            // area matches the selected area, where "all" matches anything. Areas are compared
            // exactly. An obstacle without qpt_title gets "all", as in the category listener.
            this.areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> av, View view, int index, long id) {

                    // The chosen title is kept as shown, not lowercased, because the filter below
                    // compares it exactly with each obstacle's qpt_title.
                    ParkStatusActivity.this.selectedAreaName = ((String) ParkStatusActivity.this.areaSpinner.getAdapter().getItem(index));

                    // Position 0 is the "all" entry, which shows the plain area background.
                    if (index == 0) {
                        areaSpinner.setBackgroundResource(R.drawable.parkstatus_spinner_area_filter);
                    } else {
                        areaSpinner.setBackgroundResource(R.drawable.parkstatus_spinner_filter_selected);
                    }

                    // Filters the full obstacle array afresh on each selection; an exception on
                    // one obstacle skips only that obstacle.
                    ArrayList<JSONObject> obstaclesList = new ArrayList<JSONObject>();
                    final int numObstacles = DatabaseInstance.obstacles.length();
                    for (int i = 0; i < numObstacles; i++) {
                        try {
                            JSONObject obstacle = DatabaseInstance.obstacles.getJSONObject(i);
                            String categoryName = obstacle.getString("qob_title").toLowerCase();
                            String areaName = obstacle.optString("qpt_title", "all");
                            if ((categoryName.equals(ParkStatusActivity.this.selectedCategoryName) || ParkStatusActivity.this.selectedCategoryName.equals("all")) &&
                                    (areaName.equals(ParkStatusActivity.this.selectedAreaName) || ParkStatusActivity.this.selectedAreaName.equals("all"))) {
                                obstaclesList.add(obstacle);
                            }
                        } catch (JSONException ex) {
                            Logger.getLogger(ParkStatusActivity.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    ObstacleListAdapter adapter = new ObstacleListAdapter(ParkStatusActivity.this, obstaclesList);
                    ParkStatusActivity.this.obstacleList.setAdapter(adapter);

                    // maybe select saved item
                    if (ParkStatusActivity.this.selectedListItem != -1) {
                        // A saved row beyond the filtered list, e.g. row 5 when only 3 obstacles
                        // match, selects the first row instead.
                        if (ParkStatusActivity.this.selectedListItem < obstaclesList.size()) {
                            ParkStatusActivity.this.obstacleList.setSelection(ParkStatusActivity.this.selectedListItem);
                        } else {
                            ParkStatusActivity.this.obstacleList.setSelection(0);
                        }
                    }
                    // Stored only after the list is rebuilt; onPause writes it to the preferences.
                    ParkStatusActivity.this.selectedAreaSpinnerItem = index;
                    // Called after every adapter change because the list sits inside the
                    // ScrollView and its height is set from its row count.
                    updateListViewHeight();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        else {
            // Without areas the category spinner gets a different background. Its listener then
            // makes no background changes, because the area spinner has no adapter.
            this.areaSpinner.setVisibility(View.INVISIBLE);
            this.obstacleSpinner.setBackgroundResource(R.drawable.parkstatus_obstacle_spinner);
        }

        // LinkedHashSet keeps first-seen order and drops repeats after lowercasing: titles
        // "Kicker", "kicker", "Rail" give "all", "kicker", "rail".
        Set<String> obstacleTypes = new LinkedHashSet<String>();
        obstacleTypes.add("all");
        final int numObstacles = DatabaseInstance.obstacles.length();
        for (int i = 0; i < numObstacles; i++) {
            try {
                obstacleTypes.add(DatabaseInstance.obstacles.getJSONObject(i).getString("qob_title").toLowerCase());
            } catch (JSONException ex) {
                Logger.getLogger(ParkStatusActivity.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(this.getParent(), android.R.layout.simple_spinner_item, new ArrayList<String>(obstacleTypes));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.obstacleSpinner.setAdapter(adapter);
        // The size check counts the "all" entry, so with 3 entries positions 0 to 2 are restored
        // and anything higher falls back to 0.
        if (this.selectedObstacleSpinnerItem != -1) {
            if (this.selectedObstacleSpinnerItem < obstacleTypes.size()) {
                this.obstacleSpinner.setSelection(this.selectedObstacleSpinnerItem);
            }
            else {
                this.obstacleSpinner.setSelection(0);
            }
        }
        this.obstacleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> av, View view, int index, long id) {
                // Unlike the area listener, this try wraps the whole rebuild. A JSONException on
                // any obstacle ends the call before the adapter, selectedObstacleSpinnerItem and
                // the list height are updated.
                try {
                    ParkStatusActivity.this.selectedCategoryName = ((String) ParkStatusActivity.this.obstacleSpinner.getAdapter().getItem(index));

                    // The area spinner has an adapter only when area data exists; otherwise the
                    // background set in the no-area branch stays.
                    if (ParkStatusActivity.this.areaSpinner.getAdapter() != null) {
                        if (index == 0) {
                            obstacleSpinner.setBackgroundResource(R.drawable.parkstatus_spinner_obstacle_filter);
                        } else {
                            obstacleSpinner.setBackgroundResource(R.drawable.parkstatus_spinner_filter_selected);
                        }
                    }

                    ArrayList<JSONObject> obstaclesList = new ArrayList<JSONObject>();
                    final int numObstacles = DatabaseInstance.obstacles.length();
                    // Same filter as the area listener, using has() and getString instead of
                    // optString, so a missing qpt_title also counts as "all" here.
                    for (int i = 0; i < numObstacles; i++) {
                        JSONObject obstacle = DatabaseInstance.obstacles.getJSONObject(i);
                        String categoryName = obstacle.getString("qob_title").toLowerCase();
                        String areaName = "all";
                        if (obstacle.has("qpt_title")) {
                            areaName = obstacle.getString("qpt_title");
                        }

                        if ((categoryName.equals(ParkStatusActivity.this.selectedCategoryName) || ParkStatusActivity.this.selectedCategoryName.equals("all")) &&
                                (areaName.equals(ParkStatusActivity.this.selectedAreaName) || ParkStatusActivity.this.selectedAreaName.equals("all"))) {
                            obstaclesList.add(obstacle);                            
                        }                        
                    }

                    ObstacleListAdapter adapter = new ObstacleListAdapter(ParkStatusActivity.this, obstaclesList);
                    ParkStatusActivity.this.obstacleList.setAdapter(adapter);

                    if (ParkStatusActivity.this.selectedListItem != -1) {
                        if (ParkStatusActivity.this.selectedListItem < obstaclesList.size()) {
                            ParkStatusActivity.this.obstacleList.setSelection(ParkStatusActivity.this.selectedListItem);
                        } else {
                            ParkStatusActivity.this.obstacleList.setSelection(0);
                        }
                    }
                    // Stored after the rebuild; on the next refresh updateObstaclesInterface
                    // compares it with 1 to pick the spinner background.
                    ParkStatusActivity.this.selectedObstacleSpinnerItem = index;
                    updateListViewHeight();
                } catch (JSONException ex) {
                    Logger.getLogger(ParkStatusActivity.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "nothing selected");
            }
        });  
    }

    /**
     * Records the tapped position so a later rebuild can re-select it, then opens that obstacle's
     * detail screen inside the tab.
     */
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        this.selectedListItem = position;
        // The position refers to the current filtered adapter, not to DatabaseInstance.obstacles,
        // and the cast relies on that adapter holding JSONObjects.
        JSONObject obstacle = (JSONObject) this.obstacleList.getItemAtPosition(position);
        Intent intent = new Intent(this.getApplicationContext(), ObstacleDetailActivity.class);
        // The obstacle is passed as its JSON text, so the detail screen receives a string to parse
        // rather than the shared object.
        intent.putExtra("obstacle", obstacle.toString());
        ((TabGroupActivity) this.getParent()).startChildActivity("ObstacleDetailActivity", intent);
    }

    /**
     * Gives the ListView an explicit height so that it shows all its rows inside the ScrollView,
     * then scrolls back to the offset saved in onPause. The height assumes every row is as tall as
     * the first one.
     */
    private void updateListViewHeight() {
        ListAdapter listAdapter = this.obstacleList.getAdapter();
        int rows = listAdapter.getCount();
        // With no rows, both the height and the scroll position are left unchanged, so an empty
        // filter result keeps the previous list height.
        if (rows == 0) {
            return;
        }

        View v = listAdapter.getView(0, null, this.obstacleList);
        // Both measure specs of 0 mean UNSPECIFIED with no size, so the row reports its natural
        // height.
        v.measure(0, 0);
        final int rowHeight = v.getMeasuredHeight();

        if (rowHeight != 0) {
            Log.i(TAG, "rowheight: " + rowHeight);
        }
        final int dividerHeight = this.obstacleList.getDividerHeight();
        // For example, 5 rows of 60 px with 2 px dividers give (2 + 60) * 5 = 310 px.
        final int height = (dividerHeight + rowHeight) * rows;

        // fit ListView inside ScrollView
        ViewGroup.LayoutParams params = this.obstacleList.getLayoutParams();
        params.height = height;
        this.obstacleList.setLayoutParams(params);

        this.obstacleList.requestLayout();

        // Read from the preferences written by onPause, so the restored offset is the one from the
        // last pause, not the current scroll position.
        final int scrollY = this.preferences.getInt("scrollY", 0);
        this.preferences.getInt("scrollX", 0);
        Log.i(TAG, "scrolling to y: " + scrollY);
        // Posted so the scroll runs after the layout pass requested above. Scrolling at once would
        // use the old content height, and the offset could be clamped to it.
        this.scrollView.post(new Runnable() {

            public void run() {
                ParkStatusActivity.this.scrollView.scrollTo(0, scrollY);
            }
        });

    }
}
