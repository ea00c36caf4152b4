package com.nortenix.nortenix.mainView;

import android.view.View;

class SearchClickListener implements View.OnClickListener {
    final SearchActivity activity;

    SearchClickListener(final SearchActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Back cancels the screen; the button beside the edit box clears the search.
        if(view == activity.backButton) {
            activity.finishWithCancel();
        }else if(view == activity.searchButton){
            activity.searchEdit.setText("");
            activity.clearSearch();
        }
    }
}
