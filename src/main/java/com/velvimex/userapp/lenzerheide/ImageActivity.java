/*
 * Shows one image full screen, loaded from the URL passed as the urlString extra. AsyncBitmapTask
 * downloads the image into the ImageView. On destroy, the view is handed to DatabaseInstance for
 * cleanup and heap use is logged.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.AsyncBitmapTask;

public class ImageActivity extends Activity {

    private ImageView iv;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.image);

        iv = (ImageView) findViewById(R.id.image_view);

        String imageUrlString = getIntent().getExtras().getString("urlString");

        // The last two arguments are passed as strings, and AsyncBitmapTask alone decides what
        // they mean.
        new AsyncBitmapTask(iv).execute(imageUrlString, "0", "2");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DatabaseInstance.unbindReferences(this, R.id.image_view);
        DatabaseInstance.logHeap(this.getClass());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
