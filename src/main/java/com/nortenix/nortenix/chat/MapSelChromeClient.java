/*
 * Chrome client for the map picker's web view. It grants every geolocation prompt for the
 * requesting origin without retaining the grant, and forwards page-load progress to the activity's
 * updateProgress.
 */
package com.nortenix.nortenix.chat;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class MapSelChromeClient extends WebChromeClient {

    final ActivityMapSel mapSel;
    MapSelChromeClient(ActivityMapSel mapSel) {
        this.mapSel = mapSel;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        mapSel.updateProgress(newProgress);
    }
}
