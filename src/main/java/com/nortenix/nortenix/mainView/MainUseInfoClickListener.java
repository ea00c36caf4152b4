/*
 * Opens the user-info screen for the logged-in account, passing loginStamp as the "uid" extra,
 * with a fade transition.
 */
package com.nortenix.nortenix.mainView;

import android.content.Intent;
import android.view.View;

class MainUseInfoClickListener implements View.OnClickListener {
    final MainActivity activity;

    MainUseInfoClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ActivityUseInfo.class);
        intent.putExtra("uid",activity.app.loginStamp);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
}
