package com.nortenix.nortenix.userContent;

import android.content.DialogInterface;

class MsgSignDetailDialogListener implements DialogInterface.OnClickListener
{
	final MsgSignDetailActivity detailActivity;
	
	//构造器
	MsgSignDetailDialogListener(MsgSignDetailActivity activity) {
		this.detailActivity = activity;
	}
	
	/**
	 * The button index is ignored; every click calls deleteMessage(false).
	 */
	@Override
	public void onClick(DialogInterface dialog, int index) {
		this.detailActivity.deleteMessage(false);
	}
}
