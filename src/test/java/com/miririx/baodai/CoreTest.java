/*
 * Tests the network layer and the app's background toast against a StubServer started once for the
 * class. The server's address goes into baodai.server before any test runs. Answer records what a
 * ResultCallback reports, and await idles the main looper until that answer arrives, since
 * callbacks are delivered there. The tests cover a success code, an error code with its message, a
 * reply that isn't JSON, a failed download seen by RxJava's global error handler, and the toast
 * shown when the last started activity stops.
 */
package com.miririx.baodai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.miririx.baodai.api.ApiClient;
import com.miririx.baodai.api.ApiService;
import com.miririx.baodai.api.ResponseHandler;
import com.miririx.baodai.entity.CheckIdCardEntity;
import com.miririx.baodai.entity.RequestEntity;
import com.miririx.commonlib.callback.HttpManager;
import com.miririx.commonlib.callback.ResultCallback;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.plugins.RxJavaPlugins;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        // The property is set in @BeforeClass, so it holds before any test builds a client.
        System.setProperty("baodai.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Records one answer of a ResultCallback. */
    static class Answer implements ResultCallback {
        /**
         * A failure leaves data null and a success leaves code and message null, which the tests
         * use to tell which path ran.
         */
        String data, code, message;
        boolean done;

        @Override
        public void onSuccess(String data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure(String code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        /**
         * Waits up to 10 s, idling every 10 ms, and fails with "no answer" on timeout; the last
         * idle runs anything posted after the callback, such as a toast.
         */
        Answer await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer", done);
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }
    }

    @Test
    public void successCodeGivesData() throws Exception {
        server.versionCode = "7";
        Answer answer = new Answer();
        ApiClient.getInstance().upgradeVersion(null, answer);
        answer.await();
        assertEquals(null, answer.code);
        assertEquals("7", new JSONObject(answer.data).getString("version"));
        // operations records the operation name of each request the server received.
        assertTrue(server.operations.contains("checkVersion.versionUpVue"));
    }

    @Test
    public void otherCodeGivesCodeAndMessage() throws Exception {
        CheckIdCardEntity entity = new CheckIdCardEntity();
        entity.setIdCardName("张三");
        // 123 is not a valid ID number, so the server answers code 0 with its message.
        entity.setIdCardNo("123");
        Answer answer = new Answer();
        ApiClient.getInstance().checkCertificationStep(entity, answer);
        answer.await();
        assertEquals(null, answer.data);
        assertEquals("0", answer.code);
        assertEquals("身份证号码格式不正确", answer.message);
    }

    @Test
    public void unparseableReplyIsException() throws Exception {
        // The HTML is stored under the name mobile, and the service below uses files/ as its base,
        // so its request gets this HTML back.
        server.putFile("mobile", "<html>not json</html>".getBytes(StandardCharsets.UTF_8));
        ApiService service = new Retrofit.Builder().baseUrl(server.url() + "files/")
                .client(HttpManager.getClient()).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(ApiService.class);
        Answer answer = new Answer();
        ResponseHandler.enqueue(service.postRequest(new RequestEntity()), answer);
        answer.await();
        assertEquals("exception", answer.code);
        assertEquals("数据解析异常", answer.message);
        assertEquals("数据解析异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadReachesNoGlobalErrorHandler() throws Exception {
        List<Throwable> unhandled = new CopyOnWriteArrayList<>(); // on a device these end the app
        // Errors that would otherwise reach RxJava's global handler are collected here instead.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            ApiClient.getInstance().downloadFile(server.url() + "files/none.pdf", "none.pdf", null);
            // Up to 300 rounds of 10 ms, stopping at the first collected error.
            for (int i = 0; i < 300 && unhandled.isEmpty(); i++, Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Comparing with "[]" puts any collected errors in the failure message.
            assertEquals("[]", unhandled.toString());
        } finally {
            // Clearing the handler keeps it from affecting later tests.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void lastScreenLeavingShowsBackgroundToast() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second activity is still started, so no toast must appear yet.
        first.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getLatestToast());
        second.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // utilcode's ToastUtils shows its text in a custom toast view
        TextView text = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("保险明星 APP 进入后台运行", text.getText().toString());
    }
}
