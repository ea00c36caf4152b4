/*
 * Forwards a click to the member picker's selectAll, which checks every row in the current list
 * mode.
 */
package com.nortenix.nortenix.Common;

import android.view.View;

class SelectAllClickListener implements View.OnClickListener {
    final MemberSelectActivity activity;

    SelectAllClickListener(MemberSelectActivity _act) {
        super();
        activity = _act;
    }

    @Override
    public void onClick(View v) {
        // 全选
        activity.selectAll();
    }
}
