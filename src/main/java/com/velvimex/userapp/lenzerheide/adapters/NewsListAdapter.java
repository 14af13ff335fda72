/*
 * Binds news JSON objects to rows of the news list item layout. Each row's thumbnail path comes
 * from "image__module_list_image_media_path_thumb", and its base URL comes from
 * "image_path_module", falling back to DatabaseInstance.BASE_IMAGE_URL. A bitmap found in the news
 * list cache is shown directly. Otherwise an AsyncBitmapTask gets the path, fixed arguments and
 * the base URL. The title comes from "mtf_title", and unlike the image it is not reset before
 * binding.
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

public class NewsListAdapter extends BaseAdapter {

    private List<JSONObject> newsItems;
    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Incremented once for each download that getView starts.
     */
    private int counter = 0;

    private static final String TAG = "NewsListAdapter";

    public NewsListAdapter(Activity activity, List newsItems) {
        this.activity = activity;
        this.newsItems = newsItems;

        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    @Override
    public Object getItem(int position) {
        return newsItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reassigned to the new row, so this one variable is bound and returned.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_list_item, null);
        }

        ImageView ivNewsImage = (ImageView) convertView.findViewById(R.id.newsList_newsImage);

        if (ivNewsImage != null) {
            ivNewsImage.setTag(Integer.valueOf(position));
            ivNewsImage.setScaleType(ScaleType.CENTER_CROP);
            TextView tvNewsTitle = (TextView) convertView.findViewById(R.id.newsList_newsTitle);
            ImageView ivArrowImage = (ImageView) convertView.findViewById(R.id.newsList_arrowImage);
            // Only the image is reset here. A reused row whose new item has no "mtf_title" keeps
            // the title text it had before.
            ivNewsImage.setImageBitmap(null);
            JSONObject newsItem = newsItems.get(position);

            try {
                if (newsItem.has("image__module_list_image_media_path_thumb")) {
                    String thumbPath = newsItem.getString("image__module_list_image_media_path_thumb");
                    String baseImagePath;
                    // The base is chosen before the cache lookup, so an item without
                    // "image_path_module" passes DatabaseInstance.BASE_IMAGE_URL to the download,
                    // and a cache hit ignores the base entirely.
                    if (newsItem.has("image_path_module")) {
                        baseImagePath = newsItem.getString("image_path_module");
                    } else {
                        baseImagePath = DatabaseInstance.BASE_IMAGE_URL;
                    }
                    if (thumbPath != null) {
                        // The cache key is the thumbnail path alone, without the base URL, so two
                        // items with the same path but different bases share one cached bitmap.
                        Bitmap bm = DatabaseInstance.newsListImageCache.get(thumbPath);
                        if (bm != null) {
                            ivNewsImage.setImageBitmap(bm);
                        } else {
                            // On a miss, the bitmap the reused view still draws is recycled and
                            // its drawable's callback is detached before the new download begins.
                            BitmapDrawable bd = (BitmapDrawable) ivNewsImage.getDrawable();
                            if (bd != null) {
                                Bitmap drawnBitmap = bd.getBitmap();

                                if (drawnBitmap != null) {
                                    drawnBitmap.recycle();
                                }

                                bd.setCallback(null);
                            }

                            // Unlike the gallery adapters, this call passes a fourth argument, the
                            // base URL chosen above.
                            new AsyncBitmapTask(ivNewsImage).execute(thumbPath, "4", "2", baseImagePath);
                            counter++;
                        }
                    }
                }

                if (newsItem.has("mtf_title")) {
                    String newsTitle = newsItem.getString("mtf_title");
                    tvNewsTitle.setText(newsTitle);
                }

            } catch (JSONException ex) {
                Logger.getLogger(NewsListAdapter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return convertView;
    }
}
