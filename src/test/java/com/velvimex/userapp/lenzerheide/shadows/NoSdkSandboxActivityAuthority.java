/*
 * Makes the SDK-sandbox check answer false for every intent, so launches of tab-group children get
 * past performLaunchActivity under Robolectric.
 */
package com.velvimex.userapp.lenzerheide.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * On SDK 35 ActivityThread.performLaunchActivity (reached by LocalActivityManager.startActivity,
 * i.e. ActivityGroup/TabActivity children) asks SdkSandboxActivityAuthority with the
 * ActivityThread's mSystemContext, which is null under Robolectric (NPE). No intent of this app
 * is an SDK-sandbox intent.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Both arguments are ignored, so the null system context is never touched.
        return false;
    }
}
