/*
 * Text watcher for the login password field: any edit clears the activity's defaultPwdUsed flag
 * and sets the field's text colour to black.
 */
package com.nortenix.nortenix.mainView;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

class LoginTextWatcher implements TextWatcher {
    final LoginActivity activity;

    LoginTextWatcher(LoginActivity parent)
    {
        activity = parent;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.defaultPwdUsed = false;
        activity.pwdInput.setTextColor(Color.rgb(0, 0, 0));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                         int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
