package com.miririx.baodai;

import static com.miririx.baodai.WebPage.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.miririx.baodai.activity.MainActivity;
import com.miririx.baodai.activity.WebActivity;
import com.miririx.baodai.activity.WebActivity1;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import newtouch.jsbridge.BridgeWebView;

/** WebActivity (permissions, title bar, Back) and the uncompressed pair WebActivity1 / WebFragment1. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void grantedShowsThePageWithTheTitleBarOnlyForType1() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        WebActivity one = start(WebActivity.class, "1", home());
        assertEquals(View.VISIBLE, one.findViewById(R.id.title_bar).getVisibility());
        assertTrue(page(one.findViewById(R.id.web_view)).getLastLoadedUrl().startsWith(home()));
        assertEquals(View.GONE, start(WebActivity.class, "0", home()).findViewById(R.id.title_bar).getVisibility());
    }

    @Test
    public void deniedShowsADialogWhoseButtonClosesThePage() {
        WebActivity a = start(WebActivity.class, "1", home());
        Intent ask = shadowOf(a).getNextStartedActivity();
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        asking.onRequestPermissionsResult(1, PERMISSIONS, new int[]{-1, -1, -1});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertNull(a.findViewById(R.id.web_view));
    }

    @Test
    public void backWalksThePageHistoryThenAfterLoginBringsMainActivity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        WebActivity a = start(WebActivity.class, "0", home());
        BridgeWebView web = a.findViewById(R.id.web_view);
        for (String url : new String[]{"#/1", "#/2", "#/3", "#/4"}) {
            page(web).pushEntryToHistory(url);
        }
        call(web, "goBackView", json("pageCount", 2));
        back(a);
        assertEquals(2, page(web).getGoBackInvocations());
        call(web, "openSpecialView", json("flag", "guide"));
        back(a);
        assertEquals("closeGuide", lastToPage(web).getString("handlerName"));
        assertEquals(2, page(web).getGoBackInvocations());

        File cached = new File(a.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        call(web, "openSpecialView", json("flag", "login"));
        assertFalse(cached.exists());
        call(web, "openSpecialView", json("flag", "preciseSkip"));
        back(a);
        assertFalse(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uncompressedPageLoadsAndBackWalksHistoryThenCloses() {
        WebActivity1 a = start(WebActivity1.class, "0", home());
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_bar).getVisibility());
        BridgeWebView web = a.findViewById(R.id.web_view);
        assertTrue(page(web).getLastLoadedUrl().matches(".*#/home\\?\\d+"));
        page(web).pushEntryToHistory("#/1");
        page(web).pushEntryToHistory("#/2");
        back(a);
        assertEquals(1, page(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
        assertTrue(page(web).getWebViewClient().shouldOverrideUrlLoading((WebView) web.getView(), "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), shadowOf(a).getNextStartedActivity().getData());

        String xiaomar = "http://127.0.0.1:1/xiaomar/";
        assertEquals(xiaomar, page(start(WebActivity1.class, "0", xiaomar).findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void forH5DownloadSavesIntoImgDirAndAnswers() throws Exception {
        BridgeWebView web = start(WebActivity1.class, "0", home()).findViewById(R.id.web_view);
        String id = send(web, "forH5Download", json("fileUrl", TestServer.get().url() + "files/pdf/policy.pdf", "fileName", "policy.pdf"));
        await(() -> answer(web, id) != null);
        assertEquals("{\"code\" :1}", answer(web, id));
        assertTrue(new File(AppConfig.IMG_DIR, "policy.pdf").length() > 0);
        assertEquals("下载成功，存放文件目录：" + AppConfig.IMG_DIR, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forH5DownloadRefusesANameOutsideImgDirAndDataThatIsNotJson() throws Exception {
        BridgeWebView web = start(WebActivity1.class, "0", home()).findViewById(R.id.web_view);
        call(web, "forH5Download", json("fileUrl", TestServer.get().url() + "files/pdf/policy.pdf", "fileName", "../out.pdf"));
        assertEquals("下载异常", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        call(web, "forH5Download", "policy.pdf");
        assertEquals("下载异常", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        idle();
        assertFalse(new File(AppConfig.IMG_DIR, "../out.pdf").exists());
    }

    @Test
    public void photoChooserHandsPickedFilesOrNothing() {
        WebActivity1 a = start(WebActivity1.class, "0", home());
        BridgeWebView web = a.findViewById(R.id.web_view);
        Uri[][] got = new Uri[1][];
        web.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        choose(1); // 选择本地图片
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        assertEquals(Uri.parse("file:///sdcard/a.jpg"), got[0][0]);

        web.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(got[0]);
    }
}
