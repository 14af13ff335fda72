package com.velvimex.userapp.lenzerheide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The showroom tab: grid, category spinner, all / mine / friends, login, register, Facebook, logout. */
public class ShowroomTest extends AppTestBase {

    static List<String> titles(GridView grid) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            titles.add(((JSONObject) grid.getAdapter().getItem(i)).getString("qup_title"));
        }
        return titles;
    }

    /** Waits until the grid of the tab's overview shows titles that match. */
    static void waitForGrid(TabGroupActivity group, String what, Predicate<List<String>> match) throws Exception {
        waitFor(what, () -> match.test(titles((GridView) ((ShowroomActivity) child(group, "ShowroomActivity"))
                .findViewById(R.id.showroom_overview_gv_gallery))));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void gridWithCategorySpinner() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        ShowroomActivity showroom = child(group, "ShowroomActivity");
        waitForGrid(group, "the uploads", t -> t.containsAll(List.of("First hit", "Rainbow", "Deep day")));
        Spinner spinner = (Spinner) showroom.findViewById(R.id.showroom_overview_category_spinner);
        assertEquals(List.of("all", "Kicker", "Rails & Boxes", "Powder"),
                List.of(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1),
                        spinner.getItemAtPosition(2), spinner.getItemAtPosition(3)));

        spinner.setSelection(3);
        waitForGrid(group, "the Powder uploads", t -> t.equals(List.of("Deep day")));
        spinner.setSelection(1);
        waitForGrid(group, "the Kicker uploads", t -> t.equals(List.of("First hit")));
        spinner.setSelection(0);
        waitForGrid(group, "all uploads", t -> t.containsAll(List.of("First hit", "Rainbow", "Deep day")));
    }

    @Test
    public void loginShowsMineAndFriendsUntilLogout() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        ShowroomActivity showroom = child(group, "ShowroomActivity");
        View mine = showroom.findViewById(R.id.showroom_overview_bt_mypics);
        View friends = showroom.findViewById(R.id.showroom_overview_bt_friendpics);
        assertFalse(mine.isEnabled() || friends.isEnabled());

        showroom.findViewById(R.id.showroom_overview_bt_login).performClick();
        EditText email = (EditText) showroom.findViewById(R.id.login_et_email);
        EditText password = (EditText) showroom.findViewById(R.id.login_et_password);
        View ok = showroom.findViewById(R.id.login_bt_ok);
        email.setText("anna@example.com");
        ok.performClick();
        assertNull("an empty password sends nothing", ShadowDialog.getLatestDialog());
        password.setText("wrong-pass");
        ok.performClick();
        waitFor("the refusal", () -> "Login failed, please check your input!".equals(toast()));
        assertNull(DatabaseInstance.userData);

        password.setText("anna-pass");
        ok.performClick();
        waitFor("the login", () -> "Login successful, have fun!".equals(toast()));
        assertEquals("anna", DatabaseInstance.userData.getString("qpu_user_name"));
        assertNull("the overlay is gone", showroom.findViewById(R.id.login_et_email));
        assertTrue(mine.isEnabled() && friends.isEnabled());
        assertEquals(View.VISIBLE, showroom.findViewById(R.id.showroom_overview_bt_logout).getVisibility());

        mine.performClick();
        waitForGrid(group, "anna's uploads", t -> t.contains("First hit") && !t.contains("Rainbow") && !t.contains("Deep day"));
        friends.performClick();
        waitForGrid(group, "ben's uploads", t -> t.contains("Rainbow") && !t.contains("First hit") && !t.contains("Deep day"));
        showroom.findViewById(R.id.showroom_overview_bt_allpics).performClick();
        waitForGrid(group, "all uploads", t -> t.containsAll(List.of("First hit", "Rainbow", "Deep day")));

        showroom.findViewById(R.id.showroom_overview_bt_logout).performClick();
        assertNull(DatabaseInstance.userData);
        assertFalse(mine.isEnabled() || friends.isEnabled());
        assertEquals(View.VISIBLE, showroom.findViewById(R.id.showroom_overview_bt_login).getVisibility());
    }

    @Test
    public void registrationOverlay() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        ShowroomActivity showroom = child(group, "ShowroomActivity");
        showroom.findViewById(R.id.showroom_overview_bt_login).performClick();
        showroom.findViewById(R.id.login_bt_register).performClick();
        assertNull("the register overlay replaces the login", showroom.findViewById(R.id.login_et_email));
        EditText name = (EditText) showroom.findViewById(R.id.register_et_username);
        View ok = showroom.findViewById(R.id.register_bt_ok);
        ((EditText) showroom.findViewById(R.id.register_et_email)).setText("showroom.rider@example.com");
        ((EditText) showroom.findViewById(R.id.register_et_password)).setText("rider-pass");
        ok.performClick();
        showroom.findViewById(R.id.register_rb_gender_female).performClick();
        ok.performClick();
        assertNull("without a gender or a name nothing is sent", ShadowDialog.getLatestDialog());

        name.setText("anna");
        ok.performClick();
        waitFor("the refusal", () -> "Registration failed, username and/or email already taken!".equals(toast()));
        name.setText("showroom rider");
        ok.performClick();
        waitFor("the registration", () -> "Registration successful, now please login!".equals(toast()));
        assertNull(DatabaseInstance.userData);
    }

    @Test
    public void facebookLoginAndLogout() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        ShowroomActivity showroom = child(group, "ShowroomActivity");
        showroom.findViewById(R.id.showroom_overview_bt_login).performClick();
        showroom.findViewById(R.id.login_bt_facebook).performClick();
        waitFor("the Facebook login", () -> "Login successful, have fun!".equals(toast()));
        assertEquals("Local Rider", DatabaseInstance.userData.getString("qpu_user_name"));
        assertTrue(DatabaseInstance.refresh);
        assertTrue(prefs().contains("access_token"));

        showroom.findViewById(R.id.showroom_overview_bt_logout).performClick();
        assertNull(DatabaseInstance.userData);
        assertNull(DatabaseInstance.facebook.getAccessToken());
        assertFalse(prefs().contains("access_token") || prefs().contains("userData"));
    }

    @Test
    public void aStoredSessionTheServerRefusesLogsOut() throws Exception {
        prefs().edit().putString("userData", "{\"qpu_id\":\"1\",\"qpu_validation\":\"expired\"}").commit();
        TabGroupActivity group = group(startTabs(), "showroom");
        ShowroomActivity showroom = child(group, "ShowroomActivity");
        assertNull(DatabaseInstance.userData);
        assertFalse(prefs().contains("userData"));
        assertEquals(View.VISIBLE, showroom.findViewById(R.id.showroom_overview_bt_login).getVisibility());
        assertFalse(showroom.findViewById(R.id.showroom_overview_bt_mypics).isEnabled());
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
