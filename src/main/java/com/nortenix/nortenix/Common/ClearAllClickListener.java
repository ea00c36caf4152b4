/*
 * Forwards a click to the member picker's clearSelection, which empties both id lists and unchecks
 * every visible row.
 */
package com.nortenix.nortenix.Common;

import android.view.View;

class ClearAllClickListener implements View.OnClickListener {
    final MemberSelectActivity activity;

    ClearAllClickListener(MemberSelectActivity _act) {
        super();
        activity = _act;
    }

    @Override
    public void onClick(View v) {
        // 清空选择列表
        activity.clearSelection();
    }
}
