/*
 * Shows one podcast episode, passed in as a JSON string extra, in a full-screen WebView. onCreate
 * turns the embed link into a YouTube or Vimeo watch page, switches on JavaScript, plugins and
 * zoom, and loads the page only when no saved state was restored. When the page asks for a custom
 * view whose focused child is a VideoView, the video is detached and becomes the whole content
 * view until it completes; then the WebView is put back and reloaded. The video and its callback
 * are kept in fields so that onBackPressed can stop playback and close the custom view.
 */
package com.velvimex.userapp.lenzerheide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastActivity extends Activity {
    private final static String TAG = "PodcastActivity";
    
    private WebView webView;
    private JSONObject podcast;

    /**
     * Set together with customViewCallback in onShowCustomView, and null until a video has gone
     * full screen, which is why onBackPressed tests both for null.
     */
    private VideoView video;
    private FrameLayout frame;
    private int mediaWidth;
    private int mediaHeight;
    private int screenWidth;
    private int screenHeight;
    private boolean isLandscape;

    private WebChromeClient.CustomViewCallback customViewCallback;
   
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        setContentView(R.layout.web);
        webView = (WebView) findViewById(R.id.web_view);
        
        // On recreation, bring back the page and history saved in onSaveInstanceState; the URL
        // below is then not loaded again.
        if (icicle != null) {
            webView.restoreState(icicle);
        }
        
        try {
            // The extra must hold a JSON object string; a JSONException here or from any missing
            // key below jumps to the catch, so the WebView is left unconfigured and no URL is
            // loaded.
            podcast = new JSONObject(getIntent().getExtras().getString("podcast"));
            String id = podcast.getString("mpo_embed_players_ref_id");
            String url = podcast.getString("mpo_embed_code_link");
            if (url.contains("youtube")) {
                url = "http://www.youtube.com/watch?v=" + id;
            } else if (url.contains("vimeo")) {
                url = "http://vimeo.com/" + id;
            }

            // The value is not kept, but getString throws when the key is absent, so such a
            // podcast skips all of the WebView setup below.
            podcast.getString("mpo_embed_code");
            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setSupportZoom(true);  
            webSettings.setBuiltInZoomControls(true);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);            
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                }
                
                @Override 
                public void onShowCustomView(View view, CustomViewCallback callback) {                
                    super.onShowCustomView(view, callback);
                    if (view instanceof FrameLayout){
                        //A video has started loading
                        frame = (FrameLayout) view;
                        // Only a focused VideoView inside the frame is taken over; any other
                        // custom view gets just the default handling from the super call.
                        if (frame.getFocusedChild() instanceof VideoView){            

                            video = (VideoView) frame.getFocusedChild();
                            customViewCallback = callback;
                            // The video must leave its parent first, because setContentView adds
                            // it to the window's content and Android rejects a view that already
                            // has a parent.
                            frame.removeView(video);
                            
                            // show the video view without the chrome
                            setContentView(video);
                            frame.setLayoutParams(FULLSCREEN_CENTER);                            
                            video.setLayoutParams(FULLSCREEN_CENTER);
                            // At the end of the video onCompletion below brings the page view back.
                            video.setOnCompletionListener(this::onCompletion);
                            
                            video.start();
                        }
                    }                    
                }
                public void onCompletion(MediaPlayer mp) {
                    Log.i(TAG, "video completed");
                    // The page's own WebView comes back; a new one from the layout has no page.
                    setContentView(webView);
                    webView.reload();
                }
            });
            
            Log.i(TAG, "loading url: " + url);
            if (icicle == null) {
                webView.loadUrl(url);
            }
            webView.setWebViewClient(new WebViewClient() {
                public void onReceivedError(WebView view, int code, String description, String failingUrl) {
                    Log.i(TAG, "load failed: " + description + " code: " + code + " url: " + failingUrl);
                }
                
                // vnd.youtube: links go to another app through ACTION_VIEW, and to none where the
                // device has no such app. Returning true stops the WebView from loading them
                // itself, and every other URL stays in this WebView.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result = false;
                    if (url.startsWith("vnd.youtube")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException ex) {
                            Log.i(TAG, "no app for " + url);
                        }
                        result = true;
                    }                  
                    return result;
                }             
            });
        }
        catch (JSONException ex) {
            // The failure is only logged; the activity stays open with whatever the WebView holds,
            // such as a restored page.
            Logger.getLogger(PodcastActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * One shared instance that fills the parent in both directions and centres its view;
     * onShowCustomView gives it to both the frame and the video.
     */
    static final FrameLayout.LayoutParams FULLSCREEN_CENTER =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                     ViewGroup.LayoutParams.FILL_PARENT,
                                     Gravity.CENTER);
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        // The bundle filled here is the one onCreate passes to restoreState on recreation.
        webView.saveState(icicle);
    }
    
    @Override
    public void onBackPressed() {
        // The default back handling runs first; then any playing video is stopped and the
        // WebChromeClient callback is told that the custom view is gone. Both steps are skipped
        // while no video has been shown.
        super.onBackPressed();
        if (video != null) {
            video.stopPlayback();
        }
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
    }
  
    @Override
    public void onDestroy() {
        super.onDestroy();
        DatabaseInstance.unbindReferences(this, R.id.web_view);
        DatabaseInstance.logHeap(this.getClass());
    }
        
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
