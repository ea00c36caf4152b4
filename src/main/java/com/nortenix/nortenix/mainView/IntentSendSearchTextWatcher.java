package com.nortenix.nortenix.mainView;

import android.text.Editable;
import android.text.TextWatcher;

class IntentSendSearchTextWatcher implements TextWatcher {
    final IntentSendActivity activity;

    IntentSendSearchTextWatcher(IntentSendActivity parent)
    {
        activity = parent;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.search(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                         int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
