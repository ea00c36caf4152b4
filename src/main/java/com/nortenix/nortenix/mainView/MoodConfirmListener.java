package com.nortenix.nortenix.mainView;

import android.content.DialogInterface;
import android.widget.EditText;

class MoodConfirmListener implements DialogInterface.OnClickListener
{
	final ActivityUseInfo activity;
	final EditText valueEdit;
	MoodConfirmListener(ActivityUseInfo activity, EditText valueEdit)
	{
		this.activity = activity;
		this.valueEdit = valueEdit;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		activity.updateMood(valueEdit.getText().toString());
	}
}
