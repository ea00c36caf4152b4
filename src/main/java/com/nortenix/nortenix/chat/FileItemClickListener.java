/*
 * Routes a tap on a shared-file row to a download: the row's FileEntry is looked up by position in
 * the activity's adapter and passed to downloadFile.
 */
package com.nortenix.nortenix.chat;

import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.FileEntry;

class FileItemClickListener implements AdapterView.OnItemClickListener
{
	final SessionShareActivity  activity;
	FileItemClickListener (SessionShareActivity activity){
		this.activity = activity;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		FileEntry fileItem = (FileEntry) activity.adapter.getItem(position);
		activity.downloadFile(fileItem);
	}
}
