/*
 * Stops the chat screen's playback when the media player reaches the end of its media.
 */
package com.nortenix.nortenix.chat;

import android.media.MediaPlayer;

class ChatMediaCompletionListener implements MediaPlayer.OnCompletionListener {
    final ChatActivity chatActivity;

    ChatMediaCompletionListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.chatActivity.stopPlayback();
    }
}
