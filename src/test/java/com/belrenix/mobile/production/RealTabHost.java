/*
 * Registers empty shadows so that Robolectric runs the real TabHost and TabSpec code.
 */
package com.belrenix.mobile.production;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code, as on a device: Robolectric's own shadows of
 * them make no tab indicators, which My coupons colours. robolectric.properties applies both to
 * every test.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
