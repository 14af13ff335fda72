package com.velvimex.userapp.lenzerheide.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabHost.ShadowTabSpec: real TabHost.addTab needs the real spec fields. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
