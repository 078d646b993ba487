// Stand-in for the host: a Robolectric shadow of NativeActivity, named in robolectric.properties.
// NativeActivity's own onCreate needs Android's class loader and native code, so this one runs
// only Activity's onCreate; NativeActivity's other natives do nothing under Robolectric.
package org.ixvabex.port;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle state) {
        // Unlike the real NativeActivity, no native library is loaded and no window or input
        // callbacks are set up.
        reflector(ActivityReflector.class, realActivity).onCreate(state);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle state);
    }
}
