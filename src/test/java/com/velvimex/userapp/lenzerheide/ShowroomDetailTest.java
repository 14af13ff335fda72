package com.velvimex.userapp.lenzerheide;

import static com.velvimex.userapp.lenzerheide.ShowroomTest.titles;
import static com.velvimex.userapp.lenzerheide.ShowroomTest.toast;
import static com.velvimex.userapp.lenzerheide.ShowroomTest.waitForGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.data.DatabaseInstance;
import com.velvimex.userapp.lenzerheide.tabhost.TabGroupActivity;

import org.json.JSONObject;
import org.junit.Test;

/** ShowroomDetailActivity: an upload with its comments, votes, follow, share, comment, delete. */
public class ShowroomDetailTest extends AppTestBase {

    static final String ANNA = "{\"qpu_id\":\"1\",\"qpu_validation\":\"seed-session-anna\"}";

    /** Taps the upload of that title in the grid and waits for its detail screen. */
    static ListView open(TabGroupActivity group, String title) throws Exception {
        waitForGrid(group, title, t -> t.contains(title));
        GridView grid = (GridView) ((Activity) child(group, "ShowroomActivity")).findViewById(R.id.showroom_overview_gv_gallery);
        int position = titles(grid).indexOf(title);
        grid.performItemClick(grid.getChildAt(position), position, position);
        ListView list = (ListView) ((Activity) child(group, "ShowroomDetailActivity")).findViewById(R.id.showroom_detail_list);
        waitFor("the detail", () -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The list's row at that position, scrolled into view. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        waitForLayout();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void waitForLayout() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadWithCommentsAndCommenterUploads() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        ListView list = open(group, "First hit");
        View upload = row(list, 1);
        assertEquals("First hit", text(upload, R.id.showroom_detail_tv_caption));
        assertEquals("by anna", text(upload, R.id.showroom_detail_tv_author));
        assertEquals("on 12.01.2014", text(upload, R.id.showroom_detail_tv_datetime));
        assertEquals("2", text(upload, R.id.showroom_detail_social_bt_thumbup));
        assertEquals("0", text(upload, R.id.showroom_detail_social_bt_thumbdown));
        assertEquals(4, list.getAdapter().getCount());
        ImageView picture = (ImageView) upload.findViewById(R.id.showroom_detail_ib_image);
        waitFor("the picture", () -> picture.getDrawable().getIntrinsicHeight() == 48);
        assertFalse(upload.findViewById(R.id.showroom_detail_social_bt_thumbup).isEnabled());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.showroom_detail_prompt_layout).getVisibility());
        View comment = row(list, 2);
        assertEquals("ben", text(comment, R.id.showroom_comments_bt_username));
        assertEquals("Nice one!", text(comment, R.id.showroom_comments_tv_comment));
        assertEquals("Great style.", text(row(list, 3), R.id.showroom_comments_tv_comment));

        comment.findViewById(R.id.showroom_comments_bt_username).performClick();
        waitFor("ben's uploads", () -> {
            Activity top = group.getLocalActivityManager().getCurrentActivity();
            return top instanceof ShowroomActivity
                    && titles((GridView) top.findViewById(R.id.showroom_overview_gv_gallery)).equals(java.util.List.of("Rainbow"));
        });
    }

    @Test
    public void loginPromptAndLogout() throws Exception {
        TabGroupActivity group = group(startTabs(), "showroom");
        ListView list = open(group, "Deep day");
        Activity detail = child(group, "ShowroomDetailActivity");
        row(list, 1).findViewById(R.id.showroom_detail_prompt_bt_register).performClick();
        assertTrue(detail.findViewById(R.id.register_et_username).isShown());
        detail.findViewById(R.id.register_bt_cancel).performClick();

        row(list, 1).findViewById(R.id.showroom_detail_prompt_bt_login).performClick();
        ((TextView) detail.findViewById(R.id.login_et_email)).setText("anna@example.com");
        ((TextView) detail.findViewById(R.id.login_et_password)).setText("anna-pass");
        detail.findViewById(R.id.login_bt_ok).performClick();
        waitFor("the login", () -> "Login successful, have fun!".equals(toast()));
        assertNull(detail.findViewById(R.id.login_et_email));
        View upload = row(list, 1);
        assertTrue(upload.findViewById(R.id.showroom_detail_social_bt_thumbup).isEnabled());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.showroom_detail_comment_input_layout).getVisibility());

        View top = row(list, 0);
        assertEquals(View.INVISIBLE, top.findViewById(R.id.showroom_detail_bt_login).getVisibility());
        top.findViewById(R.id.showroom_detail_bt_logout).performClick();
        assertNull(DatabaseInstance.userData);
        assertEquals(View.VISIBLE, top.findViewById(R.id.showroom_detail_bt_login).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.showroom_detail_prompt_layout).getVisibility());
    }

    @Test
    public void votesFollowAndShare() throws Exception {
        DatabaseInstance.userData = new JSONObject(ANNA);
        TabGroupActivity group = group(startTabs(), "showroom");
        View upload = row(open(group, "Rainbow"), 1);
        Button up = (Button) upload.findViewById(R.id.showroom_detail_social_bt_thumbup);
        Button down = (Button) upload.findViewById(R.id.showroom_detail_social_bt_thumbdown);
        Button follow = (Button) upload.findViewById(R.id.showroom_detail_social_bt_follow);
        assertEquals("0 1", up.getText() + " " + down.getText());
        up.performClick();
        waitFor("the thumbs up", () -> "1 0".equals(up.getText() + " " + down.getText()));
        down.performClick();
        waitFor("the thumbs down", () -> "0 1".equals(up.getText() + " " + down.getText()));

        assertEquals("STALK", follow.getText().toString());
        follow.performClick();
        waitFor("following ben", () -> "UNSTALK".equals(follow.getText().toString()));
        follow.performClick();
        waitFor("no longer following", () -> "STALK".equals(follow.getText().toString()));

        upload.findViewById(R.id.showroom_detail_social_bt_share).performClick();
        waitFor("the share", () -> "Piq successfully shared on facebook!".equals(toast()));
    }

    @Test
    public void commentIsPostedAndTheListReloads() throws Exception {
        DatabaseInstance.userData = new JSONObject(ANNA);
        TabGroupActivity group = group(startTabs(), "showroom");
        ListView list = open(group, "Deep day");
        int rows = list.getAdapter().getCount();
        View upload = row(list, 1);
        ((TextView) upload.findViewById(R.id.showroom_detail_et_comment)).setText("Fresh lines!");
        upload.findViewById(R.id.showroom_detail_bt_sendcomment).performClick();
        waitFor("the new comment", () -> list.getAdapter().getCount() == rows + 1);
        View comment = row(list, rows);
        assertEquals("anna", text(comment, R.id.showroom_comments_bt_username));
        assertEquals("Fresh lines!", text(comment, R.id.showroom_comments_tv_comment));
    }
}
