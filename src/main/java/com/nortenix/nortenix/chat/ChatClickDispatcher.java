/*
 * Routes clicks on the chat screen's buttons to the matching ChatActivity action, comparing the
 * clicked view with each button field in turn. Clicks do nothing while the activity has no
 * session. The extension, face and sound buttons toggle their mode on and off; the rest start a
 * single action such as sending text, recording or picking a file, image, photo or location.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class ChatClickDispatcher implements View.OnClickListener {
    final ChatActivity chatActivity;

    ChatClickDispatcher(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onClick(View view) {
        if (this.chatActivity.session == null) {
            return;
        }
        if (view == this.chatActivity.settingButton) {
            this.chatActivity.showMoreMenu();
            return;
        }
        if (view == this.chatActivity.btnExt) {
            // The extension panel toggles between MODE_EXT and MODE_NONE.
            if (this.chatActivity.mode == ChatActivity.MODE_EXT) {
                this.chatActivity.setMode(ChatActivity.MODE_NONE);
                return;
            } else {
                this.chatActivity.setMode(ChatActivity.MODE_EXT);
                return;
            }
        }
        if (view == this.chatActivity.btnFace) {
            // Unlike the other toggles, closing the face panel returns to MODE_TEXT rather than
            // MODE_NONE.
            if (this.chatActivity.mode == ChatActivity.MODE_FACE) {
                this.chatActivity.setMode(ChatActivity.MODE_TEXT);
                return;
            } else {
                this.chatActivity.setMode(ChatActivity.MODE_FACE);
                return;
            }
        }
        if (view == this.chatActivity.btnSound) {
            // Tapping the sound button again leaves sound mode for MODE_NONE.
            if (this.chatActivity.mode == ChatActivity.MODE_SOUND) {
                this.chatActivity.setMode(ChatActivity.MODE_NONE);
                return;
            } else {
                this.chatActivity.setMode(ChatActivity.MODE_SOUND);
                return;
            }
        }
        if (view == this.chatActivity.btnSend) {
            this.chatActivity.sendText();
            return;
        }
        // The recording buttons extend, send or cancel the current recording.
        if (view == this.chatActivity.btnSoundTime) {
            this.chatActivity.extendRecord();
            return;
        }
        if (view == this.chatActivity.btnSoundSend) {
            this.chatActivity.stopRecordAndSend();
            return;
        }
        if (view == this.chatActivity.btnSoundCancel) {
            this.chatActivity.cancelRecord();
            return;
        }
        if (view == this.chatActivity.btnFile) {
            this.chatActivity.pickFile();
            return;
        }
        if (view == this.chatActivity.btnPic) {
            this.chatActivity.pickImage();
            return;
        }
        if (view == this.chatActivity.btnShot) {
            this.chatActivity.takePhoto();
            return;
        }
        // The shake button starts a recording and shows the sound panel.
        if (view == this.chatActivity.btnShake) {
            this.chatActivity.startRecordAndShowSound();
        } else if (view == this.chatActivity.btnMap) {
            this.chatActivity.pickLocation();
        }
    }
}
