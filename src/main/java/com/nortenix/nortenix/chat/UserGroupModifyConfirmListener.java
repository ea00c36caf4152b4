/*
 * Dialog button listener that calls deleteGroup on its activity for any button pressed, ignoring
 * which.
 */
package com.nortenix.nortenix.chat;

import android.content.DialogInterface;

class UserGroupModifyConfirmListener implements DialogInterface.OnClickListener {

    final UserGrpModifyActivity activity;
    UserGroupModifyConfirmListener(UserGrpModifyActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteGroup();
    }
}
