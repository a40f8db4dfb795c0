// Host stand-in: a device takes a null callback in requestDismissKeyguard (BaseActivity passes
// one), Robolectric's ShadowKeyguardManager calls it. Named in robolectric.properties, so the tests
// and the start alike run with it.
package com.velrolia.AutoTest.host;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

@Implements(KeyguardManager.class)
public class LenientKeyguardManager extends ShadowKeyguardManager {

    @Implementation
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        if (callback != null) {
            super.requestDismissKeyguard(activity, callback);
        }
    }
}
