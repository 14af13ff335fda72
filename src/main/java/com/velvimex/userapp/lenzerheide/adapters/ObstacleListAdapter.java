/*
 * Fills park status rows from obstacle JSON objects. Each row gets a category icon from
 * "cat_image_small", a title built from the geometry title, category title and length, and an open
 * or closed status drawable chosen from "qpo_is_open". The icon comes from the shared category
 * image cache, or else an AsyncBitmapTask fetches it. The inner AsyncBitmapDownload downloads a
 * bitmap on a background thread through JSONClient, then on the main thread sets it on its view,
 * if that view is still reachable, and caches it under its URL. Nothing is reset before binding.
 */
package com.velvimex.userapp.lenzerheide.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.R;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ObstacleListAdapter extends BaseAdapter {

    /** The inflater of this adapter's activity. */
    private LayoutInflater inflater = null;
    private List<JSONObject> obstacles;
    private Activity activity;

    public ObstacleListAdapter(Activity activity, List obstacles) {
        this.activity = activity;
        this.obstacles = obstacles;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return obstacles.size();
    }

    @Override
    public Object getItem(int position) {
        return obstacles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            v = inflater.inflate(R.layout.obstacle_list_item, null);
        }

        // These views are used without null checks, so the layout must contain all three ids.
        ImageView ivObstacleCategory = (ImageView) v.findViewById(R.id.parkStatusList_obstacleCategoryImage);
        TextView tvObstacleTitle = (TextView) v.findViewById(R.id.parkStatusList_obstacleTitle);
        ImageView ivObstacleStatus = (ImageView) v.findViewById(R.id.parkStatusList_statusImage);
        JSONObject obstacle = obstacles.get(position);

        try {
            // Fields are read in order, and the first missing one throws and leaves every later
            // part of the row unbound. For example, a missing "qpo_length" leaves both the title
            // and the status image as the reused row had them.
            String imageUrlString = obstacle.getString("cat_image_small");
            Bitmap categoryImage = DatabaseInstance.categoryImageCache.get(imageUrlString);
            if (categoryImage != null) {
                ivObstacleCategory.setImageBitmap(categoryImage);
            } else {
                new AsyncBitmapTask(ivObstacleCategory).execute(imageUrlString, "1");
            }

            String geometryTitle = obstacle.getString("qog_title");
            String categoryTitle = obstacle.getString("qob_title");
            String obstacleLength = obstacle.getString("qpo_length");
            // For example, "Kicker", "Wood" and "3" give "Kicker Wood 3m". The length string is
            // shown as stored, with "m" appended.
            tvObstacleTitle.setText(geometryTitle + " " + categoryTitle + " " + obstacleLength + "m");

            // Only the value 1 counts as open, and 0 or any other integer shows the closed
            // drawable. getInt also accepts a numeric string such as "1".
            if (obstacles.get(position).getInt("qpo_is_open") == 1) {
                Drawable d = activity.getResources().getDrawable(R.drawable.parkstatus_table_status_open);
                ivObstacleStatus.setImageDrawable(d);
            } else {
                Drawable d = activity.getResources().getDrawable(R.drawable.parkstatus_table_status_closed);
                ivObstacleStatus.setImageDrawable(d);
            }
        } catch (JSONException ex) {
            Logger.getLogger(ObstacleListAdapter.class.getName()).log(Level.SEVERE, null, ex);
        }

        return v;
    }

    /**
     * Downloads one bitmap in the background and, back on the main thread, shows it and stores it
     * in the category image cache.
     */
    class AsyncBitmapDownload extends AsyncTask<String, Void, Bitmap> {

        private String url;
        /**
         * Held weakly so that a pending download does not keep a discarded view reachable.
         */
        private final WeakReference<ImageView> imageView;

        public AsyncBitmapDownload(ImageView iv) {
            imageView = new WeakReference<ImageView>(iv);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Kept in a field so that onPostExecute can use the same URL as the cache key.
            url = params[0];
            return JSONClient.downloadBitmapFromUrl(url, 0);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView iv = imageView.get();

            // If the view has already been collected, the bitmap is neither shown nor cached.
            if (iv != null) {
                iv.setImageBitmap(bitmap);
                DatabaseInstance.categoryImageCache.put(url, bitmap);
            }
        }
    }
}
