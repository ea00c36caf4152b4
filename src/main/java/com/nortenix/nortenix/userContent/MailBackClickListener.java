/*
 * Click listener that sends any click on its view to MailActivity.goBack, without checking which
 * view fired.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

// 替代 onClick
class MailBackClickListener
    implements android.view.View.OnClickListener
{
    final MailActivity activity;

    MailBackClickListener(MailActivity mailactivity)
    {
        activity = mailactivity;
    }

    public void onClick(View view)
    {
        activity.goBack();
    }
}
