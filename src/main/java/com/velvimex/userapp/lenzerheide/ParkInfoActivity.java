/*
 * Builds the park information screen from the shared DatabaseInstance.park and
 * DatabaseInstance.weather objects. updateInterface fills a banner, four image buttons, an HTML
 * summary in a WebView and a grid of obstacle categories. It runs from onResume when
 * DatabaseInstance.didParsePark is already set, and again whenever a "parkComplete" broadcast
 * arrives. The receiver is registered in onCreate and unregistered in onDestroy. Image buttons
 * load bitmaps from categoryImageCache or through AsyncBitmapTask, and their clicks open
 * ImageActivity or WebActivity with a "urlString" extra. When an image is missing, the bitmap it
 * replaces is taken out of the cache and recycled.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.adapters.SetupOverviewAdapter;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkInfoActivity extends Activity {

	private static final String TAG = "ParkInfoActivity";

	private ImageButton ibBanner;
	private ImageButton ibFirst;
	private ImageButton ibSecond;
	private ImageButton ibThird;
	private ImageButton ibFourth;
	private WebView webView;
	private RelativeLayout rlSetupOverview;
	private GridView gvSetup;
	/**
	 * Any broadcast with action "parkComplete" refills the whole interface. It lives from onCreate
	 * to onDestroy, so updateInterface can also run while the activity is paused.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Log.i(TAG, "onReceive");
			updateInterface();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.parkinfo);

		TextView title = (TextView) findViewById(R.id.navbarTitle);
		if (title != null) {
			title.setText("Parkinfo");
		}

		ImageButton info = (ImageButton) findViewById(R.id.infoButton);
		if (info != null) {
			info.setVisibility(View.INVISIBLE);
		}

		ImageButton about = (ImageButton) findViewById(R.id.aboutButton);
		if (about != null) {
			about.setVisibility(View.INVISIBLE);
		}

		// set ImageButton onClickListener
		ibBanner = (ImageButton) findViewById(R.id.parkinfo_ib_banner);
		// The click handlers are attached in code. Each one only forwards to a private method,
		// which rereads DatabaseInstance.park at click time.
		ibBanner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bannerButtonClicked();
			}
		});

		// set ImageButton onClickListener
		ibFirst = (ImageButton) findViewById(R.id.parkinfo_ib_first);
		ibFirst.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				firstButtonClicked();
			}
		});

		// set ImageButton onClickListener
		ibSecond = (ImageButton) findViewById(R.id.parkinfo_ib_second);
		ibSecond.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				secondButtonClicked();
			}
		});

		// set ImageButton onClickListener
		ibThird = (ImageButton) findViewById(R.id.parkinfo_ib_third);
		ibThird.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				thirdButtonClicked();
			}
		});

		// set ImageButton onClickListener
		ibFourth = (ImageButton) findViewById(R.id.parkinfo_ib_fourth);
		ibFourth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				fourthButtonClicked();
			}
		});

		// webview
		webView = (WebView) findViewById(R.id.parkinfo_webview);

		// setup overview
		rlSetupOverview = (RelativeLayout) findViewById(R.id.parkinfo_setupoverview_bg);

		gvSetup = (GridView) findViewById(R.id.parkinfo_setup_gridview);

		// register receiver for parkComplete to update interface
		registerReceiver(receiver, new IntentFilter("parkComplete"));

	}

	@Override
	public void onResume() {
		super.onResume();

		// With the receiver, this covers both orders of events. If the park was parsed before the
		// activity resumes, this call fills the screen. If it is parsed later, the broadcast does.
		// When both happen, updateInterface simply runs twice.
		if (DatabaseInstance.didParsePark) {
			updateInterface();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Must stay paired with registerReceiver in onCreate. Unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		unregisterReceiver(receiver);

		DatabaseInstance.unbindReferences(this, R.id.parkinfo_ib_banner);
		DatabaseInstance.unbindReferences(this, R.id.parkinfo_ib_first);
		DatabaseInstance.unbindReferences(this, R.id.parkinfo_ib_fourth);
		DatabaseInstance.unbindReferences(this, R.id.parkinfo_ib_second);
		DatabaseInstance.unbindReferences(this, R.id.parkinfo_ib_third);
		// parkinfo_moviestrip_bg is only released here. No other method in this class looks it up.
		DatabaseInstance.unbindReferences(this,
				R.id.parkinfo_moviestrip_bg);
		DatabaseInstance.unbindReferences(this, R.id.parkinfo_setup_gridview);
		DatabaseInstance.unbindReferences(this, R.id.parkinfo_webview);

		DatabaseInstance.logHeap(this.getClass());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only logs the heap. Unlike onDestroy, it releases no views.
		DatabaseInstance.logHeap(this.getClass());
	}

	/**
	 * Sections run in a fixed order: banner, the four image buttons, the WebView summary, then the
	 * category grid. They share one try block, so a missing key stops every later section. For
	 * example, a park without "qpa_title" keeps its images but leaves the grid without a new
	 * adapter.
	 */
	private void updateInterface() {

		// fills the interface with content from the park and weather
		// JSONObjects
		try {

			// get banner image
			String banner = null;
			// Promotions take precedence over the logo, and only promotion "1" is read. If
			// "promotions" exists but has no image, banner stays null and the logo is never tried,
			// so the button is hidden. A promotions object without key "1" throws and ends the
			// update.
			if (DatabaseInstance.park.has("promotions")) {
				JSONObject promotions = DatabaseInstance.park
						.getJSONObject("promotions");
				JSONObject promotion = promotions.getJSONObject("1");
				if (promotion.has("image__promotion_image_1")) {
					JSONObject image = promotion
							.getJSONObject("image__promotion_image_1");
					if (image
							.has("image__promotion_image_1_media_path_thumb")) {
						banner = image
								.getString("image__promotion_image_1_media_path_thumb");
						String link = promotion.getString("qpr_link");
						// The tag holds the URL that bannerButtonClicked reads when the banner is
						// tapped.
						ibBanner.setTag(link);
					}
				}
			} else if (DatabaseInstance.park.has("image__qpa_logo")) {
				JSONObject image = DatabaseInstance.park
						.getJSONObject("image__qpa_logo");
				if (image.has("image__qpa_logo_media_path_thumb")) {
					banner = image
							.getString("image__qpa_logo_media_path_thumb");
					// set tag to partner homepage which will be opened in
					// WebActivity on button click
					String homepage = DatabaseInstance.park
							.getString("qpa_homepage");
					ibBanner.setTag(homepage);
				}
			}
			if (banner != null) {
				ibBanner.setVisibility(View.VISIBLE);
				// The image URL is the cache key. A hit is shown directly, and a miss starts
				// AsyncBitmapTask with the extra argument "1".
				Bitmap bm = DatabaseInstance.categoryImageCache.get(banner);
				if (bm != null) {
					ibBanner.setImageBitmap(bm);
				} else {
					AsyncBitmapTask task = new AsyncBitmapTask(ibBanner);
					task.execute(banner, "1");
				}
			} else {
				// With no banner image, the bitmap currently shown leaves the image cache and is
				// recycled before the button is hidden. The cast assumes the drawable is a
				// BitmapDrawable.
				BitmapDrawable bd = (BitmapDrawable) ibBanner.getDrawable();
				if (bd != null) {
					Bitmap b = bd.getBitmap();
					if (b != null) {
						DatabaseInstance.categoryImageCache.values().remove(b);
						b.recycle();
					}
				}
				ibBanner.setVisibility(View.INVISIBLE);
			}

			// get image for first button
			if (DatabaseInstance.park.has("image__qpa_image_1")) {
				JSONObject image = DatabaseInstance.park
						.getJSONObject("image__qpa_image_1");
				String imageUrlString = image
						.getString("image__qpa_image_1_media_path_thumb");
				Bitmap bm = DatabaseInstance.categoryImageCache
						.get(imageUrlString);
				if (bm != null) {
					ibFirst.setImageBitmap(bm);
					ibFirst.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					AsyncBitmapTask task = new AsyncBitmapTask(ibFirst);
					task.execute(imageUrlString, "1", "2");
				}
			} else {
				// Same release as for the banner, except the button stays visible with no image. A
				// tap then reaches firstButtonClicked, where getJSONObject throws and the
				// exception is only logged.
				BitmapDrawable bd = (BitmapDrawable) ibFirst.getDrawable();
				if (bd != null) {
					Bitmap b = bd.getBitmap();
					if (b != null) {
						DatabaseInstance.categoryImageCache.values().remove(b);
						b.recycle();
					}
				}
				ibFirst.setImageBitmap(null);
			}

			// get image for second button
			if (DatabaseInstance.park.has("image__qpa_image_2")) {
				JSONObject image = DatabaseInstance.park
						.getJSONObject("image__qpa_image_2");
				String imageUrlString = image
						.getString("image__qpa_image_2_media_path_thumb");
				Bitmap bm = DatabaseInstance.categoryImageCache
						.get(imageUrlString);
				if (bm != null) {
					ibSecond.setImageBitmap(bm);
					ibSecond.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					AsyncBitmapTask task = new AsyncBitmapTask(ibSecond);
					task.execute(imageUrlString, "1", "2");
				}
			} else {
				BitmapDrawable bd = (BitmapDrawable) ibSecond.getDrawable();
				if (bd != null) {
					Bitmap b = bd.getBitmap();
					if (b != null) {
						DatabaseInstance.categoryImageCache.values().remove(b);
						b.recycle();
					}
				}
				ibSecond.setImageBitmap(null);
			}

			// get image for third button
			if (DatabaseInstance.park.has("image__qpa_image_3")) {
				JSONObject image = DatabaseInstance.park
						.getJSONObject("image__qpa_image_3");
				String imageUrlString = image
						.getString("image__qpa_image_3_media_path_thumb");
				Bitmap bm = DatabaseInstance.categoryImageCache
						.get(imageUrlString);
				if (bm != null) {
					ibThird.setImageBitmap(bm);
					ibThird.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					AsyncBitmapTask task = new AsyncBitmapTask(ibThird);
					task.execute(imageUrlString, "1", "2");
				}
			} else {
				BitmapDrawable bd = (BitmapDrawable) ibThird.getDrawable();
				if (bd != null) {
					Bitmap b = bd.getBitmap();
					if (b != null) {
						DatabaseInstance.categoryImageCache.values().remove(b);
						b.recycle();
					}
				}
				ibThird.setImageBitmap(null);
			}

			// get image for fourth button
			if (DatabaseInstance.park.has("image__qpa_image_4")) {
				JSONObject image = DatabaseInstance.park
						.getJSONObject("image__qpa_image_4");
				String imageUrlString = image
						.getString("image__qpa_image_4_media_path_thumb");
				Bitmap bm = DatabaseInstance.categoryImageCache
						.get(imageUrlString);
				if (bm != null) {
					ibFourth.setImageBitmap(bm);
					ibFourth.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					AsyncBitmapTask task = new AsyncBitmapTask(ibFourth);
					task.execute(imageUrlString, "1", "2");
				}
			} else {
				BitmapDrawable bd = (BitmapDrawable) ibFourth.getDrawable();
				if (bd != null) {
					Bitmap b = bd.getBitmap();
					if (b != null) {
						DatabaseInstance.categoryImageCache.values().remove(b);
						b.recycle();
					}
				}
				ibFourth.setImageBitmap(null);
			}

			// webview content
			if (webView == null) {
				webView = (WebView) findViewById(R.id.parkinfo_webview);
			}
			if (webView != null) {

				WebSettings settings;
				// Any exception from getSettings or setDefaultTextEncodingName returns from
				// updateInterface entirely, so the category grid below is not rebuilt either.
				try {
					settings = webView.getSettings();
				} catch (Exception e) {
					return;
				}
				if (settings != null) {
					try {
						settings.setDefaultTextEncodingName("utf-8");
					} catch (Exception e) {
						return;
					}

					String title = DatabaseInstance.park.getString("qpa_title");
					String length = DatabaseInstance.park
							.getString("qpa_length");
					String height = DatabaseInstance.park
							.getString("qpa_sea_height");
					String size = DatabaseInstance.park
							.getString("qpa_park_size");
					String desc = DatabaseInstance.park
							.getString("qpa_description");
					// Default text when weather data is absent or null. It is replaced only when
					// "weather_today" exists.
					String snow = "No snow info!";
					if (DatabaseInstance.weather != null
							&& DatabaseInstance.weather.has("weather_today")) {
						JSONObject today = DatabaseInstance.weather
								.getJSONObject("weather_today");
						// For example, valley "30" and mountain "120" give "30cm valley - 120cm
						// mountain". If "weather_today" exists but lacks either key, the
						// JSONException ends the update.
						snow = today.getString("today_snow_valley") + "cm valley - "
								+ today.getString("today_snow_mountain")
								+ "cm mountain";
					}
					String tickets = "No ticket info!";
					if (DatabaseInstance.park.has("bergfex_region_data")) {
						JSONObject bergfex = DatabaseInstance.park
								.getJSONObject("bergfex_region_data");
						String currency = bergfex.getString("price_currency");
						// The currency is appended without a space. One-day "45", five-day "180"
						// and currency "EUR" give "45EUR" and "180EUR" inside the bold labels.
						tickets = "<b>Ticket 1 day:</b> "
								+ bergfex.getString("price_one_day")
								+ currency
								+ " / <b>Ticket 5 days:</b> "
								+ bergfex.getString("price_five_days")
								+ currency;
					}

					// html for the park info
					String html = "<html>"
							+ "<head>"
							+ "<style type=\"text/css\"> span { color:#3b444e; } span.title { font-size:16pt; font-weight:bold; color:#313840; text-align:left;} p.parkData { font-size:10pt; text-align:left; color:#3b444e; } body { background-color:transparent; }</style>"
							+ "</head>"
							+ "<body>"
							+ "<div id=\"content\" align=\"left\">"
							+ "<span class=\"title\">" + title + "</span>"
							+ "<p class=\"parkData\"><b>Length:</b> " + length
							+ "m / <b>Sea Level:</b> " + height
							+ "m / <b>Size:</b> " + size + "</p>"
							+ "<p class=\"parkData\"><b>Snow info:</b> " + snow
							+ "</p>" + "<p class=\"parkData\">" + tickets
							+ "</p>" + "<span>" + desc + "</span>" + "</div>"
							+ "</body></html>";

					// The page is built entirely from the park strings and loaded with a null base
					// URL. The transparent background lets the layout behind show through.
					webView.loadDataWithBaseURL(null, html, "text/html", "utf-8",
							null);
					webView.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			// get categories of this park to generate SetupOverviewAdapter
			List<JSONObject> cats = new ArrayList<JSONObject>();
			JSONObject catsJson = DatabaseInstance.park
					.getJSONObject("obstacle_categories");
			// Categories are added in the order keys() returns them. Every value must be a JSON
			// object, otherwise getJSONObject throws and the grid keeps its previous adapter.
			Iterator i = catsJson.keys();
			while (i.hasNext()) {
				String key = i.next().toString();
				JSONObject cat = catsJson.getJSONObject(key);
				cats.add(cat);
			}

			SetupOverviewAdapter adapter = new SetupOverviewAdapter(this, cats);

			gvSetup.setAdapter(adapter);

			// The grid only displays the categories. It takes neither clicks nor focus.
			gvSetup.setClickable(false);
			gvSetup.setFocusable(false);

		} catch (JSONException ex) {
			Logger.getLogger(ParkInfoActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	private void bannerButtonClicked() {
		// The tag is null if updateInterface never set a banner link. That null is passed on
		// unchanged as the "urlString" extra.
		String urlString = (String) ibBanner.getTag();
		Intent intent = new Intent(getApplicationContext(), WebActivity.class);
		intent.putExtra("urlString", urlString);
		startActivity(intent);
	}

	/**
	 * Reads the full media path at click time, not the thumbnail shown on the button. If
	 * "image__qpa_image_1" is absent, the JSONException is logged and nothing opens.
	 */
	private void firstButtonClicked() {
		try {
			Log.i(TAG, "first clicked");
			JSONObject image = DatabaseInstance.park
					.getJSONObject("image__qpa_image_1");
			String imageUrlString = image
					.getString("image__qpa_image_1_media_path");

			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("urlString", imageUrlString);
			startActivity(intent);
		} catch (JSONException ex) {
			Logger.getLogger(ParkInfoActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	private void secondButtonClicked() {
		try {
			Log.i(TAG, "second clicked");
			JSONObject image = DatabaseInstance.park
					.getJSONObject("image__qpa_image_2");
			String imageUrlString = image
					.getString("image__qpa_image_2_media_path");

			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("urlString", imageUrlString);
			startActivity(intent);
		} catch (JSONException ex) {
			Logger.getLogger(ParkInfoActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	private void thirdButtonClicked() {
		try {
			Log.i(TAG, "third clicked");
			JSONObject image = DatabaseInstance.park
					.getJSONObject("image__qpa_image_3");
			String imageUrlString = image
					.getString("image__qpa_image_3_media_path");

			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("urlString", imageUrlString);
			startActivity(intent);
		} catch (JSONException ex) {
			Logger.getLogger(ParkInfoActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	private void fourthButtonClicked() {
		try {
			Log.i(TAG, "fourth clicked");
			JSONObject image = DatabaseInstance.park
					.getJSONObject("image__qpa_image_4");
			String imageUrlString = image
					.getString("image__qpa_image_4_media_path");

			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("urlString", imageUrlString);
			startActivity(intent);
		} catch (JSONException ex) {
			Logger.getLogger(ParkInfoActivity.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	/**
	 * Requires this activity to run inside a TabGroupActivity. Any other parent makes the cast
	 * throw. Credits are started as a child of that group under the id "CreditsActivity", not with
	 * startActivity.
	 */
	public void aboutButtonClicked(View v) {
		Log.i(TAG, "aboutButtonClicked");
		Intent intent = new Intent(getApplicationContext(),
				CreditsActivity.class);
		((TabGroupActivity) getParent()).startChildActivity("CreditsActivity",
				intent);
	}

}
