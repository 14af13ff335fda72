package com.velvimex.userapp.lenzerheide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;
import com.velvimex.userapp.lenzerheide.tabhost.UserAppTabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensTheTabsOnParkStatus() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velvimex.userapp.lenzerheide");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        long end = SystemClock.uptimeMillis() + 10000;
        Intent next = null;
        while (next == null && SystemClock.uptimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash opened nothing", next);
        assertTrue(splash.isFinishing());
        assertEquals(UserAppTabWidget.class.getName(), next.getComponent().getClassName());

        UserAppTabWidget tabs = Robolectric.buildActivity(UserAppTabWidget.class, next).setup().get();
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertEquals("parkStatus", tabs.getTabHost().getCurrentTabTag());
        TabGroupActivity status = (TabGroupActivity) tabs.getLocalActivityManager().getActivity("parkStatus");
        assertTrue(status.getLocalActivityManager().getActivity("ParkStatusActivity") instanceof ParkStatusActivity);
        TabGroupActivity showroom = (TabGroupActivity) tabs.getLocalActivityManager().getActivity("showroom");
        assertTrue(showroom.getLocalActivityManager().getActivity("ShowroomActivity") instanceof ShowroomActivity);
    }
}
