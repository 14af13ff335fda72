/*
 * An Activity shadow whose two overrides work together: getParent supplies the parent that the
 * LocalActivityManager attached, and finish uses it to tell that parent.
 */
package com.velvimex.userapp.lenzerheide.shadows;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity.getParent() answers only what a test set, so an activity that a
 * LocalActivityManager starts inside a tab group would see no parent. This one falls back to the
 * parent that the real Activity was attached with, and, as on a device, a child's finish() hands
 * on to its parent's finishFromChild().
 */
@Implements(Activity.class)
public class ChildActivityShadow extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        // mParent is the private field that Activity.attach sets for a child started by a
        // LocalActivityManager.
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
    }

    @Implementation
    @Override
    protected void finish() {
        // The shadow records the finish first, then the parent is told.
        super.finish();
        Activity parent = getParent();
        if (parent != null) {
            parent.finishFromChild(activity);
        }
    }
}
