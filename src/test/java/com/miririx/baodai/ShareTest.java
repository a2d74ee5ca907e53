/*
 * Tests WebActivity's bridge handlers for sharing, saving pictures, SMS, PDF sharing, WeChat login
 * and opening WeChat, reusing PhotoTest's helpers. Before each test, reflection swaps the
 * application's wxApi for a proxy. The proxy records every sendReq request in sent and passes all
 * other calls to a real IWXAPI. Tests then inspect the exact requests the app built and check them
 * with the SDK's own checkArgs.
 */
package com.miririx.baodai;

import static com.miririx.baodai.PhotoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.miririx.baodai.activity.WebActivity;
import com.miririx.baodai.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.openapi.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;

import okio.Okio;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * The stub server's base URL, used to build the file URLs the handlers download.
     */
    private final String url = TestServer.get().url();
    /**
     * Vector's synchronized methods let requests added off the test thread be read safely by the
     * asserts.
     */
    private final List<Object> sent = new Vector<>(); // what the app hands to the WeChat SDK's sendReq
    private WebActivity web;
    private String img;

    @Before
    public void open() throws Exception {
        IWXAPI real = WXAPIFactory.createWXAPI(RuntimeEnvironment.getApplication(), "YOUR_WECHAT_APP_ID", true);
        field(BDApplication.class, "wxApi").set(BDApplication.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (p, m, a) -> "sendReq".equals(m.getName()) ? sent.add(a[0]) : m.invoke(real, a)));
        web = openWeb();
        // Flag 2 is Base64.NO_WRAP, so the 64x32 red JPEG's text has no line breaks inside the
        // JSON strings.
        img = Base64.encodeToString(jpeg(64, 32, Color.RED), 2);
    }

    private WXMediaMessage msg(int i, int scene) {
        // Checks the request's scene first and then returns its message; scene 1 is moments, per
        // the comment below.
        assertEquals(scene, ((SendMessageToWX.Req) sent.get(i)).scene);
        return ((SendMessageToWX.Req) sent.get(i)).message;
    }

    @Test
    public void sharesToWeChat() throws Exception {
        // The web share's img URL points at this file, so the server must hold it before the call.
        TestServer.get().putFile("t.jpg", jpeg(300, 300, Color.BLUE));
        call(web, "sharetoWeChat", "{'text':'hi','type':'1'}");
        call(web, "sharepicturetoWeChat", "{'type':'0','image':'" + img + "'}");
        call(web, "shareMiniProgramtoWeChat", "{'title':'T','description':'D','webpageUrl':'u','path':'p/a','qrCode':'data:image/png;base64," + img + "'}");
        call(web, "shareMiniProgramtoWeChat", "{'title':'T','description':'D','webpageUrl':'u','path':'p/b'}");
        call(web, "shareWebtoWeChat", "{'title':'T','desc':'D','url':'u','type':'0','img':'" + url + "files/t.jpg'}");
        // Waits without idling for all five requests; the last needs its image fetched from the
        // server first.
        for (int i = 0; i < 500 && sent.size() < 5; i++) Thread.sleep(20);
        assertEquals("hi", ((WXTextObject) msg(0, 1).mediaObject).text); // 1: moments
        assertTrue(msg(1, 0).mediaObject instanceof WXImageObject);
        assertEquals("p/a", ((WXMiniProgramObject) msg(2, 0).mediaObject).path);
        assertEquals("p/b", ((WXMiniProgramObject) msg(3, 0).mediaObject).path);
        assertTrue(((BaseReq) sent.get(2)).checkArgs() && ((BaseReq) sent.get(3)).checkArgs()); // the SDK takes both
        Bitmap qr = BitmapFactory.decodeByteArray(msg(2, 0).thumbData, 0, msg(2, 0).thumbData.length);
        Bitmap icon = BitmapFactory.decodeByteArray(msg(3, 0).thumbData, 0, msg(3, 0).thumbData.length);
        // With qrCode, the thumbnail is the page's own 64x32 red image.
        assertTrue(qr.getWidth() == 64 && Color.red(qr.getPixel(32, 16)) > 200); // the qrCode
        // Without qrCode, the thumbnail falls back to the blue icon instead.
        assertTrue(Color.blue(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)) > 180); // the app's blue icon
        assertNotNull(msg(4, 0).thumbData); // fetched from img
    }

    @Test
    public void smsThroughAndroid() throws Exception {
        call(web, "sharetoMessage", "{'text':'hi','phoneNo':'13800000000'}");
        Intent sms = started(web);
        // The number goes in the smsto: Uri and the text in the sms_body extra; both are joined
        // for one assert.
        assertEquals("smsto:13800000000 hi", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
    }

    @Test
    public void savesPictureAndAnnounces() throws Exception {
        call(web, "savePicture", "{'name':'a.jpg','image':'" + img + "'}");
        File saved = new File(AppConfig.IMG_DIR, "a.jpg");
        // The file's size equals the decoded bytes, so the picture is written unchanged.
        assertEquals(Base64.decode(img, 0).length, saved.length());
        // The first broadcast carries the saved file's Uri.
        assertEquals(Uri.fromFile(saved), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());
    }

    @Test
    public void pictureNameOutsideImgDirIsRefused() throws Exception {
        call(web, "savePicture", "{'name':'../b.jpg','image':'" + img + "'}");
        // A name with "../" would land outside IMG_DIR; nothing may be written there, and the
        // failure toast is shown.
        assertFalse(new File(AppConfig.IMG_DIR, "../b.jpg").exists());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesDownloadedPdf() throws Exception {
        call(web, "sharePDF", "{'pdfName':'p.pdf','pdfUrl':'" + url + "files/pdf/policy.pdf'}");
        // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent share = started(web).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is read back through the content resolver and must contain the sample
        // policy text the server serves.
        assertTrue(Okio.buffer(Okio.source(web.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM))))
                .readUtf8().contains("Baodai sample policy"));
    }

    @Test
    public void weChatLoginAnswersPage() throws Exception {
        call(web, "WeChatLogin", "{}");
        SendAuth.Req auth = (SendAuth.Req) sent.get(0);
        assertEquals("snsapi_userinfo", auth.scope);
        SendAuth.Resp r = new SendAuth.Resp(); // WeChat's answer, as its SDK reads it
        r.code = "c1";
        // The state is copied from the app's request so the answer matches what the app sent.
        r.state = auth.state;
        Bundle b = new Bundle();
        r.toBundle(b);
        String c = "weixin://", mm = "com.tencent.mm";
        // The extras are those the WeChat SDK checks when an entry screen starts: content, SDK
        // version, package, a token key and a checksum made with the SDK's own routine.
        start(WXEntryActivity.class, new Intent().putExtras(b).putExtra("wx_token_key", mm + ".openapi.token").putExtra("_mmessage_content", c)
                .putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", mm)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(c, 1, mm)));
        JSONObject page = answer(web, "WeChatLogin");
        // Code and state are joined so one assert checks both fields of the page's answer.
        assertEquals("c1 " + auth.state, page.getString("code") + " " + page.getString("state"));
    }

    @Test
    public void awakensWeChat() throws Exception {
        ComponentName wx = new ComponentName("com.tencent.mm", "W");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(web.getPackageManager()).addActivityIfNotPresent(wx);
        // Registers a launcher activity for the com.tencent.mm package so the app finds WeChat's
        // launch intent on this device.
        shadowOf(web.getPackageManager()).addIntentFilterForActivity(wx, launcher);
        call(web, "awakenwechat", "{}");
        assertEquals(wx, started(web).getComponent());
    }
}
