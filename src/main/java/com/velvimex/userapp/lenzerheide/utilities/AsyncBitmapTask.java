/*
 * Downloads a bitmap off the UI thread and shows it in an ImageView. onPreExecute saves the view's
 * scale type and tag and shows a loading icon, doInBackground fetches the image through
 * JSONClient, and onPostExecute restores the scale type, sets the bitmap and stores it in one of
 * the DatabaseInstance caches. The result is dropped when the view is gone or has been tagged anew
 * in the meantime.
 */
package com.velvimex.userapp.lenzerheide.utilities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.velvimex.userapp.lenzerheide.R;
import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;

import java.lang.ref.WeakReference;

public class AsyncBitmapTask extends AsyncTask<String, Void, Bitmap>{
	private String url;
	private String useCaching;
	private int sampleSize;
	private String baseUrl;
	
	private ImageView.ScaleType scaleType;
	// The view's tag at the start: a list row tagged anew since then shows another item
	private Object tag;
	
	/**
	 * Shared by all instances: raised when a download starts and lowered when its result is
	 * posted.
	 */
	private static int count;
	
	/**
	 * Held weakly so a pending download does not keep the view alive; get() yields null once the
	 * view has been collected.
	 */
	private final WeakReference<ImageView> imageView;
	
	
    public AsyncBitmapTask(ImageView iv) {
    	this.imageView = new WeakReference<ImageView>(iv);
    }
	
    // Actions to be done before the task is started (thread has started)
    @Override
	protected void onPreExecute() {
    	ImageView iv = imageView.get();
    	if(iv != null){
    		scaleType = iv.getScaleType();
    		tag = iv.getTag();
    		iv.setImageResource(R.drawable.loading_icon);
    		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	}
    }
    
    // Actions to be done concurrently (thread is started)
	@Override
	protected Bitmap doInBackground(String... params) {
		count++;
		// Parameters are url, cache selector, sample size and base URL. With one or two parameters
		// sampleSize stays 0, which the download treats as 1. Example: {"a.jpg", "2", "4"} decodes
		// at a quarter of the width and height and later goes into the gallery cache.
		url = params[0];
		useCaching = "0";
		if(params.length > 1){
			// The second parameter selects the image cache the result is put into
			useCaching = params[1];
			if(params.length > 2){
				// A non-numeric third parameter throws NumberFormatException here.
				sampleSize = new Integer(params[2]);
				if(params.length > 3){
					baseUrl = params[3];
					// On this path the parsed sample size is not passed on, so the image decodes
					// at full size.
					return JSONClient.downloadBitmapFromUrl(url, baseUrl);
				}
				
			}
		}
		return JSONClient.downloadBitmapFromUrl(url, sampleSize);
	}
	
    // Actions to be done after the task is finished (thread is done)
	 @Override
	protected void onPostExecute(Bitmap bitmap) {
	    	count--;
    		ImageView iv = imageView.get();
	    	// A view that had no tag at the start accepts the result whatever its tag is now.
	    	if(iv != null && (tag == null || tag.equals(iv.getTag()))){
	    		// Change the scaletype back to the one that was set before loading
	    		iv.setScaleType(scaleType);
	    		if(bitmap != null) {
		    		iv.setImageBitmap(bitmap);
		    		// Put the new image into the respective picture Cache
		    		if(useCaching.equals("1")){
		    			DatabaseInstance.categoryImageCache.put(url, bitmap);
		    		} else if(useCaching.equals("2")){
		    			DatabaseInstance.galleryImageCache.put(url, bitmap);
		    		} else if(useCaching.equals("3")){
		    			DatabaseInstance.galleryListImageCache.put(url, bitmap);
		    		} else if(useCaching.equals("4")){
		    			DatabaseInstance.newsListImageCache.put(url, bitmap);
		    		} else if(useCaching.equals("5")){
		    			DatabaseInstance.showroomCommentImageCache.put(url, bitmap);
		    		}
	    		} else{
	    			Log.i("AsyncBitmapTask", url + " : bitmap was null");
	    			// Removes the loading icon so the view is left empty.
	    			iv.setImageBitmap(null);
	    		}
	    	} else{
				Log.i("AsyncBitmapTask", "weak ref null or view reused for url " + url);
	    	}
	    }
	}
