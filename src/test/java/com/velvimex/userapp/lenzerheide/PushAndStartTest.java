/*
 * Checks the app's entry points from outside any screen. Push messages and push registrations
 * arrive as broadcasts sent on the application, and the splash screen stores its registration in
 * the default SharedPreferences. Application start restores the stored user into DatabaseInstance.
 * broadcast sends on the application and idles the main looper, so receivers have finished before
 * any assertion runs. Server answers are read back from the c2dm log tag or by calling JSONClient
 * directly.
 */
package com.velvimex.userapp.lenzerheide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class PushAndStartTest extends AppTestBase {

    /**
     * JUnit creates a new test instance for every test, so these fields are fresh each time. prefs
     * is the same default preferences file the app reads and writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushMessageRaisesANotificationThatShowsIt() throws Exception {
        // A RECEIVE broadcast carrying a message extra must raise exactly one notification.
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Kicker open"));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        // a later message leaves the first notification showing its own
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Jib closed"));
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
        // The first notification's saved intent opens C2DMMessageActivity. Its text is a prefix
        // line followed by the first message, which shows the second broadcast did not overwrite
        // it.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Activity message = Robolectric.buildActivity(C2DMMessageActivity.class, open).setup().get();
        assertEquals("Lenzerheide:\nKicker open",
                ((TextView) message.findViewById(R.id.notification_tv_notification)).getText().toString());
    }

    @Test
    public void pushRegistrationPostsTheIdsAndStoresTheId() throws Exception {
        // nanoTime makes the device id unique for each run, so the server must report it as a new
        // device.
        String handy = "handy-" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, handy);
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91b-first"));
        // The registration id is stored under the preference key authentication.
        assertEquals("APA91b-first", prefs.getString("authentication", null));
        // the app logs the server's answer to register_handy
        waitFor("register_handy", () -> !ShadowLog.getLogsForTag("c2dm").isEmpty());
        // The first c2dm log line is the server's JSON answer. Its post_status must report a
        // completed action for a new device carrying the id just set.
        JSONObject answer = new JSONObject(ShadowLog.getLogsForTag("c2dm").get(0).msg).getJSONObject("post_status");
        assertTrue(answer.getBoolean("action_complete"));
        assertTrue(answer.getBoolean("new_device"));
        assertEquals(handy, answer.getString("qrh_handy_id"));

        // an error replaces the stored id and posts nothing: that device stays unknown to the server
        String other = "handy-" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, other);
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertNull(prefs.getString("authentication", null));
        // Posting straight through JSONClient with the second device id and a probe registration
        // still reports new_device, and the log keeps only the first answer, so the error
        // broadcast posted nothing.
        JSONObject probe = new JSONObject().put("qrh_handy_id", other).put("qrh_android_registration_id", "probe");
        assertTrue(JSONClient.sendHttpRegistrationPost(probe).getJSONObject("post_status").getBoolean("new_device"));
        assertEquals(1, ShadowLog.getLogsForTag("c2dm").size());
    }

    private String splashRegistration(String old) throws Exception {
        // Builds a new splash and waits until it has started its next activity and registration_id
        // differs from old. Passing null as old makes equals always false, so then only the start
        // is awaited; passing "" waits for any non-empty id.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to hand on", () -> shadowOf(splash).peekNextStartedActivity() != null
                && !prefs.getString("registration_id", "").equals(old));
        // appVersion 1 records which app version the stored id was registered under.
        assertEquals(1, prefs.getInt("appVersion", 0));
        return prefs.getString("registration_id", "");
    }

    @Test
    public void splashRegistersOncePerAppVersion() throws Exception {
        String first = splashRegistration("");
        assertTrue(first.startsWith("APA91b"));
        // a second start keeps the id
        assertEquals(first, splashRegistration(null));
        assertEquals(first, DatabaseInstance.registrationId);
        // an id stored under another app version registers again
        prefs.edit().putInt("appVersion", 0).commit();
        String again = splashRegistration(first);
        assertNotEquals(first, again);
        assertEquals(again, DatabaseInstance.registrationId);
    }

    @Test
    public void startRestoresTheStoredUserAndDropsOneThatDoesNotParse() throws Exception {
        // Application.onCreate parses the stored userData JSON into DatabaseInstance.userData.
        prefs.edit().putString("userData", "{\"qpu_id\":\"1\",\"qpu_validation\":\"seed-session-anna\"}").commit();
        app.onCreate();
        assertEquals("1", DatabaseInstance.userData.getString("qpu_id"));
        DatabaseInstance.userData = null; // the tab widget restores it too
        startTabs();
        // the showroom overview was asked for with the restored session, so the server answered anna
        assertEquals("anna", DatabaseInstance.userData.getString("qpu_user_name"));

        // A truncated JSON string cannot be parsed. onCreate leaves userData null, and after
        // startTabs the bad entry is also removed from preferences.
        prefs.edit().putString("userData", "{\"qpu_id\":").commit();
        app.onCreate();
        assertNull(DatabaseInstance.userData);
        startTabs();
        assertNull(DatabaseInstance.userData);
        assertNull(prefs.getString("userData", null));
    }
}
