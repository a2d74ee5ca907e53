/*
 * Robolectric tests of WebActivity's permission gate, title bar and Back handling, and of
 * WebActivity1's history, tel links, forH5Download and file choosers. They reuse WebBridgeTest's
 * static helpers, so bridge messages go through the same page interface the page uses. Answers are
 * read back from the messages the WebView received.
 */
package com.miririx.baodai;

import static com.miririx.baodai.WebBridgeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.miririx.baodai.activity.*;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import newtouch.jsbridge.BridgeWebView;

/** WebActivity (permissions, title bar, Back) and the uncompressed pair WebActivity1 / WebFragment1. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The results array in the denied test matches these names by position.
     */
    private static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};

    /**
     * Both down and up are dispatched, because Activity treats Back as pressed on the up event
     * that follows a tracked down; idling then runs what it posts.
     */
    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Assumes the latest dialog is an AppCompat AlertDialog; which is one of its BUTTON_
     * constants.
     */
    private static void tapDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void deniedShowsADialogWhoseButtonClosesThePage() {
        // Permissions are not granted here, so the first intent WebActivity starts is the
        // permission request.
        WebActivity a = start(WebActivity.class, "1", home());
        Intent ask = next(a);
        // The request is answered by hand with -1, PackageManager.PERMISSION_DENIED, for all three
        // permissions.
        Robolectric.buildActivity(PermissionActivity.class, ask).setup().get()
                .onRequestPermissionsResult(1, PERMISSIONS, new int[]{-1, -1, -1});
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void grantedShowsThePageWhoseBackWalksHistoryThenAfterLoginBringsMain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        WebActivity a = start(WebActivity.class, "1", home());
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_bar).getVisibility());
        BridgeWebView web = a.findViewById(R.id.web_view);
        assertTrue(page(web).getLastLoadedUrl().startsWith(home()));
        // Four entries after the loaded page give Back a history to walk.
        for (int i = 0; i < 4; i++) {
            page(web).pushEntryToHistory("#/" + i);
        }
        // After goBackView with pageCount 2, a single Back press goes back twice.
        call(web, "goBackView", json("pageCount", 2));
        back(a);
        assertEquals(2, page(web).getGoBackInvocations());
        // With the guide open, Back takes no history step: the count stays 2 and the page is sent
        // closeGuide instead.
        call(web, "openSpecialView", json("flag", "guide"));
        back(a);
        assertEquals(2, page(web).getGoBackInvocations());
        assertTrue(web.getDeliveredMessages().toString().contains("closeGuide"));
        // This marker file in the cache dir shows that the login flag deletes cached files.
        File cached = new File(a.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        call(web, "openSpecialView", json("flag", "login"));
        assertFalse(cached.exists());
        // After preciseSkip, Back starts MainActivity.
        call(web, "openSpecialView", json("flag", "preciseSkip"));
        back(a);
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void uncompressedPageLoadsAndBackWalksHistoryThenCloses() {
        WebActivity1 a = start(WebActivity1.class, "0", home());
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_bar).getVisibility());
        BridgeWebView web = a.findViewById(R.id.web_view);
        // A query of digits is appended after the hash route.
        assertTrue(page(web).getLastLoadedUrl().matches(".*#/home\\?\\d+"));
        page(web).pushEntryToHistory("#/1");
        page(web).pushEntryToHistory("#/2");
        // The first Back steps back and keeps the page; the second closes it.
        back(a);
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
        // tel: links are taken over (true) and handed to another activity with the link as its
        // data.
        assertTrue(page(web).getWebViewClient().shouldOverrideUrlLoading((WebView) web.getView(), "tel:10086"));
        assertEquals("tel:10086", next(a).getDataString());
    }

    @Test
    public void forH5DownloadSavesIntoImgDirOnlyAndAnswers() throws Exception {
        BridgeWebView web = start(WebActivity1.class, "0", home()).findViewById(R.id.web_view);
        String url = TestServer.get().url() + "files/pdf/policy.pdf";
        // A plain name that is not JSON, and a fileName with ../, are each refused with a toast,
        // two in all.
        for (String data : new String[]{"policy.pdf", json("fileUrl", url, "fileName", "../out.pdf")}) {
            send(web, "forH5Download", data);
        }
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("下载异常", ShadowToast.getTextOfLatestToast());
        String id = send(web, "forH5Download", json("fileUrl", url, "fileName", "policy.pdf"));
        // Polls up to 500 × 20 ms = 10 s, since the download answers from another thread.
        for (int i = 0; i < 500 && answer(web, id) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, answer(web, id).getInt("code"));
        assertTrue(new File(AppConfig.IMG_DIR, "policy.pdf").length() > 0);
        // The ../ name was never written outside IMG_DIR.
        assertFalse(new File(AppConfig.IMG_DIR, "../out.pdf").exists());
    }

    @Test
    public void photoChooserHandsPickedFilesOrNothing() throws Exception {
        WebActivity1 a = start(WebActivity1.class, "0", home());
        BridgeWebView web = a.findViewById(R.id.web_view);
        Uri[][] got = new Uri[1][];
        // got[0] holds the last array passed to the callback; a null params argument is accepted.
        web.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        choose(1); // 选择本地图片
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The document picker's data URI comes back unchanged as the single element.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        assertEquals("file:///sdcard/a.jpg", got[0][0].toString());
        web.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        // Cancelling the dialog answers null, overwriting the earlier result.
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertNull(got[0]);
        List<Uri[]> answers = new ArrayList<>();
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            web.getWebChromeClient().onShowFileChooser(web, answers::add, null);
            choose(0); // 拍照
            Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
            // One byte is written to the camera's output URI, so the RESULT_OK round leaves a
            // non-empty file.
            try (OutputStream o = a.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                o.write(1);
            }
            shadowOf(a).receiveResult(camera, result, null);
        }
        assertEquals(2, answers.size()); // each camera result answers the page once
        assertNull(answers.get(0)); // backing out: null
    }

    @Test
    public void backingOutOfTheOldPickerAnswersThePageOnce() {
        WebActivity1 a = start(WebActivity1.class, "0", home());
        List<Uri> answers = new ArrayList<>();
        ((BridgeWebView) a.findViewById(R.id.web_view)).getWebChromeClient().openFileChooser(answers::add, "image/*", "");
        choose(1); // 选择本地图片
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The old openFileChooser path uses ACTION_PICK, not ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // A cancelled pick delivers exactly one null.
        assertEquals(Collections.singletonList(null), answers);
    }
}
