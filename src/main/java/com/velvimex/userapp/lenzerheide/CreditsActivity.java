/*
 * Shows the park's about text in a transparent WebView and sends taps on its links to other
 * activities. The text comes from the park JSON held in DatabaseInstance and is wrapped in a small
 * HTML page with inline styles. Mail and phone links go to the system's handlers, and all other
 * links open in WebActivity. On destroy the activity hands its web view to DatabaseInstance for
 * cleanup and logs heap use.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class CreditsActivity extends Activity {

    private WebView webView;

    @Override
    public void onCreate(Bundle icicle) {
        try {
            super.onCreate(icicle);

            // The layout is inflated through the parent activity's context, which assumes this
            // activity runs embedded inside another one.
            LayoutInflater inflater = LayoutInflater.from(getParent());
            View view = inflater.inflate(R.layout.web, null);
            setContentView(view);

            webView = (WebView) findViewById(R.id.web_view);            

            WebSettings settings = webView.getSettings();
            settings.setDefaultTextEncodingName("utf-8");

            // getString throws JSONException when the key is absent, and the catch below then
            // skips everything after this line, leaving an empty WebView with no link handling.
            String aboutText = DatabaseInstance.park.getString("qpa_about_text");
            // aboutText is inserted without escaping, so any HTML markup it contains is rendered
            // as markup.
            String contentString = "<html>"
                    + "<head>"
                    + "<style type=\"text/css\">p { color:#3b444e; } p.title { font-size:14pt; font-weight:bold; text-align:left; } p.subtitle { font-size:10pt; font-style:italic; text-align:left; } </style>"
                    + "</head>"
                    + "<body>"
                    + "<div id=\"content\" align=\"left\"><p>"
                    + aboutText
                    + "</p></div></body></html>";
            webView.loadDataWithBaseURL(null, contentString, "text/html", "utf-8", null);


            webView.setBackgroundColor(Color.TRANSPARENT);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true below stops the WebView from navigating itself, so no link
                    // ever loads inside this page.
                    if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } else {
                        // WebActivity receives the clicked link as the urlString extra.
                        Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                        intent.putExtra("urlString", url);
                        CreditsActivity.this.startActivity(intent);
                    }
                    return true;
                }
            });

        } catch (JSONException ex) {
            Logger.getLogger(CreditsActivity.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DatabaseInstance.unbindReferences(this, R.id.web_view);
        DatabaseInstance.logHeap(this.getClass());
    }
}
