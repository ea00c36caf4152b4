/*
 * Click handler that saves a map screenshot when the activity's send button is tapped and ignores
 * other views.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class MapSelClickListener implements View.OnClickListener {

    final ActivityMapSel activity;
    MapSelClickListener (ActivityMapSel activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View target) {
        if(target == activity.sendButton) {
            activity.saveMapScreenshot();
        }
    }
}
