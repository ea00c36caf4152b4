/*
 * Passes a row checkbox click to the adapter: it reads the MemberItem stored in the box's tag and
 * applies the box's new checked state.
 */
package com.nortenix.nortenix.Common;

import android.view.View;
import android.widget.CheckBox;

import com.nortenix.globalData.MemberItem;

class MemberCheckListener implements View.OnClickListener {
    final MemberAdapter adapter;

    MemberCheckListener(MemberAdapter _ad) {
        super();
        adapter = _ad;
    }

    @Override
    public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        MemberItem item = (MemberItem) cb.getTag();
        adapter.setItemChecked(item, cb.isChecked());
    }
}
