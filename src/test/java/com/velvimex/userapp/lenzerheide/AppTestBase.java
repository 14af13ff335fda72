/*
 * Base class for the Robolectric tests that run the real activities against a local HTTP server.
 * It provides the per-test reset of DatabaseInstance's static state and a polling wait that
 * advances the paused main looper while background tasks run in real time. It also supplies
 * helpers that start the tab widget, switch tabs, press Back, read texts, fetch started intents
 * and child activities, and check row recycling in image-list adapters. Subclasses call startTabs
 * and group first, then inspect the screens through these helpers.
 */
package com.velvimex.userapp.lenzerheide;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;
import com.velvimex.userapp.lenzerheide.tabhost.UserAppTabWidget;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ParkServer;

/**
 * Runs the app against the stand-in server (stubs/server), started once for the whole test run on
 * a free port of 127.0.0.1 and handed to JSONClient through the "park.server" property.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Starts the server lazily on first use and returns its base URL, which is kept in the
     * "park.server" system property.
     */
    protected static String server() {
        // Locking on System.class makes the check-and-start atomic, so test classes running in one
        // JVM share a single server.
        synchronized (System.class) {
            if (System.getProperty("park.server") == null) {
                // Port 0 lets the server pick a free port. Keeping the base URL in the property
                // makes every later call return the same server.
                System.setProperty("park.server", ParkServer.start(new File("stubs/server/data"), 0).baseUrl());
            }
            return System.getProperty("park.server");
        }
    }

    @Before
    public void resetAppState() {
        // Called first, so the server is running before any activity of the test starts a
        // download.
        server();
        // The app keeps its state in static fields, which outlive one test under Robolectric.
        DatabaseInstance.refresh = true;
        // Only these fields and two caches are reset. news, weather, galleries, podcasts,
        // obstacles and the other caches keep whatever an earlier test left in them.
        DatabaseInstance.userData = null;
        DatabaseInstance.park = null;
        DatabaseInstance.showroom = null;
        DatabaseInstance.didParsePark = false;
        DatabaseInstance.didParseObstacles = false;
        DatabaseInstance.didParseNews = false;
        DatabaseInstance.didParseWeather = false;
        DatabaseInstance.didParseGalleries = false;
        DatabaseInstance.didParsePodcasts = false;
        DatabaseInstance.didParseShowroom = false;
        DatabaseInstance.categoryImageCache.clear();
        DatabaseInstance.showroomCache.clear();
    }

    /** Lets the main looper and the app's background tasks run until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000; // real time: Robolectric's clock stands still
        while (true) {
            // Each round lets the main looper run callbacks and delayed messages due within the
            // next 50 ms. It then sleeps 50 ms of real time so the app's background threads can
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition fails, so a condition already true
            // always returns. Otherwise the wait fails after about 15 s of real time.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Starts the tab widget as the splash does, and waits for its downloads. */
    protected static UserAppTabWidget startTabs() throws Exception {
        // setup() drives the new activity through create, start and resume before the wait begins.
        return startTabs(Robolectric.buildActivity(UserAppTabWidget.class).setup().get());
    }

    /** Waits for the downloads of a started tab widget. */
    protected static UserAppTabWidget startTabs(UserAppTabWidget tabs) throws Exception {
        // Waits for all seven parse flags that resetAppState cleared, so flags left set by an
        // earlier test cannot end the wait early.
        waitFor("the downloads", () -> DatabaseInstance.didParsePark && DatabaseInstance.didParseObstacles
                && DatabaseInstance.didParseNews && DatabaseInstance.didParseWeather
                && DatabaseInstance.didParseGalleries && DatabaseInstance.didParsePodcasts
                && DatabaseInstance.didParseShowroom);
        return tabs;
    }

    /** The tab group of that tab, selecting the tab first. */
    protected static TabGroupActivity group(UserAppTabWidget tabs, String tag) {
        tabs.getTabHost().setCurrentTabByTag(tag);
        // Idling lets the tab switch finish starting that tab's activity before the local activity
        // manager is asked for it.
        shadowOf(Looper.getMainLooper()).idle();
        return (TabGroupActivity) tabs.getLocalActivityManager().getActivity(tag);
    }

    /** Presses Back inside that tab group. */
    protected static void back(TabGroupActivity group) {
        // Sends the down-then-up pair that a real key press produces, to the group rather than to
        // its current child.
        group.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        group.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The text of a TextView of that screen. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next activity that the app started with startActivity. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Binds a new row to position 0, whose picture is not cached, then reuses it for position 1,
     * whose picture is: the row keeps that picture when the download for position 0 ends.
     */
    protected static void assertReusedRowKeepsItsPicture(BaseAdapter adapter, ViewGroup parent,
            Map<String, Bitmap> cache, String key, int imageId) throws Exception {
        String first = ((JSONObject) adapter.getItem(0)).getString(key);
        String second = ((JSONObject) adapter.getItem(1)).getString(key);
        waitFor("both pictures", () -> cache.get(first) != null && cache.get(second) != null);
        // Removing the first picture from the cache forces getView for position 0 to start a
        // download. The second picture stays cached and is bound at once.
        cache.remove(first);
        View row = adapter.getView(0, null, parent);
        // The same row view, still waiting for the first picture, is rebound to position 1. The
        // pending download must then leave this row alone.
        adapter.getView(1, row, parent);
        // a later download of the first picture, which ends after the one for the reused row
        ImageView again = (ImageView) adapter.getView(0, null, parent).findViewById(imageId);
        // The bitmap shown while the new download runs. The wait below ends once a different
        // bitmap replaces it.
        Bitmap loading = ((BitmapDrawable) again.getDrawable()).getBitmap();
        waitFor("the first picture", () -> again.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) again.getDrawable()).getBitmap() != loading);
        // assertSame compares bitmap identity: the reused row must still show the cached second
        // picture after the first picture's downloads have finished.
        assertSame(cache.get(second), ((BitmapDrawable) ((ImageView) row.findViewById(imageId)).getDrawable()).getBitmap());
    }

    /** The child activity of that id in a tab group. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T child(TabGroupActivity group, String id) {
        // The cast is unchecked, so a wrong type argument fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) group.getLocalActivityManager().getActivity(id);
    }
}
