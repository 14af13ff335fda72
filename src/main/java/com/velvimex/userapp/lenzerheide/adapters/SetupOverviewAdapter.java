package com.velvimex.userapp.lenzerheide.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.R;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of setup categories. Each shows "count title" and a category icon taken from
 * categoryImageCache.
 */
public class SetupOverviewAdapter extends BaseAdapter {
    
    /** The inflater of this adapter's activity. */
    private LayoutInflater inflater = null;
    private List<JSONObject> items;
    private Activity activity;
    
    public SetupOverviewAdapter(Activity activity, List items) {
        this.activity = activity;
        this.items = items;
        
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        View v = convertView;
        try {
            
            if (convertView == null) {
                v = inflater.inflate(R.layout.parkinfo_setup, null);
            }
            
            ImageView ivCatImage = (ImageView) v.findViewById(R.id.parkinfo_setup_categoryImage);
            TextView tvCatTitle = (TextView) v.findViewById(R.id.parkinfo_setup_categoryTitle);
            // The icon is cleared first so that a recycled row never shows the previous category's
            // icon. The tag records the position the row now shows; a download started for an
            // earlier position no longer matches it and is dropped.
            ivCatImage.setImageBitmap(null);
            ivCatImage.setTag(position);
            JSONObject category = items.get(position);
            
            // "title", "count" and "cat_image_small" are all required. If any is missing, the row
            // keeps what was bound before the missing field.
            String categoryTitle = category.getString("title");
            String categoryCount = category.getString("count");
            // For example, count "3" and title "Rails" give "3 Rails".
            tvCatTitle.setText(categoryCount + " " + categoryTitle);
            String imageUrlString = category.getString("cat_image_small");
            
            Bitmap bm = DatabaseInstance.categoryImageCache.get(imageUrlString);
            
            if (bm != null) {
                ivCatImage.setImageBitmap(bm);
            } else {
                new AsyncBitmapTask(ivCatImage).execute(imageUrlString, "1");
            }
            return v;
        } catch (JSONException ex) {
            Logger.getLogger(SetupOverviewAdapter.class.getName()).log(Level.SEVERE, null, ex);
            // On a JSON error this position gets the row as far as it was bound.
            return v;
        }
    }
}
