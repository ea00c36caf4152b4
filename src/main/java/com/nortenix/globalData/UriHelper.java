package com.nortenix.globalData;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class UriHelper {


    /**
     * File and scheme-less URIs return their path. Content URIs try the MediaStore DATA column
     * first, then fall back to a cache copy. Any other scheme returns null.
     */
    public static String resolvePath(Context context, Uri uri) {
        String path = null;
        String schema = uri.getScheme();
        if (schema == null) {
            path = uri.getPath();
        } else {
            if ("file".equals(schema)) {
                path = uri.getPath();
            } else if ("content".equals(schema)) {
                Cursor cursor = null;
                try {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    cursor = context.getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // A provider without the column (FileProvider, document pickers) gives -1:
                        // no path, so the cache copy below runs.
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (column_index != -1) {
                            path = cursor.getString(column_index);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Both a null and an empty DATA value lead to the cache copy.
                if (TextUtils.isEmpty(path)) {
                    path = copyUriToCache(context, uri);
                }
            }
        }
        return path;
    }


    /**
     * Copies the content into the cache directory under its display name, replacing any same-named
     * file there. Returns null when the query yields no cursor or the copy throws.
     */
    private static String copyUriToCache(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        Cursor returnCursor = resolver.query(uri, null, null, null, null);
        if (returnCursor == null) {
            return null;
        }
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String fileName = returnCursor.getString(nameIndex);
        String fileSize = Long.toString(returnCursor.getLong(sizeIndex));
        returnCursor.close();
        // keep only the last path segment so the copy stays inside the cache directory
        File file = new File(context.getCacheDir(), new File(fileName).getName());
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(file)) {
            int read = 0;
            int maxBufferSize = 1024 * 8;
            // available() is only an estimate, so it merely sizes the buffer, capped at 8 KiB
            // (8192 bytes).
            int bytesAvailable = inputStream.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            if (bufferSize <= 0) {
                // available() may report 0; a zero-length buffer would never advance the copy
                bufferSize = maxBufferSize;
            }
            final byte[] buffers = new byte[bufferSize];
            // Reads until read() returns -1 at end of stream.
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            return null;
        }
        return file.getPath();
    }

}
