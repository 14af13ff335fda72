package com.velvimex.userapp.lenzerheide.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's ShadowTabHost (a fake that never starts tab content) with real TabHost code. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
