/*
 * Supplies pages for a pager, one for each JSON object in the list. Each page is an inflated image
 * layout whose image view is filled by an AsyncBitmapTask from the object's "media_path_thumb".
 * instantiateItem adds the page to the container and returns the page view itself as the key.
 * isViewFromObject compares that key by identity, and destroyItem removes it. No cache is
 * consulted, so every instantiation of a page starts a new download.
 */
package com.velvimex.userapp.lenzerheide.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velvimex.userapp.lenzerheide.R;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryPagerAdapter extends PagerAdapter {

    private List items;
    private Activity activity;

    public GalleryPagerAdapter(Activity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        View view = null;

        try {
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.image, null);
            String imageUrlString = ((JSONObject) items.get(position)).getString("media_path_thumb");

            ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
            new AsyncBitmapTask(imageView).execute(imageUrlString);

            collection.addView(view);
        } catch (JSONException ex) {
            Logger.getLogger(GalleryPagerAdapter.class.getName()).log(Level.SEVERE, null, ex);
            // On a JSON error the inflated view is never added to the container, and null is
            // returned as the page key.
            view = null;
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }
}
