/*
 * Dialog click handler whose onClick ignores both the dialog and the button.
 */
package com.nortenix.other;

import android.content.DialogInterface;

final class NoOpDialogListener implements android.content.DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int which)
    {
    }

}
