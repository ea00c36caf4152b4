/*
 * Hosts a web page that shows a map in a WebView, with a progress bar that follows page loading
 * and a send button. onCreate sets up the layout, listeners and WebView settings through
 * setupWebView, then loads the map page. onPause and onResume forward the lifecycle to the WebView
 * by reflection. saveMapScreenshot renders the WebView into a PNG file, returns its identifier,
 * path and size to the caller as the activity result, and finishes in every case.
 */
package com.nortenix.nortenix.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.nortenix.globalData.Fun;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 地图发送
 */
public class ActivityMapSel extends Activity {
    private IMApplication app = null;               // 应用程序信息
    Button sendButton;                              // 发送按钮
    private ProgressBar progressBar;                // 加载地图进度
    private WebView webView;                        // 地图展示页面

    /**
     * Map page URL; it is loaded by setupWebView, again by onCreate, and once more by onPause
     * while the activity is finishing.
     */
    private String mapUrl = "https://www.mapsel.example/map_android.php";
    private View.OnClickListener sendClickListener = new MapSelClickListener(this);

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize
        app = (IMApplication)getApplication();

        // modify views
        setupWebView(savedInstanceState);

        // load map page
        webView.loadUrl(mapUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // when finishing, reload the page and detach the web view from the layout
        if (isFinishing()) {
            webView.loadUrl(mapUrl);
            setContentView(new FrameLayout(this));
        }
        // The pause is passed to the WebView on every pause, whether the activity is finishing or
        // not.
        invokeWebViewMethod("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    // calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // The lookup takes a public method name with no parameters. If WebView has no such
                // method, NoSuchMethodException is swallowed and the call does nothing.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Must run before any other method that touches sendButton, progressBar or webView, because
     * those fields are only assigned here from the layout.
     */
    protected void setupWebView(Bundle savedInstanceState) {
        // set main content view
        setContentView(R.layout.layout_map_sel);

        // configure
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // soft input
        sendButton = (Button)findViewById(R.id.send);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        webView = (WebView)findViewById(R.id.webview);

        progressBar.setMax(100);
        sendButton.setOnClickListener(sendClickListener);

        // webview
        webView.setWebViewClient(new ActivityMapSelWebClient(this));
        webView.setWebChromeClient(new MapSelChromeClient(this));
        webView.setLongClickable(true);

        // set capabilities
        WebSettings webSettings = webView.getSettings();
        // JavaScript, geolocation and automatic window opening let the map page run scripts, ask
        // for the device position and open new windows. Geolocation data is kept under the app's
        // files directory.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setSupportZoom(true);

        // App cache, database and DOM storage let the page keep data between loads; the app cache
        // lives in the activity's cache directory.
        webSettings.setAppCachePath(this.getCacheDir().getPath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // scrollbar
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);

        // load url
        webView.loadUrl(mapUrl);
    }

    /**
     * Called with a percentage. For example, 45 sets the bar to 45 of its max of 100 and shows it,
     * while 100 or more hides the bar entirely.
     */
    void updateProgress(int progress) {
        if (progress >= 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The file name is a fresh random UUID plus ".png" under app directory 4. The bitmap comes
     * from the WebView's drawing cache, so it holds exactly what is currently drawn, at full PNG
     * quality 100.
     */
    protected void saveMapScreenshot() {
        String guid = Fun.randomUuid();
        String path = app.getDirPath(4) + guid + ".png";
        Intent intent = new Intent();
        webView.buildDrawingCache();
        Bitmap bitmap = webView.getDrawingCache();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            intent.putExtra("guid", guid);
            intent.putExtra("map", path);
            intent.putExtra("width", bitmap.getWidth());
            intent.putExtra("height", bitmap.getHeight());
            setResult(Activity.RESULT_OK, intent);
        } catch (Exception e) {
            // On any failure the partly written file is deleted and the caller gets
            // RESULT_CANCELED with an intent carrying no extras.
            e.printStackTrace();
            new java.io.File(path).delete();
            setResult(Activity.RESULT_CANCELED, intent);
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception ignored) { }
            }
        }
        // Runs after both the success and the failure path, so the caller always gets a result.
        finish();
    }
}
