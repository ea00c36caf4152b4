package com.nortenix.nortenix.mainView;

import android.content.DialogInterface;

class MoodCancelListener implements DialogInterface.OnClickListener
{
	final ActivityUseInfo activity;
	MoodCancelListener(ActivityUseInfo activity)
	{
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
