/*
 * Shows media in one screen: a two-entry spinner picks photos or videos, and a list below it holds
 * the items from `DatabaseInstance.galleries` or `DatabaseInstance.podcasts`. The activity runs
 * inside a `TabGroupActivity` parent. `updateInterface` builds the spinner and its listener, and
 * the listener builds the list. `updateInterface` runs on resume once either data set is parsed,
 * and again whenever a "galleriesComplete" broadcast arrives. The two fields `selectedSpinnerItem`
 * and `selectedListItem` remember the current choices and are written to default shared
 * preferences on every pause. A tap opens either a gallery child screen or a podcast screen.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.adapters.GalleriesListAdapter;
import com.velvimex.userapp.lenzerheide.adapters.PodcastListAdapter;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "MediaActivity";
	
	private Spinner mediaSpinner;
	private ListView mediaList;
	
	private SharedPreferences preferences;
	
	/**
	 * Spinner index last built successfully; -1 means none yet. `onItemClick` reads it to choose
	 * between gallery and podcast handling.
	 */
	private int selectedSpinnerItem = -1;
	/**
	 * Position of the last tapped list row, or -1. Each rebuild of the list scrolls back to it.
	 */
	private int selectedListItem = -1;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "onCreate");

		// Inflates through the parent activity, so `getParent()` must be non-null here; the button
		// handlers below also cast it to `TabGroupActivity`.
		LayoutInflater inflater = LayoutInflater.from(getParent());
		View view = inflater.inflate(R.layout.media, null);
		setContentView(view);
		
		TextView headerTitle = (TextView)findViewById(R.id.navbarTitle);
		if(headerTitle != null) {
			headerTitle.setText("Media");
		}
		
		ImageButton ibAboutButton = (ImageButton)findViewById(R.id.aboutButton);
		if(ibAboutButton != null) {
			ibAboutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					aboutButtonClicked(view);
				}
			});
		}

		ImageButton ibInfoButton = (ImageButton)findViewById(R.id.infoButton);
		if(ibInfoButton != null) {
			ibInfoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					infoButtonClicked(view);
				}
			});
		}
		
		// Unlike the header views, the spinner and list are used without null checks, so the
		// layout must contain both ids.
		mediaSpinner = (Spinner)findViewById(R.id.media_spinner);
		mediaList = (ListView)findViewById(R.id.media_list);
		mediaList.setOnItemClickListener(this);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(MediaActivity.this);
		
		// Registered here and unregistered in `onDestroy`, so the receiver stays active while the
		// activity is paused and can rebuild the views then.
		IntentFilter filter = new IntentFilter("galleriesComplete");
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If neither data set is parsed yet, nothing is built and the broadcast receiver builds
		// the interface later.
		if(DatabaseInstance.didParseGalleries || DatabaseInstance.didParsePodcasts)
			updateInterface();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		DatabaseInstance.logHeap(this.getClass());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// `commit` writes synchronously before the views are unbound below.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("selectedListItem", selectedListItem);
		editor.putInt("selectedSpinnerItem", selectedSpinnerItem);
		editor.commit();
		DatabaseInstance.unbindReferences(this, R.id.media_spinner);
		DatabaseInstance.unbindReferences(this, R.id.media_list);
		DatabaseInstance.logHeap(this.getClass());
	}
	
	public void aboutButtonClicked(View v) {
		Log.i(TAG, "aboutButtonClicked");
		
		Intent intent = new Intent(getApplicationContext(), CreditsActivity.class);
		((TabGroupActivity)getParent()).startChildActivity("CreditsActivity", intent);
	}
	
	public void infoButtonClicked(View v) {
		Log.i(TAG, "infoButtonClicked");
		
		Intent intent = new Intent(getParent(), ParkInfoActivity.class);
		((TabGroupActivity)getParent()).startChildActivity("ParkInfoActivity", intent);
	}
	
	private void updateInterface() {
		Log.i(TAG, "updateInterface");
		
		// The entries are fixed: index 0 (Photos) lists galleries, and index 1 (Videos) lists
		// podcasts.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item,  new String[]{"Photos", "Videos"});
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mediaSpinner.setAdapter(arrayAdapter);

		// Restores the stored index and falls back to 0 when it is out of range. For example, a
		// stored 3 with 2 entries selects 0.
		if(selectedSpinnerItem != -1) {
			if(selectedSpinnerItem < arrayAdapter.getCount())
				mediaSpinner.setSelection(selectedSpinnerItem);
			else
				mediaSpinner.setSelection(0);
		}

		mediaSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
				try {
					BaseAdapter adapter = null;
					List<JSONObject> list = new ArrayList<JSONObject>();
					list.clear();

					// Any position other than 0 takes the podcast branch.
					if(position == 0) {

						// When the array is null, `adapter` stays null and `setAdapter(null)`
						// leaves the list empty.
						if(DatabaseInstance.galleries != null) {

							int length = DatabaseInstance.galleries.length();

							for(int i = 0; i < length; i++) {
								// Throws `JSONException` when an element is not an object. The
								// catch below then leaves the old list adapter and
								// `selectedSpinnerItem` unchanged.
								JSONObject gallery = DatabaseInstance.galleries.getJSONObject(i);
								list.add(gallery);
							}
							adapter = new GalleriesListAdapter(MediaActivity.this, list);
							Log.i(TAG, "galleries: " + list.size());
						}
					}
					else {

						if(DatabaseInstance.podcasts != null) {

							int length = DatabaseInstance.podcasts.length();
							Log.i(TAG, "numPodcasts: " + length);
							
							for(int i = 0; i < length; i++) {
								JSONObject podcast = DatabaseInstance.podcasts.getJSONObject(i);
								list.add(podcast);
							}
							adapter = new PodcastListAdapter(MediaActivity.this, list);
							Log.i(TAG, "podcasts: " + list.size());
						}
					}

					mediaList.setAdapter(adapter);

					// always keep track of list selection
					if(selectedListItem != -1) {
						// Same fallback as the spinner. For example, a remembered row 5 in a
						// 3-item list scrolls to 0.
						if(selectedListItem < list.size())
							mediaList.setSelection(selectedListItem);
						else
							mediaList.setSelection(0);
					}

					// Recorded only after the list was built without a JSON error.
					selectedSpinnerItem = position;

				} catch (JSONException ex) {
					Logger.getLogger(MediaActivity.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			public void onNothingSelected(AdapterView<?> av) {
				Log.i(TAG, "nothing selected");
			}
		});
	}
	
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		
		// The cast requires each adapter item to be the `JSONObject` handed to the adapter.
		JSONObject json = (JSONObject)mediaList.getItemAtPosition(position);

		selectedListItem = position;

		// Only 0 means gallery. Every other value, including -1, goes to the podcast branch.
		if(selectedSpinnerItem == 0) { // gallery

			Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
			// Galleries open as a child of the tab group, which receives the item as a JSON
			// string.
			intent.putExtra("gallery", json.toString());
			((TabGroupActivity)getParent()).startChildActivity("GalleryActivity", intent);
		}
		else { // podcast

			try {
				Intent intent = new Intent(this, PodcastActivity.class);
				// throws when the podcast has no embed link, so nothing is started
				json.getString("mpo_embed_code_link");
				// Unlike galleries, podcasts are started with plain `startActivity`, outside the
				// tab group.
				intent.putExtra("podcast", json.toString());
				startActivity(intent);
			} catch (JSONException ex) {
				Logger.getLogger(MediaActivity.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
    /**
     * Created at construction time, so it already exists when `onCreate` registers it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            updateInterface();
        }
    };
}
