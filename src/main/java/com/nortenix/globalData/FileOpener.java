/*
 * Opens or shares a local file with another app through a FileProvider content URI. Both entry
 * points check that the file exists, grant read access, and let setIntentType pick a MIME type by
 * matching the path's ending against string-array resources. Each returns false when the file is
 * missing or no activity can handle the intent, and true once it starts one.
 */
package com.nortenix.globalData;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.nortenix.nortenix.R;

import java.io.File;

public abstract class FileOpener {




    /**
     * The authority must match the app's declared provider, and the file must lie under one of its
     * configured paths; otherwise getUriForFile throws IllegalArgumentException.
     */
    public static boolean openFile(Context context, String crtPath) {
        File file = new File(crtPath);
        if(!file.exists()){
            return false;
        }
        else{
            Uri uriForFile = FileProvider.getUriForFile(context, "com.nortenix.nortenix.fileprovider", file);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // setFlags replaces any earlier flags, and this grant lets the receiving app read the
            // content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setIntentType(context,crtPath,intent,uriForFile);
            // This check comes first so startActivity is never called without a handler, which
            // would throw ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    public static boolean shareFile(Context context, String crtPath) {
        File file = new File(crtPath);
        if(!file.exists()){
            return false;
        }
        else{
            Uri uriForFile = FileProvider.getUriForFile(context, "com.nortenix.nortenix.fileprovider", file);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setIntentType(context,crtPath,intent,uriForFile);
            // Intent.setType clears the data URI that setIntentType set but keeps the MIME type,
            // so the file reaches the receiver only through EXTRA_STREAM.
            intent.setType(intent.getType());
            intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    public static void setIntentType(Context context,String crtPath,Intent intent,Uri uriForFile){
        if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingImage))){
            intent.setDataAndType(uriForFile, "image/*");
        }
        else if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingWebText))){
            intent.setDataAndType(uriForFile, "text/html");
        }
        else if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingPackage))){
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        }
        else if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingAudio))){
            intent.setDataAndType(uriForFile, "audio/*");
        }
        else if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingVideo))){
            intent.setDataAndType(uriForFile, "video/*");
        }
        else if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingText))){
            intent.setDataAndType(uriForFile, "text/plain");
        }
        else if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingPdf))){
            intent.setDataAndType(uriForFile, "application/pdf");
        }
        else if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingWord))){
            intent.setDataAndType(uriForFile, "application/msword");
        }
        else if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingExcel))){
            intent.setDataAndType(uriForFile, "application/vnd.ms-excel");
        }
        else if(endsWithAny(crtPath, context.getResources().getStringArray(R.array.fileEndingPPT))){
            intent.setDataAndType(uriForFile, "application/vnd.ms-powerpoint");
        }
        else{
            intent.setDataAndType(uriForFile, "*/*");
        }
    }


    /**
     * Only the path is lowercased, so endings must already be lowercase. For example,
     * /sdcard/Report.PDF becomes /sdcard/report.pdf, which matches .pdf but not .PDF. An empty
     * array returns false.
     */
    public static boolean endsWithAny(String lowerCasePath, String[] endings) {
        String check = lowerCasePath.toLowerCase();
        for (String ending : endings) {
            if (check.endsWith(ending))
                return true;
        }
        return false;
    }

}
