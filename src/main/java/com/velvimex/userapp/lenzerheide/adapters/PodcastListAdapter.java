/*
 * Binds podcast JSON objects to rows of the news list item layout. The thumbnail path comes from
 * "image__module_list_image_media_path_thumb" and the title from "mtf_title". Thumbnails are
 * looked up in the same gallery list cache that GalleriesListAdapter uses, and on a miss they are
 * fetched by an AsyncBitmapTask with the same extra arguments as there. A row whose layout has no
 * image view is logged and returned unbound.
 */
package com.velvimex.userapp.lenzerheide.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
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

public class PodcastListAdapter extends BaseAdapter {

    private List<JSONObject> podcasts;
    private Activity activity;
    private LayoutInflater inflater = null;

    public PodcastListAdapter(Activity activity, List<JSONObject> podcasts) {
        this.activity = activity;
        this.podcasts = podcasts;

        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return podcasts.size();
    }

    @Override
    public Object getItem(int position) {
        return podcasts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            v = inflater.inflate(R.layout.news_list_item, null);
        }

        ImageView ivPodcastImage = (ImageView) v.findViewById(R.id.newsList_newsImage);

        if (ivPodcastImage != null) {
            // The image is cleared before the tag is set, but the title is not, so a reused row
            // whose new item lacks "mtf_title" keeps its old text.
            ivPodcastImage.setImageBitmap(null);
            ivPodcastImage.setTag(Integer.valueOf(position));
            ivPodcastImage.setScaleType(ScaleType.CENTER_CROP);
            TextView tvPodcastTitle = (TextView) v.findViewById(R.id.newsList_newsTitle);
            ImageView ivArrowImage = (ImageView) v.findViewById(R.id.newsList_arrowImage);

            JSONObject podcastItem = podcasts.get(position);

            try {
                if (podcastItem.has("image__module_list_image_media_path_thumb")) {
                    String thumbPath = podcastItem.getString("image__module_list_image_media_path_thumb");
                    if (thumbPath != null) {
                        // The gallery list cache is shared, so a gallery row and a podcast row
                        // with the same thumbnail path show one cached bitmap.
                        Bitmap bm = DatabaseInstance.galleryListImageCache.get(thumbPath);

                        if (bm != null) {
                            if (ivPodcastImage != null) {
                                ivPodcastImage.setImageBitmap(bm);
                            }
                        } else {
                            // On a miss, the bitmap the reused view still holds is recycled and
                            // its drawable's callback is detached before the download starts.
                            BitmapDrawable bd = (BitmapDrawable) ivPodcastImage.getDrawable();
                            if (bd != null) {
                                Bitmap drawnBitmap = bd.getBitmap();
                                if (drawnBitmap != null) {
                                    drawnBitmap.recycle();
                                }
                                bd.setCallback(null);
                            }

                            new AsyncBitmapTask(ivPodcastImage).execute(thumbPath, "3", "2");
                        }
                    }
                }
                if (podcastItem.has("mtf_title")) {
                    String podcastTitle = podcastItem.getString("mtf_title");
                    // A layout without the title view still gets its image, and only the title is
                    // skipped.
                    if (tvPodcastTitle != null) {
                        tvPodcastTitle.setText(podcastTitle);
                    }
                }
            } catch (JSONException ex) {
                Logger.getLogger(PodcastListAdapter.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // Reached only when the layout has no thumbnail view; the row is returned without any
            // binding.
            Log.i("PodcastList", "podcastimageview null");
        }

        return v;
    }
}
