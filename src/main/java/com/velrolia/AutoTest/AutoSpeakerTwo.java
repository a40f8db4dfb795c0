/*
 * Runs the spoken-digit test on the bottom speaker. It sets the parameter before super.onCreate
 * applies it and sets the title afterwards.
 */
package com.velrolia.AutoTest;

import android.os.Bundle;

public class AutoSpeakerTwo extends AutoSpeaker {
    private static final String SURROUND_RIGHT = "speaker_number=bottom";

    public void onCreate(Bundle savedInstanceState) {
        super.setSpeakerParameter(SURROUND_RIGHT);
        super.onCreate(savedInstanceState);
        super.setTitleView(R.string.play_music_bottom);
    }
}
