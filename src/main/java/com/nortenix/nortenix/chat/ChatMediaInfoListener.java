/*
 * Stops the chat screen's playback when the media player reports info code 1, 100 or 200, and
 * ignores all other codes.
 */
package com.nortenix.nortenix.chat;

import android.media.MediaPlayer;

class ChatMediaInfoListener implements MediaPlayer.OnInfoListener {
    final ChatActivity chatActivity;

    ChatMediaInfoListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case 1:
            case 100:
            case 200:
                this.chatActivity.stopPlayback();
                break;
            default:
                break;
        }
        // Returning false reports the info event as not handled.
        return false;
    }
}
