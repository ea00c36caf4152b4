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
	 * Positive button of the download-size dialog. The button index is ignored; every click
	 * starts the attachment download without asking again.
	 */
	@Override
	public void onClick(DialogInterface dialog, int index) {
		this.detailActivity.startAttachDownload(false);
	}
}
