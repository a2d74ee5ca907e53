// A stand-in for the newtouch JS bridge (newtouch.jsbridge, not served), not the real library.
// An X5 WebView that lets a page and native code call each other's handlers by name:
// - the page reaches native code through the object added with addJavascriptInterface under
//   JS_INTERFACE (send(message)), or, without it, by loading SCHEME + encodeURIComponent(message),
//   which BridgeWebViewClient catches;
// - native code reaches the page by evaluating JS_RECEIVE(message) (the page side is
//   stubs/www/bdmobilevue/jsbridge.js, loaded by the home page).
// A message is a JSON object: a call {"handlerName","data","callbackId"?} or an answer
// {"responseId","responseData"}. Calls made by native code before the first page has loaded wait
// until it has (onPageFinished, or the page's first message).
package newtouch.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeWebView extends WebView {

    /** The page finds native code as window.NewtouchBridge. */
    public static final String JS_INTERFACE = "NewtouchBridge";
    /** A page without the interface sends newtouchbridge://<encodeURIComponent(message)>. */
    public static final String SCHEME = "newtouchbridge://";
    /** The page-side function that receives native code's messages (a JSON string). */
    public static final String JS_RECEIVE = "WebViewJavascriptBridge._handleMessageFromNative";

    private static final String TAG = "BridgeWebView";

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final List<String> deliveredMessages = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PageInterface pageInterface = new PageInterface();
    private List<String> startupMessages = new ArrayList<>();
    private long uniqueId = 0;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(pageInterface, JS_INTERFACE);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    /** A handler the page can call by name; a later one with the same name replaces it. */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    /** Calls the page's handler; the page's answer comes to callback (may be null). */
    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data == null ? "" : data);
            if (callback != null) {
                String callbackId = "native_cb_" + (++uniqueId);
                responseCallbacks.put(callbackId, callback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        queueMessage(message.toString());
    }

    /** The object the page calls (window.NewtouchBridge). */
    public PageInterface getPageInterface() {
        return pageInterface;
    }

    /** Every message handed to the page so far (JSON strings, oldest first). */
    public List<String> getDeliveredMessages() {
        return Collections.unmodifiableList(deliveredMessages);
    }

    /** A message from the page: a call of a native handler, or the answer to a native call. */
    void handleMessageFromPage(String message) {
        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            Log.w(TAG, "not a bridge message: " + message);
            return;
        }
        String responseId = json.optString("responseId");
        if (!TextUtils.isEmpty(responseId)) {
            CallBackFunction callback = responseCallbacks.remove(responseId);
            if (callback != null) {
                callback.onCallBack(json.optString("responseData"));
            }
            return;
        }
        final String callbackId = json.optString("callbackId");
        CallBackFunction answer = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (TextUtils.isEmpty(callbackId)) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data == null ? "" : data);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                queueMessage(response.toString());
            }
        };
        String handlerName = json.optString("handlerName");
        BridgeHandler handler = messageHandlers.get(handlerName);
        if (handler == null) {
            Log.w(TAG, "no handler for " + handlerName);
            return;
        }
        handler.handler(json.optString("data"), answer);
    }

    /** The page is there: deliver what waited for it. */
    void flushStartupMessages() {
        List<String> waiting = startupMessages;
        startupMessages = null;
        if (waiting != null) {
            for (String message : waiting) {
                dispatchToPage(message);
            }
        }
    }

    private void queueMessage(String message) {
        if (startupMessages != null) {
            startupMessages.add(message);
        } else {
            dispatchToPage(message);
        }
    }

    private void dispatchToPage(final String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchToPage(message);
                }
            });
            return;
        }
        deliveredMessages.add(message);
        evaluateJavascript(JS_RECEIVE + "(" + JSONObject.quote(message) + ");", null);
    }

    /** What the page calls; WebView calls it off the main thread, so the work is posted there. */
    public class PageInterface {

        @JavascriptInterface
        public void send(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    flushStartupMessages();
                    handleMessageFromPage(message);
                }
            });
        }
    }
}
