/*
 * Chrome client for a PanelPage's WebView that receives load-progress callbacks and ignores them.
 */
package com.nortenix.nortenix.mainView;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebHostChromeClient extends WebChromeClient {
    final PanelPage host;

    WebHostChromeClient(final PanelPage host){
        this.host = host;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
    }
}
