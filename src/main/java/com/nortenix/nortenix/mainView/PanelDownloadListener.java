/*
 * Hands downloads started in the panel's WebView to the system DownloadManager. Without
 * write-storage permission it requests the permission and drops this download, so the user must
 * start it again after granting. Otherwise it builds a request from the app's Wi-Fi-only and
 * roaming settings, copies the page's cookies, saves the file into the public Downloads folder and
 * registers the panel's completion receiver.
 */
package com.nortenix.nortenix.mainView;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.nortenix.globalData.Fun;

class PanelDownloadListener implements DownloadListener {
    final ActivityPanel panel;

    PanelDownloadListener(final ActivityPanel panel){
        this.panel = panel;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        if(!panel.hasWriteStoragePermission()){
            panel.requestWriteStoragePermission();
            return;
        }

        //      使用自带的下载程序
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        Uri source = Uri.parse(url);
        DownloadManager downloadManager = (DownloadManager)(panel.app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = new DownloadManager.Request(source);

        // Network types are restricted only when Wi-Fi-only is set; otherwise the DownloadManager
        // default allows any network.
        if(panel.app.appConfig.downloadWifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(panel.app.appConfig.allowRoaming);
        request.setMimeType(mimetype);
        // The WebView's cookies for this URL are copied so the download request carries the same
        // session as the page.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        downloadManager.enqueue(request);
        // panel.downloadReceiver is registered for the completion broadcast after each enqueue,
        // replacing any earlier registration so it stays registered only once.
        Fun.registerDownloadReceiver(panel, panel.downloadReceiver);
    }
}
