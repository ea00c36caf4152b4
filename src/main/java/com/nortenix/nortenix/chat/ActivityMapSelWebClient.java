/*
 * Keeps navigation inside the given WebView: each requested URL is loaded into that same view and
 * reported as handled.
 */
package com.nortenix.nortenix.chat;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ActivityMapSelWebClient extends WebViewClient
{
	final ActivityMapSel activity;
	
    ActivityMapSelWebClient(ActivityMapSel activity)
    {
        super();
        this.activity = activity;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        view.loadUrl(url);
        return true;
    }
}
