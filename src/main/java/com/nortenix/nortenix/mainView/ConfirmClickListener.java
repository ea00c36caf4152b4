/*
 * Dialog button handler that cancels the dialog, then has the host quit when toTray is true and
 * log out otherwise.
 */
package com.nortenix.nortenix.mainView;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener
{
	final ExtendMenuView host;
	final boolean toTray;
	ConfirmClickListener(ExtendMenuView host, boolean toTray)
	{
		this.host = host;
		this.toTray = toTray;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
		if (toTray)
			host.sendQuit();
		else
			host.sendLogout();
	}
}
