/*
 * Returning false from shouldOverrideUrlLoading lets this WebView load each requested URL itself,
 * whatever its host, rather than passing it to another app.
 */
package app.ui.main;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.jy_ewm.MainActivity;

/**
 * Keeps the portal's links inside the app's WebView.
 */
public class AppWebViewClient extends WebViewClient {
    public MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }
}
