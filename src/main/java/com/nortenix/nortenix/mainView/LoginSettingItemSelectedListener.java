/*
 * Applies the language chosen in LoginSettingActivity's spinner through applyLocale. Position 0
 * uses the locale stored in appConfig. Any other position uses the LanguageOption selected in the
 * spinner.
 */
package com.nortenix.nortenix.mainView;

import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.LanguageOption;

import java.util.Locale;

class LoginSettingItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final LoginSettingActivity activity;

    LoginSettingItemSelectedListener(LoginSettingActivity activity) {
        this.activity = activity;
    }

    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            // The locale is rebuilt from language and country only, so any variant of the stored
            // locale is dropped.
            Locale locale2 = new Locale(activity.app.appConfig.locale.getLanguage(), activity.app.appConfig.locale.getCountry());
            activity.applyLocale(locale2);
        } else {
            LanguageOption op = (LanguageOption)activity.languageSpinner.getSelectedItem();
            activity.applyLocale(op.locale);
        }
     }

    @Override public void onNothingSelected(AdapterView<?> parent) {
     }
}
