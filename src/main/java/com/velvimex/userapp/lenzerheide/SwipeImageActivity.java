/*
 * Builds a swipeable picture gallery from a JSON array passed as an intent extra and opens it at a
 * requested page. Each array entry is parsed into a JSONObject and handed to GalleryPagerAdapter,
 * which the ViewPager then pages through. On destroy, the activity releases the pager's view
 * references and logs heap use, both through DatabaseInstance.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.velvimex.userapp.lenzerheide.adapters.GalleryPagerAdapter;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Pages through the pictures of the "items" extra (a JSON array), opened at the "position" extra.
 */
public class SwipeImageActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.swipe_gallery);

		List<Object> items = new ArrayList<Object>();
		// Only the JSON parse is guarded. If the extra is not valid JSON, or an entry is not an
		// object, the exception is only logged. The pager still gets an adapter holding whatever
		// entries were parsed before the failure, possibly none.
		try {
			JSONArray array = new JSONArray(getIntent().getStringExtra("items"));
			for (int i = 0; i < array.length(); i++) {
				items.add(array.getJSONObject(i));
			}
		} catch (JSONException ex) {
			Logger.getLogger(SwipeImageActivity.class.getName()).log(Level.SEVERE, null, ex);
		}

		ViewPager pager = (ViewPager) findViewById(R.id.gallery_swipeview);
		pager.setAdapter(new GalleryPagerAdapter(this, items));
		// Opens at page 0 when the intent carries no position extra.
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DatabaseInstance.unbindReferences(this, R.id.gallery_swipeview);
		DatabaseInstance.logHeap(this.getClass());
	}
}
