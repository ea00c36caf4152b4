/*
 * Dialog click handler that passes the path of the Uri given at construction, with its Context, to
 * FileOpener.shareFile.
 */
package com.nortenix.other;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import com.nortenix.globalData.FileOpener;

final class PathActionListenerAlt implements android.content.DialogInterface.OnClickListener
{

    final Uri uri;
    final Context context;
    PathActionListenerAlt(Uri uri,Context context)
    {
        this.uri = uri;
        this.context = context;

    }

    public void onClick(DialogInterface dialog, int which)
    {
          // getPath gives only the Uri's path part, without scheme or query.
          String filepath = this.uri.getPath();

          FileOpener.shareFile(context, filepath);
    }

}
