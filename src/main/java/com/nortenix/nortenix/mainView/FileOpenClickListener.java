/*
 * Dialog button callback that opens a file: on click it takes the stored Uri's path and hands it,
 * with the stored context, to FileOpener.
 */
package com.nortenix.nortenix.mainView;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.nortenix.globalData.FileOpener;

class FileOpenClickListener implements DialogInterface.OnClickListener {
    final Object host;
    final Uri uri;
    final Context context;

    FileOpenClickListener(final Object host, final Uri uri, final Context context)
    {
        this.host = host;
        this.uri = uri;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the path component is used, so the scheme and authority of the Uri are dropped.
        String path = uri.getPath();
        FileOpener.openFile(context, path);
    }
}
