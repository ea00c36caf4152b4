/*
 * Click handler for the adapter's row checkboxes: it reads the TreeItem stored as the checkbox tag
 * and passes the new checked state to setItemChecked.
 */
package com.nortenix.nortenix.mainView;

import android.view.View;
import android.widget.CheckBox;

class CheckClickListener implements View.OnClickListener
{
	final ContactTreeAdapter owner;
	CheckClickListener(ContactTreeAdapter owner)
	{
		this.owner = owner;
	}
	public void onClick(View view)
	{
		CheckBox chkBox = (CheckBox)view;
		ContactTreeAdapter.TreeItem ti = (ContactTreeAdapter.TreeItem)chkBox.getTag();
		owner.setItemChecked(ti, chkBox.isChecked());
	}
}
