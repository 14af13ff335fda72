/*
 * Shows a single web page, whose address comes from an intent extra, in a WebView with JavaScript
 * turned on. When the activity is destroyed, it releases that view's references and logs heap use
 * through DatabaseInstance.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;

/**
 * Shows the page of the "urlString" extra. Links open inside it.
 */
public class WebActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.web);

		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a plain WebViewClient makes the WebView load followed links itself, instead of
		// handing them to a browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("urlString"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DatabaseInstance.unbindReferences(this, R.id.web_view);
		DatabaseInstance.logHeap(this.getClass());
	}
}
