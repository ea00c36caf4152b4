/*
 * Intercepts every link navigation in the panel's WebView, records the target with the panel
 * first, then loads it in the same view.
 */
package com.nortenix.nortenix.mainView;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class PanelWebViewClient extends WebViewClient{
    final ActivityPanel panel;

    PanelWebViewClient(final ActivityPanel panel){
        this.panel = panel;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String urlNewString) {
        panel.navigateTo(urlNewString);
        webView.loadUrl(urlNewString);
        // Returning true tells WebView the load was handled here, so it does not load the URL a
        // second time.
        return true;
    }
}
