/*
 * Watches editor actions on the picker's search box. On the key-up of an IME_NULL action it hides
 * the soft keyboard. The actionId test runs first, so event is read only for IME_NULL actions.
 */
package com.nortenix.nortenix.Common;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorListener implements TextView.OnEditorActionListener {
    final MemberSelectActivity activity;

    SearchEditorListener(MemberSelectActivity _act) {
        super();
        activity = _act;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_UP)) {
            // 隐藏键盘
            activity.hideKeyboard();
        }
        // Returning false leaves the action unconsumed, so the editor still does its default
        // handling.
        return false;
    }
}
