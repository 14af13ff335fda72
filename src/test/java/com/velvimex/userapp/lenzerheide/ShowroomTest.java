/*
 * Drives the showroom tab of the running app through Robolectric. Every test starts the tabs,
 * takes the showroom's TabGroupActivity and works on the views of its ShowroomActivity child. The
 * grid fills in the background, so checks on it go through waitForGrid, which polls the grid
 * titles with waitFor until a predicate holds. Login state lives in DatabaseInstance.userData and
 * the default SharedPreferences, and the tests read both to check login and logout. Camera
 * requests are started by the tab group rather than the child, so results are handed back to the
 * group, which then shows an ImageUploadActivity child.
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
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The showroom tab: grid, category spinner, all / mine / friends, login, register, Facebook, logout;
 * its camera button: a new picture or one from the library, ImageUploadActivity, the upload.
 */
public class ShowroomTest extends AppTestBase {

    /**
     * Collects qup_title from every adapter item in grid order. An adapter that is not set yet
     * gives an empty list rather than an exception, so a poll made before the first load just
     * fails its predicate. An item without a title makes getString throw a JSONException.
     */
    static List<String> titles(GridView grid) throws Exception {
        List<String> titles = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            titles.add(((JSONObject) grid.getAdapter().getItem(i)).getString("qup_title"));
        }
        return titles;
    }

    /**
     * Looks the child activity and its grid up again on every poll, so a ShowroomActivity or grid
     * that was recreated meanwhile is still read; what is passed on to waitFor as the name of the
     * awaited state.
     */
    static void waitForGrid(TabGroupActivity group, String what, Predicate<List<String>> match) throws Exception {
        waitFor(what, () -> match.test(titles((GridView) ((Activity) child(group, "ShowroomActivity"))
                .findViewById(R.id.showroom_overview_gv_gallery))));
    }

    /** Waits until the grid shows just these of the seed uploads (other tests may add uploads). */
    static void waitForSeed(TabGroupActivity group, String... titles) throws Exception {
        // Keeps only the three seed titles, in grid order, and compares that list with the given
        // ones, so order counts. For ("Rainbow"), a grid of Blue hour, Rainbow matches, while
        // Rainbow, Deep day does not.
        waitForGrid(group, List.of(titles).toString(), t -> List.of(titles).equals(
                t.stream().filter(List.of("Deep day", "Rainbow", "First hit")::contains).toList()));
    }

    /**
     * Callers put the expected text first in equals, so a poll made before any toast has appeared
     * just keeps waiting instead of failing.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The preferences of the Robolectric application, where the tests look for the access_token
     * and userData keys.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets the text directly, with no key events and no focus change.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void gridWithCategorySpinner() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        // All three seed uploads must be showing before the adapter is used directly.
        waitForSeed(group, "Deep day", "Rainbow", "First hit");
        // a cell reused for a cached thumbnail keeps it when the download for its earlier upload ends
        GridView grid = (GridView) ((Activity) child(group, "ShowroomActivity")).findViewById(R.id.showroom_overview_gv_gallery);
        // Cast to BaseAdapter so that getView can be called without a layout pass.
        BaseAdapter cells = (BaseAdapter) grid.getAdapter();
        assertReusedRowKeepsItsPicture(cells, grid, DatabaseInstance.showroomCache, "showroom_path_thumb", R.id.galleryitem_image);
        // an upload without its thumbnail still gets a cell
        ((JSONObject) cells.getItem(2)).remove("showroom_path_thumb");
        // A null convertView makes the adapter build a new cell for the changed item.
        assertNotNull(cells.getView(2, null, grid));

        Spinner spinner = (Spinner) ((Activity) child(group, "ShowroomActivity")).findViewById(R.id.showroom_overview_category_spinner);
        // Checks the label at position 3 before choosing it, so the filter below is known to be
        // Powder.
        assertEquals("Powder", spinner.getItemAtPosition(3));

        // With Powder chosen, only Deep day is left among the seed uploads; uploads added by other
        // tests are ignored by waitForSeed.
        spinner.setSelection(3);
        waitForSeed(group, "Deep day");
        // paused and resumed, as by another app in between, the next choice still filters; it is
        // reported once, as on a device (Robolectric's setSelection reports it twice)
        group.getLocalActivityManager().dispatchPause(false);
        // dispatchPause(false) pauses without finishing, so the same ShowroomActivity and spinner
        // come back on resume.
        group.getLocalActivityManager().dispatchResume();
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        waitForSeed(group, "First hit");
        // Position 0 lifts the filter again, and all three seed uploads must return.
        spinner.setSelection(0);
        waitForSeed(group, "Deep day", "Rainbow", "First hit");
    }

    @Test
    public void loginShowsMineAndFriendsUntilLogout() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        Activity showroom = child(group, "ShowroomActivity");
        View mine = showroom.findViewById(R.id.showroom_overview_bt_mypics);
        View friends = showroom.findViewById(R.id.showroom_overview_bt_friendpics);
        // Before a login, neither the own nor the friends filter can be used.
        assertFalse(mine.isEnabled() || friends.isEnabled());

        showroom.findViewById(R.id.showroom_overview_bt_login).performClick();
        View ok = showroom.findViewById(R.id.login_bt_ok);
        type(showroom, R.id.login_et_email, "anna@example.com");
        ok.performClick();
        // Only the email is filled in. The latest dialog is still null only while this test has
        // opened no dialog at all, so this check has to come before the first request that is
        // really sent.
        assertNull("an empty password sends nothing", ShadowDialog.getLatestDialog());
        type(showroom, R.id.login_et_password, "wrong-pass");
        ok.performClick();
        // The login answer arrives in the background, so the result is awaited through the toast.
        waitFor("the refusal", () -> "Login failed, please check your input!".equals(toast()));
        // A refused login must leave no user behind.
        assertNull(DatabaseInstance.userData);

        type(showroom, R.id.login_et_password, "anna-pass");
        ok.performClick();
        waitFor("the login", () -> "Login successful, have fun!".equals(toast()));
        // Both filters are enabled only after the success toast has appeared.
        assertTrue(mine.isEnabled() && friends.isEnabled());

        // In the seed data, First hit is the logged-in user's own upload and Rainbow is the
        // friend's.
        mine.performClick();
        waitForSeed(group, "First hit");
        friends.performClick();
        waitForSeed(group, "Rainbow");
        showroom.findViewById(R.id.showroom_overview_bt_allpics).performClick();
        waitForSeed(group, "Deep day", "Rainbow", "First hit");

        // Logout takes effect at once: the checks that follow do not wait.
        showroom.findViewById(R.id.showroom_overview_bt_logout).performClick();
        assertNull(DatabaseInstance.userData);
        assertFalse(mine.isEnabled() || friends.isEnabled());
        assertEquals(View.VISIBLE, showroom.findViewById(R.id.showroom_overview_bt_login).getVisibility());
    }

    @Test
    public void registrationAndFacebookLoginUntilLogout() throws Exception {
        Activity showroom = child(group(startTabs(), "showroom"), "ShowroomActivity");
        showroom.findViewById(R.id.showroom_overview_bt_login).performClick();
        showroom.findViewById(R.id.login_bt_register).performClick();
        View ok = showroom.findViewById(R.id.register_bt_ok);
        View form = showroom.findViewById(R.id.showroom_overview_layout_register);
        type(showroom, R.id.register_et_email, "showroom.rider@example.com");
        type(showroom, R.id.register_et_password, "rider-pass");
        // The first click is missing both gender and username; the second, after a gender is
        // chosen, is still missing the username.
        ok.performClick();
        showroom.findViewById(R.id.register_rb_gender_female).performClick();
        ok.performClick();
        assertNull("without a gender or a name nothing is sent", ShadowDialog.getLatestDialog());

        type(showroom, R.id.register_et_username, "anna");
        ok.performClick();
        // "anna" is already taken on the server, so this attempt is refused.
        waitFor("the refusal", () -> "Registration failed, username and/or email already taken!".equals(toast()));
        // The form stays attached under the main layout while registration fails.
        assertSame("the form stays", showroom.findViewById(R.id.showroom_overview_layout_main), form.getParent());
        type(showroom, R.id.register_et_username, "showroom rider");
        ok.performClick();
        waitFor("the registration", () -> "Registration successful, now please login!".equals(toast()));
        // A successful registration removes the form from its parent.
        assertNull("the form closes", form.getParent());

        showroom.findViewById(R.id.showroom_overview_bt_login).performClick();
        // The Facebook button signs in the account that the Facebook SDK reports, with no
        // password.
        showroom.findViewById(R.id.login_bt_facebook).performClick();
        waitFor("the Facebook login", () -> "Login successful, have fun!".equals(toast()));
        // The user name comes from the Facebook profile.
        assertEquals("Local Rider", DatabaseInstance.userData.getString("qpu_user_name"));
        // A Facebook login both sets the refresh flag and stores the access token.
        assertTrue(DatabaseInstance.refresh && prefs().contains("access_token"));

        showroom.findViewById(R.id.showroom_overview_bt_logout).performClick();
        assertNull(DatabaseInstance.userData);
        // Logout clears the Facebook token as well as the app's own user, and removes both stored
        // keys.
        assertNull(DatabaseInstance.facebook.getAccessToken());
        assertFalse(prefs().contains("access_token") || prefs().contains("userData"));
    }

    @Test
    public void aStoredSessionTheServerRefusesLogsOut() throws Exception {
        // A stored session that the server rejects on start; the app must drop it before the
        // showroom is shown.
        prefs().edit().putString("userData", "{\"qpu_id\":\"1\",\"qpu_validation\":\"expired\"}").commit();
        Activity showroom = child(group(startTabs(), "showroom"), "ShowroomActivity");
        assertNull(DatabaseInstance.userData);
        assertFalse(prefs().contains("userData"));
        assertEquals(View.VISIBLE, showroom.findViewById(R.id.showroom_overview_bt_login).getVisibility());
        assertFalse(showroom.findViewById(R.id.showroom_overview_bt_mypics).isEnabled());
    }

    /**
     * Throws a ClassCastException unless the preview holds a BitmapDrawable.
     */
    static Bitmap preview(Activity upload) {
        return ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.showroom_image_upload_imageview)).getDrawable()).getBitmap();
    }

    /** Taps the camera button, then that choice; the request that the tab group sent. */
    static IntentForResult choose(TabGroupActivity group, int choice) {
        // The child asks for the camera or the gallery, but the request is recorded on the group,
        // because children start activities through it.
        Activity showroom = child(group, "ShowroomActivity");
        showroom.findViewById(R.id.showroom_overview_bt_camera).performClick();
        showroom.findViewById(choice).performClick();
        // Takes the recorded request off the shadow's queue; it is null if nothing was started.
        return shadowOf((Activity) group).getNextStartedActivityForResult();
    }

    /**
     * Native graphics decode the real JPEG, so the preview width reflects the picture's actual
     * size.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void libraryPictureIsUploadedAndTheShowroomReloads() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        Activity showroom = child(group, "ShowroomActivity");
        // Without a login, the camera button opens the login form first; it is filled in on the
        // same screen.
        showroom.findViewById(R.id.showroom_overview_bt_camera).performClick();
        type(showroom, R.id.login_et_email, "anna@example.com");
        type(showroom, R.id.login_et_password, "anna-pass");
        showroom.findViewById(R.id.login_bt_ok).performClick();
        waitFor("the login", () -> DatabaseInstance.userData != null);

        IntentForResult request = choose(group, R.id.showroom_choose_bt_library);
        // The chooser wraps the real GET_CONTENT request in EXTRA_INTENT.
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/42");
        byte[] jpeg = Files.readAllBytes(Paths.get("stubs/server/data/images/upload_2.jpg"));
        // Lets the app open the picked content URI, which then reads the bytes of the sample JPEG.
        shadowOf(group.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));
        // The result is delivered to the group with the same request intent, and the picked URI is
        // its data.
        shadowOf((Activity) group).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

        Activity upload = child(group, "ImageUploadActivity");
        assertEquals(64, preview(upload).getWidth());
        TextView title = (TextView) upload.findViewById(R.id.showroom_image_upload_et_title);
        title.setText("Blue hour"); // typed, with no field focused
        upload.findViewById(R.id.showroom_image_upload_ib_upload).performClick();
        // Only the title is filled in, so the upload is refused and nothing is sent.
        assertEquals("Please fill all forms and choose options!", toast());

        type(upload, R.id.showroom_image_upload_et_description, "Last run of the day.");
        ((Spinner) upload.findViewById(R.id.showroom_image_upload_spinner_select_category)).setSelection(2);
        // Category position 2 and the snowboard button are expected back as sca_id 2 and style 2
        // below.
        upload.findViewById(R.id.showroom_image_upload_rb_snowboard).performClick();
        upload.findViewById(R.id.showroom_image_upload_ib_upload).performClick();
        waitFor("the upload", () -> "Image uploaded successfully!".equals(toast()));
        // The progress dialog of the upload must have reached 100.
        assertTrue("progress 100", ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && ((ProgressDialog) d).getProgress() == 100));
        waitForGrid(group, "the new upload", t -> t.contains("Blue hour"));
        // The newest upload comes first in the grid, so item 0 is the one just sent.
        JSONObject sent = (JSONObject) ((GridView) ((Activity) child(group, "ShowroomActivity"))
                .findViewById(R.id.showroom_overview_gv_gallery)).getItemAtPosition(0);
        assertEquals("Blue hour / Last run of the day. / category 2 / style 2", sent.getString("qup_title") + " / "
                + sent.getString("qup_description") + " / category " + sent.getString("sca_id") + " / style "
                + sent.getString("qup_upload_snowboard_freeski"));
    }

    // Legacy bitmaps here: under Java 17 the native BitmapFactory.decodeFile fails on closing its
    // file unless java.base/java.io is opened to it (--add-opens in the surefire argLine).
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Test
    public void cameraPictureTurnsByItsExifOrientation() throws Exception {
        // A user set directly, so the camera button skips the login form.
        DatabaseInstance.userData = new JSONObject(ShowroomDetailTest.ANNA);
        TabGroupActivity group = group(startTabs(), "showroom");
        // a cancelled chooser brings no intent and no picture
        ((ShowroomActivity) child(group, "ShowroomActivity")).onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(child(group, "ImageUploadActivity"));
        IntentForResult request = choose(group, R.id.showroom_choose_bt_newpiq);
        Intent capture = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is asked to write to a file chosen by the app, and the picture is read back
        // from there.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // the camera writes its landscape picture and tags it as held upright
        Files.copy(Paths.get("stubs/server/data/images/upload_1.jpg"), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
        ExifInterface exif = new ExifInterface(output.getPath());
        // ROTATE_90 marks the landscape picture as taken upright; the preview is 64 by 48 before
        // it is turned.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf((Activity) group).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The saved picture must be handed to the media scanner under the same URI.
        assertTrue("the media scanner is asked", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && output.equals(i.getData())));

        Bitmap shown = preview(child(group, "ImageUploadActivity"));
        // After the quarter turn, the 64 by 48 preview becomes 48 wide and 64 high.
        assertEquals("48x64", shown.getWidth() + "x" + shown.getHeight());
    }
}
