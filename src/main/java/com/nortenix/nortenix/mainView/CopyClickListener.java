package com.nortenix.nortenix.mainView;

import android.view.View;
import android.widget.TextView;

class CopyClickListener implements View.OnClickListener {
    final ActivityUseInfo activity;

    CopyClickListener(final ActivityUseInfo activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Bound only to the profile's text fields.
        activity.copyText((TextView) view);
    }
}
