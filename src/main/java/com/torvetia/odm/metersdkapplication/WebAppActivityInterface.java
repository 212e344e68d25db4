/*
 * Gives lifecycle visitors access to the activity's WebView, intent and URL loading.
 */
package com.torvetia.odm.metersdkapplication;

import android.content.Intent;
import android.webkit.WebView;

public interface WebAppActivityInterface {
    WebView getWebView();
    Intent getCustomIntent();
    void loadUrl(String url);
}
