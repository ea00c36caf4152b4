/*
 * Forwards the WebView's page-load progress, 0 to 100 as WebChromeClient reports it, to the
 * panel's updateProgress.
 */
package com.nortenix.nortenix.mainView;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class PanelChromeClient extends WebChromeClient {
    final ActivityPanel panel;

    PanelChromeClient(final ActivityPanel panel){
        this.panel = panel;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        panel.updateProgress(progress);
    }
}
