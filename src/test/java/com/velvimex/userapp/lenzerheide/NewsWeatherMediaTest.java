/*
 * Exercises the news, weather and media tabs on downloaded data, with native graphics mode so
 * bitmaps hold real pixels for the colour checks. List contents are read by binding each adapter
 * row. Detail screens are checked through shadowed WebViews and the intents they start, and
 * pictures are recognised by the colour at their centre. Several tests edit DatabaseInstance data
 * and send the matching broadcast to make a screen rebuild, then wait until the list holds a new
 * adapter object.
 */
package com.velvimex.userapp.lenzerheide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 7 to 10: news and events, weather, photo galleries and video podcasts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsWeatherMediaTest extends AppTestBase {

    /** The titles that the list's rows show. */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Rebinds every row without a view to reuse, so the titles reflect the current adapter
        // rather than what is drawn. A list with no adapter yields an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.newsList_newsTitle)).getText().toString());
        }
        return titles;
    }

    private static void click(AdapterView<?> list, int position) {
        // Passes the position as the row id too. The listener receives a freshly bound row, not
        // one that is on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The colour in the middle of the image view's picture, or 0 while it has none. */
    private static int colour(ImageView iv) {
        if (!(iv.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // OR-ing in 0xff000000 forces full alpha, so the result can equal opaque colour constants
        // whatever alpha the decoded pixel has.
        return bm == null ? 0 : bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2) | 0xff000000;
    }

    /**
     * Each channel may differ by at most 11. For an expected red of 0x22 (34), any red from 0x17
     * to 0x2d (23 to 45) passes, allowing for lossy decoding.
     */
    private static boolean near(int colour, int expected) {
        return Math.abs(Color.red(colour) - Color.red(expected)) < 12
                && Math.abs(Color.green(colour) - Color.green(expected)) < 12
                && Math.abs(Color.blue(colour) - Color.blue(expected)) < 12;
    }

    @Test
    public void newsSpinnerListsNewsOrEventsAndAnItemOpensItsDetail() throws Exception {
        TabGroupActivity group = group(startTabs(), "news");
        NewsActivity news = child(group, "NewsActivity");
        ListView list = (ListView) news.findViewById(R.id.news_list);
        waitFor("the news", () -> rows(list).equals(Arrays.asList("New rails", "Park opened")));
        ((Spinner) news.findViewById(R.id.news_spinner)).setSelection(1);
        waitFor("the events", () -> rows(list).equals(Arrays.asList("Spring Session", "Night Shred")));

        click(list, 0);
        NewsDetailActivity detail = child(group, "NewsDetailActivity");
        // The detail page is built as HTML and loaded with loadDataWithBaseURL, so its text is
        // read from the shadow's record of that call.
        String html = shadowOf((WebView) detail.findViewById(R.id.newsdetail_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Spring Session") && html.contains("Contest on 15 March.")
                && html.contains("Sign up at the park office."));
        // news_3.jpg is 64x48: the picture takes the screen's width and 3/4 of it in height
        ImageView image = (ImageView) detail.findViewById(R.id.newsdetail_ib_image);
        int width = detail.getWindowManager().getDefaultDisplay().getWidth();
        // The height is computed with integer arithmetic as width × 48 / 64. A 480-pixel-wide
        // display gives 360.
        assertEquals(width * 48 / 64, image.getLayoutParams().height);
        waitFor("the news picture", () -> near(colour(image), 0xff22e630));

        image.performClick();
        Intent full = nextStarted();
        assertEquals(ImageActivity.class.getName(), full.getComponent().getClassName());
        // The extra carries the picture's name exactly as the news item lists it.
        assertEquals("news_3.jpg", full.getStringExtra("urlString"));
    }

    @Test
    public void anItemFlaggedNeitherNewsNorEventIsListedUnderNeither() throws Exception {
        TabGroupActivity group = group(startTabs(), "news");
        NewsActivity news = child(group, "NewsActivity");
        ListView list = (ListView) news.findViewById(R.id.news_list);
        waitFor("the news", () -> rows(list).size() == 2);
        // The current adapter is kept so the wait can tell when the broadcast's rebuild has
        // installed a new one.
        Object before = list.getAdapter();
        DatabaseInstance.news.put(new JSONObject("{\"mne_news_is_event\":2,\"mtf_title\":\"Odd\"}"));
        news.sendBroadcast(new Intent("newsComplete"));
        waitFor("the news again", () -> list.getAdapter() != before);
        // An item whose event flag is 2 lands in neither list, so both the news list and the
        // events list stay as before.
        assertEquals(Arrays.asList("New rails", "Park opened"), rows(list));
        ((Spinner) news.findViewById(R.id.news_spinner)).setSelection(1);
        waitFor("the events", () -> rows(list).equals(Arrays.asList("Spring Session", "Night Shred")));
    }

    @Test
    public void weatherShowsTodayTomorrowAndTheDayAfterWithTheirSymbols() throws Exception {
        WeatherActivity weather = child(group(startTabs(), "weather"), "WeatherActivity");
        // The dates of the following days are read from the downloaded JSON instead of being
        // written into the test.
        JSONObject day1 = DatabaseInstance.weather.getJSONObject("weather_day_1");
        JSONObject day2 = DatabaseInstance.weather.getJSONObject("weather_day_2");
        assertEquals("TODAY, 07:30", text(weather, R.id.weather_tv_today_date));
        assertEquals("sunny", text(weather, R.id.weather_tv_today_status));
        assertEquals("-3\u00b0 C", text(weather, R.id.weather_tv_today_temperature));
        assertEquals("Snow 45 - 120cm", text(weather, R.id.weather_tv_today_snowinfo));
        assertEquals(0xffe62e2e, colour((ImageView) weather.findViewById(R.id.weather_iv_today_image)));
        assertEquals(day1.getString("day_1_day"), text(weather, R.id.weather_tv_tomorrow_date));
        assertEquals("cloudy", text(weather, R.id.weather_tv_tomorrow_status));
        assertEquals("-5\u00b0 C", text(weather, R.id.weather_tv_tomorrow_temperature));
        assertEquals(0xffc1e62e, colour((ImageView) weather.findViewById(R.id.weather_iv_tomorrow_image)));
        assertEquals(day2.getString("day_2_day"), text(weather, R.id.weather_tv_next_date));
        assertEquals("snow", text(weather, R.id.weather_tv_next_status));
        assertEquals("-8\u00b0 C", text(weather, R.id.weather_tv_next_temperature));
        assertEquals(0xff772ee6, colour((ImageView) weather.findViewById(R.id.weather_iv_next_image)));
    }

    @Test
    public void aMissingWeatherDayShowsNoData() throws Exception {
        WeatherActivity weather = child(group(startTabs(), "weather"), "WeatherActivity");
        DatabaseInstance.weather.remove("weather_day_1");
        weather.sendBroadcast(new Intent("weatherComplete"));
        // Removing one day must blank only that day's fields with "No data!", leaving today and
        // the next day as they were.
        waitFor("the update", () -> text(weather, R.id.weather_tv_tomorrow_date).equals("No data!"));
        assertEquals("No data!", text(weather, R.id.weather_tv_tomorrow_status));
        assertEquals("No data!", text(weather, R.id.weather_tv_tomorrow_temperature));
        // 0 from colour() means the image view holds no bitmap, so no symbol is shown.
        assertEquals(0, colour((ImageView) weather.findViewById(R.id.weather_iv_tomorrow_image)));
        assertEquals("sunny", text(weather, R.id.weather_tv_today_status));
        assertEquals("snow", text(weather, R.id.weather_tv_next_status));
    }

    @Test
    public void aGalleryOpensItsGridAndAPictureSwipesOnToTheNext() throws Exception {
        TabGroupActivity group = group(startTabs(), "media");
        MediaActivity media = child(group, "MediaActivity");
        ListView list = (ListView) media.findViewById(R.id.media_list);
        waitFor("the galleries", () -> rows(list).equals(Arrays.asList("Opening Day", "Jib Garden")));

        click(list, 0);
        GalleryActivity gallery = child(group, "GalleryActivity");
        assertEquals("Opening Day", text(gallery, R.id.navbarTitle));
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_gridview);
        waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // a picture without its thumbnail still gets a cell
        JSONObject third = (JSONObject) grid.getAdapter().getItem(2);
        Object thumb = third.remove("media_path_thumb");
        assertNotNull(grid.getAdapter().getView(2, null, grid));
        third.put("media_path_thumb", thumb);

        click(grid, 1);
        Intent intent = nextStarted();
        assertEquals(SwipeImageActivity.class.getName(), intent.getComponent().getClassName());
        Activity swipe = Robolectric.buildActivity(SwipeImageActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) swipe.findViewById(R.id.gallery_swipeview);
        // The pager opens at the tapped cell's index, which travels as the "position" extra.
        assertEquals(1, pager.getCurrentItem());
        waitFor("the second picture", () -> near(shownColour(pager), 0xff22e681));

        pager.beginFakeDrag();
        // Drags left by 60% of the page width. One second of looper time then lets the settle
        // animation end before the page is checked.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the third picture", () -> pager.getCurrentItem() == 2 && near(shownColour(pager), 0xff179971));
    }

    /** The colour of the pager's current page. */
    private static int shownColour(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The current page is the child whose left edge sits at the index times the pager
            // width, so page 2 of a 480-pixel pager starts at 960. With no match the method
            // returns 0, and the wait keeps polling.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return colour((ImageView) page.findViewById(R.id.image_view));
            }
        }
        return 0;
    }

    @Test
    public void aPodcastOpensItsYoutubeOrVimeoPage() throws Exception {
        ListView list = podcasts();
        assertEquals("http://www.youtube.com/watch?v=aBcD1234xyz", openPodcast(list, 0));
        assertEquals("http://vimeo.com/12345678", openPodcast(list, 1));
    }

    @Test
    public void aPodcastLinkOfAnotherSiteLoadsAsItIsAndOneWithoutALinkOpensNothing() throws Exception {
        ListView list = podcasts();
        // The first podcast gets another site's link and the second loses its link. The
        // galleriesComplete broadcast then makes the media list rebuild.
        DatabaseInstance.podcasts.getJSONObject(0).put("mpo_embed_code_link", "http://example.org/clips/7");
        DatabaseInstance.podcasts.getJSONObject(1).remove("mpo_embed_code_link");
        Object before = list.getAdapter();
        list.getContext().sendBroadcast(new Intent("galleriesComplete"));
        waitFor("the podcasts again", () -> list.getAdapter() != before && rows(list).size() == 2);
        assertEquals("http://example.org/clips/7", openPodcast(list, 0));
        // A podcast without a link must start no activity, so the queue of started intents stays
        // empty.
        click(list, 1);
        assertNull(nextStarted());
    }

    @Test
    public void aPodcastVideoEndsOnThePageAndAnAppLinkWithoutItsAppOpensNothing() throws Exception {
        click(podcasts(), 0);
        Activity podcast = Robolectric.buildActivity(PodcastActivity.class, nextStarted()).setup().get();
        WebView page = (WebView) podcast.findViewById(R.id.web_view);
        FrameLayout frame = new FrameLayout(podcast);
        VideoView video = new VideoView(podcast);
        frame.addView(video);
        video.requestFocus();
        // Showing a custom view that holds a focused VideoView must take the WebView out of the
        // layout. The video's completion callback must put the same WebView back.
        shadowOf(page).getWebChromeClient().onShowCustomView(frame, () -> { });
        assertNull(podcast.findViewById(R.id.web_view));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertSame(page, podcast.findViewById(R.id.web_view));

        // checkActivities(true) makes starting an intent with no matching activity throw. The app
        // link must therefore still be reported as handled, with no exception, when no app can
        // open it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "vnd.youtube:aBcD1234xyz"));
    }

    /** The media tab's list showing the podcasts. */
    private static ListView podcasts() throws Exception {
        MediaActivity media = child(group(startTabs(), "media"), "MediaActivity");
        ListView list = (ListView) media.findViewById(R.id.media_list);
        // The galleries are shown first. Spinner position 1 then switches the same list to the
        // podcasts.
        waitFor("the galleries", () -> rows(list).size() == 2);
        ((Spinner) media.findViewById(R.id.media_spinner)).setSelection(1);
        waitFor("the podcasts", () -> rows(list).equals(Arrays.asList("Park Edit 2013", "Shaper Diaries")));
        return list;
    }

    /** Taps that podcast and returns the URL that its PodcastActivity loads. */
    private static String openPodcast(ListView list, int position) {
        click(list, position);
        Intent intent = nextStarted();
        assertEquals(PodcastActivity.class.getName(), intent.getComponent().getClassName());
        Activity podcast = Robolectric.buildActivity(PodcastActivity.class, intent).setup().get();
        // The result is the address from the WebView's last loadUrl call, as the shadow recorded
        // it.
        return shadowOf((WebView) podcast.findViewById(R.id.web_view)).getLastLoadedUrl();
    }
}
