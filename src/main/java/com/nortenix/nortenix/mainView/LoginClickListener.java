/*
 * Click listener that holds its LoginActivity and asks it to retry connecting on every click.
 */
package com.nortenix.nortenix.mainView;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
    final LoginActivity activity;

    LoginClickListener(LoginActivity pEntity) {
        activity = pEntity;
    }

    @Override
    public void onClick(View v) {
        activity.retryConnect();
    }
}
