/*
 * Forwards a click to the member picker's cancelSelection, which closes the picker and returns a
 * cancelled result.
 */
package com.nortenix.nortenix.Common;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final MemberSelectActivity activity;

    CancelClickListener(MemberSelectActivity _act) {
        super();
        activity = _act;
    }

    @Override
    public void onClick(View v) {
        // 取消选择
        activity.cancelSelection();
    }
}
