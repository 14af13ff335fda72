/*
 * Shows a splash screen for three seconds and then replaces itself with the tab widget. In
 * parallel it checks Google Play services and, when they are available, obtains a GCM registration
 * id. A cached id is reused only if it was stored under the current app versionCode; otherwise a
 * background task registers again and saves the result. The id and the device's ANDROID_ID are
 * copied into static DatabaseInstance fields for other screens. The nested download tasks each
 * post one app_action to JSONClient and clear a didParse flag first. On success they store their
 * part of the reply in DatabaseInstance, set the flag, and all but the podcasts task send a named
 * broadcast.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.UserAppTabWidget;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	/**
	 * Application context set in onCreate; getRegistrationId, registerInBackground and the
	 * background task read it, so onCreate must run first.
	 */
	private Context context;
	/**
	 * Stays null unless Play services are available; the background task creates it itself if it
	 * is still null.
	 */
	private GoogleCloudMessaging gcm = null;
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String TAG = SplashActivity.class.getName();
	/**
	 * Either the valid cached id or the freshly registered one; an empty string means no usable
	 * id.
	 */
	private String registrationId;
	private SharedPreferences preferences;
	/**
	 * Preference key for the versionCode the id was saved under; a different current versionCode
	 * invalidates the stored id.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_DEVICE_ID = "device_id";
	private String deviceId;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);
		context = getApplicationContext();
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(context);
			registrationId = getRegistrationId(context);
			// getRegistrationId returns "" both for a missing id and for one saved under another
			// app version, so both cases re-register.
			if (registrationId.length() == 0) {
				registerInBackground();
			}
		}
		// Plain thread rather than a UI-thread callback; it only waits and then hands over to the
		// tab widget.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					sleep(3000);
				} catch (InterruptedException ex) {
					Logger.getLogger(SplashActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				} finally {
					// Being in finally, an interrupted sleep still leads on to the tab widget;
					// finishing the splash keeps Back from returning to it.
					finish();
					startActivity(new Intent(getApplicationContext(),
							UserAppTabWidget.class));
				}
			}
		};
		t.start();
	}

	/**
	 * gcm.register blocks on the network, so it runs in an AsyncTask; on IOException nothing is
	 * stored, and the next launch finds no id and tries again.
	 */
	private void registerInBackground() {
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					registrationId = gcm.register(SENDER_ID);
					DatabaseInstance.registrationId = registrationId;
					deviceId = Settings.Secure.getString(
							context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					DatabaseInstance.deviceId = deviceId;
					// Persists the new id with the current versionCode so the next launch can
					// reuse it.
					storeRegistrationId(context, registrationId);
				} catch (IOException ex) {
					Logger.getLogger(SplashActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				}
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Publishes the stored id and ANDROID_ID to DatabaseInstance before validating. For example,
	 * an id saved at versionCode 3 read by versionCode 4 logs "App version changed" and returns
	 * "", while DatabaseInstance still holds the old id until registration replaces it.
	 */
	private String getRegistrationId(Context context) {
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		DatabaseInstance.registrationId = registrationId;
		DatabaseInstance.deviceId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Integer.MIN_VALUE as the default makes a stored id without a saved version count as a
		// mismatch for any ordinary versionCode.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * The GCM keys live in the app's default preferences file, not in a dedicated one.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Reads this package's own versionCode; NameNotFoundException for the app's own package is
	 * rethrown unchecked.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Writes id, ANDROID_ID and versionCode in one synchronous commit, which is acceptable here
	 * because the caller runs in the background.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putString(PROPERTY_DEVICE_ID, deviceId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Returns false both when a resolution dialog is shown and when the device is unsupported and
	 * the activity finishes; onCreate still starts the delay thread afterwards.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 123)
						.show();
			} else {
				Log.i("splash", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * doInBackground clears the flag before the request, so readers see "not ready" while it runs.
	 * onPostExecute runs on the UI thread. A null reply or one without "podcasts" leaves the flag
	 * false, and no broadcast is sent for podcasts.
	 */
	class DownloadPodcastsJSON extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... unused) {
			DatabaseInstance.didParsePodcasts = false;
			JSONObject jsonResponse = JSONClient
					.sendHttpPost("&app_action=podcasts");
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResponse) {
			Log.i("JSON Download", "podcasts complete");
			if (jsonResponse != null && jsonResponse.has("podcasts")) {
				try {
					DatabaseInstance.podcasts = jsonResponse
							.getJSONArray("podcasts");
					DatabaseInstance.didParsePodcasts = true;
				} catch (JSONException ex) {
					Logger.getLogger(SplashActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Both "park" and "image_path" are required. If image_path is missing, getString throws after
	 * park is already assigned, so the flag stays false and "parkComplete" is not sent.
	 */
	class DownloadParkInfoJSON extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... unused) {
			DatabaseInstance.didParsePark = false;
			JSONObject jsonResponse = JSONClient
					.sendHttpPost("&app_action=info");
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResponse) {
			Log.i("JSON Download", "park info complete");
			if (jsonResponse != null && jsonResponse.has("park")) {
				try {
					DatabaseInstance.park = jsonResponse
							.getJSONObject("park");
					DatabaseInstance.BASE_IMAGE_URL = jsonResponse
							.getString("image_path");
					DatabaseInstance.didParsePark = true;
					// Implicit broadcast matched by action string; listeners register an
					// IntentFilter with the same name.
					sendBroadcast(new Intent("parkComplete"));
				} catch (JSONException ex) {
					Logger.getLogger(SplashActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Success needs park.obstacle_list. A park object without it changes nothing and sends no
	 * broadcast. This task also overwrites BASE_IMAGE_URL, as the park info task does.
	 */
	class DownloadParkStatusJSON extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... unused) {
			DatabaseInstance.didParseObstacles = false;
			JSONObject jsonResponse = JSONClient
					.sendHttpPost("&app_action=status");
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResponse) {
			Log.i("JSON Download", "park status complete");
			if (jsonResponse != null && jsonResponse.has("park")) {
				try {
					JSONObject park = jsonResponse.getJSONObject("park");
					if (park.has("obstacle_list")) {
						DatabaseInstance.obstacles = park
								.getJSONArray("obstacle_list");
						DatabaseInstance.BASE_IMAGE_URL = jsonResponse
								.getString("image_path");

						DatabaseInstance.didParseObstacles = true;
						sendBroadcast(new Intent("obstaclesComplete"));
					}
				} catch (JSONException ex) {
					Logger.getLogger(SplashActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}
	}

	class DownloadNewsJSON extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... unused) {
			DatabaseInstance.didParseNews = false;
			JSONObject jsonResponse = JSONClient.sendHttpPost("&app_action=news");
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResponse) {
			Log.i("JSON Download", "news complete");
			if (jsonResponse != null && jsonResponse.has("news")) {
				try {
					DatabaseInstance.news = jsonResponse.getJSONArray("news");
					DatabaseInstance.didParseNews = true;
					sendBroadcast(new Intent("newsComplete"));
				} catch (JSONException ex) {
					Logger.getLogger(SplashActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * "weatherComplete" is the action WeatherActivity registers for; its onResume also checks
	 * didParseWeather for data that arrived earlier.
	 */
	class DownloadWeatherJSON extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... unused) {
			DatabaseInstance.didParseWeather = false;
			JSONObject jsonResponse = JSONClient
					.sendHttpPost("&app_action=weather");
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResponse) {
			Log.i("JSON Download", "weather complete");
			if (jsonResponse != null && jsonResponse.has("weather")) {
				try {
					DatabaseInstance.weather = jsonResponse
							.getJSONObject("weather");
					DatabaseInstance.didParseWeather = true;
					sendBroadcast(new Intent("weatherComplete"));
				} catch (JSONException ex) {
					Logger.getLogger(SplashActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}
	}

	class DownloadGalleriesJSON extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... unused) {
			DatabaseInstance.didParseGalleries = false;
			JSONObject jsonResponse = JSONClient
					.sendHttpPost("&app_action=galleries");
			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject jsonResponse) {
			Log.i("JSON Download", "galleries complete");
			if (jsonResponse != null && jsonResponse.has("galleries")) {
				try {
					DatabaseInstance.galleries = jsonResponse
							.getJSONArray("galleries");
					DatabaseInstance.didParseGalleries = true;
					sendBroadcast(new Intent("galleriesComplete"));
				} catch (JSONException ex) {
					Logger.getLogger(SplashActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("splash", "onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the splash layout's references through DatabaseInstance when the activity goes
		// away.
		DatabaseInstance.unbindReferences(this, R.layout.splash);
	}
}
