/*
 * Routes clicks on the chat toolbar entries to ChatActivity actions: file, image, photo, shake
 * (start recording and show the sound panel) and map location. Unlike ChatClickDispatcher, it does
 * not check for a session first.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class ChatToolbarClickListener implements View.OnClickListener {
    final ChatActivity chatActivity;

    ChatToolbarClickListener(ChatActivity activity) {
        this.chatActivity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view == this.chatActivity.tvFile) {
            this.chatActivity.pickFile();
            return;
        }
        if (view == this.chatActivity.tvPic) {
            this.chatActivity.pickImage();
            return;
        }
        if (view == this.chatActivity.tvShot) {
            this.chatActivity.takePhoto();
            return;
        }
        if (view == this.chatActivity.tvShake) {
            this.chatActivity.startRecordAndShowSound();
        } else if (view == this.chatActivity.tvMap) {
            this.chatActivity.pickLocation();
        }
    }
}
