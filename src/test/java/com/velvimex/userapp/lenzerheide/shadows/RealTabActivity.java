package com.velvimex.userapp.lenzerheide.shadows;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabActivity, whose getTabHost() returns a new, detached TabHost. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
