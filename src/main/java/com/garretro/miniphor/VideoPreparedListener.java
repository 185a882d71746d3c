/*
 * Once the video is prepared, it plays for about 75 ms, with the texture view brought to the
 * front, and is then paused. The video height is recorded in the shared ScreenHelper.
 */
package com.garretro.miniphor;

import android.media.MediaPlayer;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final ScreenHelper screenHelper;

    VideoPreparedListener(ScreenHelper sHelper) {
        screenHelper = sHelper;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        screenHelper.textureView.bringToFront();
        try { Thread.sleep(75); } catch (InterruptedException e) {}
        mediaPlayer.pause();

        screenHelper.videoHeight = mediaPlayer.getVideoHeight();
    }
}
