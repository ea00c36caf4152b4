package com.nortenix.nortenix.Common;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {
    final MemberSelectActivity activity;

    SearchTextWatcher(MemberSelectActivity parent)
    {
        activity = parent;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                         int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit reruns the search; an empty box shows the department tree again.
        activity.applySearch(s.toString());
    }
}
