/*
 * Exercises the showroom detail screen inside the showroom tab group. open taps an upload's tile
 * in the overview grid and waits for the detail list, and row scrolls a position into view before
 * reading its child. In the detail list, row 0 holds the header buttons (delete, login, logout),
 * row 1 the upload with its votes, login prompt and comment input, and rows from 2 on the
 * comments. Tests set or clear DatabaseInstance.userData to act logged in or out, and they wait on
 * toasts or view text for the server's answers. The static helpers are package-visible, so other
 * showroom tests can use them.
 */
package com.velvimex.userapp.lenzerheide;

import static com.velvimex.userapp.lenzerheide.ShowroomTest.toast;
import static com.velvimex.userapp.lenzerheide.ShowroomTest.waitForGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;
import com.velvimex.userapp.lenzerheide.utilities.JSONClient;
import com.velvimex.userapp.lenzerheide.utilities.ProgressMultipartEntity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** ShowroomDetailActivity: an upload with its comments; votes, follow, share, comment, delete. */
public class ShowroomDetailTest extends AppTestBase {

    /**
     * A stored user with the first seeded session. Tests assign it to DatabaseInstance.userData to
     * act as the user whose own uploads show a delete button.
     */
    static final String ANNA = "{\"qpu_id\":\"1\",\"qpu_validation\":\"seed-session-anna\"}";

    /** Taps that upload in the grid and waits for its detail screen. */
    static ListView open(TabGroupActivity group, String title) throws Exception {
        waitForGrid(group, title, t -> t.contains(title));
        GridView grid = (GridView) ((Activity) child(group, "ShowroomActivity")).findViewById(R.id.showroom_overview_gv_gallery);
        // The grid's child at the title's index is the tile tapped, which assumes that tile is
        // laid out on screen and in the same order as titles returns.
        int position = ShowroomTest.titles(grid).indexOf(title);
        grid.performItemClick(grid.getChildAt(position), position, position);
        ListView list = (ListView) ((Activity) child(group, "ShowroomDetailActivity")).findViewById(R.id.showroom_detail_list);
        // The detail list counts as loaded once it turns VISIBLE.
        waitFor("the detail", () -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The list's row at that position, scrolled into view. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A ListView's children are only the rows on screen, so the position is offset by the
        // first visible one. For example, selecting 2 with first visible 1 makes child 1 the
        // requested row.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadWithCommentsAndTheCommentersUploads() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        ListView list = open(group, "First hit");
        // Row 0 is the header, and without a logged-in user its delete button is hidden.
        assertEquals("no delete when logged out", View.INVISIBLE, row(list, 0).findViewById(R.id.showroom_detail_bt_delete).getVisibility());
        View upload = row(list, 1);
        assertEquals("First hit / by anna / on 12.01.2014 / 2 up / 0 down", text(upload, R.id.showroom_detail_tv_caption)
                + " / " + text(upload, R.id.showroom_detail_tv_author) + " / " + text(upload, R.id.showroom_detail_tv_datetime)
                + " / " + text(upload, R.id.showroom_detail_social_bt_thumbup) + " up / "
                + text(upload, R.id.showroom_detail_social_bt_thumbdown) + " down");
        ImageView picture = (ImageView) upload.findViewById(R.id.showroom_detail_ib_image);
        // The upload's picture counts as loaded once its drawable is 48 pixels high.
        waitFor("the picture", () -> picture.getDrawable().getIntrinsicHeight() == 48);
        // Logged out, the upload row shows the login prompt layout.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.showroom_detail_prompt_layout).getVisibility());
        View comment = row(list, 2);
        assertEquals("ben: Nice one!", text(comment, R.id.showroom_comments_bt_username) + ": "
                + text(comment, R.id.showroom_comments_tv_comment));
        assertEquals("Great style.", text(row(list, 3), R.id.showroom_comments_tv_comment));

        // a row first bound to the second comment, then reused for the first, opens the first's commenter
        View reused = list.getAdapter().getView(2, list.getAdapter().getView(3, null, list), list);
        reused.findViewById(R.id.showroom_comments_bt_username).performClick();
        // The commenter's uploads open as another ShowroomActivity on top of the group, with only
        // that user's single upload in its grid.
        waitFor("ben's uploads", () -> {
            Activity top = group.getLocalActivityManager().getCurrentActivity();
            return top instanceof ShowroomActivity && ShowroomTest.titles((GridView) top
                    .findViewById(R.id.showroom_overview_gv_gallery)).equals(List.of("Rainbow"));
        });
        // one of them opens in a detail screen again; Back leads to ben's uploads, then the showroom
        String bens = group.getLocalActivityManager().getCurrentId();
        GridView grid = (GridView) group.getLocalActivityManager().getCurrentActivity().findViewById(R.id.showroom_overview_gv_gallery);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("ShowroomDetailActivity", group.getLocalActivityManager().getCurrentId());
        // Back pops one child at a time: first the detail, then the commenter's uploads, and then
        // the overview is on top.
        back(group);
        assertEquals(bens, group.getLocalActivityManager().getCurrentId());
        back(group);
        assertEquals("ShowroomActivity", group.getLocalActivityManager().getCurrentId());
    }

    @Test
    public void loginPromptAndLogout() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        ListView list = open(group, "Deep day");
        Activity detail = child(group, "ShowroomDetailActivity");
        row(list, 1).findViewById(R.id.showroom_detail_prompt_bt_register).performClick();
        // The register form is attached to the detail screen, so isShown means it is on screen;
        // cancel removes it again.
        assertTrue(detail.findViewById(R.id.register_et_username).isShown());
        detail.findViewById(R.id.register_bt_cancel).performClick();

        row(list, 1).findViewById(R.id.showroom_detail_prompt_bt_login).performClick();
        ShowroomTest.type(detail, R.id.login_et_email, "anna@example.com");
        ShowroomTest.type(detail, R.id.login_et_password, "anna-pass");
        detail.findViewById(R.id.login_bt_ok).performClick();
        // Login success shows only in the toast. Afterwards, row 1 offers the comment input
        // instead of the prompt.
        waitFor("the login", () -> "Login successful, have fun!".equals(toast()));
        View upload = row(list, 1);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.showroom_detail_comment_input_layout).getVisibility());

        View top = row(list, 0);
        // Logout clears DatabaseInstance.userData and puts the login button back in row 0 and the
        // prompt back in row 1.
        top.findViewById(R.id.showroom_detail_bt_logout).performClick();
        assertNull(DatabaseInstance.userData);
        assertEquals(View.VISIBLE, top.findViewById(R.id.showroom_detail_bt_login).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.showroom_detail_prompt_layout).getVisibility());
    }

    @Test
    public void registerPromptClosesOnlyAfterARegistration() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        ListView list = open(group, "Deep day");
        Activity detail = child(group, "ShowroomDetailActivity");
        row(list, 1).findViewById(R.id.showroom_detail_prompt_bt_register).performClick();
        View ok = detail.findViewById(R.id.register_bt_ok);
        View form = detail.findViewById(R.id.showroom_overview_layout_register);
        ShowroomTest.type(detail, R.id.register_et_username, "anna");
        ShowroomTest.type(detail, R.id.register_et_email, "detail.rider@example.com");
        ShowroomTest.type(detail, R.id.register_et_password, "rider-pass");
        detail.findViewById(R.id.register_rb_gender_male).performClick();
        ok.performClick();
        // The first username is refused. The form must stay attached to the detail's main layout
        // so the input can be corrected.
        waitFor("the refusal", () -> "Registration failed, please check your input and try again!".equals(toast()));
        assertSame("the form stays", detail.findViewById(R.id.showroom_detail_layout_main), form.getParent());
        // Only the username changes, and the same ok button is clicked again. After success the
        // form is detached, so its parent is null.
        ShowroomTest.type(detail, R.id.register_et_username, "detail rider");
        ok.performClick();
        waitFor("the registration", () -> "Registration successful, now please login!".equals(toast()));
        assertNull("the form closes", form.getParent());
    }

    @Test
    public void votesFollowShareAndComment() throws Exception {
        // Setting userData before startTabs makes every screen open logged in.
        DatabaseInstance.userData = new JSONObject(ANNA);
        ListView list = open(group(startTabs(), "showroom"), "Rainbow");
        View upload = row(list, 1);
        TextView up = (TextView) upload.findViewById(R.id.showroom_detail_social_bt_thumbup);
        TextView down = (TextView) upload.findViewById(R.id.showroom_detail_social_bt_thumbdown);
        TextView follow = (TextView) upload.findViewById(R.id.showroom_detail_social_bt_follow);
        // Counts start at 0 up and 1 down. Voting up gives 1 0, so one vote is switched rather
        // than added, and voting down switches it back to 0 1.
        assertEquals("0 1", up.getText() + " " + down.getText());
        up.performClick();
        waitFor("the thumbs up", () -> "1 0".equals(up.getText() + " " + down.getText()));
        list.getAdapter().getView(1, upload, list); // bound again, as when scrolled back into view
        assertEquals("1 0", up.getText() + " " + down.getText());
        down.performClick();
        waitFor("the thumbs down", () -> "0 1".equals(up.getText() + " " + down.getText()));

        // Follow flips its label between STALK and UNSTALK, each time after the server answers.
        assertEquals("STALK", follow.getText().toString());
        follow.performClick();
        waitFor("following ben", () -> "UNSTALK".equals(follow.getText().toString()));
        follow.performClick();
        waitFor("no longer following", () -> "STALK".equals(follow.getText().toString()));

        upload.findViewById(R.id.showroom_detail_social_bt_share).performClick();
        waitFor("the share", () -> "Piq successfully shared on facebook!".equals(toast()));

        TextView input = (TextView) upload.findViewById(R.id.showroom_detail_et_comment);
        input.setText("Fresh lines!");
        input.getOnFocusChangeListener().onFocusChange(input, false); // kept as the draft
        upload.findViewById(R.id.showroom_detail_bt_sendcomment).performClick();
        // Sending takes the draft along and clears it, so rebinding row 1 shows an empty input.
        // The new comment becomes row 2 once the list reloads with three rows.
        assertEquals("the draft went with it", "", text(list.getAdapter().getView(1, upload, list), R.id.showroom_detail_et_comment));
        waitFor("the list with the comment", () -> list.getAdapter().getCount() == 3);
        View comment = row(list, 2);
        assertEquals("anna: Fresh lines!", text(comment, R.id.showroom_comments_bt_username) + ": "
                + text(comment, R.id.showroom_comments_tv_comment));
    }

    @Test
    public void deleteOnlyOnTheOwnUploadAsksThenReturnsToTheOverview() throws Exception {
        // First uploads a picture straight through JSONClient, with the seeded session inside
        // post_json, so the logged-in user has an upload of their own to delete. The empty lambda
        // ignores progress.
        ProgressMultipartEntity entity = new ProgressMultipartEntity(sent -> { });
        entity.addPart("qup_image", new ByteArrayBody(Files.readAllBytes(Paths.get("stubs/server/data/images/upload_3.jpg")), "a.jpg"));
        entity.addPart("post_json", new StringBody("{\"qup_title\":\"Doomed piq\",\"module_categories\":[2],"
                + "\"qpu_user_id\":\"1\",\"qpu_user_validation\":\"seed-session-anna\"}"));
        JSONClient.sendMultipartPost("&app_action=showroom_upload", null, null, entity);
        DatabaseInstance.userData = new JSONObject(ANNA);
        TabGroupActivity group = group(startTabs(), "showroom");
        // Even while logged in, an upload by another user shows no delete button.
        assertEquals("on ben's", View.INVISIBLE, row(open(group, "Rainbow"), 0).findViewById(R.id.showroom_detail_bt_delete).getVisibility());
        back(group);
        View delete = row(open(group, "Doomed piq"), 0).findViewById(R.id.showroom_detail_bt_delete);
        assertEquals("on anna's", View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete this piq?", shadowOf(ask).getMessage().toString());
        // Only the positive button deletes. After the toast the group returns to the overview,
        // whose grid no longer lists the upload.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> "Piq successfully deleted!".equals(toast()));
        waitForGrid(group, "the overview without it", t -> t.contains("First hit") && !t.contains("Doomed piq"));
        assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof ShowroomActivity);
    }

    @Test
    public void aVoteWithoutAValidSessionLogsOut() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        // The session is made invalid after the tabs start, and the vote button stays enabled, so
        // only the server's refusal reveals the bad session.
        DatabaseInstance.userData = new JSONObject("{\"qpu_id\":\"1\",\"qpu_validation\":\"expired\"}");
        View upload = row(open(group, "Deep day"), 1);
        TextView up = (TextView) upload.findViewById(R.id.showroom_detail_social_bt_thumbup);
        assertTrue(up.isEnabled());
        up.performClick();
        waitFor("the refusal", () -> "Action failed because your session expired, please login!".equals(toast()));
        // After the refusal, userData is cleared, the up count stays at 0 and row 1 shows the
        // login prompt again.
        assertNull(DatabaseInstance.userData);
        assertEquals("0", up.getText().toString());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.showroom_detail_prompt_layout).getVisibility());
    }
}
