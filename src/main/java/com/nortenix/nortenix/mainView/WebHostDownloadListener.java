/*
 * Hands downloads started in a PanelPage's WebView to the system DownloadManager without any
 * permission check. It applies the app's Wi-Fi-only and roaming settings, adds no cookie header,
 * and takes the MIME type from the URL's file extension rather than the server-supplied one. The
 * file is saved into the public Downloads folder, and the page's completion receiver is then
 * registered through its context.
 */
package com.nortenix.nortenix.mainView;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.nortenix.globalData.Fun;

class WebHostDownloadListener implements DownloadListener {
    final PanelPage host;

    WebHostDownloadListener(PanelPage host){
        this.host = host;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {
        //      使用自带的下载程序
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        Uri source = Uri.parse(url);
        DownloadManager downloadManager = (DownloadManager)(host.app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = new DownloadManager.Request(source);

        if(host.app.appConfig.downloadWifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(host.app.appConfig.allowRoaming);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // For a URL without a recognized extension the lookup yields null, so the request carries
        // no MIME type.
        request.setMimeType(mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        downloadManager.enqueue(request);
        // host.downloadReceiver is registered for completion broadcasts when a download starts,
        // replacing any earlier registration so it stays registered only once.
        Fun.registerDownloadReceiver(host.getContext(), host.downloadReceiver);
    }
}
