/*
 * Shows one image gallery as a grid, starting from a gallery JSON object passed as the "gallery"
 * string extra. onCreate shows the gallery's name in the nav bar and starts DownloadGalleryJSON
 * with its id. The task posts a gallery_detail request off the UI thread, and onPostExecute stores
 * the returned "images" array and has updateInterface fill the grid through GalleryAdapter.
 * Tapping a cell opens SwipeImageActivity with the whole array, the tapped position and that
 * image's media_path. onDestroy recycles the grid's bitmaps and clears
 * DatabaseInstance.galleryImageCache.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.adapters.GalleryAdapter;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = "GalleryActivity";
    private GridView gridView;
    private boolean didParseGallery = false;
    private JSONObject gallery;
    private JSONArray galleryImages;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.gallery);
        ImageButton aboutButton = (ImageButton) findViewById(R.id.aboutButton);
        if (aboutButton != null) {
            // INVISIBLE hides the button but keeps its layout space, unlike GONE.
            aboutButton.setVisibility(View.INVISIBLE);
        }
        ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
        if (infoButton != null) {
            infoButton.setVisibility(View.INVISIBLE);
        }
        gridView = (GridView) findViewById(R.id.gallery_gridview);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        try {
            // If the extra lacks sca_name or sca_id, JSONException skips the download and the grid
            // stays empty.
            gallery = new JSONObject(getIntent().getExtras().getString("gallery"));
            String galleryTitle = gallery.getString("sca_name");
            TextView headerTitle = (TextView) findViewById(R.id.navbarTitle);
            if (headerTitle != null) {
                headerTitle.setText(galleryTitle);
            }
            String galleryId = gallery.getString("sca_id");
            // The id reaches doInBackground as params[0].
            new DownloadGalleryJSON().execute(galleryId);
        } catch (JSONException ex) {
            Logger.getLogger(GalleryActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // getCount counts adapter items, but getChildAt only returns the views currently attached,
        // so indexes past them yield null and the null checks skip them.
        for (int i = 0; i < gridView.getCount(); i++) {
            LinearLayout ll = (LinearLayout) gridView.getChildAt(i);
            if (ll != null) {
                ImageView v = ((ImageView) ll.getChildAt(0));
                if (v != null) {
                    BitmapDrawable bd = (BitmapDrawable) v.getDrawable();
                    if (bd != null) {
                        Bitmap bm = bd.getBitmap();
                        if (bm != null) {
                            // Recycling frees the bitmap's pixel memory right away, and clearing
                            // the callback detaches the drawable from its view.
                            bm.recycle();
                        }
                        bd.setCallback(null);
                    }
                }
            }
        }
        DatabaseInstance.unbindReferences(this, R.id.gallery_gridview);

        DatabaseInstance.galleryImageCache.clear();
        DatabaseInstance.logHeap(this.getClass());
    }

    /**
     * Must run only after galleryImages is set, which onPostExecute ensures. Entries that are not
     * JSON objects are logged and left out of the adapter list.
     */
    private void updateInterface() {
        List<JSONObject> images = new ArrayList<JSONObject>();
        for (int i = 0; i < galleryImages.length(); i++) {
            try {
                JSONObject image = galleryImages.getJSONObject(i);
                images.add(image);
            } catch (JSONException ex) {
                Logger.getLogger(GalleryActivity.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        GalleryAdapter adapter = new GalleryAdapter(this, images);
        gridView.setAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        try {
            // position is the adapter index, and it matches the index in galleryImages only while
            // updateInterface kept every entry.
            JSONObject item = (JSONObject)gridView.getItemAtPosition(position);
             String imageUrlString = item.getString("media_path");
            Intent intent = new Intent(this, SwipeImageActivity.class);
            intent.putExtra("position", position);
            // The full array goes as a JSON string so that SwipeImageActivity can page through all
            // the images, not just the tapped one.
            intent.putExtra("items", galleryImages.toString());
            intent.putExtra("urlString", imageUrlString);
            startActivity(intent);
        } catch (JSONException ex) {
            Logger.getLogger(GalleryActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    class DownloadGalleryJSON extends AsyncTask<String, Void, JSONObject> {

        private String galleryId;

        @Override
        protected JSONObject doInBackground(String... params) {
            // doInBackground runs on a worker thread, so this flag is written off the UI thread.
            didParseGallery = false;
            galleryId = params[0];
            // For example, galleryId "12" sends "&app_action=gallery_detail&cat_id=12" and the
            // method returns JSONClient's parsed reply.
            JSONObject jsonResponse = JSONClient.sendHttpPost("&app_action=gallery_detail&cat_id=" + galleryId);
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(JSONObject jsonResponse) {
            // A null reply or one without "images" leaves the grid without an adapter and logs
            // nothing.
            if (jsonResponse != null && jsonResponse.has("images")) {
                try {
                    // The flag is set before getJSONArray, so it stays true even when "images"
                    // turns out not to be an array.
                    didParseGallery = true;
                    galleryImages = jsonResponse.getJSONArray("images");
                    updateInterface();
                } catch (JSONException ex) {
                    Logger.getLogger(GalleryActivity.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
