/*
 * Loads, caches and composes the bitmaps the app shows: resource icons, avatars, emoticons
 * described by a JSON asset, and images stored in app directories. acquire creates one shared
 * instance and records each user name. release drops that instance once no users remain. Icons and
 * avatars are cached in bitmapCache. The emoticon table is static and loaded on first use, and
 * each emoticon's bitmap is decoded only when it is first requested. Avatar loading tries the
 * cache, then the assets, then a local file, and finally asks the service to download the image
 * while returning a default icon.
 */
package app.session;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;

import app.parser.EmoticonJsonParser;
import com.nortenix.globalData.DownloadTask;
import com.nortenix.globalData.Emoticon;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.globalData.MessageInfo;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ImageManager {

    /**
     * Emoticon table keyed by id, shared by all instances. release keeps the table and only clears
     * each entry's bitmap, so the bitmap is decoded again on the next request.
     */
    private static TreeMap<String, Emoticon> emoticons;
    /**
     * Holds both kinds of key in one map: a resource id as decimal text, or an avatar name.
     */
    private TreeMap<String, Bitmap> bitmapCache;
    private HashSet<String> missingAssets;

    /**
     * Set by acquire before loadDefaultIcons runs; most methods dereference it.
     */
    IMApplication app = null;
    static ImageManager instance = null;
    // 持有该实例的使用者
    public HashSet<String> activeUsers = new HashSet<>();

    public Html.ImageGetter imageGetter = new HtmlImageGetter(this);

    public ImageManager() {
        bitmapCache = new TreeMap<>();
        missingAssets = new HashSet<>();
    }

    /**
     * Preloads a fixed set of mipmap icons into bitmapCache so that later getIcon calls for them
     * hit the cache. It needs app to be set already.
     */
    public void loadDefaultIcons() {
        Resources res = app.getApplicationContext().getResources();
        loadResourceBitmap(R.mipmap.nortenix, res);

        loadResourceBitmap(R.mipmap.folder, res);
        loadResourceBitmap(R.mipmap.expand, res);

        loadResourceBitmap(R.mipmap.man, res);
        loadResourceBitmap(R.mipmap.woman, res);
        loadResourceBitmap(R.mipmap.offline, res);

        loadResourceBitmap(R.mipmap.online_s, res);
        loadResourceBitmap(R.mipmap.left_s, res);
        loadResourceBitmap(R.mipmap.busy_s, res);
        loadResourceBitmap(R.mipmap.hide_s, res);

        loadResourceBitmap(R.mipmap.menu_msg, res);
        loadResourceBitmap(R.mipmap.menu_org, res);
        loadResourceBitmap(R.mipmap.menu_app, res);
        loadResourceBitmap(R.mipmap.menu_impanel, res);

        loadResourceBitmap(R.mipmap.announce, res);
        loadResourceBitmap(R.mipmap.remind, res);
        loadResourceBitmap(R.mipmap.msgsign, res);

        loadResourceBitmap(R.mipmap.immail, res);
        loadResourceBitmap(R.mipmap.immail_readed, res);
        loadResourceBitmap(R.mipmap.sharefile, res);
        loadResourceBitmap(R.mipmap.trans, res);

        loadResourceBitmap(R.mipmap.web, res);
        loadResourceBitmap(R.mipmap.config, res);
        loadResourceBitmap(R.mipmap.logout, res);
        loadResourceBitmap(R.mipmap.quit, res);

        loadResourceBitmap(R.mipmap.new_msg, res);
        loadResourceBitmap(R.mipmap.grp, res);
        loadResourceBitmap(R.mipmap.sysmsg, res);
        loadResourceBitmap(R.mipmap.webmsg, res);
    }

    /**
     * Only the first call builds the instance and preloads icons; every call records user. Because
     * activeUsers is a set, acquiring twice under one name still needs only one release.
     */
    static public ImageManager acquire(IMApplication app, String user) {
        if (instance == null) {
            instance = new ImageManager();
            instance.app = app;
            instance.loadDefaultIcons();
        }
        instance.activeUsers.add(user);
        return instance;
    }

    // 获取一个表情图片
    public Bitmap getEmoticonBitmap(String id) {
        // If the table asset cannot be read, the result is null and emoticons stays null, so the
        // next call tries to load it again.
        if (emoticons == null) if (!loadEmoticonTable(app)) return null;
        Emoticon emoji = emoticons.get(id);
        if (emoji == null) return null;
        if (emoji.bitmap == null) {
            loadEmoticonBitmap(app.getApplicationContext().getAssets(), emoji, id);
        }
        return emoji.bitmap;
    }

    /**
     * Only the last remaining user frees the instance. bitmapCache goes with it, and every
     * emoticon bitmap is cleared while the static table itself stays.
     */
    public static void release(String user) {
        if (instance == null) return;
        instance.activeUsers.remove(user);
        if (instance.activeUsers.size() > 0) return;
        instance = null;
        if (emoticons != null) {
            Iterator<Map.Entry<String, Emoticon>> iter = emoticons.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Emoticon> entry = iter.next();
                Emoticon emoji = entry.getValue();
                emoji.bitmap = null;
            }
        }
    }

    public Bitmap loadFromDirectory(int type, String name) {
        String dir = app.getDirPath(type);
        // The path is dir followed directly by name, e.g. "/data/pic/" + "a.png". isInsideDir then
        // rejects names such as "../x" that resolve outside dir.
        String path = dir + name;
        if (!isInsideDir(dir, path)) return null;
        try (FileInputStream input = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Logger.logVerbose(GlobalConfig.appName, "ImgManager::GetScreen failed:" + e.toString());
        }
        return null;
    }

    // 获取图标资源
    public Bitmap getIcon(int resId) {
        // Uses the same decimal-text key that loadResourceBitmap stores under, so a preloaded icon
        // is returned without decoding.
        String name = String.valueOf(resId);
        Bitmap bitmap = bitmapCache.get(name);
        if (bitmap != null) return bitmap;
        return loadResourceBitmap(resId, app.getApplicationContext().getResources());
    }

    // 从资源中读取
    protected Bitmap loadResourceBitmap(int resId, Resources res) {
        // The cast requires the resource to be a BitmapDrawable; any other drawable type throws
        // ClassCastException here.
        BitmapDrawable drawable = (BitmapDrawable) res.getDrawable(resId); // 根据ID读取图片
        if (drawable == null) return null;
        Bitmap bitmap = drawable.getBitmap();
        // Stores the bitmap under the id even when an entry already exists, replacing it.
        bitmapCache.put(String.valueOf(resId), bitmap); // 将读取的图片存储在缓存中
        return bitmap;
    }

    // 获取用户头像，如果没有自己的头像则使用默认男女头像
    public Bitmap getUserAvatar(long userId) {
        MessageInfo user = app.fileTransfer.getMessage(userId);
        return getAvatar(user);
    }

    public Bitmap getAvatar(MessageInfo info) {
        // Defaults to the man icon and switches to woman when channel is 0. A non-empty nickname
        // is tried as an avatar name, and that same default icon is the fallback.
        int icon = R.mipmap.man;
        if (info != null) {
            if (info.channel == 0) icon = R.mipmap.woman;
            if (info.nickname != null && info.nickname.length() > 0) return loadImage(info.nickname, icon);
        }
        return getIcon(icon);
    }

    /**
     * Any failure, including a missing file, gives null instead of an exception.
     */
    public static Bitmap decodeFile(String filename) {
        Bitmap bitmap = null;
        try (FileInputStream input = new FileInputStream(filename)) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (Exception ignore) {
        }
        return bitmap;
    }

    // 加载用户头像
    public Bitmap loadImage(String name, int ifFail) {
        if (name == null || name.length() <= 0) return getIcon(ifFail);
        Bitmap bitmap = bitmapCache.get(name);
        if (bitmap != null) return bitmap;
        // Names listed in missingAssets go straight to the fallback icon without touching assets,
        // disk or the network.
        if (missingAssets.contains(name)) return getIcon(ifFail);
        // The on-disk avatar is "<name>.png" in directory type 7, and the path guard also rejects
        // names that escape that directory.
        String imageDir = app.getDirPath(7);
        String imagePath = imageDir + name + ".png";
        if (!isInsideDir(imageDir, imagePath)) return getIcon(ifFail);
        // 从assets中读取
        AssetManager assets = app.getApplicationContext().getAssets();
        // The bundled asset upic/<name>.png is tried before the local file.
        bitmap = loadUserPic(assets, name);
        if (bitmap != null) {
            bitmapCache.put(name, bitmap);
            return bitmap;
        }
        //从本地文件中读取
        bitmap = decodeFile(imagePath); // 从文件中读取
        if (bitmap != null) {
            bitmapCache.put(name, bitmap);
            return bitmap;
        }
        //本地都没有，从服务器上下载
        DownloadTask download = app.pushManager.insertMessage(GlobalConfig.maxConnections, 0,
                21, name, name, imagePath, GlobalConfig.ComponentType.NONE,
                GlobalConfig.EventType.UNKNOWN, false, false);
        // The download is sent without waiting, so this call still returns the fallback icon. The
        // request carries imagePath as its file target.
        app.serviceBinder.sendRequest(false, download);
        return getIcon(ifFail);
    }

    // 根据用户在线状态获取相应小图标
    public Bitmap getPresenceAvatar(MessageInfo user) {
        // A user at level 0 with no nickname gets the plain offline icon.
        if (user == null) return getIcon(R.mipmap.offline);
        int level = user.getLevel();
        if (level == 0) {
            if (user.nickname == null || user.nickname.length() == 0)
                return getIcon(R.mipmap.offline);
        }
        int icon = R.mipmap.online_s;
        // Maps level to a small status icon: 5 gives hide_s, 3 gives left_s, 4 gives busy_s, and
        // any other level gives online_s.
        if (level == 5) icon = R.mipmap.hide_s;
        else if (level == 3) icon = R.mipmap.left_s;
        else if (level == 4) icon = R.mipmap.busy_s;
        Bitmap avatar = getAvatar(user);
        // Level 0 with a nickname gets a grayscale avatar instead of a status overlay.
        if (level == 0) return toGrayscale(avatar);
        return overlay(avatar, getIcon(icon));
    }

    public Bitmap getPresenceIcon(int level) {
        // Uses the same level-to-icon mapping as getPresenceAvatar, drawn over the man icon; level
        // 0 gets online_s here.
        int icon = R.mipmap.online_s;
        if (level == 5) icon = R.mipmap.hide_s;
        else if (level == 3) icon = R.mipmap.left_s;
        else if (level == 4) icon = R.mipmap.busy_s;
        return overlay(getIcon(R.mipmap.man), getIcon(icon));
    }

    // 获取表情符号文本
    public static String getEmoticonText(IMApplication app, String id) {
        // Returns an empty string when the table cannot load or the id is unknown, so callers
        // always receive a non-null string.
        if (emoticons == null) if (!loadEmoticonTable(app)) return "";
        Emoticon emoji = emoticons.get(id);
        if (emoji == null) return "";
        return emoji.meaning;
    }

    // 获取用户头像
    protected Bitmap loadUserPic(AssetManager assets, String name) {
        // The decoded bitmap is cached under name here, and loadImage stores it again under the
        // same key.
        String path = "upic/"+name+".png";
        try (InputStream png = assets.open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(png);
            bitmapCache.put(name, bitmap);
            return bitmap;
        } catch (IOException e) {
            Logger.logDebug(GlobalConfig.appName, "ImgManager::_LoadFromAsset_UPic failed:"+e.toString());
        }
        return null;
    }

    // 获取表情符
    protected void loadEmoticonBitmap(AssetManager assets, Emoticon emoji, String id) {
        String path = "emo/"+id+".png";
        try (InputStream png = assets.open(path)) {
            // On failure emoji.bitmap stays null, so the next getEmoticonBitmap call tries to
            // decode it again.
            emoji.bitmap = BitmapFactory.decodeStream(png);
        } catch (IOException e) {
            Logger.logDebug(GlobalConfig.appName, "ImgManager::_LoadFromAsset_Emo failed:"+e.toString());
        }
    }

    // 获取所有表情符列表
    public ArrayList<Emoticon> loadEmoticonList() {
        // This local list shadows the static table, which this method never touches. It reads the
        // same asset as loadEmoticonTable but builds a fresh list on each call, and returns null
        // if reading fails.
        ArrayList<Emoticon> emoticons = null;
        Context context = app.getApplicationContext();
        String filename = app.getFilePath(2);
        String json;
        try {
            Resources res = context.getResources();
            AssetManager assets = res.getAssets();
            InputStream input = assets.open(filename);
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            json = new String(buffer, "UTF-8");
        } catch (Exception e) {
            Logger.logDebug(GlobalConfig.appName, "load emo face failed");
            return null;
        }
        EmoticonJsonParser parser;
        parser = new EmoticonJsonParser();
        emoticons = parser.parseEmoticonList(json);
        return emoticons;
    }

    /**
     * Fills the static map from the JSON asset; callers treat false as "no emoticons".
     */
    private static boolean loadEmoticonTable(IMApplication app) {
        String filename = app.getFilePath(2);
        String json;
        try {
            Resources res = app.getApplicationContext().getResources();
            AssetManager assets = res.getAssets();
            InputStream input = assets.open(filename);
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            json = new String(buffer, "UTF-8");
        } catch (Exception e) {
            Logger.logDebug(GlobalConfig.appName, "load emo face failed");
            return false;
        }
        EmoticonJsonParser parser;
        parser = new EmoticonJsonParser();
        emoticons = parser.parseEmoticonMap(json);
        return true;
    }

    // 给图标绘制徽章
    public Bitmap drawBadge(Bitmap src, int count) {
        // Counts of 100 or more are shown as 99, e.g. 150 draws "99".
        if (count >= 100) count = 99;
        int width = src.getWidth(), height = src.getHeight();
        Bitmap.Config config = src.getConfig();
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(src, matrix, null);
        Paint paint = new Paint();
        float textSize = paint.getTextSize();
        // The circle radius equals the paint's default text size. Example: with a 48x48 icon and
        // text size 12, the centre is at (34, 35), and the count is drawn with its left baseline
        // at that centre.
        float positionX = width - textSize - 2;
        float positionY = height - textSize - 1;

        paint.setColor(Color.RED);
        canvas.drawCircle(positionX, positionY, textSize, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(String.valueOf(count), positionX, positionY, paint);
        return bitmap;
    }

    // 对图标加上一层图片
    public Bitmap overlay(Bitmap base, Bitmap hat) {
        // If one layer is missing, the other is returned as the same object, not a copy.
        if (base == null) return hat;
        if (hat == null) return base;
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(base, matrix, null);
        // hat is drawn at the top-left without scaling, so the result has base's size and any part
        // of hat beyond base is cut off.
        canvas.drawBitmap(hat, 0, 0, null);
        return bitmap;
    }

    private static boolean isInsideDir(String dir, String path) {
        try {
            // Canonical paths resolve ".." and symbolic links before the two paths are compared.
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as "/a/bc" from matching base "/a/b".
            // Any IOException counts as outside.
            if (!base.endsWith(File.separator)) base += File.separator;
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // 变灰
    private Bitmap toGrayscale(Bitmap bitmap) {
        int height = bitmap.getHeight(), width = bitmap.getWidth();
        // RGB_565 has no alpha channel, and a new bitmap starts as all zero, so transparent areas
        // of the source come out black.
        Bitmap grayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(grayscale);
        Paint paint = new Paint();
        ColorMatrix grayMatrix = new ColorMatrix();
        // Saturation 0 maps every colour to its gray level as the bitmap is drawn through the
        // paint.
        grayMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(grayMatrix);
        paint.setColorFilter(colorMatrixColorFilter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return grayscale;
    }

}
