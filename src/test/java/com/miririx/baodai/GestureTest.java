/*
 * Tests the gesture lock against a stub server. The page turns the lock on or off through the JS
 * bridge, LockActivity records or checks drawn patterns, and login or logout outcomes come back to
 * MainActivity as activity results. A fresh user is seeded before every test. The static helpers
 * cover the screen's parts: call and answer for the bridge, next and back for hand-offs between
 * screens, and draw for touches. Server answers arrive on the main looper, so every wait goes
 * through until, which idles it between checks.
 */
package com.miririx.baodai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.miririx.baodai.activity.LockActivity;
import com.miririx.baodai.activity.MainActivity;
import com.miririx.baodai.entity.UserInfoEntity;
import com.miririx.baodai.helper.SpStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import newtouch.jsbridge.BridgeWebView;
import stubserver.StubServer;
import stubserver.StubUser;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    /**
     * The current test's user; tests change its gesture to steer what the stub server answers.
     */
    private StubUser user;

    @Before
    public void seed() {
        // Seeds signStatus "1", which these tests treat as the gesture being off;
        // startWithGestureOnLogsIn saves "0" itself before starting.
        user = seedUser(TestServer.get(), "1");
    }

    /** A user the server knows (gesture "12369"), stored in SpStore as logged in. */
    static StubUser seedUser(StubServer server, String signStatus) {
        // The user code is "139" plus nanoTime's last eight digits, e.g. 123456789012 % 100000000
        // = 56789012 gives "13956789012"; a small remainder such as 42 gives the shorter "13942".
        String code = "139" + System.nanoTime() % 100000000;
        StubUser u = server.addUser(code, UUID.randomUUID().toString(), "tk-" + code);
        u.gesture = "12369";
        UserInfoEntity info = new UserInfoEntity();
        info.setUserCode(u.userCode);
        info.setUserUuid(u.userUuid);
        info.setToken(u.token);
        info.setSignStatus(signStatus);
        // Saving to SpStore before any screen is built is what makes MainActivity and LockActivity
        // treat this user as logged in.
        SpStore.saveUserInfo(info);
        return u;
    }

    /** Runs the main looper (server answers come on it) until done, at most 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The sleep sits in the loop's update part, so it only follows a failed check, and the
        // looper is idled before every check so posted answers are applied first.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        // fail throws, so a caller never runs past a timed-out wait.
        fail("timed out");
    }

    /** The page calls a native handler, as its bridge script does. */
    static void call(Activity main, String handler, String data) throws Exception {
        ((BridgeWebView) main.findViewById(R.id.web_view)).getPageInterface().send(new JSONObject()
                .put("handlerName", handler).put("data", data).put("callbackId", handler).toString());
        // Reusing the handler name as callbackId lets answer find the reply by responseId; idling
        // runs whatever the handler posted before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest native answer to the page's call of handler. */
    static String answer(Activity main, String handler) throws Exception {
        List<String> all = ((BridgeWebView) main.findViewById(R.id.web_view)).getDeliveredMessages();
        String id = "\"responseId\":\"" + handler + "\"";
        // Waits until some delivered message carries a responseId equal to the handler name.
        until(() -> all.stream().anyMatch(m -> m.contains(id)));
        // reduce((a, b) -> b) keeps the last matching message, so a handler called twice is judged
        // by its newest reply; responseData is returned as the raw string.
        return new JSONObject(all.stream().filter(m -> m.contains(id)).reduce((a, b) -> b).get()).getString("responseData");
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent;
        do {
            // Pops started-for-result intents in order and drops those for other screens until one
            // targets cls; the dropped intents are gone for later calls.
            intent = shadowOf(from).getNextStartedActivityForResult().intent;
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void back(Activity from, Activity done) {
        // receiveResult matches done's starting intent against the requests from made, so done
        // must have been opened by from through next.
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The screen answers the server's new token and session, and keeps the token. */
    static void loggedIn(Activity done, StubUser user) throws Exception {
        // Waits for the screen to finish because the login check answers asynchronously; the last
        // assert shows SpStore got the new token too.
        until(done::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
        assertEquals(user.token, shadowOf(done).getResultIntent().getStringExtra("token"));
        assertEquals(user.sessionId, shadowOf(done).getResultIntent().getStringExtra("sessionId"));
        assertEquals(user.token, SpStore.getUserInfo().getToken());
    }

    static LockActivity lock(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class).putExtra("type", type);
        // resetType is always "0" here; as the tests use it, type "1" checks a gesture and "0"
        // sets a new one.
        return Robolectric.buildActivity(LockActivity.class, intent.putExtra("resetType", "0")).setup().get();
    }

    /** The finger goes through the cells ("1"-"9", row by row). */
    static void draw(Activity activity, String cells) {
        View v = activity.findViewById(R.id.gesture_view);
        float side = Math.min(v.getWidth(), v.getHeight()), x = 0, y = 0;
        for (int i = 0; i < cells.length(); i++) {
            // Cells are numbered from '1', so n runs 0 to 8, row by row: '1' is top-left and '5'
            // the centre.
            int n = cells.charAt(i) - '1';
            // Each cell's centre sits in a centred square of side min(width, height). For a
            // 300x400 view, side is 300 and the vertical offset 50, so cell '6' (n = 5) is at x =
            // 2.5 * 100 = 250, y = 50 + 1.5 * 100 = 200.
            x = (v.getWidth() - side) / 2 + (n % 3 + 0.5f) * side / 3;
            y = (v.getHeight() - side) / 2 + (n / 3 + 0.5f) * side / 3;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at the last cell drawn; with an empty cells string it would go down
        // nowhere and lift at 0,0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String tip(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString();
    }

    @Test
    public void pageSetsGestureDrawnTwice() throws Exception {
        MainActivity main = main();
        call(main, "switchLock", "{\"signStatus\":\"0\",\"resetType\":\"0\"}");
        LockActivity lock = next(main, LockActivity.class);
        // The same pattern is drawn twice: the first drawing is held and the second confirms it;
        // only then is the server updated.
        draw(lock, "14789");
        draw(lock, "14789");
        until(lock::isFinishing);
        assertEquals("14789", user.gesture);
        assertEquals("0", SpStore.getUserInfo().getSignStatus());
        // The result is handed back by hand, and MainActivity answers the page's switchLock call
        // only once it has that result.
        back(main, lock);
        assertEquals("{\"signStatus\":\"1\"}", answer(main, "switchLock"));
    }

    @Test
    public void pageTurnsGestureOff() throws Exception {
        MainActivity main = main();
        call(main, "switchLock", "{\"signStatus\":\"1\"}");
        // Turning the gesture off answers at once without opening LockActivity, and it clears the
        // gesture on the server.
        assertEquals("{\"signStatus\":\"1\"}", answer(main, "switchLock"));
        assertNull(user.gesture);
        assertEquals("1", SpStore.getUserInfo().getSignStatus());
    }

    @Test
    public void backingOutAnswersOff() {
        LockActivity lock = lock("0");
        lock.onBackPressed();
        assertEquals("0", shadowOf(lock).getResultIntent().getStringExtra("signStatus"));
        assertEquals("1", SpStore.getUserInfo().getSignStatus());
    }

    @Test
    public void fewerThanFourPointsIsNotKept() {
        LockActivity lock = lock("0");
        // Three cells are refused and the tip asks again; four cells are accepted and the tip asks
        // for a repeat.
        draw(lock, "123");
        assertEquals(lock.getString(R.string.error_gesture_requirement), tip(lock));
        draw(lock, "1235");
        assertEquals(lock.getString(R.string.repeat_gesture), tip(lock));
    }

    @Test
    public void differentSecondDrawingStartsOver() {
        LockActivity lock = lock("0");
        draw(lock, "1235");
        draw(lock, "1236");
        // After a mismatch the first drawing is dropped, so the next drawing counts as a new first
        // one and is met with the repeat prompt.
        assertEquals(lock.getString(R.string.error_gesture), tip(lock));
        draw(lock, "1236");
        assertEquals(lock.getString(R.string.repeat_gesture), tip(lock));
    }

    @Test
    public void startWithGestureOnLogsIn() throws Exception {
        // With signStatus "0" stored, MainActivity opens LockActivity in checking mode by itself
        // at start.
        SpStore.saveSignStatus("0");
        LockActivity lock = next(main(), LockActivity.class);
        assertEquals("1", lock.getIntent().getStringExtra("type"));
        draw(lock, "12369");
        loggedIn(lock, user);
    }

    @Test
    public void wrongGesturesCountDownToLogout() throws Exception {
        LockActivity lock = lock("1");
        draw(lock, "1235");
        // Waits for the server's verdict to reach the tip before the next drawing, so each wrong
        // try is counted in turn.
        until(() -> tip(lock).equals("手势密码错误，还可以输入2次"));
        draw(lock, "1235");
        draw(lock, "1235"); // drawn while the last check is still loading
        until(lock::isFinishing);
        // 2002 is the result these tests pair with logout; StartupTest shows MainActivity loading
        // LOGIN_URL on it.
        assertEquals(2002, shadowOf(lock).getResultCode());
        assertNull(SpStore.getUserInfo().getToken());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void code1001LogsOutAtOnce() throws Exception {
        // With no gesture stored on the server, even the right pattern ends in 2002 after a single
        // try.
        user.gesture = null;
        LockActivity lock = lock("1");
        draw(lock, "12369");
        until(lock::isFinishing);
        assertEquals(2002, shadowOf(lock).getResultCode());
    }

    @Test
    public void forgetOpensSettingMode() {
        LockActivity lock = lock("1");
        lock.findViewById(R.id.forget).performClick();
        // The forget button opens a second LockActivity in type "0", the mode for setting a
        // gesture.
        assertEquals("0", next(lock, LockActivity.class).getIntent().getStringExtra("type"));
    }
}
