/*
 * Holds process-wide state in public static fields that any screen reads and writes directly:
 * parsed JSON, parse flags, session values, captured-image handles and bitmap caches. Nothing here
 * synchronises access. The two helpers are called from activities' onDestroy. unbindReferences
 * walks a view tree and cuts drawable callbacks and listeners, and logHeap reports memory use to
 * the debug log.
 */
package com.velvimex.userapp.lenzerheide.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.android.Facebook;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's shared state: the downloaded data, the logged-in user, the push ids, the Facebook
 * session and the bitmap caches, keyed by image URL.
 */
public class DatabaseInstance {

	public static JSONObject park;
	public static JSONObject weather;
	public static JSONObject showroom;
	public static JSONObject userData;

	public static JSONArray obstacles;
	public static JSONArray parkAreas;
	public static JSONArray news;
	public static JSONArray galleries;
	public static JSONArray podcasts;

	public static String BASE_IMAGE_URL;
	public static String registrationId;
	public static String deviceId;
	public static String fbAccessToken;
	public static long fbAccessExpires;

	/**
	 * Tests reset these to false and wait until all seven become true after the tab widget's
	 * downloads, so each one marks a finished parse.
	 */
	public static boolean didParsePark;
	public static boolean didParseObstacles;
	public static boolean didParseNews;
	public static boolean didParseWeather;
	public static boolean didParseGalleries;
	public static boolean didParsePodcasts;
	public static boolean didParseShowroom;

	// True at start, so the tab widget downloads everything on its first resume.
	public static boolean refresh = true;

	public static Uri uri;
	public static File capturedImage;
	public static String capturedImagePath;

	public static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	/**
	 * Plain HashMaps with no size bound or locking in this class. Tests look pictures up in them
	 * by an item's image URL field, and they clear only categoryImageCache and showroomCache
	 * between tests.
	 */
	public static HashMap<String, Bitmap> categoryImageCache = new HashMap<String, Bitmap>();
	public static HashMap<String, Bitmap> galleryImageCache = new HashMap<String, Bitmap>();
	public static HashMap<String, Bitmap> galleryListImageCache = new HashMap<String, Bitmap>();
	public static HashMap<String, Bitmap> newsListImageCache = new HashMap<String, Bitmap>();
	public static HashMap<String, Bitmap> showroomCommentImageCache = new HashMap<String, Bitmap>();
	public static HashMap<String, Bitmap> showroomCache = new HashMap<String, Bitmap>();

	/**
	 * Releases the view of that id and its children: drawables lose their callback, click and
	 * touch listeners are removed. No such view: nothing happens.
	 */
	public static void unbindReferences(Activity activity, int viewId) {
		View view = activity.findViewById(viewId);
		if (view != null) {
			unbindViewReferences(view);
		}
	}

	/**
	 * Walks the tree depth first, visiting a ViewGroup before its children. Clearing drawable
	 * callbacks and click and touch listeners removes those links from the views back to the
	 * activity and its objects.
	 */
	private static void unbindViewReferences(View view) {
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable != null) {
				drawable.setCallback(null);
			}
		}
		// An AdapterView keeps its item listeners: its rows come anew from the next adapter.
		if (!(view instanceof AdapterView)) {
			view.setOnClickListener(null);
			view.setOnTouchListener(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindViewReferences(group.getChildAt(i));
			}
		}
	}

	/**
	 * Java heap in use is total minus free memory, divided by 1024 with integer division, so
	 * 5,000,000 bytes used is logged as 4882 KB. The native heap allocation is converted the same
	 * way, and both are logged under the "heap" tag with the caller's simple class name.
	 */
	public static void logHeap(Class<?> clazz) {
		Runtime runtime = Runtime.getRuntime();
		long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
		Log.d("heap", clazz.getSimpleName() + ": " + usedKb + " KB in use, native "
				+ Debug.getNativeHeapAllocatedSize() / 1024 + " KB");
	}
}
