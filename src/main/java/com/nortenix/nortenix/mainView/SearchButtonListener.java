package com.nortenix.nortenix.mainView;

import android.content.Intent;
import android.view.View;

/* package */ class SearchButtonListener implements View.OnClickListener{

    final MainActivity activity;

    SearchButtonListener(MainActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View btn) {
        // Request code 5 marks this launch; onActivityResult reads type, guid and sender from it.
        Intent intent = new Intent(activity, SearchActivity.class);
        this.activity.startActivityForResult(intent, 5);
        this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
