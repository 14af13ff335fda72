package com.velvimex.userapp.lenzerheide.shadows;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowActivityGroup, whose getCurrentActivity() ignores the LocalActivityManager. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ChildActivityShadow {
}
