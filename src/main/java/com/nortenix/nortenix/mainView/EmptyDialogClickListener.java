/*
 * Dialog button callback that takes no action on click and leaves any dismissal to the dialog
 * itself.
 */
package com.nortenix.nortenix.mainView;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    final Object host;

    EmptyDialogClickListener(final Object host)
    {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
