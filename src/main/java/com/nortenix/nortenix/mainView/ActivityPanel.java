/*
 * Activity that shows a web page inside a WebView with its own back and forward history, a title
 * bar, a progress bar and a popup menu. The start URL, title, cookies and an optional query
 * parameter come from the launching intent. The two string stacks, not the WebView's own history,
 * decide what goBack and goForward load and which navigation icons are shown. Separate listener,
 * client and handler classes are given this activity and drive navigation, progress and downloads
 * through its package-visible methods. A finished download is reported by DownloadReceiver, which
 * posts a message to this activity's handler.
 */
package com.nortenix.nortenix.mainView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortenix.globalData.Fun;
import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.Logger;
import com.nortenix.nortenix.IMApplication;
import com.nortenix.nortenix.R;

import java.lang.reflect.InvocationTargetException;
import java.util.Stack;

public class ActivityPanel extends Activity {
    IMApplication app = null;

    ImageView backButton;
    ImageView menuButton;
    ImageView forwardButton;
    private TextView locationText;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * url is the home address (the intent URL plus any param), and currentUrl is the page the
     * panel history treats as showing now.
     */
    private String url, currentUrl;
    private String cookie;
    private String param;
    DownloadReceiver downloadReceiver = new DownloadReceiver();
    /**
     * Each back entry is a URL to return to, and each forward entry is a URL left by goBack.
     * Neither stack is written to the saved instance state, so both start empty after the activity
     * is recreated.
     */
    private Stack<String> backStack = new Stack<>();
    private Stack<String> forwardStack = new Stack<>();
    private View.OnClickListener clickListener = new PanelClickListener(this);
    Handler handler = new PanelHandler(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        webView.dispatchConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (IMApplication)getApplication();
        initViews(savedInstanceState);
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("panel_url");
            currentUrl = savedInstanceState.getString("panel_current_url");
            // Only the two URLs and the WebView state are restored. The intent is not re-read, so
            // cookies are not set again.
            webView.restoreState(savedInstanceState);
        } else {
            loadIntentData();
        }
    }

    private void closePanel() {
        Intent data = new Intent();
        setResult(Activity.RESULT_CANCELED, data);
        finish();
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    protected void goHome() {
        // Passing false means that, with an empty back stack and the home page already showing,
        // nothing is pushed, so going home from home adds no history.
        saveBackState(false);
        forwardStack.clear();
        currentUrl = url;
        webView.loadUrl(currentUrl);
        updateNavigationIcons();
    }

    protected void goForward() {
        if (forwardStack.size() == 0)
            return;

        // The page being left goes onto the back stack, so goBack can return to it.
        String forward_url = forwardStack.pop();
        backStack.push(currentUrl);
        Logger.logDebug(GlobalConfig.appName, "ActivityPanel push_back:" + currentUrl);
        currentUrl = forward_url;
        webView.loadUrl(currentUrl);
        updateNavigationIcons();
    }

    protected void goBack() {
        if (backStack.size() == 0)
            return;

        String back_url = backStack.pop();
        forwardStack.push(currentUrl);
        Logger.logDebug(GlobalConfig.appName, "ActivityPanel push_forward:" + currentUrl);
        currentUrl = back_url;
        webView.loadUrl(currentUrl);
        updateNavigationIcons();
    }

    /**
     * With a non-empty stack, currentUrl is pushed unless it equals the top entry, which avoids
     * consecutive duplicates. With an empty stack it is pushed when always is true or when it
     * differs from the home URL.
     */
    protected void saveBackState(boolean always) {
        if (backStack.size() > 0) {
            String top = backStack.peek();
            if (!currentUrl.equals(top)) {
                backStack.push(currentUrl);
                Logger.logDebug(GlobalConfig.appName, "ActivityPanel push_back:" + currentUrl);
            }
        } else if (always || !currentUrl.equals(url)) {
            backStack.push(currentUrl);
            Logger.logDebug(GlobalConfig.appName, "ActivityPanel push_back:" + currentUrl);
        }
    }

    /**
     * Records a new page in the history and drops any forward entries, but does not call loadUrl
     * itself.
     */
    protected void navigateTo(String newUrl) {
        // Passing true means that even the home page is saved when the stack is empty, so the user
        // can come back to it.
        saveBackState(true);
        forwardStack.clear();
        currentUrl = newUrl;
        updateNavigationIcons();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closePanel();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When the activity is finishing, the page is replaced with about:blank and the WebView is
        // removed from the content view, so the page stops running before teardown.
        if(isFinishing()){
            webView.loadUrl("about:blank");
            setContentView(new FrameLayout(this));
        }
        // Called through reflection by name. Any lookup or invocation failure is swallowed, so the
        // call is a no-op then.
        invokeWebViewMethod("onPause");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
        // These keys are the ones onCreate reads back when the activity is recreated.
        outState.putString("panel_url", url);
        outState.putString("panel_current_url", currentUrl);
    }

    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // Looks up a public no-argument WebView method by name and invokes it on this
                // view.
                WebView.class
                        .getMethod(name)
                        .invoke(webView);
            } catch (NoSuchMethodException |
                    IllegalAccessException |
                    InvocationTargetException e) {
                // ignore
            }
        }
    }

    protected void loadIntentData() {
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");
        cookie = intent.getStringExtra("cookie");

        param = intent.getStringExtra("param");
        // Cookies are applied for the bare intent URL, before param is appended below. An empty or
        // missing cookie string clears the cookies for that URL instead.
        if (cookie != null && cookie.length() > 0) {
            // For example, "a=1; b=2" becomes ["a=1", "b=2"]. The cookies are handed to
            // Fun.setCookies together with the URL.
            String[] cookies = cookie.split(";");
            for (int i = 0; i < cookies.length; ++i)
                cookies[i] = cookies[i].trim();

            Fun.setCookies(this, url, cookies);
        } else {
            Fun.clearCookies((Context) this, url);
        }
        locationText.setText(title);
        if (param != null && param.length() > 0)
            if (url.indexOf('?') >= 0)
                url += "&" + param;
            else
                url += "?" + param;
        currentUrl = url;
        webView.loadUrl(currentUrl);
        return;
    }

    protected void showMenu() {
        PopupMenu popupMenu = new PopupMenu(this, menuButton);
        Menu menu = popupMenu.getMenu();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_panel, menu);
        popupMenu.setOnMenuItemClickListener(new PanelMenuItemListener(this));
        popupMenu.show();
    }

    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.layout_panel);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        backButton = (ImageView)findViewById(R.id.back);
        forwardButton = (ImageView)findViewById(R.id.forward);
        locationText = (TextView)findViewById(R.id.location);
        menuButton = (ImageView)findViewById(R.id.menu);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        webView = (WebView)findViewById(R.id.webview);

        // The WebView reports progress from 0 to 100, so this maximum lets updateProgress pass
        // values straight through.
        progressBar.setMax(100);

        backButton.setOnClickListener(clickListener);
        forwardButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);

        webView.setWebViewClient(new PanelWebViewClient(this));
        webView.setWebChromeClient(new PanelChromeClient(this));
        webView.setDownloadListener(new PanelDownloadListener(this));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
    }

    void updateProgress(int progress) {
        // At 100 or above the bar is hidden rather than shown as full. Any lower value shows it
        // with that progress.
        if (progress >= 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void updateNavigationIcons() {
        // Each button shows its alternate icon only while the matching stack has entries.
        backButton.setImageResource(backStack.size() > 0 ? R.mipmap.backward_i : R.mipmap.backward);
        forwardButton.setImageResource(forwardStack.size() > 0 ? R.mipmap.forward_i : R.mipmap.forward);
    }

    protected boolean hasWriteStoragePermission() {
        int res = androidx.core.content.ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestWriteStoragePermission() {
        // Request code 0 identifies this permission request in the result callback.
        androidx.core.app.ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    protected void reload() {
        webView.reload();
    }

    /*
    * Shows a dialog for a finished download, offering to open the file.
    */
    void showDownloadDialog(Message msg) {
        Bundle bundle = msg.getData();
        // These bundle keys match the ones DownloadReceiver writes.
        String url = bundle.getString("uri");
        if (url == null) return;
        String filename = bundle.getString("filename");
        Uri uri = Uri.parse(url);

        LinearLayout myView = (LinearLayout)LayoutInflater.from(this).
                inflate(R.layout.layout_dl_finish, null);
        TextView nameView = (TextView)myView.findViewById(R.id.filename);
        TextView pathView = (TextView)myView.findViewById(R.id.filepath);
        nameView.setText(filename);
        pathView.setText(uri.toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(myView);
        builder.setTitle(getString(R.string.dlg_dl_title));

        builder.setPositiveButton(R.string.comm_open, new FileOpenClickListener(this, uri, this));
        builder.setNegativeButton(R.string.comm_close, new EmptyDialogClickListener(this));
        builder.create().show();
    }

    protected void openUri() {
        Uri uri = Uri.parse(currentUrl);
        // When no MAIN handler is registered, the current page is not passed on and nothing
        // happens.
        Handler h = app.getHandler(GlobalConfig.ComponentType.MAIN);
        if (h == null)
            return;
        // The current URL is sent as a Uri object to the main component.
        Message msg = h.obtainMessage(GlobalConfig.EventType.MSG_OPEN_ACTIVITY.ordinal(), uri);
        h.sendMessage(msg);
    }

    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only ACTION_DOWNLOAD_COMPLETE gets past this test; every other action is ignored.
            if (!action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                    && action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // A missing id extra gives -1, and the query then matches no row.
                long id =  intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Logger.logVerbose(GlobalConfig.appName, "download complete! id : " + id);

                DownloadManager manager = (DownloadManager)app.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                Cursor c = manager.query(query);
                String filename = null, uri = null;

                if (c.moveToFirst()) {
                    int filenameAddress = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    int uriAddress = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    filename = c.getString(filenameAddress);
                    uri = c.getString(uriAddress);
                }
                // The cursor is closed whether or not a row was found.
                c.close();

                // A message is posted only when the download row had a title. The uri in it may
                // still be null, and showDownloadDialog returns early in that case.
                if (filename != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = GlobalConfig.EventType.DOWNLOAD.ordinal();
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", uri);
                    bundle.putString("filename", filename);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
    }
}
