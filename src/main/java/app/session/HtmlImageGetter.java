/*
 * Turns the src of an HTML img tag into a sized Drawable for Android's Html text rendering. A src
 * that starts with '/' is read as an absolute file path. Otherwise, the text before the first '/'
 * selects a source: face for emoticons, pic and pic_s for directory types 4 and 6, and res for a
 * numeric resource id. Bitmaps are looked up through the shared ImageManager.instance, while the
 * Resources for each Drawable come from the manager passed to the constructor. An unknown prefix
 * or a failed load returns null.
 */
package app.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;

import java.io.FileInputStream;
import java.io.IOException;

class HtmlImageGetter implements Html.ImageGetter {

    final ImageManager imageManager;

    HtmlImageGetter(ImageManager impl) {
        this.imageManager = impl;
    }

    @Override
    public Drawable getDrawable(String src) {
        if (src.charAt(0) == '/') {
            // 图片消息ImageGetter
            Logger.logDebug(GlobalConfig.appName, "ImageGetter_Msg:" + src);
            try {
                FileInputStream fis = new FileInputStream(src);
                Bitmap bitmap;
                // The finally block closes the stream whether decoding succeeds or throws; an
                // IOException from opening or closing is caught below.
                try {
                    bitmap = BitmapFactory.decodeStream(fis);
                } finally {
                    fis.close();
                }
                // decodeStream returns null for data it cannot decode, and that null is passed
                // straight on.
                if (bitmap == null)
                    return null;
                Drawable drawable = new BitmapDrawable(imageManager.app.getResources(), bitmap);

                // 为Drawable设置显示边界（不设置边界的话，Drawable没有大小，是无法正常显示的）
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                return drawable;
            } catch (IOException e) {
                Logger.logVerbose(GlobalConfig.appName, "ImgManager::ImageGetter_Msg failed:" + e.toString());
                return null;
            }
        }
        // Example: "pic/a.png" splits into ["pic", "a.png"], so paths[1] is the file name; with
        // "pic/x/y.png" only "x" reaches the lookup.
        String[] paths = src.split("/");
        if (paths[0].equals("face")) {
            // 通用表情ImageGetter
            Bitmap bitmap = ImageManager.instance.getEmoticonBitmap(paths[1]);
            if (bitmap == null)
                return null;
            Drawable drawable = new BitmapDrawable(imageManager.app.getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        } else if (paths[0].equals("pic")) {
            // loadFromDirectory returns null for names that resolve outside the directory, as well
            // as for unreadable files.
            Bitmap bitmap = ImageManager.instance.loadFromDirectory(4, paths[1]);
            if (bitmap == null)
                return null;
            Drawable drawable = new BitmapDrawable(imageManager.app.getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        } else if (paths[0].equals("pic_s")) {
            Bitmap bitmap = ImageManager.instance.loadFromDirectory(6, paths[1]);
            if (bitmap == null)
                return null;
            Drawable drawable = new BitmapDrawable(imageManager.app.getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        } else if (paths[0].equals("res")) {
            // 图标ImageGetter
            Bitmap bitmap = ImageManager.instance.getIcon(Integer.valueOf(paths[1]));
            if (bitmap == null)
                return null;
            Drawable drawable = new BitmapDrawable(imageManager.app.getResources(), bitmap);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return drawable;
        }
        return null;
    }

}
