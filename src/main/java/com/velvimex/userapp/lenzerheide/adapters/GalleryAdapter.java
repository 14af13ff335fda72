/*
 * Feeds a grid of image cells from a list of JSON objects that each hold a "media_path_thumb"
 * path. getView shows the bitmap cached under that path in the shared gallery image cache. On a
 * miss it blanks the cell and starts an AsyncBitmapTask, unless the scrolling flag is set. The
 * flag changes only through setScrolling, so cells bound while it is true stay blank until getView
 * runs for them again after it is cleared.
 */
package com.velvimex.userapp.lenzerheide.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.velvimex.userapp.lenzerheide.R;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An adapter for the grid view.
 * - If bitmap is cached it gets displayed
 * - Else download asynchronously, unless the grid is scrolling
 */
public class GalleryAdapter extends BaseAdapter {

    private List<JSONObject> items;
    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Read only in getView: while true, a cache miss leaves the cell empty and starts no download.
     */
    private boolean isScrolling;

    private static final String TAG = "GalleryAdapter";

    public GalleryAdapter(Activity activity, List items) {
        this.activity = activity;
        this.items = items;

        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If reading the item throws, getView returns the cell as far as it was bound.
        View result = null;
        View v = convertView;

        try {

            if (convertView == null) {
                v = inflater.inflate(R.layout.gallery_item, null);
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.galleryitem_image);

            if (imageView != null) {
                imageView.setScaleType(ScaleType.CENTER_CROP);
                // The cell's position now: a download started for an earlier one is dropped.
                imageView.setTag(Integer.valueOf(position));
                // A missing "media_path_thumb" throws here, after the scale type and tag are set
                // but before any image is set, so a reused cell keeps showing its old bitmap.
                String imageUrlString = items.get(position).getString("media_path_thumb");
                Bitmap bm = DatabaseInstance.galleryImageCache.get(imageUrlString);

                if (bm != null) {
                    imageView.setImageBitmap(bm);
                } else {
                    // Cleared on a miss so that a reused cell never shows another item's picture
                    // while it loads or while the grid scrolls.
                    imageView.setImageBitmap(null);
                    if (!isScrolling) {
                        new AsyncBitmapTask(imageView).execute(imageUrlString, "2", "2");
                    }
                }

                result = v;
            } else {
                result = v;
            }
        } catch (JSONException ex) {
            Logger.getLogger(GalleryAdapter.class.getName()).log(Level.SEVERE, null, ex);
            result = v;
        }

        return result;
    }

    public void recycle() {
        int numItems = getCount();
        for (int i = 0; i < numItems; i++) {
        }
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.isScrolling = scrolling;
    }
}
