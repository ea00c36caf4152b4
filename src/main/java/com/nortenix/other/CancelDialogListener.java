/*
 * Dialog click handler that cancels its dialog, whichever button was pressed.
 */
package com.nortenix.other;

import android.content.DialogInterface;

final class CancelDialogListener implements android.content.DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int which)
    {
         dialog.cancel();
    }

}
