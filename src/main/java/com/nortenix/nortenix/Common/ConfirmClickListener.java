/*
 * Forwards a click to the member picker's confirmSelection, which returns the chosen department
 * and staff lists to the caller.
 */
package com.nortenix.nortenix.Common;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final MemberSelectActivity activity;

    ConfirmClickListener(MemberSelectActivity _act) {
        super();
        activity = _act;
    }

    @Override
    public void onClick(View v) {
        // 保存选择列表
        activity.confirmSelection();
    }
}
