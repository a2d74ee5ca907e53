// A stand-in for the newtouch JS bridge (newtouch.jsbridge, not served), not the real library.
// The X5 WebViewClient of a BridgeWebView: it catches the bridge's URL scheme (the way a page
// without the JavaScript interface sends its messages) and, once a page has finished loading,
// delivers the messages native code sent before the page was there.
package newtouch.jsbridge;

import android.net.Uri;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith(BridgeWebView.SCHEME)) {
            webView.handleMessageFromPage(Uri.decode(url.substring(BridgeWebView.SCHEME.length())));
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.flushStartupMessages();
    }
}
