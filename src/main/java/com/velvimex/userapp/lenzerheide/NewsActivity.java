/*
 * Lists news or events from `DatabaseInstance.news` under a two-entry spinner. An item is shown
 * when its integer field "mne_news_is_event" equals the spinner position. `updateInterface` builds
 * the spinner and its listener. It runs on resume once news is parsed, and again on each
 * "newsComplete" broadcast. The chosen spinner index and tapped row are kept in fields and written
 * to default shared preferences on pause. The tapped row is also kept in the instance-state
 * bundle. A tap opens `NewsDetailActivity` as a child of the `TabGroupActivity` parent.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.adapters.NewsListAdapter;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "NewsActivity";
	
	private Spinner newsSpinner;
	private ListView newsList;
	
	private SharedPreferences preferences;
	
	private int selectedSpinnerItem = -1;
	private int selectedListItem = -1;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Only the list position comes back from the bundle, so `selectedSpinnerItem` starts again
		// at -1 after re-creation.
		if(icicle != null) {
			selectedListItem = icicle.getInt("selectedListItem");
		}
				
		LayoutInflater inflater = LayoutInflater.from(getParent());
		View view = inflater.inflate(R.layout.news, null);
		setContentView(view);
		
		TextView headerTitle = (TextView)findViewById(R.id.navbarTitle);
		if(headerTitle != null) {
			headerTitle.setText("News");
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
		
		newsSpinner = (Spinner)findViewById(R.id.news_spinner);
		newsList = (ListView)findViewById(R.id.news_list);
		newsList.setOnItemClickListener(this);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(NewsActivity.this);
		
		IntentFilter filter = new IntentFilter("newsComplete");
		// Paired with `unregisterReceiver` in `onDestroy`, so broadcasts are handled for the whole
		// lifetime of the activity, paused or not.
		registerReceiver(receiver, filter);
	}
	
	public void onResume() {
		super.onResume();

		// Before parsing finishes, the list stays empty until the "newsComplete" broadcast calls
		// `updateInterface`.
		if(DatabaseInstance.didParseNews)
			updateInterface();
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		DatabaseInstance.logHeap(this.getClass());
	}
	
	public void onPause() {
		super.onPause();
		
		// Both values are stored under the same keys that `MediaActivity` uses.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("selectedListItem", selectedListItem);
		editor.putInt("selectedSpinnerItem", selectedSpinnerItem);
		editor.commit();
		
		DatabaseInstance.unbindReferences(this, R.id.news_list);
		DatabaseInstance.unbindReferences(this, R.id.news_spinner);
		DatabaseInstance.logHeap(this.getClass());
	}
	
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putInt("selectedListItem", selectedListItem); 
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
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item,  new String[]{"News", "Events"});
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		newsSpinner.setAdapter(arrayAdapter);

		// A stored index past the two entries falls back to 0.
		if(selectedSpinnerItem != -1) {
			if(selectedSpinnerItem < arrayAdapter.getCount())
				newsSpinner.setSelection(selectedSpinnerItem);
			else
				newsSpinner.setSelection(0);
		}

		newsSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
				
				try {
					List<JSONObject> list = new ArrayList<JSONObject>();
					// spinner index 0 lists news, 1 lists events
					String typeId = "mne_news_is_event";
					// `DatabaseInstance.news` must be non-null here; this method runs only after
					// `didParseNews` or the completion broadcast.
					int length = DatabaseInstance.news.length();
					
					for(int i = 0; i < length; i++) {
						JSONObject json = DatabaseInstance.news.getJSONObject(i);
						// The flag must equal 0 or 1 to match a spinner entry; an item whose flag
						// is 2 appears under neither. A missing or non-numeric flag throws, which
						// aborts the whole rebuild and keeps the previous adapter.
						if(json.getInt(typeId) == position) {
							list.add(json);
						}
					}
					
					Log.i(TAG, "news item size: " + list.size());

					NewsListAdapter adapter = new NewsListAdapter(NewsActivity.this, list);
					newsList.setAdapter(adapter);

					// always keep track of list selection
					if(selectedListItem != -1) {
						// For example, a remembered row 7 when only 4 events match scrolls to 0.
						if(selectedListItem < list.size())
							newsList.setSelection(selectedListItem);
						else
							newsList.setSelection(0);
					}

					selectedSpinnerItem = position;

				} catch (JSONException ex) {
					Logger.getLogger(NewsActivity.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.i(TAG, "nothing selected");
			}
		});
	}
	
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {

		// The cast requires `NewsListAdapter` items to be the `JSONObject`s passed to it.
		JSONObject json = (JSONObject)newsList.getItemAtPosition(position);

		selectedListItem = position;

		// The item travels as a JSON string and is parsed again by `NewsDetailActivity`.
		Intent intent = new Intent(this, NewsDetailActivity.class);
		intent.putExtra("news", json.toString());
		((TabGroupActivity)getParent()).startChildActivity("NewsDetailActivity", intent);
	}
	
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            updateInterface();
        }
    };
}
