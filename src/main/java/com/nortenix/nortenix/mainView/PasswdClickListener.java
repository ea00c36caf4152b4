package com.nortenix.nortenix.mainView;

import android.view.View;

class PasswdClickListener implements View.OnClickListener {
    final ActivityUseInfo activity;

    PasswdClickListener(final ActivityUseInfo activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openChangePassword();
    }
}
