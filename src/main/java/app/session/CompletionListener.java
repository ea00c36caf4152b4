/*
 * Releases a MediaPlayer that has finished playing and clears the helper's ringtonePlayer field,
 * so the helper no longer holds the released player.
 */
package app.session;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {

    final NotificationHelper audioPlayer;

    CompletionListener(NotificationHelper audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
        audioPlayer.ringtonePlayer = null;
    }
}
