/*
 * Click listener that opens the new-mail screen through MailActivity.openNewMail for any click on
 * its view.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

// 替代 onClick
class MailClickListener
    implements android.view.View.OnClickListener
{

    final MailActivity activity;

    MailClickListener(MailActivity mailactivity)
    {
        activity = mailactivity;
    }

    public void onClick(View view)
    {
        activity.openNewMail();
    }
}
