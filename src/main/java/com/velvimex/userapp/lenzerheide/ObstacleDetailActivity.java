/*
 * Shows the details of one obstacle that arrives as a JSON string extra. onCreate parses it once
 * into the obstacle field, sizes and loads its photo, fills the title, length, height and geometry
 * text views, and renders the description as HTML in a WebView. The parsed object is kept so that
 * imageButtonClicked can later open the full-size image in ImageActivity. A JSONException during
 * filling is logged and leaves every step after the failing one undone. onDestroy passes a fixed
 * list of view ids to DatabaseInstance.unbindReferences and then logs the heap.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ObstacleDetailActivity extends Activity {
	
	private static final String TAG = "ObstacleDetailActivity";
	
	/**
	 * Set only in onCreate. imageButtonClicked reads it again later to find the full-size image
	 * path.
	 */
	private JSONObject obstacle;
	
	private ImageButton ibImage;
	private ImageView ivCategoryImage;
	private TextView tvTitle;
	private TextView tvLength;
	private TextView tvHeight;
	private TextView tvGeometry;
	private WebView webView;
	
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		setContentView(R.layout.obstacle_detail);
		
		TextView title = (TextView)findViewById(R.id.navbarTitle);
	    if (title != null) {
	    	title.setText("Obstacle");
	    }
	    
	    ImageButton ibAbout = (ImageButton)findViewById(R.id.aboutButton);
	    if (ibAbout != null) {
	    	ibAbout.setVisibility(View.INVISIBLE);
	    }
	    
	    ImageButton ibInfo = (ImageButton)findViewById(R.id.infoButton);
	    if (ibInfo != null) {
	    	ibInfo.setVisibility(View.INVISIBLE);
	    }
		
		ibImage = (ImageButton)findViewById(R.id.obstacledetail_ib_image);
		ivCategoryImage = (ImageView)findViewById(R.id.obstacledetail_iv_categoryImage);
		tvTitle = (TextView)findViewById(R.id.obstacledetail_tv_title);
		tvLength = (TextView)findViewById(R.id.obstacledetail_tv_length);
		tvHeight = (TextView)findViewById(R.id.obstacledetail_tv_height);
		tvGeometry = (TextView)findViewById(R.id.obstacledetail_tv_geometry);
		webView = (WebView)findViewById(R.id.obstacledetail_webview);
		
		// get obstacle object and fill interface
		try {
			// The "obstacle" extra must be a JSON object serialized as a string. A malformed
			// string throws JSONException, which is caught below, and then nothing on the screen
			// is filled.
			obstacle = new JSONObject(getIntent().getExtras().getString("obstacle"));
			
			// get and resize image
			if (obstacle.has("image__qpo_image_media_path_thumb")) {
				String imageUrlString = obstacle.getString("image__qpo_image_media_path_thumb");
				
				// resize ib_image
				int targetWidth = getWindowManager().getDefaultDisplay().getWidth();
				// The button height is taken from the image's aspect ratio at full display width.
				// For a 480 px wide display and an 800x600 image, ratio = 1.333 and targetHeight =
				// 360. If either size key is missing, getDouble throws and the remaining fields
				// stay unfilled.
				double ratio = obstacle.getDouble("image__qpo_image_media_width") / obstacle.getDouble("image__qpo_image_media_height");
				int targetHeight = (int)(((double)targetWidth) / ratio);
				ViewGroup.LayoutParams lp = ibImage.getLayoutParams();
				lp.height = targetHeight;
				ibImage.setLayoutParams(lp);
				
				AsyncBitmapTask task = new AsyncBitmapTask(ibImage);
				task.execute(imageUrlString);
			} else {
				ibImage.setVisibility(View.INVISIBLE);
			}
			
			// get category image and fill obstacle interface
			String imageUrlString = obstacle.getString("cat_image_small");
			// A bitmap already in the shared cache is shown at once. Only a cache miss starts an
			// asynchronous load.
			Bitmap bm = DatabaseInstance.categoryImageCache.get(imageUrlString);
			if (bm != null) {
				ivCategoryImage.setImageBitmap(bm);
			} else {
				AsyncBitmapTask task = new AsyncBitmapTask(ivCategoryImage);
				task.execute(imageUrlString, "1");
			}
			
			// get obstacle values and fill interface
			String length = obstacle.getString("qpo_length");
			String height = obstacle.getString("qpo_height");
			String geometryTitle = obstacle.getString("qog_title");
			String categoryTitle = obstacle.getString("qob_title");
			// For example, geometry "Straight", category "Box" and length "6" give the title
			// "Straight Box 6m". The values are used as strings exactly as stored, with "m"
			// appended.
			String obstacleTitle = geometryTitle + " " + categoryTitle + " " + length + "m";
			tvTitle.setText(obstacleTitle);
			tvLength.setText(length + "m");
			tvHeight.setText(height + "m");
			tvGeometry.setText(geometryTitle);
			
			// fill html webview for description
			String description = obstacle.getString("qpo_description");
			
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			
			// html for the description
			String html = "<html><head><style type=\"text/css\"> span { color:#3b444e; } span.title { font-size:16pt; font-weight:bold; color:#313840; text-align:left;} body { background-color:transparent; }</style></head><body><div id=\"content\" align=\"left\"><span>" + description + "</span></div></body></html>";
			
			// The markup is loaded from a string with a null base URL, so it has no page address
			// to resolve relative links against.
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			webView.setBackgroundColor(Color.TRANSPARENT);
			
		} catch (JSONException ex) {
			// The whole fill is one try block. A missing key, such as "cat_image_small", skips
			// every later step, including the title and the description.
			Logger.getLogger(ObstacleDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
		}
		
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Runs after super.onDestroy for each listed view id, including views this class never
    	// looks up itself.
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_bottomshadow);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_ib_image);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_info);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_iv_categoryImage);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_tv_geometry);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_tv_geometry_text);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_tv_height);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_tv_height_text);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_tv_length);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_tv_length_text);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_tv_title);
    	DatabaseInstance.unbindReferences(this, R.id.obstacledetail_webview);
    	
    	DatabaseInstance.logHeap(this.getClass());
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
	
	public void imageButtonClicked(View v) {
		
		Log.i(TAG, "imageButtonClicked");
		try {
			// Uses the full media path, not the thumbnail key shown in onCreate. The path is
			// passed to ImageActivity under the "urlString" extra.
			String imageUrlString = obstacle.getString("image__qpo_image_media_path");
			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("urlString", imageUrlString);
			startActivity(intent);
		} catch (JSONException ex) {
			Logger.getLogger(ObstacleDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
		}
		
	}
	
}
