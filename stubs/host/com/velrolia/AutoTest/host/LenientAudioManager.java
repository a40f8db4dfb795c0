// Host stand-in: a device's AudioManager.setParameters takes "key=value" with no trailing ';' (the
// HAL parser does not need it), Robolectric's ShadowAudioManager refuses it. Named in
// robolectric.properties, so the tests and the start alike run with it.
package com.velrolia.AutoTest.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class LenientAudioManager extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
