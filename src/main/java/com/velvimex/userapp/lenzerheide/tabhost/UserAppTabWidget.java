/*
 * Builds the app's main screen of five tabs, each running an activity group that receives the
 * extras of the intent that launched this activity, and opens on the third tab. On creation it
 * reloads cached user data from the default shared preferences into DatabaseInstance. Each time
 * the activity resumes with DatabaseInstance.refresh set, seven AsyncTasks each post one
 * app_action request through JSONClient. On the UI thread each task stores its section in a
 * DatabaseInstance static field, sets a didParse flag and, for all but podcasts, sends a
 * broadcast. onPause clears every didParse flag.
 */
package com.velvimex.userapp.lenzerheide.tabhost;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.velvimex.userapp.lenzerheide.R;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAppTabWidget extends TabActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        getResources();
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab
        
		
        // Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, InfoTabActivityGroup.class);
		// Copies the launching intent's extras into the tab intent so that each activity group
		// sees the same extras; the other four tabs repeat this.
		intent.putExtras(this.getIntent());
		spec = tabHost.newTabSpec("showroom");
		// Passing the tab widget as parent with attachToRoot false gives the indicator the tab
		// bar's layout params without attaching it, since addTab attaches it later.
		View showroomView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, getTabWidget(), false);
        TextView showroomTxt = (TextView) showroomView.findViewById(R.id.tabTitle);
        showroomTxt.setText("Shrapiq");
        ImageView showroomImg = (ImageView) showroomView.findViewById(R.id.tabIcon);
        showroomImg.setBackgroundResource(R.drawable.ic_tab_showroom);
		spec.setIndicator(showroomView);
		spec.setContent(intent);
	    tabHost.addTab(spec);
		
        // Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, NewsTabActivityGroup.class);
		intent.putExtras(this.getIntent());
		spec = tabHost.newTabSpec("news");
	    View newsView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, getTabWidget(), false);
        TextView newsTxt = (TextView) newsView.findViewById(R.id.tabTitle);
        newsTxt.setText("News");
        ImageView newsImgV = (ImageView) newsView.findViewById(R.id.tabIcon);
        newsImgV.setBackgroundResource(R.drawable.ic_tab_news);
		spec.setIndicator(newsView);
		spec.setContent(intent);
	    tabHost.addTab(spec);
	    
	    
        // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent().setClass(this, StatusTabActivityGroup.class);
	    intent.putExtras(this.getIntent());
	    spec = tabHost.newTabSpec("parkStatus");
	    View parkStatusView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, getTabWidget(), false);
        TextView parkStatusTxt = (TextView) parkStatusView.findViewById(R.id.tabTitle);
        parkStatusTxt.setText("ParkStatus");
        ImageView parkImgV = (ImageView) parkStatusView.findViewById(R.id.tabIcon);
        parkImgV.setBackgroundResource(R.drawable.ic_tab_status);
	    spec.setIndicator(parkStatusView);
	    spec.setContent(intent);
	    tabHost.addTab(spec);
	    
        // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent().setClass(getApplicationContext(), WeatherTabActivityGroup.class);
	    intent.putExtras(this.getIntent());
	    spec = tabHost.newTabSpec("weather");
	    
	    View weatherView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, getTabWidget(), false);
        TextView weatherTxt = (TextView) weatherView.findViewById(R.id.tabTitle);
        weatherTxt.setText("Weather");
        ImageView weatherImgV = (ImageView) weatherView.findViewById(R.id.tabIcon);
        weatherImgV.setBackgroundResource(R.drawable.ic_tab_weather);
	    spec.setIndicator(weatherView);
	    spec.setContent(intent);
	    tabHost.addTab(spec);
	    
	    
        // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent().setClass(this, MediaTabActivityGroup.class);
	    intent.putExtras(this.getIntent());
	    spec = tabHost.newTabSpec("media");
	    
	    View mediaView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_indicator, getTabWidget(), false);
        TextView mediaTxt = (TextView) mediaView.findViewById(R.id.tabTitle);
        mediaTxt.setText("Media");
        ImageView mediaImgV = (ImageView) mediaView.findViewById(R.id.tabIcon);
        mediaImgV.setBackgroundResource(R.drawable.ic_tab_media);
	    spec.setIndicator(mediaView);
	    spec.setContent(intent);
	    tabHost.addTab(spec);
	    
	    // Tabs are indexed in the order they were added, so index 2 is the "parkStatus" tab, and
	    // the screen opens there.
	    tabHost.setCurrentTab(2);
	    
	    
	    
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Removing gridPosition on every creation means no stored position survives into a new
		// instance of this screen.
		preferences.edit().remove("gridPosition").commit();
		// A missing key skips parsing. A malformed cached string is only logged, and
		// DatabaseInstance.userData keeps whatever value it already had.
		String userDataString = preferences.getString("userData", null);
		if (userDataString != null) {
			try {
				DatabaseInstance.userData = new JSONObject(userDataString);
			} catch (JSONException ex) {
				Logger.getLogger(UserAppTabWidget.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("tabwidget","onResume");
		// This class never resets refresh, so while it stays true every resume starts a new set of
		// seven downloads.
		if (DatabaseInstance.refresh) {
			new DownloadParkInfoJSON().execute();
			new DownloadParkStatusJSON().execute();
			new DownloadNewsJSON().execute();
			new DownloadWeatherJSON().execute();
			new DownloadGalleriesJSON().execute();
			new DownloadPodcastsJSON().execute();
			new DownloadShowroomJSON().execute();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i("tabwidget","onPause");
		// After a pause, consumers see every section as unparsed until the tasks started by the
		// next onResume set their flags again; if refresh is false, the flags stay false.
		DatabaseInstance.didParseGalleries = false;
		DatabaseInstance.didParseNews = false;
		DatabaseInstance.didParseObstacles = false;
		DatabaseInstance.didParsePark = false;
		DatabaseInstance.didParsePodcasts = false;
		DatabaseInstance.didParseWeather = false;
		DatabaseInstance.didParseShowroom = false;
	}
	
	/**
	 * Fetches the showroom overview and the user data embedded in it, and keeps the cached user
	 * data in preferences in step with the response.
	 */
	class DownloadShowroomJSON extends AsyncTask<Void, Void, JSONObject> {
		
		SharedPreferences preferences;
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground, so preferences is set
			// before onPostExecute or logoutFacebook can use it.
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			DatabaseInstance.didParseShowroom = false;
			JSONObject object = JSONClient.sendHttpPost("&app_action=showroom_overview");
			return object;
		}

		protected void onPostExecute(JSONObject object) {
			Log.i("JSON Download","showroom complete");
			// A null result clears the cached user data and gridPosition and sends no broadcast.
			// If the object lacks "user_data", getJSONObject throws, and the same data is cleared.
			// The showroom is still stored, the flag is still set and the broadcast still goes
			// out.
			if (object != null) {
				DatabaseInstance.showroom = object;
				try {
					DatabaseInstance.userData = object.getJSONObject("user_data");
					// Persisting the user data lets onCreate restore it on the next launch before
					// this download completes.
					preferences.edit().putString("userData", DatabaseInstance.userData.toString()).commit();
				} catch (JSONException ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					preferences.edit().remove("userData").remove("gridPosition").commit();
					DatabaseInstance.userData = null;
				}
				DatabaseInstance.didParseShowroom = true;
				sendBroadcast(new Intent("showroomComplete"));
			} else {
				preferences.edit().remove("userData").remove("gridPosition").commit();
				DatabaseInstance.userData = null;
			}
		}
		
		/**
		 * Clears the stored access token and expiry from preferences and from DatabaseInstance,
		 * then asks the Facebook SDK to log out on its own thread. All five listener callbacks are
		 * empty, so neither success nor failure has any further effect.
		 */
		private void logoutFacebook() {
			preferences.edit().remove("access_token").remove("access_expires").commit();
			DatabaseInstance.userData = null;
			DatabaseInstance.fbAccessExpires = 0;
			DatabaseInstance.fbAccessToken = null;
			AsyncFacebookRunner fbThread = new AsyncFacebookRunner(DatabaseInstance.facebook);
			fbThread.logout(getApplicationContext(), new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onComplete(String response, Object state) {

				}

				@Override
				public void onIOException(IOException e, Object state) {

				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e,
						Object state) {

				}

				@Override
				public void onMalformedURLException(MalformedURLException e,
						Object state) {

				}

				@Override
				public void onFacebookError(FacebookError e, Object state) {

				}

			});
		}
	}

	/**
	 * Unlike the other tasks it sends no broadcast, so consumers learn of completion only through
	 * DatabaseInstance.didParsePodcasts.
	 */
	class DownloadPodcastsJSON extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			DatabaseInstance.didParsePodcasts = false;
			JSONObject object = JSONClient
					.sendHttpPost("&app_action=podcasts");
			return object;
		}

		protected void onPostExecute(final JSONObject object) {
			Log.i("JSON Download","podcasts complete");
			// A null result or a missing "podcasts" key leaves the previous array in place and the
			// flag false.
			if (object != null && object.has("podcasts")) {
				try {
					DatabaseInstance.podcasts = object.getJSONArray("podcasts");
					DatabaseInstance.didParsePodcasts = true;
				} catch (JSONException ex) {
					Logger.getLogger(UserAppTabWidget.class.getName()).log(
							Level.SEVERE, null, ex);
				}

			}
		}
	}

	/**
	 * Same pattern as the podcasts task, but it broadcasts "galleriesComplete" once the array is
	 * stored.
	 */
	class DownloadGalleriesJSON extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			DatabaseInstance.didParseGalleries = false;
			JSONObject object = JSONClient.sendHttpPost("&app_action=galleries");
			return object;
		}

		protected void onPostExecute(JSONObject object) {
			Log.i("JSON Download","galleries complete");
			if (object != null && object.has("galleries")) {
				try {
					DatabaseInstance.galleries = object.getJSONArray("galleries");
					DatabaseInstance.didParseGalleries = true;
					sendBroadcast(new Intent("galleriesComplete"));
				} catch (JSONException ex) {
					Logger.getLogger(UserAppTabWidget.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}

	}

	/**
	 * The "weather" entry is read as a single JSON object, not an array, so an array there raises
	 * JSONException and the flag stays false.
	 */
	class DownloadWeatherJSON extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			DatabaseInstance.didParseWeather = false;
			JSONObject object = JSONClient.sendHttpPost("&app_action=weather");
			return object;
		}

		protected void onPostExecute(JSONObject object) {
			Log.i("JSON Download","weather complete");
			if (object != null && object.has("weather")) {
				try {
					DatabaseInstance.weather = object.getJSONObject("weather");
					DatabaseInstance.didParseWeather = true;
					sendBroadcast(new Intent("weatherComplete"));
				} catch (JSONException ex) {
					Logger.getLogger(UserAppTabWidget.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}

	}

	class DownloadNewsJSON extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			DatabaseInstance.didParseNews = false;
			JSONObject object = JSONClient.sendHttpPost("&app_action=news");
			return object;
		}

		protected void onPostExecute(JSONObject object) {
			Log.i("JSON Download","news complete");
			if (object != null && object.has("news")) {
				try {
					DatabaseInstance.news = object.getJSONArray("news");
					DatabaseInstance.didParseNews = true;
					sendBroadcast(new Intent("newsComplete"));
				} catch (JSONException ex) {
					Logger.getLogger(UserAppTabWidget.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}

	}

	class DownloadParkStatusJSON extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// The flag for this task is didParseObstacles, set only when the park carries an
			// obstacle list.
			DatabaseInstance.didParseObstacles = false;
			JSONObject object = JSONClient.sendHttpPost("&app_action=status");
			return object;
		}

		protected void onPostExecute(JSONObject object) {
			Log.i("JSON Download","park status complete");
			if (object != null && object.has("park")) {
				try {
					JSONObject park = object.getJSONObject("park");
					// Without "obstacle_list" nothing is stored and no broadcast is sent, even if
					// "park" is present.
					if (park.has("obstacle_list")) {
						DatabaseInstance.obstacles = park.getJSONArray("obstacle_list");
						// "image_path" is read from the top-level object, not from "park". If it
						// is missing, getString throws after obstacles was already assigned, so
						// the new array is in place while the flag stays false.
						DatabaseInstance.BASE_IMAGE_URL = object.getString("image_path");
						DatabaseInstance.didParseObstacles = true;
						// "park_types" is optional; without it parkAreas keeps its previous value.
						if (park.has("park_types"))
							DatabaseInstance.parkAreas = park.getJSONArray("park_types");
						sendBroadcast(new Intent("obstaclesComplete"));
					}
				} catch (JSONException ex) {
					Logger.getLogger(UserAppTabWidget.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}

	}

	class DownloadParkInfoJSON extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			DatabaseInstance.didParsePark = false;
			JSONObject object = JSONClient.sendHttpPost("&app_action=info");
			return object;
		}

		protected void onPostExecute(JSONObject object) {
			Log.i("JSON Download","park info complete");
			if (object != null && object.has("park")) {
				try {
					DatabaseInstance.park = object.getJSONObject("park");
					// The park info task also writes BASE_IMAGE_URL, so whichever of the two park
					// tasks finishes last sets the value. As above, a missing "image_path" leaves
					// park assigned but didParsePark false.
					DatabaseInstance.BASE_IMAGE_URL = object.getString("image_path");
					DatabaseInstance.didParsePark = true;
					sendBroadcast(new Intent("parkComplete"));
				} catch (JSONException ex) {
					Logger.getLogger(UserAppTabWidget.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}

	}

}
