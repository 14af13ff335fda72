/*
 * Drives the park tab with Robolectric. Before every test, setup starts the tabs, takes the park
 * status child from the park tab group and waits until its obstacle list holds all seven rows.
 * Tests then read views, or change the shared DatabaseInstance JSON and re-send the download
 * broadcasts to see how each screen rebuilds. Other screens are reached by clicking. The test then
 * reads the next started intent or the group's current child, and for started screens builds the
 * activity itself to check what it loads. The fields group, park and list are shared by the
 * helpers filter and geometries, so those helpers rely on that setup having run.
 */
package com.velvimex.userapp.lenzerheide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Park status, status message, obstacle detail, park info and credits, on the stand-in's data. */
public class ParkScreensTest extends AppTestBase {

    /**
     * The park tab's activity group, whose hosted children are looked up by the id string passed
     * to child.
     */
    private TabGroupActivity group;
    private ParkStatusActivity park;
    private ListView list;

    @Before
    public void openParkStatus() throws Exception {
        group = group(startTabs(), "parkStatus");
        park = child(group, "ParkStatusActivity");
        list = (ListView) park.findViewById(R.id.parkstatus_obstacle_list);
        // Waiting for exactly seven rows, not just a non-null adapter, keeps assertions from
        // reading a list that is still empty or partly filled.
        waitFor("the obstacle list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
    }

    @Test
    public void parkStatusShowsTheParkAndItsObstacles() throws Exception {
        TextView status = (TextView) park.findViewById(R.id.parkstatus_tv_status);
        assertEquals("open", status.getText().toString());
        // The open state is checked as an exact RGB text colour plus the open_dark resource; the
        // closed test checks rgb(193, 13, 13) and closed_dark the same way.
        assertEquals(Color.rgb(149, 193, 13), status.getCurrentTextColor());
        assertEquals(R.drawable.open_dark, resId(park, R.id.parkstatus_iv_status));
        assertEquals("5 of 7 obstacles available", text(park, R.id.parkstatus_tv_obstaclestatus));
        assertEquals("08:30 - 16:00", text(park, R.id.parkstatus_tv_openinghours));
        assertEquals("2013-02-14 09:15", text(park, R.id.parkstatus_tv_latestpic_status_time));
        // The status message is shown wrapped in literal double quotes, so the expected text
        // includes them.
        assertEquals("\"All kickers shaped this morning. The jib line is open too.\"",
                text(park, R.id.parkstatus_bt_latestpic_status_msg));
        ImageView latest = (ImageView) park.findViewById(R.id.parkstatus_ib_latestpic);
        // The thumbnail loads in the background into DatabaseInstance.categoryImageCache, keyed by
        // file name. assertSame then proves the ImageView shows that very cached Bitmap instance
        // rather than a second decode.
        waitFor("the latest picture", () -> DatabaseInstance.categoryImageCache.get("park_latest_thumb.jpg") != null);
        assertSame(DatabaseInstance.categoryImageCache.get("park_latest_thumb.jpg"),
                ((BitmapDrawable) latest.getDrawable()).getBitmap());
        // Both spinners start with an "all" entry at position 0, so in filter an index of 1 means
        // the first real area or category.
        assertEquals("[all, Main Line, Jib Garden]", items(park.findViewById(R.id.parkstatus_area_spinner)));
        assertEquals("[all, kicker, box, rail, jib]", items(park.findViewById(R.id.parkstatus_obstacle_spinner)));
        // geometries reads qog_title from each adapter item, so repeated titles such as Straight
        // appear once per obstacle, in the unfiltered order.
        assertEquals("[Table, Step-up, Straight, Kinked, Rainbow, Straight, Wallride]", geometries());
    }

    @Test
    public void closedParkEmptyMessageAndNoLatestPicture() throws Exception {
        // Changing the shared park JSON and re-sending parkComplete stands for a new download
        // without the network. idle then runs the receiver on the main looper before anything is
        // asserted.
        DatabaseInstance.park.put("qpa_is_open", 0).put("qpa_status_text", "");
        park.sendBroadcast(new Intent("parkComplete"));
        idle();
        TextView status = (TextView) park.findViewById(R.id.parkstatus_tv_status);
        assertEquals("closed", status.getText().toString());
        assertEquals(Color.rgb(193, 13, 13), status.getCurrentTextColor());
        assertEquals(R.drawable.closed_dark, resId(park, R.id.parkstatus_iv_status));
        // An empty status text hides the message button as INVISIBLE, which keeps its layout
        // space, rather than showing empty quotes.
        assertEquals(View.INVISIBLE, park.findViewById(R.id.parkstatus_bt_latestpic_status_msg).getVisibility());

        // without a latest picture the rest still updates, and tapping the picture opens nothing
        DatabaseInstance.park.put("qpa_open_till", "17:00").remove("image__qpa_latest_pic");
        // With the picture key removed, the update must still run past it: the opening hours
        // change to the new closing time of 17:00.
        park.sendBroadcast(new Intent("parkComplete"));
        idle();
        assertEquals("08:30 - 17:00", text(park, R.id.parkstatus_tv_openinghours));
        park.findViewById(R.id.parkstatus_ib_latestpic).performClick();
        // nextStarted gives null, so the click on the picture launched no activity.
        assertNull(nextStarted());
    }

    @Test
    public void categoryAndAreaFiltersTogether() throws Exception {
        Spinner area = (Spinner) park.findViewById(R.id.parkstatus_area_spinner);
        Spinner category = (Spinner) park.findViewById(R.id.parkstatus_obstacle_spinner);
        // With the spinner contents asserted above, category index 1 is kicker, index 3 is rail,
        // area index 1 is Main Line and area index 2 is Jib Garden.
        filter(category, 1, area, 1, "[Table, Step-up]"); // kicker in Main Line
        filter(category, 3, area, 2, "[Rainbow]"); // rail in Jib Garden
        // obstaclesComplete rebuilds the list. Still seeing only Rainbow shows that the current
        // selections of both spinners are applied again, not reset to "all".
        park.sendBroadcast(new Intent("obstaclesComplete")); // a new download keeps both filters
        idle();
        assertEquals("[Rainbow]", geometries());

        // an obstacle without an area shows only under "all" areas
        DatabaseInstance.obstacles.getJSONObject(0).remove("qpt_title");
        // No broadcast is needed here because changing the selection filters the live obstacle
        // JSON again. The first obstacle, Table, now lacks qpt_title, so it drops out at area 1
        // but still shows at area 0.
        filter(category, 1, area, 1, "[Step-up]");
        filter(category, 1, area, 0, "[Table, Step-up]");
    }

    @Test
    public void statusMessageAndLatestPictureOpenTheirScreens() throws Exception {
        // The picture opens ImageActivity with the full-size file name, which differs from the
        // thumbnail name used on the status screen.
        park.findViewById(R.id.parkstatus_ib_latestpic).performClick();
        assertShowsImage(nextStarted(), "park_latest.jpg");

        park.findViewById(R.id.parkstatus_bt_latestpic_status_msg).performClick();
        // The message screen opens inside the same tab group, not as a separate activity, so child
        // finds it.
        StatusTextActivity message = child(group, "StatusTextActivity");
        assertEquals("\"All kickers shaped this morning. The jib line is open too.\"",
                text(message, R.id.statustext_tv_statustext));
    }

    @Test
    public void obstacleDetailThenBackToTheScrolledParkStatus() throws Exception {
        ScrollView scroll = (ScrollView) park.findViewById(R.id.parkstatus_scrollview);
        // The offset of 100 is the value that must come back after returning from the detail
        // screen.
        scroll.scrollTo(0, 100);
        // getView builds a fresh row for position 0 only because performItemClick needs a view
        // argument.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ObstacleDetailActivity detail = child(group, "ObstacleDetailActivity");
        assertEquals("Table Kicker 12m", text(detail, R.id.obstacledetail_tv_title));
        assertEquals("12m", text(detail, R.id.obstacledetail_tv_length));
        assertEquals("3m", text(detail, R.id.obstacledetail_tv_height));
        assertEquals("Table", text(detail, R.id.obstacledetail_tv_geometry));
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.obstacledetail_webview))
                .getLastLoadDataWithBaseURL().data.contains("The big table kicker at the top of the main line."));
        // The height keeps the picture's 64 by 48 ratio. For example, a 480-pixel-wide display
        // gives 480 * 48 / 64 = 360; multiplying first means integer division truncates only once.
        View picture = detail.findViewById(R.id.obstacledetail_ib_image);
        // 64x48 picture at the display's width
        assertEquals(detail.getWindowManager().getDefaultDisplay().getWidth() * 48 / 64,
                picture.getLayoutParams().height);
        waitFor("the category icon", () -> DatabaseInstance.categoryImageCache.get("cat_kicker.jpg") != null);
        assertSame(DatabaseInstance.categoryImageCache.get("cat_kicker.jpg"), ((BitmapDrawable)
                ((ImageView) detail.findViewById(R.id.obstacledetail_iv_categoryImage)).getDrawable()).getBitmap());
        // The category icon must also be the cached Bitmap instance, under the category picture's
        // file name.
        picture.performClick();
        assertShowsImage(nextStarted(), "obstacle_1.jpg");

        // back goes through the tab group. The detail is only marked finishing at first, and it
        // leaves the group once idle has run the queued work.
        back(group);
        assertTrue(detail.isFinishing());
        idle();
        assertNull(child(group, "ObstacleDetailActivity"));
        // the group starts the park status anew, which scrolls back to where it was
        ParkStatusActivity below = child(group, "ParkStatusActivity");
        // The restored park status's decor view must be the first child of the group's content
        // frame, which proves it is the screen actually shown.
        assertSame(below.getWindow().getDecorView(),
                ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0));
        ListView rebuilt = (ListView) below.findViewById(R.id.parkstatus_obstacle_list);
        // Scroll position is checked only after the rebuilt list is full and the looper has idled,
        // because a ScrollView cannot hold y = 100 before its content is that tall.
        waitFor("the rebuilt list", () -> rebuilt.getAdapter() != null && rebuilt.getAdapter().getCount() == 7);
        idle();
        assertEquals(100, ((ScrollView) below.findViewById(R.id.parkstatus_scrollview)).getScrollY());
    }

    @Test
    public void parkInfoShowsBannerPicturesSummaryAndCategories() throws Exception {
        // infoButton on the park status opens ParkInfoActivity as another child of the same group.
        park.findViewById(R.id.infoButton).performClick();
        ParkInfoActivity info = child(group, "ParkInfoActivity");
        View banner = info.findViewById(R.id.parkinfo_ib_banner);
        waitFor("the promotion banner", () -> DatabaseInstance.categoryImageCache.get("promotion_1.jpg") != null);
        banner.performClick();
        Intent web = nextStarted();
        // The banner's link travels as the urlString extra. A WebActivity built from that same
        // intent must load the URL into its WebView.
        assertEquals("http://park.example/season-pass", web.getStringExtra("urlString"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals("http://park.example/season-pass",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // Picture view i opens ImageActivity with park_(i + 1).jpg; for example, the third view
        // opens park_3.jpg.
        int[] pictures = {R.id.parkinfo_ib_first, R.id.parkinfo_ib_second, R.id.parkinfo_ib_third, R.id.parkinfo_ib_fourth};
        for (int i = 0; i < 4; i++) {
            info.findViewById(pictures[i]).performClick();
            Intent image = nextStarted();
            assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
            assertEquals("park_" + (i + 1) + ".jpg", image.getStringExtra("urlString"));
        }

        String summary = shadowOf((WebView) info.findViewById(R.id.parkinfo_webview)).getLastLoadDataWithBaseURL().data;
        // The summary is HTML loaded through loadDataWithBaseURL. Passing summary as the assertion
        // message prints the whole HTML if any part is missing.
        assertTrue(summary, summary.contains("Snowpark Lenzerheide") && summary.contains("45cm valley - 120cm mountain")
                && summary.contains("65CHF") && summary.contains("280CHF"));
        GridView grid = (GridView) info.findViewById(R.id.parkinfo_setup_gridview);
        List<String> categories = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each grid row's title joins the obstacle count with a capitalised category name, for
            // example "2 Kicker", while the spinner lists the names in lower case.
            categories.add(((TextView) grid.getAdapter().getView(i, null, grid)
                    .findViewById(R.id.parkinfo_setup_categoryTitle)).getText().toString());
        }
        assertEquals("[2 Kicker, 2 Box, 2 Rail, 1 Jib]", categories.toString());

        // without a promotion the banner is the logo, linking to the homepage
        DatabaseInstance.park.remove("promotions");
        // The same banner view is clicked again after the rebind, so the check covers the existing
        // view changing its link, not a new view.
        info.sendBroadcast(new Intent("parkComplete"));
        idle();
        banner.performClick();
        assertEquals("http://park.example/", nextStarted().getStringExtra("urlString"));
    }

    @Test
    public void parkInfoUpdatesKeepCachedPicturesRightAndRowsOfIncompleteCategories() throws Exception {
        park.findViewById(R.id.infoButton).performClick();
        ParkInfoActivity info = child(group, "ParkInfoActivity");
        ImageView banner = (ImageView) info.findViewById(R.id.parkinfo_ib_banner);
        waitFor("the promotion banner", () -> DatabaseInstance.categoryImageCache.get("promotion_1.jpg") != null);
        // a pass without banner, then one with it again: the banner is shown from a sound bitmap
        JSONObject promotions = (JSONObject) DatabaseInstance.park.remove("promotions");
        // The logo is removed as well, so this pass has neither a promotion nor a logo for the
        // banner.
        DatabaseInstance.park.remove("image__qpa_logo");
        info.sendBroadcast(new Intent("parkComplete"));
        idle();
        DatabaseInstance.park.put("promotions", promotions);
        info.sendBroadcast(new Intent("parkComplete"));
        waitFor("the banner anew", () -> DatabaseInstance.categoryImageCache.get("promotion_1.jpg") != null);
        // After the empty pass and then a pass with the promotion again, the banner's bitmap must
        // not be recycled, which guards against showing a bitmap freed in between.
        assertFalse(((BitmapDrawable) banner.getDrawable()).getBitmap().isRecycled());

        // a row reused for a cached icon keeps it when the download for its earlier position ends
        GridView grid = (GridView) info.findViewById(R.id.parkinfo_setup_gridview);
        // The helper receives the grid's adapter, the grid, the shared cache, the item field that
        // names the icon file, and the id of the row's ImageView.
        assertReusedRowKeepsItsPicture((BaseAdapter) grid.getAdapter(), grid, DatabaseInstance.categoryImageCache,
                "cat_image_small", R.id.parkinfo_setup_categoryImage);

        // a category without its count still gets a row
        JSONObject categories = DatabaseInstance.park.getJSONObject("obstacle_categories");
        // keys().next() takes whichever category the JSON iteration yields first. The check
        // therefore only asks that row 0 is still built without failing, not that row 0 is the
        // changed one.
        categories.getJSONObject(categories.keys().next()).remove("count");
        info.sendBroadcast(new Intent("parkComplete"));
        idle();
        assertNotNull(grid.getAdapter().getView(0, null, grid));
    }

    @Test
    public void creditsShowTheAboutTextAndHandOnLinks() throws Exception {
        park.findViewById(R.id.aboutButton).performClick();
        CreditsActivity credits = child(group, "CreditsActivity");
        WebView about = (WebView) credits.findViewById(R.id.web_view);
        // The credits text is loaded as HTML data, and its WebViewClient decides what a tapped
        // link does.
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("This app shows the park's status"));
        WebViewClient links = shadowOf(about).getWebViewClient();

        // A true return means the WebView does not load the page itself; a WebActivity starts
        // instead, with the link as urlString.
        assertTrue(links.shouldOverrideUrlLoading(about, "http://park.example/"));
        Intent web = nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://park.example/", web.getStringExtra("urlString"));
        // mail and phone links are handed on as ACTION_VIEW intents whose data is the unchanged
        // link; their return value is not checked.
        for (String system : new String[] {"mailto:info@park.example", "tel:+41810000000"}) {
            links.shouldOverrideUrlLoading(about, system);
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(system, intent.getDataString());
        }
    }

    /** The intent opens ImageActivity with that full picture, and the screen shows it. */
    private static void assertShowsImage(Intent intent, String picture) throws Exception {
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(picture, intent.getStringExtra("urlString"));
        Activity screen = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ImageView image = (ImageView) screen.findViewById(R.id.image_view);
        // The screen counts as showing the full picture only once a BitmapDrawable with a decoded
        // width of 32 pixels is set, so an earlier drawable of another size does not pass.
        waitFor("the full picture", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32);
    }

    /**
     * The category is set before the area, and idle lets the spinners' selection callbacks
     * refilter the list before titles are read.
     */
    private void filter(Spinner category, int c, Spinner area, int a, String expected) throws Exception {
        category.setSelection(c);
        area.setSelection(a);
        idle();
        assertEquals(expected, geometries());
    }

    /**
     * Titles are read from adapter items rather than from on-screen rows, so items scrolled out of
     * view are counted too.
     */
    private String geometries() throws Exception {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((JSONObject) list.getAdapter().getItem(i)).getString("qog_title"));
        }
        return titles.toString();
    }

    /**
     * Items are collected as objects and joined by List.toString, for example "[all, kicker]".
     */
    private static String items(View spinner) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < ((Spinner) spinner).getCount(); i++) {
            items.add(((Spinner) spinner).getItemAtPosition(i));
        }
        return items.toString();
    }

    /**
     * Returns the resource id that the shadow recorded for the ImageView's drawable, so it can be
     * compared with R.drawable constants.
     */
    private static int resId(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Runs every task queued on the paused main looper, including broadcast receivers and posted
     * UI updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
