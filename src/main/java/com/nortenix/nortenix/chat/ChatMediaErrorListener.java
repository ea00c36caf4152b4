/*
 * Stops the chat screen's playback when the media player reports an error.
 */
package com.nortenix.nortenix.chat;

import android.media.MediaPlayer;

class ChatMediaErrorListener implements MediaPlayer.OnErrorListener {
    final ChatActivity chatActivity;

    ChatMediaErrorListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.chatActivity.stopPlayback();
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call its
        // completion listener.
        return false;
    }
}
