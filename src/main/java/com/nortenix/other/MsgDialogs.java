/*
 * Builds and shows alert dialogs for an unsupported transfer, a failed download and a downloaded
 * file. The file dialogs get their builder from DialogHelper.createFileDialog, then attach open
 * and share buttons whose listeners receive a Uri built from the file path.
 */
package com.nortenix.other;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

import com.nortenix.globalData.DownloadTask;
import com.nortenix.nortenix.Common.DialogHelper;
import com.nortenix.nortenix.R;

import java.io.File;

public class MsgDialogs {
   public static void showUnsupportedDialog(Context context)
    {
        String sMsg=context.getString(R.string.msg_unsuport_trans);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(sMsg ).setNegativeButton(R.string.comm_close,new CancelDialogListener());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns without showing anything when the path is null, the file does not exist or the
     * helper returns no builder.
     */
    public static void showFileDialog(Context context,String filePath)
    {
        if(filePath == null) {
            return;
        }

        File download=new File(filePath);
        if(!download.exists())
        {
            return;
        }

        // This Uri holds only a path with no scheme and goes to the button listeners. The helper
        // instead gets Uri.parse of the same string.
        Uri uri= new Uri.Builder().path(filePath).build();
        AlertDialog.Builder  builder=DialogHelper.createFileDialog(context,download.getName(),Uri.parse(filePath));

        if(builder==null)
        {
            return;
        }

        builder.setPositiveButton(R.string.comm_open ,new OpenPathListenerAlt(uri, context));
        builder.setNegativeButton(R.string.comm_share, new PathActionListenerAlt(uri, context));
        builder.setNeutralButton(R.string.comm_close, new NoOpDialogListener());

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showDownloadFailedDialog(Context context,String reason)
    {
        // The reason is joined straight onto the localized text with no separator, so any spacing
        // must come from the string resource or the caller.
        String sCon=context.getString(R.string.msg_failed_dl)+reason;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(sCon).setNegativeButton(R.string.comm_close,new CancelDialogListenerAlt());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * downloadObj must be non-null because localKey is read first. Unlike showFileDialog, the file
     * is not checked for existence, the title comes from displayName and there is no close button.
     */
    public static void showMessageFileDialog(Context context,final DownloadTask downloadObj)
    {
        if(downloadObj.localKey == null) {
            return;
        }

        File download=new File(downloadObj.localKey);
        Uri uri= new Uri.Builder().path(downloadObj.localKey).build();

        AlertDialog.Builder  builder=DialogHelper.createFileDialog(context,downloadObj.displayName,Uri.parse(downloadObj.localKey));

        if(builder==null)
        {
            return;
        }

        builder.setPositiveButton(R.string.comm_open ,new OpenPathListener(uri, context));

        builder.setNegativeButton(R.string.comm_share, new PathActionListener(uri, context));

        AlertDialog alert = builder.create();
        alert.show();
    }
}
