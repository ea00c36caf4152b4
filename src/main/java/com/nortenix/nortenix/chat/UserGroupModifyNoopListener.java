/*
 * Dialog button listener whose click handler is empty, so the button adds no action beyond the
 * dialog's own handling.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class UserGroupModifyNoopListener implements DialogInterface.OnClickListener {

    final UserGrpModifyActivity activity;
    UserGroupModifyNoopListener(UserGrpModifyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
