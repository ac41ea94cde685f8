/*
 * Wraps the aacdecoder MultiPlayer: start stops any running stream before asynchronously playing
 * the new URL, and isPlaying records the last start or stop call rather than the decoder's actual
 * state.
 */
package com.brasabex.radio.radioapp;

import com.spoledge.aacdecoder.MultiPlayer;

public class RadioPlayerAACPlayer {

    private MultiPlayer aacPlayer = null;
    private Boolean isPlaying = false;

    RadioPlayerAACPlayer() {
        aacPlayer = new MultiPlayer();
    }

    public void start(String url) {
        aacPlayer.stop();
        aacPlayer.playAsync(url);
        isPlaying = true;
    }

    public void stop() {
        aacPlayer.stop();
        isPlaying = false;
    }

    public Boolean getIsPlaying() {
        return isPlaying;
    }

}
