package com.nortenix.nortenix.mainView;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.session.ImageManager;
import com.nortenix.globalData.FileOpener;
import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.GlobalConfig.EventType;
import com.nortenix.globalData.Logger;

import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.util.Locale;

/**
 * A web view that loads the index page, switches to a help page, and reloads on a timer. loadState
 * is -1 before start, 0 once the index page is requested, and 1 once the help page is requested.
 */
public class PanelPage extends WebView implements AdapterView.OnItemClickListener {
    private int loadState = -1;

    IMApplication app;
    private ImageManager imageHelper;
    DownloadCompleteReceiver downloadReceiver;

    public PanelPage(IMApplication context, ImageManager aHelper, Context theContext) {
        super(theContext);

        downloadReceiver = new DownloadCompleteReceiver();
        app = context;
        imageHelper = aHelper;

        // 设置回调
        setWebViewClient(webViewClient);
        // The client and listener fields are assigned by field initializers, which run before this
        // constructor body, so none of them is null when registered.
        setWebChromeClient(chromeClient);
        setDownloadListener(downloadListener);

        // 滚动
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        // 背景色
        this.setBackgroundColor(ContextCompat.getColor(theContext,R.color.white));

        // 设置浏览器基本属性
        WebSettings webSettings = this.getSettings();
        // 需要载入js
        webSettings.setJavaScriptEnabled(true);
        // 可以打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 禁用 file:// 来调用外部文件 - JavaScript权限锁
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        // 设置使用默认的布局算法
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // support zoom
        webSettings.setSupportZoom(true);
        // support enable JSStorage
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
    }

    // ===================================================
    // 页面回调
    // ===================================================

    //页面载入完成
    private WebViewClient webViewClient = new WebViewClient() {
            // 加载失败
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // 加载错误, 通知主页面
                Message msg = handler.obtainMessage(EventType.FAILED.ordinal());
                // handler is looked up when the callback fires, after construction, so its later
                // declaration does not matter.
                handler.sendMessage(msg);
            }

            // 页面跳转事件回调
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView never follows a link itself. Every navigation
                // is handed to an external VIEW intent.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(uri);
                getContext().startActivity(intent);
                return true;
            }
    };

    //页面载入进度
    private WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
    };


    private android.webkit.DownloadListener downloadListener = new android.webkit.DownloadListener() {
        /**
         * listens for DownloadStart
         */
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // 保存下载信息
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            Uri uri = Uri.parse(url);
            DownloadManager downloadManager = (DownloadManager)app.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // Without downloadWifiOnly, no network type restriction is set.
            if(app.appConfig.downloadWifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(app.appConfig.allowRoaming);
            request.setMimeType(android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
            request.setShowRunningNotification(true);
            request.setVisibleInDownloadsUi(true);
            // 保存至公共路径
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            downloadManager.enqueue(request);
            Fun.registerDownloadReceiver(getContext(), downloadReceiver);
        }
    };


    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // handle download complete
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // A missing extra gives id -1, which matches no row, so title stays null and
                // nothing is posted.
                Logger.logVerbose(GlobalConfig.appName, "download complete! id : " + downloadId);

                // get url
                DownloadManager downloadManager = (DownloadManager)app.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                String title = null;
                String uri = null;
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    title = cursor.getString(columnIndex);
                    int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    uri = cursor.getString(uriIndex);
                }
                cursor.close();
                // Posting through handler moves the dialog onto the main looper.
                if(title != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = EventType.DOWNLOAD.ordinal();
                    Bundle data = new Bundle();
                    data.putString("uri", uri);
                    data.putString("filename", title);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
        }

    }


    // ==================================================================
    //
    // 消息回调函数
    //
    // ==================================================================
    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // Every message sent to this handler must carry an EventType ordinal in what.
            EventType type = EventType.values()[msg.what];
            if(type == EventType.DOWNLOAD)
                onDownload(msg);

            if(type == EventType.FAILED)
                onFailed(msg);

            if(type == EventType.RELOAD)
                onReload(msg);

            if(type == EventType.TIMER)
                onTimer(msg);
        }
    };


    /**
     * 下载完成
     */
    void onDownload(Message msg) {
        Bundle data = msg.getData();
        String uristr = data.getString("uri");
        if(uristr == null) return;
        String filename = data.getString("filename");

        final Uri uri = Uri.parse(uristr);
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_dl_finish, null);
        TextView fnview = (TextView)layout.findViewById(R.id.filename);
        TextView urlview = (TextView)layout.findViewById(R.id.filepath);
        fnview.setText(filename);
        urlview.setText(uri.toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setTitle(context.getString(R.string.dlg_dl_title));
        builder.setPositiveButton(R.string.comm_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // open
                String filepath = uri.getPath();
                // getPath turns the local file URI read from COLUMN_LOCAL_URI into a filesystem
                // path.
                FileOpener.openFile(getContext(), filepath);
            }
        });

        builder.setNegativeButton(R.string.comm_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore ..
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 加载失败
     */
    // 加载错误, 启动重试定时器, 2小时(7,200,000ms)
    void onFailed(Message msg) {
        // hasMessages keeps at most one TIMER queued. The delay is 3,600,000 × 2 = 7,200,000 ms,
        // which is two hours.
        if(!handler.hasMessages(EventType.TIMER.ordinal()))
            handler.sendEmptyMessageDelayed(EventType.TIMER.ordinal(), 3600000 * 2);

        // If the index page is already the requested one, a further failure does not load it
        // again, so a failing index page cannot retry in a loop. Only the timer retries later.
        if(loadState == 0) return;

        loadState = 0;
        Locale ln = this.getResources().getConfiguration().locale;
        // The locale must be exactly zh_CN to get the Chinese URL. Every other locale, including
        // other Chinese regions, gets the English one.
        String url = ln.toString().equals("zh_CN") ? 
        		GlobalConfig.localPanelCn : GlobalConfig.localPanelEn;
        loadUrl(url);
    }

    /**
     * 重新打开
     */
    void onReload(Message msg) {
        if(!handler.hasMessages(EventType.TIMER.ordinal()))
            handler.sendEmptyMessageDelayed(EventType.TIMER.ordinal(), 3600000 * 2);
        // State 1 lets a later load failure fall back to the index page.
        loadState = 1;
        Locale ln = this.getResources().getConfiguration().locale;
        // load Help url ...
        String url = ln.toString().equals("zh_CN") ? 
        		GlobalConfig.panelUrlCn : GlobalConfig.panelUrlEn;
        loadUrl(url);
    }

    // 计时器
    void onTimer(Message msg) {
        // By the time TIMER is handled it is no longer queued, so onReload arms it again and the
        // reload repeats every two hours.
        onReload(msg);
    }

    // ==============================================================
    //
    // onInit() - 初始化工作
    //
    // ==============================================================
    public void onInit() {
    }

    // 释放: 停止定时重载, 注销下载完成接收器
    public void release() {
        handler.removeCallbacksAndMessages(null);
        try {
            getContext().unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            // registered only once a download has started
        }
    }

    //
    // 开始载入页面
    //
    public void refresh() {
        // 避免重复访问
        if(loadState != -1) return;

        // Only state -1 passes the guard above, so refresh runs once. Later loads go through
        // RELOAD, FAILED and TIMER.
        loadState = 0;
        Locale ln = this.getResources().getConfiguration().locale;
        String url = ln.toString().equals("zh_CN") ? 
        		GlobalConfig.localPanelCn : GlobalConfig.localPanelEn;
        // The RELOAD posted 10,000 ms later replaces the index page with the help page and starts
        // the two-hour timer.
        loadUrl(url);

        // 10秒后重新加载
        handler.sendEmptyMessageDelayed(EventType.RELOAD.ordinal(), 10000);
    }


    /**
     * 功能项目单击
     */
    @Override
    public void onItemClick(AdapterView arg0, View view, int pos, long id) {

    }
}
