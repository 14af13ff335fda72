/*
 * Follows the launch intent through the splash screen to the tab widget, just as a tap on the
 * launcher would, and wires up the tabs. For each tab tag, it lets background work post its
 * results on the main looper, lays the window out at a fixed 480 by 800, then dumps the visible
 * text and draws the window into a PNG.
 */
package com.velvimex.userapp.lenzerheide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvimex.userapp.lenzerheide.tabhost.UserAppTabWidget;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the server stand-in, launches the launcher activity as a user
 * would, then shows each of the five tabs: prints what it shows and saves a screenshot of it under
 * target/screenshots/. Not one of the tests (its name doesn't end in Test); run with
 * mvn test -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // server() is taken from AppTestBase and printed, so it can be seen which server the run
        // uses.
        System.out.println("Server stand-in at " + server());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the splash through create, start and resume, as a launch would.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        waitFor("the splash to hand on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Takes the intent that the splash started, so the tab widget gets the same extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        UserAppTabWidget tabs = Robolectric.buildActivity(UserAppTabWidget.class, next).setup().get();
        startTabs(tabs);

        File dir = new File("target/screenshots");
        dir.mkdirs();
        for (String tag : new String[] {"showroom", "news", "parkStatus", "weather", "media"}) {
            group(tabs, tag);
            // Thirty rounds of 50 ms, about 1.5 seconds, each followed by running what background
            // loads posted to the main looper.
            for (int i = 0; i < 30; i++) { // the pictures come in the background
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = tabs.getWindow().getDecorView();
            // EXACTLY fixes the window at 480 by 800 whatever the emulated screen is, so
            // screenshots have the same size on every run.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("\n== Tab " + tag);
            print(root, "");
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File file = new File(dir, tag + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screenshot: " + file + ")");
        }
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Indentation grows only under groups with more than one child, so a chain of
                // single-child wrappers adds no depth.
                print(group.getChildAt(i), indent + (group.getChildCount() > 1 ? "  " : ""));
            }
        }
    }
}
