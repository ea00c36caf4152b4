/*
 * Routes clicks on the change-password screen by comparing the clicked view by identity with the
 * activity's buttons: update submits the password, back closes the screen with a result, and any
 * other view is ignored.
 */
package com.nortenix.nortenix.mainView;

import android.view.View;

class ChgPwdClickListener implements View.OnClickListener {
    final ActivityChgPwd activity;

    ChgPwdClickListener(final ActivityChgPwd activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if(view == activity.updateButton) {
            activity.submitPassword();
        }else if(view == activity.backButton){
            activity.closeWithResult();
        }
    }
}
