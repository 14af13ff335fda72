/*
 * Drives the login screen through its buttons and registration overlay. Email and Facebook logins
 * must hand on to the tab widget and store the user. A newly registered user must be able to log
 * in. Incomplete forms must send nothing, and refused input must show the matching toast. Each
 * test starts from a freshly built LoginActivity. Results are read from Robolectric's records of
 * started activities, toasts and dialogs, and from the default shared preferences.
 */
package com.velvimex.userapp.lenzerheide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.UserAppTabWidget;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity login;

    @Before
    public void openLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    private String toastAfterClick(int id) throws Exception {
        // Clearing the recorded toasts first means only a toast shown after this click can end the
        // wait.
        ShadowToast.reset();
        click(id);
        waitFor("a message", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the login to hand on to the tab widget and returns the stored user. */
    private JSONObject tabsOpened() throws Exception {
        // The hand-off runs after a network round trip, so the test polls until an intent is
        // queued instead of checking once.
        waitFor("the tab widget", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(UserAppTabWidget.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        String stored = PreferenceManager.getDefaultSharedPreferences(login).getString("userData", null);
        // The stored preference must be exactly the JSON text of the in-memory user, so a restart
        // would restore the same object.
        assertEquals(DatabaseInstance.userData.toString(), stored);
        return DatabaseInstance.userData;
    }

    @Test
    public void emailLoginOpensTheTabs() throws Exception {
        type(R.id.login_et_email, "ben@example.com");
        type(R.id.login_et_password, "ben-pass");
        click(R.id.login_bt_ok);
        assertEquals("2", tabsOpened().getString("qpu_id"));
    }

    @Test
    public void facebookLoginGoesThroughFacebookConnect() throws Exception {
        click(R.id.login_bt_facebook);
        assertEquals("Local Rider", tabsOpened().getString("qpu_user_name"));
        // The token kept in preferences must be the one the shared Facebook session holds after
        // connect.
        assertEquals(DatabaseInstance.facebook.getAccessToken(),
                PreferenceManager.getDefaultSharedPreferences(login).getString("access_token", null));
    }

    @Test
    public void registrationOverlayRegistersANewUser() throws Exception {
        // A name derived from the clock keeps registrations unique, since every test shares the
        // one server process.
        String name = "rider" + System.nanoTime();
        click(R.id.login_bt_register);
        type(R.id.register_et_username, name);
        type(R.id.register_et_email, name + "@example.com");
        type(R.id.register_et_password, "secret");
        click(R.id.register_rb_gender_female);
        assertEquals("Registration successful, now please login!", toastAfterClick(R.id.register_bt_ok));

        // the new user can log in
        type(R.id.login_et_email, name + "@example.com");
        type(R.id.login_et_password, "secret");
        click(R.id.login_bt_ok);
        assertEquals(name, tabsOpened().getString("qpu_user_name"));
    }

    @Test
    public void emptyFieldsSendNothingAndRefusalsShowTheirMessages() throws Exception {
        // Only the email is filled in, so this click must send nothing.
        type(R.id.login_et_email, "ben@example.com");
        click(R.id.login_bt_ok);
        click(R.id.login_bt_register);
        type(R.id.register_et_username, "nobody");
        type(R.id.register_et_email, "nobody@example.com");
        type(R.id.register_et_password, "secret");
        click(R.id.register_bt_ok); // no gender chosen
        // A condition that is already true still idles the main looper for one round. This runs
        // anything the clicks posted before the checks that no dialog or toast appeared.
        waitFor("the main looper", () -> true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        // The email typed earlier is still in place, so only the password is new, and it is wrong.
        type(R.id.login_et_password, "wrong");
        assertEquals("Login failed, please check your input!", toastAfterClick(R.id.login_bt_ok));
        // A refused login must leave the user unset, which resetAppState guaranteed before the
        // test.
        assertNull(DatabaseInstance.userData);

        String taken = "Registration failed, username and/or email already taken!";
        // With a gender chosen the form is complete. A taken username alone, and then a taken
        // email alone, must each be refused with the same message.
        click(R.id.register_rb_gender_male);
        type(R.id.register_et_username, "Anna");
        assertEquals(taken, toastAfterClick(R.id.register_bt_ok));
        type(R.id.register_et_username, "nobody");
        // This email differs from a registered one only in letter case and is still expected to
        // count as taken.
        type(R.id.register_et_email, "BEN@example.com");
        assertEquals(taken, toastAfterClick(R.id.register_bt_ok));
    }
}
