package com.nortenix.nortenix.mainView;

import android.view.View;

class SessionClickListener implements View.OnClickListener {
    final IntentSendActivity activity;

    SessionClickListener(final IntentSendActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The button beside the search box clears the search and shows the sessions again.
        activity.searchBox.setText("");
        activity.resetSearch();
    }
}
