/*
 * On a MediaPlayer error, releases the player and clears the helper's ringtonePlayer field;
 * returning false reports the error to MediaPlayer as not handled here.
 */
package app.session;

import android.media.MediaPlayer;

class ErrorListener implements MediaPlayer.OnErrorListener {

    final NotificationHelper audioPlayer;

    ErrorListener(NotificationHelper audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.release();
        audioPlayer.ringtonePlayer = null;
        return false;
    }
}
