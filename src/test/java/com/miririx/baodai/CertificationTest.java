/*
 * Tests real-name certification under Robolectric against the TestServer shared by all tests. open
 * stores a signed-in user and the upload address, grants permissions and opens WebActivity on a
 * blank page. faceImageCatch then sends the bridge message in the page's place, and answer reads
 * the app's reply from the messages the BridgeWebView delivered back. Robolectric only records
 * activity starts, so started and liveness run each requested screen by hand and return its result
 * to web. The later tests build MyAc and MyReviewActivity directly, find buttons by their text
 * through find and read private fields through field.
 */
package com.miririx.baodai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.megvii.livenesslib.LivenessActivity;
import com.miririx.baodai.activity.WebActivity;
import com.miririx.baodai.entity.UserInfoEntity;
import com.miririx.baodai.helper.SpStore;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.*;
import java.time.Duration;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import newtouch.jsbridge.BridgeWebView;
import stubserver.StubServer;
import www.videt.test.*;

/** Real-name certification from the page's faceImageCatch: the three steps, recording, review and upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertificationTest {
    /**
     * The server outlives each test, so every count is read before acting and checked as a
     * difference rather than as an absolute value.
     */
    private final StubServer server = TestServer.get();
    private WebActivity web;

    @Before
    public void open() throws Exception {
        // Points uploads at the server's upload action; this is set before the activity is built.
        System.setProperty("baodai.upload.url", server.url() + "fileadmin/uploadFileAction_commonRun.action");
        // The user code doubles as the mobile number, which the step two test later expects as
        // agentPhone in the uploaded content.
        UserInfoEntity user = new UserInfoEntity();
        user.setUserCode(StubServer.USER_CODE);
        user.setToken(StubServer.USER_TOKEN);
        user.setMobile(StubServer.USER_CODE);
        user.setAgencyCode("A1001");
        SpStore.saveUserInfo(user);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // With external storage marked as mounted, the camera output path used in
        // stepThreeTakesAPhotoInstead is available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // about:blank loads no page, so the test speaks for the page through the bridge.
        web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds, for a delivered message whose responseId
     * begins with page, the callbackId that faceImageCatch sends. responseData is itself a JSON
     * string, so it is parsed twice. On timeout it returns null, and the caller's getInt then
     * throws.
     */
    private JSONObject answer() throws Exception {
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            idle();
            for (String m : ((BridgeWebView) web.findViewById(R.id.web_view)).getDeliveredMessages())
                if (m.contains("\"responseId\":\"page")) return new JSONObject(new JSONObject(m).getString("responseData"));
        }
        return null;
    }

    /** The page starts certification for this ID number, at the step the server holds for it. */
    private void faceImageCatch(String idCardNo, String step) throws Exception {
        // The step goes to the server first so that the server holds it for this ID number, while
        // the page data always says step 1.
        server.certSteps.put(idCardNo, step);
        String data = new JSONObject().put("certificationStep", "1").put("idCardName", "张三").put("idCardNo", idCardNo)
                .put("areaComCode", "110105").put("areaName", "朝阳区").put("orgCode", "8611").toString();
        ((BridgeWebView) web.findViewById(R.id.web_view)).getPageInterface().send(new JSONObject()
                .put("handlerName", "faceImageCatch").put("data", data).put("callbackId", "page").toString());
    }

    /**
     * Waits up to 10 s, idling every 20 ms, for the next activity start and removes it from the
     * queue; throws AssertionError if none comes.
     */
    private static Intent started(Activity a) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) return i;
        }
        throw new AssertionError("nothing started");
    }

    /** Runs the liveness stand-in on face.jpg and hands its answer back to the page's screen. */
    private void liveness(String outcome) throws Exception {
        Intent asked = started(web);
        assertEquals(LivenessActivity.class.getName(), asked.getComponent().getClassName());
        // Copying the requested intent keeps its extras; the image path is added, and the result
        // only when outcome isn't null.
        Intent run = new Intent(asked).putExtra(LivenessActivity.EXTRA_IMAGE, copy("face.jpg", "face.jpg").getPath());
        if (outcome != null) run.putExtra(LivenessActivity.EXTRA_RESULT, outcome);
        Activity live = Robolectric.buildActivity(LivenessActivity.class, run).setup().get();
        // The finished LivenessActivity's result code and data reach web as the answer to the
        // intent it asked with.
        shadowOf(web).receiveResult(asked, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        idle();
    }

    /**
     * Copies a resource under /cert/ into the cache directory and replaces an earlier copy; a
     * missing resource gives a null stream, and Files.copy then throws.
     */
    private File copy(String resource, String name) throws Exception {
        File f = new File(web.getCacheDir(), name);
        try (InputStream in = getClass().getResourceAsStream("/cert/" + resource)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    /**
     * Returns the first TextView, buttons included, whose text equals text exactly, searching
     * depth-first; returns null when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Looks only at fields declared on the object's own class, so a field inherited from a
     * superclass gives NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void stepOneLivenessThenNciicThenReadingVideo() throws Exception {
        int compared = server.nciicRequests.size();
        faceImageCatch("110105199001011234", "1");
        // With no outcome, the next start must be MyAc, carrying the words for fileCode 001, and
        // exactly one new comparison request must have been sent.
        liveness(null);
        Intent record = started(web);
        assertEquals(MyAc.class.getName(), record.getComponent().getClassName());
        assertEquals(server.words.get("001"), record.getStringExtra("words"));
        assertEquals(server.orgCode, record.getStringExtra("company"));
        assertEquals("001", record.getStringExtra("fileCode"));
        assertEquals(compared + 1, server.nciicRequests.size());
        com.google.gson.JsonObject nciic = server.nciicRequests.get(compared);
        // The name goes to the comparison URL-encoded in UTF-8, and xp must not be empty.
        assertEquals(URLEncoder.encode("张三", "UTF-8"), nciic.get("idCardName").getAsString());
        assertFalse(nciic.get("xp").getAsString().isEmpty());
    }

    @Test
    public void failedLivenessSaysSoAndComparesNothing() throws Exception {
        int compared = server.nciicRequests.size();
        faceImageCatch("110105199001012345", "1");
        // The timeout outcome must give a toast, no comparison request and no further activity
        // start.
        liveness("timeout");
        assertEquals("识别失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(compared, server.nciicRequests.size());
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void stepThreeTakesAPhotoInstead() throws Exception {
        int photos = server.idCardPhotos.size();
        faceImageCatch("110105199001013456", "3");
        // Waits up to about ten seconds for an AlertDialog to become the latest dialog.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(20);
            idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("去拍照", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The camera is started for a result, so it sits in the for-result queue rather than among
        // the plain starts.
        Intent camera = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written at the EXTRA_OUTPUT uri's last path segment under the external
        // storage root, then RESULT_OK is returned with no data intent.
        Files.copy(copy("face.jpg", "photo.jpg").toPath(), new File(Environment.getExternalStorageDirectory(),
                output.getLastPathSegment()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
        // Step three answers the page with data 2 and sends exactly one ID card photo.
        assertEquals(2, answer().getInt("data"));
        assertEquals(photos + 1, server.idCardPhotos.size());
    }

    @Test
    public void shortRecordingSaysSoLongerOneOpensReview() throws Exception {
        MyAc ac = Robolectric.buildActivity(MyAc.class, new Intent().putExtra("words", "朗读文字")
                .putExtra("fileCode", "001")).setup().get();
        View start = find(ac.getWindow().getDecorView(), "开始"), stop = find(ac.getWindow().getDecorView(), "结束");
        start.performClick();
        // idleFor moves the looper clock forward; 2 s must count as too short and 6 s below as
        // long enough.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        stop.performClick();
        Dialog tooShort = ShadowDialog.getLatestDialog();
        assertNotNull(find(tooShort.getWindow().getDecorView(), "时间太短，请重新录制"));
        assertNull(shadowOf(ac).getNextStartedActivity());

        start.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        stop.performClick();
        Intent review = shadowOf(ac).getNextStartedActivity();
        assertEquals(MyReviewActivity.class.getName(), review.getComponent().getClassName());
        // localPath must be the cache file named by fname.
        assertEquals(new File(ac.getCacheDir(), review.getStringExtra("fname")).getPath(), review.getStringExtra("localPath"));
        MyReviewActivity r = Robolectric.buildActivity(MyReviewActivity.class, review).setup().get();
        // 重录 must start MyAc again with the same words.
        find(r.getWindow().getDecorView(), "重录").performClick();
        Intent again = shadowOf(r).getNextStartedActivity();
        assertEquals(MyAc.class.getName(), again.getComponent().getClassName());
        assertEquals("朗读文字", again.getStringExtra("words"));
    }

    @Test
    public void stepTwoReviewPlaysThenUploadAnswersThePage() throws Exception {
        faceImageCatch("110105199001014567", "2");
        Intent record = started(web);
        assertEquals(MyAc.class.getName(), record.getComponent().getClassName());
        // the screen after recording: this video file stands for the one just recorded
        File video = copy("reading.mp4", "rec-6s.mp4");
        Bitmap frame = Bitmap.createBitmap(96, 128, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(0x33, 0x66, 0xcc));
        // The frame is registered at 750 * 1000 microseconds, that is 0.75 s, the unit
        // MediaMetadataRetriever uses.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 750 * 1000, frame);
        // MediaInfo(6000, 0) gives a 6000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        Intent review = new Intent(record).putExtra("localPath", video.getPath()).putExtra("fname", video.getName());
        MyReviewActivity r = Robolectric.buildActivity(MyReviewActivity.class, review).setup().get();

        // Reaches the SurfaceView by position: the first child of content, then that view's second
        // child, then its first child; any layout change along this path breaks this line.
        View surface = ((ViewGroup) ((ViewGroup) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getChildAt(0);
        assertTrue(surface instanceof SurfaceView);
        MediaPlayer player = (MediaPlayer) field(r, "mediaPlayer");
        // Each tap on the surface toggles between playing and paused, and a pause shows pauseIcon.
        surface.performClick();
        assertTrue(player.isPlaying());
        surface.performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, ((View) field(r, "pauseIcon")).getVisibility());

        int uploads = server.uploads.size();
        find(r.getWindow().getDecorView(), "上传审核").performClick();
        // The page must get data 1, and the server must record 1 as the latest video result.
        assertEquals(1, answer().getInt("data"));
        assertEquals("1", server.videoResults.get(server.videoResults.size() - 1));
        // Both uploads can finish in either order; the loop waits up to 20 s for the two new
        // entries.
        for (int i = 0; i < 1000 && server.uploads.size() < uploads + 2; i++) Thread.sleep(20);
        // v is the index of the video upload, the one with a file:uploadFile part, and the image
        // upload is the other index; with uploads 4 and v 5, 2 * 4 + 1 - 5 gives 4.
        int v = server.uploads.get(uploads).containsKey("file:uploadFile") ? uploads : uploads + 1;
        Map<String, String> sent = server.uploads.get(v), image = server.uploads.get(2 * uploads + 1 - v);
        assertFalse(image.get("image").isEmpty());
        // The file part is expected as the file name and its byte length, so the whole file must
        // have gone up.
        assertEquals("rec-6s.mp4:" + video.length(), sent.get("file:uploadFile"));
        assertEquals(StubServer.USER_CODE, new JSONObject(sent.get("content")).getJSONObject("entity").getString("agentPhone"));
    }

    /** A recorder whose first prepare fails (as with a full disk); like a device's, it starts only once prepared. */
    @Implements(MediaRecorder.class)
    public static class FailingOnceRecorder extends ShadowMediaRecorder {
        /**
         * The field is static because Robolectric creates the shadow itself; it clears itself when
         * used, so only the first prepare fails.
         */
        static boolean fail;

        @Implementation
        protected void prepare() {
            if (fail) {
                fail = false;
                throw new IllegalStateException("prepare failed");
            }
            super.prepare();
        }

        @Implementation
        protected void start() {
            // start refuses to run unless prepare succeeded, so a screen that skips a fresh
            // prepare after the failure throws here.
            if (getState() != STATE_PREPARED) throw new IllegalStateException("not prepared");
            super.start();
        }
    }

    @Test
    @Config(shadows = FailingOnceRecorder.class)
    public void startAgainAfterAFailedPrepareRecords() throws Exception {
        FailingOnceRecorder.fail = true;
        MyAc ac = Robolectric.buildActivity(MyAc.class, new Intent().putExtra("words", "朗读文字")).setup().get();
        View start = find(ac.getWindow().getDecorView(), "开始");
        start.performClick();
        // After the failed prepare, the start button must still be shown; the second press must
        // prepare, start and show 结束.
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(View.VISIBLE, find(ac.getWindow().getDecorView(), "结束").getVisibility());
    }

    @Test
    public void leavingWhileRecordingStopsTheBlinkAndReleasesTheRecorder() throws Exception {
        // Two screens record at the same time: one is left by back and destroyed, and the other is
        // recreated as on rotation.
        ActivityController<MyAc> back = Robolectric.buildActivity(MyAc.class, new Intent()).setup();
        ActivityController<MyAc> rotated = Robolectric.buildActivity(MyAc.class, new Intent()).setup();
        find(back.get().getWindow().getDecorView(), "开始").performClick();
        find(rotated.get().getWindow().getDecorView(), "开始").performClick();
        // The timers and the recorder are read before leaving because recreate replaces the
        // activity instance.
        Timer[] blinks = {(Timer) field(back.get(), "blinkTimer"), (Timer) field(rotated.get(), "blinkTimer")};
        MediaRecorder recorder = (MediaRecorder) field(rotated.get(), "mediaRecorder");
        back.get().onBackPressed();
        back.pause().stop().destroy();
        rotated.recreate();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // A cancelled Timer throws IllegalStateException on schedule, which shows that each blink
        // timer was cancelled.
        for (Timer blink : blinks)
            assertThrows(IllegalStateException.class, () -> blink.schedule(new TimerTask() {
                public void run() {}
            }, 0));
    }

    @Test
    public void reviewResumesWherePausedAndReleasesThePlayer() throws Exception {
        File video = copy("reading.mp4", "rec-resume.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        ActivityController<MyReviewActivity> c = Robolectric.buildActivity(MyReviewActivity.class,
                new Intent().putExtra("localPath", video.getPath()).putExtra("fname", video.getName())).setup();
        View surface = (View) field(c.get(), "surfaceView");
        MediaPlayer player = (MediaPlayer) field(c.get(), "mediaPlayer");
        // The surface is tapped to play, 2 s pass, then pause and play again; the position must
        // not fall back below 2000 ms.
        surface.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        surface.performClick();
        surface.performClick();
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 2000);
        surface.performClick();
        // Destroying the screen must release the player and leave it in END.
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
