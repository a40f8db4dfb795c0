/*
 * Checks Recorder's state and error callbacks through one listener that appends each call as text
 * to events, with ShadowMediaPlayer supplying playback durations. JUnit builds a new instance per
 * test, so each test gets a fresh Recorder and an empty list, wired up in the instance
 * initializer.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private final List<String> events = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    {
        recorder.setOnStateChangedListener(new Recorder.OnStateChangedListener() {
            public void onStateChanged(int state) {
                events.add("state " + state);
            }

            public void onError(int error) {
                events.add("error " + error);
            }
        });
    }


    @Test
    public void aTakeIsTimedPlayedBackAndDeleted() {
        // Every data source gets a 2000 ms duration, the sampleLength expected after stop, so
        // playback can end during the following idle.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        recorder.startRecording(RuntimeEnvironment.getApplication());
        Hw.idle(2000);
        recorder.stop();
        assertEquals(2000, recorder.sampleLength());
        recorder.startPlayback();
        assertEquals(2, recorder.state());
        Hw.idle(2000);
        recorder.delete();
        assertEquals(0, recorder.sampleLength());
        // States in order: 1 on recording, 0 on stop, 2 on playback, 0 when playback ends, 0 on
        // delete.
        assertEquals(List.of("state 1", "state 0", "state 2", "state 0", "state 0"), events);
    }

    @Test
    public void anUnwritableFolderGivesError1AndAnUnplayableTakeError2() {
        Context noCache = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getCacheDir() {
                // A relative path that does not exist; the first event for this context is
                // expected to be error 1.
                return new File("no/such/folder");
            }
        };
        recorder.startRecording(noCache);
        recorder.startRecording(RuntimeEnvironment.getApplication());
        Hw.idle(1000);
        recorder.startPlayback(); // no media info for the take
        assertEquals(0, recorder.state());
        recorder.delete();
        recorder.startPlayback(); // no take: nothing
        // error 1 from the missing folder, state 1 from the second start, state 0 and error 2
        // around the failed playback, state 0 from delete, and nothing from the last call.
        assertEquals(List.of("error 1", "state 1", "state 0", "error 2", "state 0"), events);
    }
}
