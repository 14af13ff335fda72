/*
 * Shows one thumbnail per showroom item, where each item is a JSON object whose
 * "showroom_path_thumb" value is the image URL. getView reuses rows through a Holder tag and takes
 * bitmaps from the shared DatabaseInstance.showroomCache. On a cache miss it starts a
 * BitmapDownloader task. Each ImageView's tag holds the URL its row wants now. A finished download
 * draws and caches its bitmap only while that tag still matches, so a reused row never shows an
 * image that belongs to another item.
 */
package com.velvimex.userapp.lenzerheide.adapters;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velvimex.userapp.lenzerheide.R;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowroomGalleryAdapter extends BaseAdapter {

    private Activity activity;
    private List<JSONObject> items;
    private static final String TAG = "GalleryAdapter";
    private LayoutInflater inflater = null;
    private boolean isScrolling;
    private Bitmap placeholderBitmap;

    /**
     * The list is stored as given and read directly, so every element must be a JSONObject. Any
     * other type fails with a ClassCastException when getView reads it.
     */
    public ShowroomGalleryAdapter(Activity activity, List items) {
        super();
        this.activity = activity;
        this.items = items;
        inflater = LayoutInflater.from(activity);

        // getMemoryClass gives the app's heap limit in megabytes. One eighth of it in bytes: a
        // memory class of 32 gives 1024 * 1024 * 32 / 8 = 4194304.
        int memClass = ((ActivityManager) activity
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        int cacheSize = 1024 * 1024 * memClass / 8;


    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are list positions, so an id names a different item once the list changes.
     */
    public long getItemId(int position) {
        return position;
    }



    /**
     * Returns the row as it was when the item has no "showroom_path_thumb" value.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // v is assigned before anything can throw, so the catch below returns a real row.
        View v = null;


            try {


            Holder holder;
            if (convertView == null) {
                // With a null parent, the layout's root layout parameters are not applied.
                v = inflater.inflate(R.layout.gallery_item, null);
                holder = new Holder();
                holder.imageView = (ImageView) v.findViewById(R.id.galleryitem_image);
                v.setTag(holder);
            } else {
                v = convertView;
                // The holder was attached as the tag when this row was first inflated above.
                holder = (Holder) v.getTag();

            }

            // The holder's view is null when the layout has no galleryitem_image view. The row is
            // then returned without an image.
            if (holder.imageView != null) {

                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // Throws JSONException when the key is missing. A reused row then keeps the
                    // image and tag of its previous item.
                    String s = items.get(position).getString("showroom_path_thumb");

                    // A cache hit is shown at once and starts no download. Its URL becomes the
                    // tag, so a download still pending for the row's earlier item is dropped.
                    Bitmap bm = DatabaseInstance.showroomCache.get(s);

                    if (bm != null) {

                        holder.imageView.setImageBitmap(bm);
                        holder.imageView.setTag(s);

                    } else {

                        // Clears the reused row's old image. The downloader's constructor then
                        // puts the loading icon in its place.
                        holder.imageView.setImageBitmap(null);
                        // The tag must be set before the task starts, because onPostExecute
                        // compares its URL against this tag.
                        holder.imageView.setTag(s);
                        BitmapDownloader bitmapDownloader = new BitmapDownloader(s, holder.imageView);
                        bitmapDownloader.execute();
                    }

            }



        } catch (JSONException ex) {
            // The row is returned even though its image was not set.
            Logger.getLogger(ShowroomGalleryAdapter.class.getName()).log(Level.SEVERE, null, ex);
            return v;
        }

        return v;
    }



    /**
     * Keeps the row's ImageView so reused rows skip findViewById.
     */
    private static class Holder {

        public ImageView imageView;

    }

    /**
     * One task per cache miss. The ImageView is held weakly, so a pending download does not keep a
     * discarded row alive.
     */
    private class BitmapDownloader extends AsyncTask<Void, Void, Bitmap> {

        private String url;
        private ImageView.ScaleType scaleType;
        private final WeakReference<ImageView> iv;

        public BitmapDownloader(String urlString, ImageView iv) {
            this.url = urlString;
            this.iv = new WeakReference(iv);

            // Saves the row's scale type (CENTER_CROP from getView) to restore it once the real
            // image arrives. The loading icon uses CENTER_INSIDE until then.
            this.scaleType = iv.getScaleType();

            iv.setImageResource(R.drawable.loading_icon);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs on a background thread. inSampleSize 4 decodes a quarter of each side: an 800x600
         * image becomes 200x150, which takes 60000 bytes at 2 bytes per pixel in RGB_565. Returns
         * null on an IOException, or when decodeStream cannot decode the data.
         */
        protected Bitmap doInBackground(Void... v) {

            Bitmap bitmap;
            try {
                URL url = new URL(this.url);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(url.openStream());


                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inSampleSize = 4;
                options.inDither = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;



                bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
                bufferedInputStream.close();

            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                bitmap = null;
            }


            return bitmap;
        }

        protected void onPostExecute(Bitmap bitmap) {

            ImageView imageViewValue = iv.get();

            // A null bitmap leaves the loading icon in place. A changed tag means the row now
            // shows another item, so the bitmap is neither drawn nor cached.
            if ((bitmap != null) && (imageViewValue != null) && url.equals(imageViewValue.getTag())) {


                imageViewValue.setScaleType(this.scaleType);

                DatabaseInstance.showroomCache.put(url,bitmap);

                imageViewValue.setImageBitmap(bitmap);

            }
        }

        public String getUrlString(){
            return this.url;
        }



        /**
         * Halves both sides while both halves stay at least 50. For 400x300: 200x150 gives scale
         * 2, 100x75 gives scale 4, and then 50x37 stops because 37 < 50, so the scale stays 4.
         */
        private Bitmap decodeInputStream(InputStream inputStream) {
            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            bitmapFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, bitmapFactoryOptions);
            int width_tmp = bitmapFactoryOptions.outWidth, height_tmp = bitmapFactoryOptions.outHeight;
            int scale = 1;
            int w_h = 50;
            while (true) {
                if (width_tmp / 2 < w_h || height_tmp / 2 < w_h) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            decodeOptions.inDither = true;
            decodeOptions.inPurgeable = true;
            decodeOptions.inInputShareable = true;
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            return BitmapFactory.decodeStream(inputStream, null, decodeOptions);
        }


    }


}
