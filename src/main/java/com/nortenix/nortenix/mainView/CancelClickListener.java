/*
 * Dialog button handler that cancels the dialog it belongs to, whatever button id is passed.
 */
package com.nortenix.nortenix.mainView;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
	final ExtendMenuView host;
	CancelClickListener(ExtendMenuView host)
	{
		this.host = host;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
