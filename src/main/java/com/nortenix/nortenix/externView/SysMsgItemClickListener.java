/*
 * Opens a tapped system message from ActivitySysMsg's adapter in one of two ways, chosen by its
 * Progress percent value.
 */
package com.nortenix.nortenix.externView;

import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.Progress;

class SysMsgItemClickListener implements AdapterView.OnItemClickListener {
	final ActivitySysMsg owner;
	
	SysMsgItemClickListener(ActivitySysMsg owner){
		this.owner = owner;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Progress pActivitys = owner.adapter.getItem(position);
		// A percent of exactly 0 opens the entry as text; any other value, negative included,
		// opens the panel.
		if(pActivitys.percent == 0) {
			owner.openText(pActivitys);
		} else {
			owner.openPanel(pActivitys);
		}
	}
	
}
