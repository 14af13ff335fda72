/*
 * Displays one news item, received as a JSON string in the "news" extra. When the item has a
 * thumbnail path, an image button is sized to the screen width and filled asynchronously. The
 * title, short text and body are placed into inline HTML that a transparent `WebView` renders.
 * Tapping the image opens `ImageActivity` with the full-size image path. The parsed item is kept
 * in `news`, and the tap handler reads it again later.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends Activity {
	private static final String TAG = "NewsDetailActivity";
	
	private ImageButton ibImage;
	private WebView webView;
	
	private JSONObject news;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.news_detail);
		
		TextView headerTitle = (TextView)findViewById(R.id.navbarTitle);
		if(headerTitle != null) {
			headerTitle.setText("Newsdetail");
		}
		
		// This detail screen hides the about and info buttons instead of wiring them.
		ImageButton aboutButton = (ImageButton)findViewById(R.id.aboutButton);
		if(aboutButton != null) {
			aboutButton.setVisibility(View.INVISIBLE);
		}

		ImageButton infoButton = (ImageButton)findViewById(R.id.infoButton);
		if(infoButton != null) {
			infoButton.setVisibility(View.INVISIBLE);
		}
		
		ibImage = (ImageButton)findViewById(R.id.newsdetail_ib_image);
		ibImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				imageButtonClicked();
			}
		});
		
		webView = (WebView)findViewById(R.id.newsdetail_webview);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		
		try {
			Bundle extras = getIntent().getExtras();
			// The intent must carry a "news" string extra; only `JSONException` is caught around
			// this block.
			news = new JSONObject(extras.getString("news"));

			if(news.has("image__module_list_image_media_path_thumb")) {
				String urlString = news.getString("image__module_list_image_media_path_thumb");
				int deviceWidth = getWindowManager().getDefaultDisplay().getWidth();
				// Height follows the image's aspect ratio, height = deviceWidth / (width /
				// height). For example, an 800×400 image gives ratio 2.0, so a 480-pixel-wide
				// screen gets height 240. A missing width or height throws and skips the text
				// below as well.
				double ar = news.getDouble("image__module_list_image_media_width") / news.getDouble("image__module_list_image_media_height");
				int height = (int)(deviceWidth / ar);
				ViewGroup.LayoutParams params = ibImage.getLayoutParams();
				params.height = height;
				ibImage.setLayoutParams(params);

				// The base URL defaults to `DatabaseInstance.BASE_IMAGE_URL` unless the item
				// supplies its own "image_path_module".
				String base = DatabaseInstance.BASE_IMAGE_URL;

				if(news.has("image_path_module"))
					base = news.getString("image_path_module");

				// The task is given the thumbnail path and the base URL among its string
				// parameters, and it fills `ibImage`.
				new AsyncBitmapTask(ibImage).execute(new String[] { urlString, "0", "1", base });
			}

			String title = news.getString("mtf_title");
			String subTitle = news.getString("mtf_short_text");
			String newsText = news.getString("mtf_text");

			String baseUrl = null;
			String mimeType = "text/html";
			String encoding = "utf-8";
			// The JSON values are concatenated unescaped, so any HTML markup they contain is
			// rendered.
			String htmlText = "<html>" +
							  "<head>" +
							  "<style type=\"text/css\">" +
							  " span { color:#3b444e; } " +
							  " h1.title { font-size:16pt; font-weight:bold; text-align:left; } " +
							  " h2.subtitle { font-size:12pt; font-weight:bold; text-align:left; } " +
							  " body { background-color:transparent; }" +
							  "</style>" +
							  "</head>" +
							  "<body>" +
							  "<div id=\"content\" align=\"left\">" +
							  "<h1 class=\"title\">" +
							  title +
							  "</h1>" +
							  "<h2 class=\"subtitle\">" +
							  subTitle +
							  "</h2>" +
							  "<span>" +
							  newsText +
							  "</span>" +
							  "</div>" +
							  "</body>" +
							  "</html>";

			// With a null base URL, relative links in the text have no base to resolve against.
			webView.loadDataWithBaseURL(baseUrl, htmlText, mimeType, encoding, null);
			// Together with the transparent CSS body, this lets the layout behind the `WebView`
			// show through.
			webView.setBackgroundColor(Color.TRANSPARENT);
	       
		} catch (JSONException ex) {
			Logger.getLogger(NewsDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		DatabaseInstance.unbindReferences(this, R.id.newsdetail_ib_image);
		DatabaseInstance.unbindReferences(this, R.id.newsdetail_webview);
		DatabaseInstance.logHeap(this.getClass());
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void imageButtonClicked() {
		try {
			Log.i(TAG, "imageButtonClicked");

			// Opens the full-size path rather than the thumbnail. If the key is missing, the error
			// is logged and nothing is started.
			String urlString = news.getString("image__module_list_image_media_path");
			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("urlString", urlString);
			startActivity(intent);
		} catch (JSONException ex) {
                Logger.getLogger(NewsDetailActivity.class.getName()).log(Level.SEVERE, null, ex);
			}
	}
}
