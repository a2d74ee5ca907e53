package com.miririx.baodai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.SPUtils;
import com.igexin.sdk.PushManager;
import com.miririx.baodai.activity.WebActivity;
import com.miririx.baodai.activity.WebActivity1;
import com.miririx.baodai.helper.SpStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

import newtouch.jsbridge.BridgeWebView;

/** WebFragment's handlers, each called through the bridge as the page calls it (helpers shared with WebActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private static int seq;
    private WebActivity activity;
    private BridgeWebView web;

    static String home() {
        return TestServer.get().url() + "bdmobilevue/#/home";
    }

    static <T extends Activity> T start(Class<T> type, String pageType, String url) {
        T a = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("url", url).putExtra("type", pageType)).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String json(Object... keyValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o.toString();
    }

    /** Sends what the page's callHandler sends (window.NewtouchBridge.send); returns the callback id. */
    static String send(BridgeWebView web, String handler, String data) throws JSONException {
        String id = "cb_" + (++seq);
        web.getPageInterface().send(json("handlerName", handler, "data", data, "callbackId", id));
        idle();
        return id;
    }

    /** The answer the page got for callback id, or null. */
    static String answer(BridgeWebView web, String id) throws JSONException {
        for (String m : web.getDeliveredMessages()) {
            if (id.equals(new JSONObject(m).optString("responseId"))) {
                return new JSONObject(m).getString("responseData");
            }
        }
        return null;
    }

    static String call(BridgeWebView web, String handler, String data) throws JSONException {
        return answer(web, send(web, handler, data));
    }

    static JSONObject lastToPage(BridgeWebView web) throws JSONException {
        List<String> messages = web.getDeliveredMessages();
        return new JSONObject(messages.get(messages.size() - 1));
    }

    static ShadowWebView page(BridgeWebView web) {
        return shadowOf((WebView) web.getView());
    }

    static void choose(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    @Before
    public void open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity = start(WebActivity.class, "0", home());
        web = activity.findViewById(R.id.web_view);
    }

    @Test
    public void openWebViewOpensWebActivity1ForNotCompressAndKeepsKeyVal() throws Exception {
        call(web, "openWebView", json("url", "http://h/a", "type", "1", "data", "NOTCOMPRESS"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity1.class.getName(), next.getComponent().getClassName());
        assertEquals("http://h/a", next.getStringExtra("url"));
        call(web, "openWebView", json("url", "http://h/b", "data", json("key", "agent", "val", "A01")));
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("A01", SPUtils.getInstance("CCIC-BD-USER").getString("agent"));
    }

    @Test
    public void setDataKeepsUserInfoAndBackClosesThePage() throws Exception {
        call(web, "setData", "{not json");
        call(web, "setData", json("val", json("token", "tk-1")));
        assertEquals("tk-1", SpStore.getUserInfo().getToken());
        call(web, "RecordLoginTime", "");
        assertTrue(System.currentTimeMillis() - SPUtils.getInstance().getLong("TIME") < 5000);
        call(web, "back", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceAndAppInfoGoToThePage() throws Exception {
        assertEquals(1, new JSONObject(call(web, "getVersion", "")).getInt("app_Version"));
        assertEquals("webViewInit", new JSONObject(web.getDeliveredMessages().get(0)).getString("handlerName"));
        assertEquals("1.0.0", new JSONObject(call(web, "getAndroidVersionName", "")).getString("version_name"));
        String cid = PushManager.getInstance().getClientid(activity);
        assertEquals(cid, new JSONObject(call(web, "getCid", "")).getString("cid"));
        assertNotNull(cid);
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(0, new JSONObject(call(web, "ifOpenNotification", "")).getInt("type"));
        call(web, "goToPushSetting", "");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void clearCacheClearsCookiesWebCacheAndSharedFiles() throws Exception {
        File shared = new File(Environment.getExternalStorageDirectory(), "shareData/a.pdf");
        assertTrue(shared.getParentFile().mkdirs() && shared.createNewFile());
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "sid=1");
        call(web, "clearCache", "");
        assertFalse(shared.exists());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(page(web).wasClearCacheCalled());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void failedLoadShowsErrorPageAndTheBarWalksHistory() {
        WebView view = (WebView) web.getView();
        page(web).getWebViewClient().onReceivedError(view, -2, "net::ERR", "http://127.0.0.1:1/x");
        View error = activity.findViewById(R.id.layout_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        activity.findViewById(R.id.btn_refresh).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("http://127.0.0.1:1/x", page(web).getLastLoadedUrl());
        page(web).pushEntryToHistory("#/1");
        page(web).pushEntryToHistory("#/2");
        idle();
        activity.findViewById(R.id.img_bar_back).performClick();
        assertEquals(1, page(web).getGoBackInvocations());
        page(web).setHitTestResult(ShadowWebView.createHitTestResult(0, null));
        assertTrue(page(web).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://dl"));
        assertEquals(Uri.parse("weixin://dl"), shadowOf(activity).getNextStartedActivity().getData());
        idle();
        activity.findViewById(R.id.img_navication_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadHandsThePickedFileOrVideoOrNothing() {
        Uri[][] got = new Uri[1][];
        web.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        choose(1); // 上传文件
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")));
        assertEquals(Uri.parse("file:////sdcard/a.pdf"), got[0][0]);
        web.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        choose(0); // 录制视频
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://v/7")));
        assertEquals(Uri.parse("content://v/7"), got[0][0]);
        web.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(got[0]);
    }

    @Test
    public void screenshotMakesThePageShowItsFeedbackPrompt() throws Exception {
        call(web, "getVersion", "");
        Robolectric.setupContentProvider(Media.class, "media");
        for (String path : new String[]{"/sdcard/DCIM/IMG_1.jpg", "/sdcard/Pictures/Screenshots/Screenshot_1.png"}) {
            Media.path = path;
            activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            idle();
            assertEquals(path.contains("Screenshot"), "showFeedbackToast".equals(lastToPage(web).optString("handlerName")));
        }
    }

    /** The media store: its newest image is at path, added now. */
    public static class Media extends ContentProvider {
        static String path;

        @Override public Cursor query(Uri uri, String[] projection, String s, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path, System.currentTimeMillis() / 1000});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
    }
}
