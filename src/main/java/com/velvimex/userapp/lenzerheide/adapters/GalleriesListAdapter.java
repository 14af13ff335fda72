/*
 * Binds a list of gallery JSON objects to rows of the news list item layout, one row per object in
 * list order. For each row, getView reads the thumbnail path from the nested "image" object and
 * the title from "sca_name". It shows the bitmap from the shared gallery list cache when one is
 * there, and otherwise starts an AsyncBitmapTask for that path. Reused rows are cleared before
 * binding. The list is kept by reference, not copied, so the caller's list is what getCount and
 * getView read.
 */
package com.velvimex.userapp.lenzerheide.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.R;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleriesListAdapter extends BaseAdapter {

    /**
     * Each element is one row, and its index serves as both the position and the row id.
     */
    private List<JSONObject> galleries;
    private Activity activity;
    private LayoutInflater inflater = null;

    private static final String TAG = "GalleriesListAdapter";

    public GalleriesListAdapter(Activity activity, List<JSONObject> galleries) {
        this.activity = activity;
        this.galleries = galleries;

        // Created once from the activity and reused for every row that has to be inflated.
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return galleries.size();
    }

    @Override
    public Object getItem(int position) {
        return galleries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when items are inserted or removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only a null convertView inflates a new row. A recycled row is rebound in place, which is
        // why its image and title are reset below.
        if (convertView == null) {
            v = inflater.inflate(R.layout.news_list_item, null);
        }

        // If the layout has no such image view, the row is returned with neither image nor title
        // set.
        ImageView ivGalleryImage = (ImageView) v.findViewById(R.id.newsList_newsImage);

        if (ivGalleryImage != null) {
            // The tag records the position the row now shows, and it is set before any download
            // for this row starts.
            ivGalleryImage.setTag(Integer.valueOf(position));
            ivGalleryImage.setScaleType(ScaleType.CENTER_CROP);
            TextView tvGalleryTitle = (TextView) v.findViewById(R.id.newsList_newsTitle);
            ImageView ivArrowImage = (ImageView) v.findViewById(R.id.newsList_arrowImage);
            // The previous picture and title are cleared first so that a reused row never keeps
            // another gallery's thumbnail or title.
            ivGalleryImage.setImageBitmap(null);
            tvGalleryTitle.setText(null);
            JSONObject galleryItem = galleries.get(position);

            try {
                JSONObject galleryImage;
                // Each nested check skips the picture when its key is absent, so a row without
                // "image" or "media_path_thumb" keeps the cleared, empty image.
                if (galleryItem.has("image")) {
                    galleryImage = galleryItem.getJSONObject("image");
                    if (galleryImage.has("media_path_thumb")) {
                        String thumbPath = galleryImage.getString("media_path_thumb");
                        if (thumbPath != null) {
                            Bitmap bm = DatabaseInstance.galleryListImageCache.get(thumbPath);
                            if (bm != null) {
                                ivGalleryImage.setImageBitmap(bm);
                            } else {
                                // On a cache miss, the bitmap still held by the view's drawable is
                                // recycled and the drawable's callback is detached before a new
                                // download starts.
                                BitmapDrawable bd = (BitmapDrawable) ivGalleryImage.getDrawable();
                                if (bd != null) {
                                    Bitmap drawnBitmap = bd.getBitmap();
                                    if (drawnBitmap != null) {
                                        drawnBitmap.recycle();
                                    }
                                    bd.setCallback(null);
                                }
                                // The download gets the same thumbnail path string that served as
                                // the cache key above.
                                new AsyncBitmapTask(ivGalleryImage).execute(thumbPath, "3", "2");
                            }
                        }
                    }
                }
                // If the entry has no title, the row shows none.
                if (galleryItem.has("sca_name")) {
                    String galleryTitle = galleryItem.getString("sca_name");
                    tvGalleryTitle.setText(galleryTitle);
                }

            } catch (JSONException ex) {
                // A JSON error is logged and the row is still returned. Anything after the failing
                // key, including the title, stays empty.
                Logger.getLogger(GalleriesListAdapter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return v;
    }
}
