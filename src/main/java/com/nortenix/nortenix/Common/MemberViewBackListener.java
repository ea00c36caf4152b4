/*
 * Closes the member viewer through goBack, but only for clicks on the activity's own back button
 * view.
 */
package com.nortenix.nortenix.Common;

import android.view.View;

class MemberViewBackListener implements View.OnClickListener {
    final MemberViewActivity activity;

    MemberViewBackListener(MemberViewActivity _act) {
        super();
        activity = _act;
    }

    @Override
    public void onClick(View v) {
        if (v == activity.backButton) {
            activity.goBack();
        }
    }
}
