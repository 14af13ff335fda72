/*
 * Displays a three-day forecast read from the static DatabaseInstance.weather JSON, from its
 * today, weather_day_1 and weather_day_2 objects. Views are looked up once in onCreate, and
 * updateInterface fills them. It runs on resume when didParseWeather is already set, and on each
 * "weatherComplete" broadcast, so the screen fills whether the data arrives before or after it is
 * shown. The navbar buttons push credits or park info as children of the hosting TabGroupActivity.
 * onDestroy unregisters the receiver and unbinds each view.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherActivity extends Activity {
	private static final String TAG = "WeatherActivity";
	private TextView tvTodayDate;
	private TextView tvTodayStatus;
	private TextView tvTodayTemperature;
	private TextView tvTodaySnowInfo;
	private ImageView ivTodayImage;

	private TextView tvTomorrowDate;
	private TextView tvTomorrowStatus;
	private TextView tvTomorrowTemperature;
	private ImageView ivTomorrowImage;

	private TextView tvNextDate;
	private TextView tvNextStatus;
	private TextView tvNextTemperature;
	private ImageView ivNextImage;

	/**
	 * onReceive of a receiver registered without a handler runs on the main thread, so
	 * updateInterface can touch views directly; it does not check didParseWeather because the
	 * broadcast follows the data being stored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateInterface();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.weather);

		// Navbar views may be absent from the layout; a missing title or about button is logged,
		// and a missing info button is skipped silently.
		TextView title = (TextView) findViewById(R.id.navbarTitle);
		if (title != null) {
			title.setText("Weather");
		} else {
			Log.i(TAG, "titlebar null?");
		}

		ImageButton aboutButton = (ImageButton) findViewById(R.id.aboutButton);
		if (aboutButton != null) {
			aboutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					aboutButtonClicked(v);
				}
			});
		} else {
			Log.i(TAG, "aboutButton null?");
		}
		ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
		if (infoButton != null) {
			infoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					infoButtonClicked(v);
				}
			});
		}

		// These fields must be assigned before updateInterface runs, since it dereferences them
		// without null checks.
		tvTodayDate = (TextView) findViewById(R.id.weather_tv_today_date);
		tvTodayStatus = (TextView) findViewById(R.id.weather_tv_today_status);
		tvTodayTemperature = (TextView) findViewById(R.id.weather_tv_today_temperature);
		tvTodaySnowInfo = (TextView) findViewById(R.id.weather_tv_today_snowinfo);
		ivTodayImage = (ImageView) findViewById(R.id.weather_iv_today_image);

		tvTomorrowDate = (TextView) findViewById(R.id.weather_tv_tomorrow_date);
		tvTomorrowStatus = (TextView) findViewById(R.id.weather_tv_tomorrow_status);
		tvTomorrowTemperature = (TextView) findViewById(R.id.weather_tv_tomorrow_temperature);
		ivTomorrowImage = (ImageView) findViewById(R.id.weather_iv_tomorrow_image);

		tvNextDate = (TextView) findViewById(R.id.weather_tv_next_date);
		tvNextStatus = (TextView) findViewById(R.id.weather_tv_next_status);
		tvNextTemperature = (TextView) findViewById(R.id.weather_tv_next_temperature);
		ivNextImage = (ImageView) findViewById(R.id.weather_iv_next_image);
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		registerReceiver(receiver, new IntentFilter("weatherComplete"));

	}

	@Override
	public void onResume() {
		super.onResume();
		// Without the flag the data is not there yet and the screen waits for the broadcast
		// instead; updateInterface would otherwise read DatabaseInstance.weather unguarded.
		if (DatabaseInstance.didParseWeather)
			updateInterface();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// One call per view id, including the three layouts and the *_temperature_text views,
		// which this class never keeps as fields.
		DatabaseInstance
				.unbindReferences(this, R.id.weather_iv_next_image);
		DatabaseInstance
				.unbindReferences(this, R.id.weather_iv_today_image);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_iv_tomorrow_image);
		DatabaseInstance
				.unbindReferences(this, R.id.weather_next_layout);
		DatabaseInstance
				.unbindReferences(this, R.id.weather_today_layout);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tomorrow_layout);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_next_date);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_next_status);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_next_temperature);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_next_temperature_text);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_today_date);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_today_status);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_today_temperature);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_today_temperature_text);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_tomorrow_date);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_tomorrow_status);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_tomorrow_temperature);
		DatabaseInstance.unbindReferences(this,
				R.id.weather_tv_tomorrow_temperature_text);
		// Logs heap use for this class after the cleanup above.
		DatabaseInstance.logHeap(this.getClass());
	}

	@Override
	public void onPause() {
		super.onPause();
		
		DatabaseInstance.logHeap(this.getClass());
	}

	/**
	 * Requires running inside a TabGroupActivity; any other parent makes the cast fail.
	 */
	public void aboutButtonClicked(View v) {
		Log.i(TAG, "aboutButtonClicked");
		Intent intent = new Intent(this.getApplicationContext(),
				CreditsActivity.class);
		((TabGroupActivity) this.getParent()).startChildActivity(
				"CreditsActivity", intent);
	}

	public void infoButtonClicked(View v) {
		Log.i(TAG, "infoButtonClicked");
		// Unlike the about button, this intent is built with the parent activity as its context.
		Intent intent = new Intent(this.getParent(), ParkInfoActivity.class);
		((TabGroupActivity) this.getParent()).startChildActivity(
				"ParkInfoActivity", intent);
	}

	/**
	 * The three sections are filled in order. Any JSON or reflection error aborts the rest. For
	 * example, if weather_today lacks today_status, the today date is already set, but the status,
	 * temperature, image and both later days keep their previous contents.
	 */
	private void updateInterface() {
		try {
			Log.i(TAG, "updateInterface");
			// Symbol numbers are mapped to drawables by field name through reflection:
			// today_symbol 3 becomes R.drawable.weather_3, and a number with no such drawable
			// throws NoSuchFieldException, caught below.
			Class res = R.drawable.class;
			int weatherId;
			Field field;
			int drawableId;
			Bitmap weatherImage;
			if (DatabaseInstance.weather.has("weather_today")) {
				JSONObject weatherToday = DatabaseInstance.weather
						.getJSONObject("weather_today");
				if (weatherToday.has("today_time")) {
					String todayTime = weatherToday.getString("today_time");
					tvTodayDate.setText("TODAY, " + todayTime);
				} else {
					tvTodayDate.setText("TODAY");
				}
				String todayStatus = weatherToday.getString("today_status");
				tvTodayStatus.setText(todayStatus);
				String todayTemperature = weatherToday
						.getString("today_temperature");
				String todayTemperatureUnit = weatherToday
						.getString("today_temperature_unit");
				tvTodayTemperature.setText(todayTemperature + "\u00b0 "
						+ todayTemperatureUnit);
				weatherId = weatherToday.getInt("today_symbol");
				field = res.getField("weather_" + weatherId);
				drawableId = field.getInt(null);
				weatherImage = BitmapFactory.decodeResource(getResources(),
						drawableId);
				ivTodayImage.setImageBitmap(null);
				ivTodayImage.setImageBitmap(weatherImage);
				// Both snow keys are needed; valley "10" and mountain "80" give "Snow 10 - 80cm".
				if (weatherToday.has("today_snow_valley")
						&& weatherToday.has("today_snow_mountain")) {
					String snowInfo = "Snow "
							+ weatherToday.getString("today_snow_valley")
							+ " - "
							+ weatherToday.getString("today_snow_mountain")
							+ "cm";
					tvTodaySnowInfo.setText(snowInfo);
				} else {

					tvTodaySnowInfo.setText("No snow data!");
				}
			} else {
				// This branch does not touch tvTodaySnowInfo, which keeps whatever it showed
				// before.
				ivTodayImage.setImageBitmap(null);
				tvTodayStatus.setText("No data!");
				tvTodayDate.setText("No data!");
				tvTodayTemperature.setText("No data!");
			}
			if (DatabaseInstance.weather.has("weather_day_1")) {
				JSONObject weatherTomorrow = DatabaseInstance.weather
						.getJSONObject("weather_day_1");
				// The following days use day_N_ key prefixes instead of today_, and their day
				// label is shown as given, without a prefix.
				String tomorrowDay = weatherTomorrow.getString("day_1_day");
				tvTomorrowDate.setText(tomorrowDay);
				String tomorrowStatus = weatherTomorrow.getString("day_1_status");
				tvTomorrowStatus.setText(tomorrowStatus);
				String tomorrowTemperature = weatherTomorrow
						.getString("day_1_temperature");
				String tomorrowTemperatureUnit = weatherTomorrow
						.getString("day_1_temperature_unit");
				tvTomorrowTemperature.setText(tomorrowTemperature + "\u00b0 "
						+ tomorrowTemperatureUnit);
				weatherId = weatherTomorrow.getInt("day_1_symbol");
				field = res.getField("weather_" + weatherId);
				drawableId = field.getInt(null);
				weatherImage = BitmapFactory.decodeResource(getResources(),
						drawableId);
				ivTomorrowImage.setImageBitmap(weatherImage);
			} else {
				ivTomorrowImage.setImageBitmap(null);
				tvTomorrowDate.setText("No data!");
				tvTomorrowStatus.setText("No data!");
				tvTomorrowTemperature.setText("No data!");
			}
			if (DatabaseInstance.weather.has("weather_day_2")) {
				JSONObject weatherNext = DatabaseInstance.weather
						.getJSONObject("weather_day_2");
				String nextDay = weatherNext.getString("day_2_day");
				tvNextDate.setText(nextDay);
				String nextStatus = weatherNext.getString("day_2_status");
				tvNextStatus.setText(nextStatus);
				String nextTemperature = weatherNext
						.getString("day_2_temperature");
				String nextTemperatureUnit = weatherNext
						.getString("day_2_temperature_unit");
				tvNextTemperature.setText(nextTemperature + "\u00b0 "
						+ nextTemperatureUnit);
				weatherId = weatherNext.getInt("day_2_symbol");
				field = res.getField("weather_" + weatherId);
				drawableId = field.getInt(null);
				weatherImage = BitmapFactory.decodeResource(getResources(),
						drawableId);
				ivNextImage.setImageBitmap(weatherImage);
			} else {
				ivNextImage.setImageBitmap(null);
				tvNextDate.setText("No data!");
				tvNextStatus.setText("No data!");
				tvNextTemperature.setText("No data!");
			}
		} catch (IllegalAccessException ex) {
			Logger.getLogger(WeatherActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IllegalArgumentException ex) {
			Logger.getLogger(WeatherActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (NoSuchFieldException ex) {
			Logger.getLogger(WeatherActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (SecurityException ex) {
			Logger.getLogger(WeatherActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (JSONException ex) {
			Logger.getLogger(WeatherActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}
}
