/*
 * Tests fingerprint use from the page's bridge calls on MainActivity and from FingerprintActivity
 * opened at start. Helpers such as main, call, answer, next, back and loggedIn come from
 * GestureTest's static members. Before each test, a user is seeded on the shared TestServer and
 * the FingerprintManager shadow reports hardware with enrolled fingers; tests change that or drive
 * authentication through the shadow. Replies are compared as exact strings built from ANSWER.
 */
package com.miririx.baodai;

import static com.miririx.baodai.GestureTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.miririx.baodai.activity.FingerprintActivity;
import com.miririx.baodai.activity.MainActivity;
import com.miririx.baodai.helper.SpStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

import stubserver.StubUser;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * Answers are compared as strings, so the spacing must match exactly; String.format(ANSWER, 1,
     * "成功") gives {"code" :1, "message" : "成功" }.
     */
    private static final String ANSWER = "{\"code\" :%d, \"message\" : \"%s\" }";
    private StubUser user;
    private ShadowFingerprintManager finger;

    @Before
    public void seed() {
        user = seedUser(TestServer.get(), "1");
        finger = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setHasEnrolledFingerprints(true);
    }

    /**
     * The mode goes in the intent's type, and setup runs the activity to resumed before it is
     * returned.
     */
    static FingerprintActivity open(String type) {
        return Robolectric.buildActivity(FingerprintActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FingerprintActivity.class).setType(type)).setup().get();
    }

    /** The finger is read; the dialog shows it a moment before it answers. */
    private void recognised() {
        finger.authenticationSucceeds();
        // 1.5 s of looper time lets the delayed answer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private static MainActivity pageStarts(String biometrics) throws Exception {
        MainActivity main = main();
        call(main, "BiometricsIDstart", "{\"Biometrics\":\"" + biometrics + "\"}");
        return main;
    }

    @Test
    public void pageAsksIfFingerCanBeUsed() throws Exception {
        MainActivity main = main();
        call(main, "checkRecognitionWay", "");
        assertEquals(String.format(ANSWER, 1, "支持指纹"), answer(main, "checkRecognitionWay"));
        // Without enrolled fingers, the same call must answer code 0.
        finger.setHasEnrolledFingerprints(false);
        call(main, "checkRecognitionWay", "");
        assertEquals(String.format(ANSWER, 0, "不支持指纹或者为未开启"), answer(main, "checkRecognitionWay"));
    }

    @Test
    public void pageTurnsOnWithRecognisedFinger() throws Exception {
        MainActivity main = pageStarts("1");
        FingerprintActivity fp = next(main, FingerprintActivity.class);
        recognised();
        back(main, fp);
        assertEquals(String.format(ANSWER, 1, "成功"), answer(main, "BiometricsIDstart"));
        // Turning on stores biology status 0, and turning off stores 1.
        assertEquals("0", SpStore.getUserInfo().getBiologyStatus());
    }

    @Test
    public void pageCancelAnswersCancel() throws Exception {
        MainActivity main = pageStarts("1");
        FingerprintActivity fp = next(main, FingerprintActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        // The cancel click and the back key together end the screen before its result goes back to
        // main.
        fp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(main, fp);
        assertEquals(String.format(ANSWER, 0, "取消"), answer(main, "BiometricsIDstart"));
    }

    @Test
    public void pageTurnsOffAtOnce() throws Exception {
        // Already on, turning off answers at once without opening FingerprintActivity.
        SpStore.saveBiologyStatus("0");
        MainActivity main = pageStarts("0");
        assertEquals(String.format(ANSWER, 1, "成功"), answer(main, "BiometricsIDstart"));
        assertEquals("1", SpStore.getUserInfo().getBiologyStatus());
    }

    @Test
    public void startWithFingerprintOnLogsIn() throws Exception {
        SpStore.saveBiologyStatus("0");
        // With status 0, starting MainActivity must open FingerprintActivity with type 1.
        FingerprintActivity fp = next(main(), FingerprintActivity.class);
        assertEquals("1", fp.getIntent().getType());
        recognised();
        loggedIn(fp, user);
    }

    @Test
    public void rejectedFingerAsksAgain() {
        FingerprintActivity fp = open("1");
        finger.authenticationFails();
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.fingerprint_status);
        assertEquals(fp.getString(R.string.fingerprint_not_recognized), status.getText().toString());
        // A volume key must not close the screen after a failed read.
        fp.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(fp.isFinishing());
    }

    @Test
    public void passwordChoiceLogsOut() {
        FingerprintActivity fp = open("1");
        ShadowDialog.getLatestDialog().findViewById(R.id.password_button).performClick();
        // Choosing the password gives result code 2002.
        assertEquals(2002, shadowOf(fp).getResultCode());
    }

    @Test
    public void missingFingerFallsBackToGesture() {
        // Sign status 0 with no enrolled fingers must give result code 2003 as soon as setup
        // finishes.
        SpStore.saveSignStatus("0");
        finger.setHasEnrolledFingerprints(false);
        assertEquals(2003, shadowOf(open("1")).getResultCode());
    }
}
