/*
 * Covers what MainActivity does on start: loading the home page, acting on fingerprint and gesture
 * results, and showing the guide, the splash ad and the update dialog. One stub server and SpStore
 * are shared by all tests. reset puts both into a known state, and settle waits until no OkHttp
 * call is left, so one test's answers never land in the next. Each helper call starts a fresh
 * MainActivity, await polls while idling the main looper, and url finds the page's WebView by
 * walking the view tree.
 */
package com.miririx.baodai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.AppUtils;
import com.miririx.baodai.activity.ADActivity;
import com.miririx.baodai.activity.FingerprintActivity;
import com.miririx.baodai.activity.GuideActivity;
import com.miririx.baodai.activity.LockActivity;
import com.miririx.baodai.activity.MainActivity;
import com.miririx.baodai.activity.WebActivity;
import com.miririx.baodai.helper.SpStore;
import com.miririx.commonlib.callback.HttpManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Start-up: home page, login results, guide, splash ad, update check, each from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        // One server serves the whole class; tests change its flags rather than starting new ones.
        server = TestServer.get();
    }

    @Before
    public void reset() throws InterruptedException {
        settle(); // answers another test class left in flight land before the reset
        // No user info means logged out, and a stored version name equal to the app's own means
        // this is not a first start.
        SpStore.saveUserInfo(null);
        SpStore.saveAdShow(false);
        SpStore.saveVersionName(AppUtils.getAppVersionName());
        // Flags change under the server's own lock, the same one restoreServer takes.
        synchronized (server) {
            server.adShow = false;
            server.versionCode = "1";
            server.updateType = "0";
            server.fileDelayMs = 0;
        }
    }

    /** lets the answers of this test's requests land before the next test starts */
    @After
    public void settle() throws InterruptedException {
        // every API call done, so its answer is posted to the main looper (await idles it last)
        okhttp3.Dispatcher calls = HttpManager.getClient().dispatcher();
        // Up to 400 rounds of 50 ms (20 s) until the dispatcher of HttpManager's OkHttp client has
        // no running or queued call.
        await(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0, 400);
    }

    @AfterClass
    public static void restoreServer() {
        synchronized (server) {
            // Leaves the ad switched on for whatever runs after this class.
            server.adShow = true;
            server.versionCode = "1";
            server.updateType = "0";
        }
    }

    @Test
    public void startLoadsHomePage() {
        MainActivity main = start();
        // The URL is the failure message, so a wrong start shows what was loaded.
        assertTrue(url(main), url(main).startsWith(AppConfig.HOME_URL + "?"));
    }

    @Test
    public void loginResultsReachThePage() {
        SpStore.saveToken("T1");
        SpStore.saveSignStatus("0");
        SpStore.saveBiologyStatus("0");
        MainActivity main = start();
        Intent fingerprint = shadowOf(main).getNextStartedActivity();
        assertEquals(FingerprintActivity.class.getName(), fingerprint.getComponent().getClassName());
        // Here "1" is the intent's type field, unlike LockActivity's, where it is a string extra.
        assertEquals("1", fingerprint.getType());

        // the finger cannot be used and the gesture is on: gesture login
        shadowOf(main).receiveResult(fingerprint, 2003, null);
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("1", lock.getStringExtra("type"));

        // RESULT_OK with a token and session reloads the home page with both appended at the end
        // of its query.
        shadowOf(main).receiveResult(lock, Activity.RESULT_OK, new Intent().putExtra("token", "T2").putExtra("sessionId", "S2"));
        assertTrue(url(main).startsWith(AppConfig.HOME_URL + "?"));
        assertTrue(url(main).endsWith("&token=T2&sessionId=S2"));

        shadowOf(main).receiveResult(lock, 2002, null);
        // Idling lets the page load MainActivity posted after the 2002 result before the URL is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(url(main).startsWith(AppConfig.LOGIN_URL + "?"));
    }

    @Test
    public void guideOnFirstStartUntilStartPressed() {
        // An empty stored version name makes the next start a first start.
        SpStore.saveVersionName("");
        assertEquals(GuideActivity.class.getName(), nextStarted());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(3, ((ViewPager) guide.findViewById(R.id.pager)).getAdapter().getCount());
        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(guide.isFinishing());

        // A second start opens no screen, so the guide is not shown again after Start was pressed.
        assertNull(nextStarted());
    }

    @Test
    public void adShownOnLaterStartWhileServerHasItOn() throws InterruptedException {
        File image = new File(AppPaths.BASE_PATH + server.adImageName);
        // The ad image is deleted so the test sees it downloaded afresh.
        image.delete();
        server.adShow = true;
        assertNull(nextStarted());
        // The first start with the ad on opens nothing but stores the flag and the image.
        await(() -> SpStore.isAdShow() && image.length() > 0, 400);

        server.adShow = false;
        MainActivity second = start();
        // The second start shows the ad from the stored flag, while the server, now off, clears
        // the flag for the third start.
        Intent adIntent = shadowOf(second).getNextStartedActivity();
        assertEquals(ADActivity.class.getName(), adIntent.getComponent().getClassName());
        await(() -> !SpStore.isAdShow(), 400);
        assertNull(nextStarted());

        // a tap on the ad opens its page in WebActivity with the ad's type, and closes the splash
        ADActivity ad = Robolectric.buildActivity(ADActivity.class, adIntent).setup().get();
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ll_splash).getVisibility());
        ad.findViewById(R.id.iv_splash).performClick();
        Intent page = shadowOf(ad).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.adUrl, page.getStringExtra("url"));
        assertEquals("1", page.getStringExtra("type"));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void updateDialogOnlyForNewerVersion() throws InterruptedException {
        start();
        // settle waits for the version check to be answered, so no dialog at this point means none
        // will come.
        settle();
        assertNull(ShadowDialog.getLatestDialog());

        // Version "2" is newer than the installed one, so the dialog must appear.
        server.versionCode = "2";
        start();
        await(() -> ShadowDialog.getLatestDialog() != null, 400);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void forcedUpdateHasNoCancelAndInstallsTheDownload() throws InterruptedException {
        server.versionCode = "2";
        server.updateType = "1";
        start();
        await(() -> ShadowDialog.getLatestDialog() != null, 400);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // OK downloads the APK behind a progress dialog, then asks Android to install it
        server.putFile("app/baodai-2.apk", new byte[128 * 1024]);
        // 128 KB at 16 KB per 200 ms takes 8 chunks, about 1.6 s, long enough to see the progress
        // dialog open.
        server.fileDelayMs = 200; // 16 KB each 200 ms
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Intent[] install = new Intent[1];
        // The install intent is started on the application, not on the activity; the one-slot
        // array lets the lambda keep it.
        await(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 400);
        assertNotNull(install[0]);
        assertFalse(progress.isShowing()); // closed once the download ends
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The download is saved in APK_DIR under the fixed name ccic-bd.apk.
        assertTrue(new File(AppConfig.APK_DIR, "ccic-bd.apk").length() > 0);
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** starts MainActivity and answers the class of the first screen it opened, or null */
    private static String nextStarted() {
        // Starting a new MainActivity and reading only its first started intent lets one call
        // check what a start opens.
        Intent next = shadowOf(start()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void await(BooleanSupplier done, int rounds) throws InterruptedException {
        // Checks before idling and sleeping, and gives no failure on timeout; callers assert
        // afterwards.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs anything posted just before the condition held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** what the page's WebView was last asked to load */
    private static String url(Activity activity) {
        // The Robolectric shadow of the first WebView found keeps the last URL it was asked to
        // load.
        return shadowOf(find(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    private static WebView find(View view) {
        // A depth-first search in child order that returns the first WebView found, or null if the
        // tree has none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = find(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }
}
