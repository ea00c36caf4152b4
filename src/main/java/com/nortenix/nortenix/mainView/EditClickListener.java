package com.nortenix.nortenix.mainView;

import android.view.View;

class EditClickListener implements View.OnClickListener {
    final ActivityUseInfo activity;

    EditClickListener(final ActivityUseInfo activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity; any other view is ignored.
        if(view == activity.headPicView) {
            activity.pickHeadPic();
        }else if(view == activity.photoView){
            activity.pickPhoto();
        }else if(view == activity.moodEditButton){
            activity.showMoodDialog();
        }
    }
}
