package com.nortenix.nortenix.mainView;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final ActivityUseInfo activity;

    BackClickListener(final ActivityUseInfo activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.exitPage();
    }
}
