/*
 * Tests the camera and picture handlers that a page in WebActivity reaches through the JS bridge:
 * avatar with ID photo, the OCR camera, bank-card reading from one preview frame, and the
 * watermark camera. Each test opens a new WebActivity and calls a handler. It then plays the
 * chooser dialog and the camera, hands the child screen's result back by hand, and reads the
 * page's answer. Native graphics mode makes Bitmap encode and decode real pixels, so sizes and
 * colours can be checked. ShareTest reuses these static helpers.
 */
package com.miririx.baodai;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.miririx.baodai.activity.*;
import com.miririx.ocrlib.activity.BankCameraActivity;
import com.yunmai.cc.bank.card.controler.CameraManager;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;

import newtouch.jsbridge.BridgeWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    private WebActivity web;

    @Before
    public void open() throws Exception {
        // Points the baodai.idphoto.url property at the stub server's idphoto/make path before any
        // handler is called.
        System.setProperty("baodai.idphoto.url", TestServer.get().url() + "idphoto/make");
        web = openWeb();
    }

    static WebActivity openWeb() throws Exception {
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear(); // roots outlive tests
        // Camera, storage and phone-state permissions are granted up front, so every handler runs
        // with them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        return start(WebActivity.class, new Intent().putExtra("url", "about:blank"));
    }

    /**
     * A dynamic-proxy SurfaceHolder: getSurface returns a new Surface, and every other method
     * returns null. The bank camera is given this holder in its surface callbacks.
     */
    static final SurfaceHolder SURFACE = (SurfaceHolder) Proxy.newProxyInstance(PhotoTest.class.getClassLoader(),
            new Class<?>[]{SurfaceHolder.class}, (p, m, x) -> "getSurface".equals(m.getName()) ? new Surface() : null);

    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(Activity a) throws Exception {
        Intent i = null;
        // Polls up to 500 rounds of 20 ms (about 10 s), idling the looper each round, for a screen
        // opened with or without a result request. It returns null if none shows up.
        for (int n = 0; n < 500 && i == null; n++, Thread.sleep(20)) {
            idle();
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }

    /** The page calls a handler; its answer comes back under the handler's name. */
    static void call(Activity a, String name, String data) throws Exception {
        ((BridgeWebView) a.findViewById(R.id.web_view)).getPageInterface().send(
                new JSONObject().put("handlerName", name).put("data", data).put("callbackId", name).toString());
        idle();
    }

    static JSONObject answer(Activity a, String name) throws Exception {
        // Unlike GestureTest's answer, this one takes the first matching message, parses
        // responseData as a JSON object, and returns null after about 10 s.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            idle();
            for (String m : ((BridgeWebView) a.findViewById(R.id.web_view)).getDeliveredMessages())
                if (m.contains("\"responseId\":\"" + name)) return new JSONObject(new JSONObject(m).getString("responseData"));
        }
        return null;
    }

    static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A single-colour picture saved as a quality-90 JPEG; decoding it gives back exactly w by
        // h.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static Bitmap decode(JSONObject r, String key) throws Exception {
        // Flag 0 is Base64.DEFAULT.
        byte[] d = Base64.decode(r.getString(key), 0);
        return BitmapFactory.decodeByteArray(d, 0, d.length);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The camera writes its photo where asked and answers OK. */
    static void shoot(Activity a, byte[] photo) throws Exception {
        Intent cam = next(a);
        // Writes the photo through the content resolver to the Uri the app put in EXTRA_OUTPUT, as
        // a camera app would.
        try (OutputStream o = a.getContentResolver().openOutputStream(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            o.write(photo);
        }
        // -1 is Activity.RESULT_OK; no data intent is returned, so the app must read the photo
        // from the Uri it chose.
        shadowOf(a).receiveResult(cam, -1, null);
    }

    static void choose(int item) {
        // Clicks the given row of the list in the last dialog shown, then idles so the click's
        // follow-up runs.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        idle();
    }

    @Test
    public void avatarAndIdPhoto() throws Exception {
        call(web, "setAvatar", "{'type':'2'}");
        choose(0);
        shoot(web, jpeg(600, 800, Color.GRAY));
        JSONObject r = answer(web, "setAvatar");
        // The avatar comes back 300 high from an 800-high shot, so the app scales it down before
        // answering.
        assertEquals(300, decode(r, "avatar").getHeight());
        assertEquals(413, decode(r, "police").getHeight()); // made by the ID-photo service
    }

    @Test
    public void ocrCameraTakesPhoto() throws Exception {
        call(web, "ocrCamera", "{'type':'1','isNewOcr':'0','OCRMessage':'拍正面'}");
        choose(0);
        Intent open = next(web);
        // The OCR screen is built from the intent WebActivity started, so the page's OCRMessage
        // reaches it through that intent.
        OcrCameraActivity ocr = start(OcrCameraActivity.class, open);
        assertEquals("拍正面", ((TextView) ocr.findViewById(R.id.tv_ocr_message)).getText().toString());
        ocr.findViewById(R.id.btn_ocr_take).performClick();
        shoot(ocr, jpeg(640, 400, Color.BLUE));
        // Only the OCR screen's result code is passed back; no data intent goes with it.
        shadowOf(web).receiveResult(open, shadowOf(ocr).getResultCode(), null);
        assertEquals(640, decode(answer(web, "ocrCamera"), "ocrimage").getWidth());
    }

    @Test
    public void bankCardNumberReadFromFrame() throws Exception {
        call(web, "recongnizeBankCard", "{}");
        Intent open = next(web);
        BankCameraActivity bank = start(BankCameraActivity.class, open);
        // A 320x240 surface starts the preview; idling for 1200 ms runs the delayed messages
        // queued during start-up.
        bank.surfaceChanged(SURFACE, 0, 320, 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        String num = "6222020200112233"; // grey stripes (digit d = grey 20*d) across the NV21 frame
        // An NV21 frame of 640x480 needs 640*480 luma bytes plus half as many chroma bytes,
        // 640*720 = 460800 in all; all bytes start white (255).
        byte[] frame = new byte[640 * 720];
        Arrays.fill(frame, (byte) 255);
        for (int i = 0, x; i < 640 * 480; i++)
            if ((x = i % 640 - 260) >= 0 && x < 96 && x % 6 < 4) frame[i] = (byte) ((num.charAt(x / 6) - '0') * 20);
        // Reflection reaches the private cameraManager and its camera, and the frame is fed to the
        // preview callback as if the camera had delivered it.
        shadowOf((Camera) field(CameraManager.class, "camera").get(field(BankCameraActivity.class, "cameraManager").get(bank))).invokePreviewCallback(frame);
        idle();
        shadowOf(web).receiveResult(open, shadowOf(bank).getResultCode(), shadowOf(bank).getResultIntent());
        assertEquals(num, answer(web, "recongnizeBankCard").getString("num"));
    }

    @Test
    public void bankCardFocusLoopStopsWithSurfaceAndScreen() throws Exception {
        call(web, "recongnizeBankCard", "{}");
        // The controller is kept so the screen's lifecycle can be driven to destroy at the end.
        ActivityController<BankCameraActivity> scan = Robolectric.buildActivity(BankCameraActivity.class, next(web)).setup();
        BankCameraActivity bank = scan.get();
        // The screen's private handler is read by reflection so its queued messages can be
        // inspected.
        android.os.Handler handler = (android.os.Handler) field(BankCameraActivity.class, "handler").get(bank);
        bank.surfaceChanged(SURFACE, 0, 320, 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(handler.hasMessages(202));
        bank.surfaceDestroyed(SURFACE); // the app goes to the background
        // Destroying the surface removes both 202 and 206 from the queue.
        assertFalse(handler.hasMessages(202) || handler.hasMessages(206));
        bank.surfaceCreated(SURFACE);
        bank.surfaceChanged(SURFACE, 0, 320, 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(handler.hasMessages(202)); // focusing again
        bank.findViewById(R.id.bt_cancel).performClick();
        scan.pause().stop().destroy();
        // After cancel and a full pause-stop-destroy, no 202 message is left queued.
        assertFalse(handler.hasMessages(202));
    }

    @Test
    public void watermarkCameraWritesCarCode() throws Exception {
        call(web, "watermarkcamera", "{'carCode':'京A12345'}");
        // Polled with started because the watermark screen appears only after the handler's work
        // runs on the looper.
        WaterCameraActivity water = start(WaterCameraActivity.class, started(web));
        water.findViewById(R.id.btn_water_take).performClick();
        shoot(water, jpeg(800, 600, Color.WHITE));
        Bitmap b = BitmapFactory.decodeFile(new File(AppConfig.IMG_DIR).listFiles((d, n) -> n.startsWith("water_"))[0].getPath());
        // The 800x600 shot keeps a near-white top corner at (2, 2), while row 597, near the
        // bottom, is dark.
        assertTrue(Color.red(b.getPixel(2, 2)) > 240 && Color.red(b.getPixel(2, 597)) < 128); // a dark band at the bottom
        int text = 0; // white letters on the band
        // Takes the brightest red across row 505 from x 20 to 399, where the letters are drawn on
        // the dark band.
        for (int x = 20; x < 400; x++) text = Math.max(text, Color.red(b.getPixel(x, 505)));
        assertTrue(text > 200);
    }

    @Test
    public void emptyCarCodeIsRefused() throws Exception {
        call(web, "watermarkcamera", "{'carCode':''}");
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        // An empty carCode ends in the toast and opens no screen at all.
        assertNull(shadowOf(web).getNextStartedActivity());
    }
}
