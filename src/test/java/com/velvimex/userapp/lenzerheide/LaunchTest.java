/*
 * Follows the launch path end to end. It resolves the package's launcher intent and runs the
 * splash until it starts the next activity. It then builds the tab widget from that intent and
 * checks the tab count, the default tab and the showroom group's first child. Once the downloads
 * finish, it checks the park status screen. Robolectric starts no activity on its own, so the test
 * reads each hand-off from the shadow's queue of started intents and builds the next activity by
 * hand.
 */
package com.velvimex.userapp.lenzerheide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;
import com.velvimex.userapp.lenzerheide.tabhost.UserAppTabWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherOpensTheTabsOnParkStatus() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velvimex.userapp.lenzerheide");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // peek leaves the intent queued, so the getNextStartedActivity call that follows can take
        // it.
        waitFor("the splash to hand on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(UserAppTabWidget.class.getName(), next.getComponent().getClassName());

        // The widget is built from the splash's own intent, so it receives the same extras the
        // splash passed on.
        UserAppTabWidget tabs = Robolectric.buildActivity(UserAppTabWidget.class, next).setup().get();
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertEquals("parkStatus", tabs.getTabHost().getCurrentTabTag());
        TabGroupActivity showroom = (TabGroupActivity) tabs.getLocalActivityManager().getActivity("showroom");
        assertTrue(child(showroom, "ShowroomActivity") instanceof ShowroomActivity);
        TabGroupActivity status = (TabGroupActivity) tabs.getLocalActivityManager().getActivity("parkStatus");
        // ParkStatusActivity is reached through its tab group's local activity manager, under its
        // class name as the id.
        ParkStatusActivity park = child(status, "ParkStatusActivity");

        // after the downloads, from the stand-in's data: 7 obstacles, 5 of them open
        waitFor("the park status", () -> DatabaseInstance.didParsePark && DatabaseInstance.didParseObstacles);
        ListView obstacles = (ListView) park.findViewById(R.id.parkstatus_obstacle_list);
        // The adapter may still be missing when the obstacles arrive, so both the null check and
        // the count are needed.
        waitFor("the obstacle list", () -> obstacles.getAdapter() != null && obstacles.getAdapter().getCount() == 7);
        assertEquals("open", ((TextView) park.findViewById(R.id.parkstatus_tv_status)).getText().toString());
        assertEquals("5 of 7 obstacles available",
                ((TextView) park.findViewById(R.id.parkstatus_tv_obstaclestatus)).getText().toString());
    }
}
