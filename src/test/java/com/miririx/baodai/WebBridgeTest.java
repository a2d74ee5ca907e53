/*
 * Robolectric tests of the bridge handlers behind WebActivity's page, plus static helpers that
 * WebActivityTest imports. send builds the message the page would post, with a callbackId from a
 * shared counter, and idle runs the handler on the main looper. answer finds the reply by scanning
 * the WebView's delivered messages for that responseId and parsing its responseData string. Each
 * test starts from open, which grants permissions and shows WebActivity with type 0 on the stub
 * server's home URL.
 */
package com.miririx.baodai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.view.View;
import android.webkit.*;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.SPUtils;
import com.igexin.sdk.PushManager;
import com.miririx.baodai.activity.*;
import com.miririx.baodai.helper.SpStore;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

import newtouch.jsbridge.BridgeWebView;

/** WebFragment's handlers, each called through the bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * Pre-incremented, so the first id is cb_1; it only grows, keeping ids distinct while the
     * class stays loaded.
     */
    private static int seq;
    private WebActivity activity;
    private BridgeWebView web;

    static String home() {
        return TestServer.get().url() + "bdmobilevue/#/home";
    }

    static <T extends Activity> T start(Class<T> type, String pageType, String url) {
        // setup runs the activity through create, start and resume; idle then runs whatever those
        // posted.
        T a = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("url", url).putExtra("type", pageType)).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Arguments alternate key and value. Keys must be Strings, and an odd count fails with
     * ArrayIndexOutOfBoundsException. A JSON string given as a value stays a string, which is how
     * json("data", json(...)) nests data for the bridge.
     */
    static String json(Object... keyValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o.toString();
    }

    /** Sends what the page's callHandler sends (window.NewtouchBridge.send); returns the callback id. */
    static String send(BridgeWebView web, String handler, String data) throws JSONException {
        // The message has the shape handlerName, data, callbackId.
        web.getPageInterface().send(json("handlerName", handler, "data", data, "callbackId", "cb_" + ++seq));
        idle();
        return "cb_" + seq;
    }

    static JSONObject answer(BridgeWebView web, String id) throws JSONException {
        for (String m : web.getDeliveredMessages()) {
            // Every delivered message must parse as JSON or this throws; responseData is itself a
            // JSON string and is parsed a second time.
            if (id.equals(new JSONObject(m).optString("responseId"))) {
                return new JSONObject(new JSONObject(m).getString("responseData"));
            }
        }
        // null means no reply has arrived yet; callers poll on it.
        return null;
    }

    static JSONObject call(BridgeWebView web, String handler, String data) throws JSONException {
        // Returns null when the handler answers later than this idle, as a background download
        // does.
        return answer(web, send(web, handler, data));
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static ShadowWebView page(BridgeWebView web) {
        // Shadow of the WebView inside BridgeWebView, giving history, the last loaded URL and
        // goBack counts.
        return shadowOf((WebView) web.getView());
    }

    static void choose(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView with no convertView builds the row view passed with the click; the item index
        // doubles as its id.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    @Before
    public void open() {
        // Granted up front, so WebActivity shows the page at once instead of starting a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        activity = start(WebActivity.class, "0", home());
        web = activity.findViewById(R.id.web_view);
    }

    @Test
    public void openWebViewSetDataRecordLoginTimeAndBack() throws Exception {
        // NOTCOMPRESS as data opens WebActivity1; JSON data opens WebActivity and stores val under
        // key in the CCIC-BD-USER preferences.
        call(web, "openWebView", json("url", "http://h/a", "data", "NOTCOMPRESS"));
        assertEquals(WebActivity1.class.getName(), next(activity).getComponent().getClassName());
        call(web, "openWebView", json("url", "http://h/b", "data", json("key", "agent", "val", "A01")));
        assertEquals(WebActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("A01", SPUtils.getInstance("CCIC-BD-USER").getString("agent"));
        // Malformed setData must not throw; the well-formed call stores val.token as the user's
        // token.
        call(web, "setData", "{not json");
        call(web, "setData", json("val", json("token", "tk-1")));
        assertEquals("tk-1", SpStore.getUserInfo().getToken());
        call(web, "RecordLoginTime", "");
        // RecordLoginTime stores the current time in ms under TIME in the default preferences;
        // 5000 ms allows for test time.
        assertTrue(System.currentTimeMillis() - SPUtils.getInstance().getLong("TIME") < 5000);
        call(web, "back", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceAndAppInfoGoToThePage() throws Exception {
        assertEquals(1, call(web, "getVersion", "").getInt("app_Version"));
        // The first message the page received is a webViewInit call.
        assertTrue(web.getDeliveredMessages().get(0).contains("\"handlerName\":\"webViewInit\""));
        // getCid answers with the client id PushManager holds for this app.
        assertEquals(PushManager.getInstance().getClientid(activity), call(web, "getCid", "").getString("cid"));
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications turned off the answer is type 0.
        assertEquals(0, call(web, "ifOpenNotification", "").getInt("type"));
        call(web, "goToPushSetting", "");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next(activity).getAction());
    }

    @Test
    public void clearCacheClearsCookiesWebCacheAndSharedFiles() throws Exception {
        // A file under shareData in external storage, which clearCache must remove.
        File shared = new File(Environment.getExternalStorageDirectory(), "shareData/a.pdf");
        assertTrue(shared.getParentFile().mkdirs() && shared.createNewFile());
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "sid=1");
        call(web, "clearCache", "");
        assertFalse(shared.exists() || CookieManager.getInstance().hasCookies());
        // The WebView cache is cleared, yet JavaScript stays enabled.
        assertTrue(page(web).wasClearCacheCalled() && web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void failedLoadShowsErrorPageAndTheBarWalksHistory() {
        WebView view = (WebView) web.getView();
        // An error for the main URL shows the error layout; Refresh hides it and reloads that same
        // URL.
        page(web).getWebViewClient().onReceivedError(view, -2, "net::ERR", "http://127.0.0.1:1/x");
        View error = activity.findViewById(R.id.layout_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        activity.findViewById(R.id.btn_refresh).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("http://127.0.0.1:1/x", page(web).getLastLoadedUrl());
        page(web).pushEntryToHistory("#/1");
        page(web).pushEntryToHistory("#/2");
        idle();
        // The title bar's back image steps back once in history.
        activity.findViewById(R.id.img_bar_back).performClick();
        assertEquals(1, page(web).getGoBackInvocations());
        idle();
        // The navigation back image closes the page even with history left.
        activity.findViewById(R.id.img_navication_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadHandsThePickedFileOrVideoOrNothing() {
        Uri[][] got = new Uri[1][];
        // Item 1 asks for a chooser and item 0 for a video capture; the two paths hand the page
        // different strings for the same result URI, as the expected values show.
        for (int item : new int[]{1, 0}) { // 上传文件, 录制视频
            web.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
            choose(item);
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(item == 1 ? Intent.ACTION_CHOOSER : MediaStore.ACTION_VIDEO_CAPTURE, asked.getAction());
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///a.mp4")));
            assertEquals(item == 1 ? "file:////a.mp4" : "file:///a.mp4", got[0][0].toString());
        }
        web.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(got[0]);
    }

    @Test
    public void oldChooserGetsTheRecordedVideoOrNothing() {
        List<Uri> got = new ArrayList<>();
        // The old API gets the recorded URI on RESULT_OK and null on cancel, one answer per
        // attempt.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            web.getWebChromeClient().openFileChooser(got::add, "", "");
            choose(0); // 录制视频
            Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(video, result, new Intent().setData(Uri.parse("file:///a.mp4")));
        }
        assertEquals(Arrays.asList(Uri.parse("file:///a.mp4"), null), got);
    }

    @Test
    public void screenshotMakesThePageShowItsFeedbackPrompt() throws Exception {
        call(web, "getVersion", "");
        // Registers Media under the media authority, so MediaStore image queries in this test
        // reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        for (String path : new String[]{"/sdcard/DCIM/IMG_1.jpg", "/sdcard/Pictures/Screenshots/S_1.png"}) {
            Media.newest = path;
            // Each change notice on the external images URI makes the app read the newest image;
            // only a path containing Screenshot leads to showFeedbackToast.
            activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            idle();
            // Delivered messages accumulate, so the first round asserts that no prompt was sent
            // and the second that one was.
            assertEquals(path.contains("Screenshot"), web.getDeliveredMessages().toString().contains("showFeedbackToast"));
        }
    }

    /** The media store: its newest image, added now. */
    public static class Media extends ContentProvider {
        /**
         * Path the next query reports; the test sets it before each notice.
         */
        static String newest;

        @Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            // The caller's projection must name exactly two columns, path then date, since addRow
            // rejects a row of any other length.
            MatrixCursor cursor = new MatrixCursor(columns);
            // The date is in seconds, the unit MediaStore uses for when an image was added.
            cursor.addRow(new Object[]{newest, System.currentTimeMillis() / 1000});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
