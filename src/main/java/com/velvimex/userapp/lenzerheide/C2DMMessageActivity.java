/*
 * Shows a pushed notification's title and message in a single text view, reading both as string
 * extras from the launching intent.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class C2DMMessageActivity extends Activity {

    private static final String TAG = "C2DMMessageActivity";
    private TextView tv;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.notification);

        Log.i(TAG, "onCreate");

        tv = (TextView) findViewById(R.id.notification_tv_notification);


        // Extract the payload from the message
        String message = getIntent().getStringExtra("message");
        String title = getIntent().getStringExtra("title");
        // A missing extra appears as the literal text null, because Java string concatenation
        // turns a null reference into "null".
        tv.setText(title + ":\n" + message);
    }
}
