/*
 * Robolectric tests of the training-video list. Each test reaches VideoListActivity through
 * WebActivity's bridge, taps a row's status label and watches the label text and the file under
 * AppConfig.VIDEO_DIR. All tests share the one StubServer, whose video list keeps what earlier
 * tests added. So seed makes a fresh user, new videos get nanoTime ids, and every check after a
 * tap goes through until, because downloads finish on other threads.
 */
package com.miririx.baodai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.jzvd.JZUtils;

import com.blankj.utilcode.util.FileUtils;
import com.google.gson.JsonObject;
import com.lzy.okserver.OkDownload;
import com.miririx.baodai.activity.VideoListActivity;
import com.miririx.baodai.activity.WebActivity;
import com.miririx.baodai.adapter.MyVideoPlayer;
import com.miririx.baodai.entity.UserInfoEntity;
import com.miririx.baodai.helper.SpStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import newtouch.jsbridge.BridgeWebView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    /**
     * A field initializer, so the server is running and its address published before this class
     * builds any activity.
     */
    private final StubServer server = TestServer.get();

    @Before
    public void seed() {
        // A fresh code per test is registered on the server with a matching token, so the token
        // saved in SpStore below is one the server accepts.
        String code = "137" + System.nanoTime() % 100000000;
        server.addUser(code, "uuid-" + code, "tk-" + code);
        UserInfoEntity info = new UserInfoEntity();
        info.setUserCode(code);
        info.setToken("tk-" + code);
        SpStore.saveUserInfo(info);
        // The server is shared, so a delay left by an earlier test is cleared here.
        server.fileDelayMs = 0;
    }

    /** The training page calls nativeMyTrain with its rootPath; the list it opens is shown. */
    private VideoListActivity open() throws Exception {
        // Without these grants WebActivity starts a permission request instead of loading, as
        // WebActivityTest's denied case shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        // The bridge message carries data as a JSON string inside the JSON message, not as a
        // nested object.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        ((BridgeWebView) web.findViewById(R.id.web_view)).getPageInterface().send(new JSONObject().put("handlerName", "nativeMyTrain")
                .put("data", new JSONObject().put("rootPath", server.trainRootPath()).toString()).toString());
        // Runs the handler posted to the main thread; only then has WebActivity started the list
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the list activity is built from it by
        // hand.
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.video_list);
        // The list loads asynchronously and holds every video the shared server has, including
        // ones added by earlier tests.
        until(() -> list.getAdapter().getItemCount() == server.videos.size());
        return activity;
    }

    /**
     * Assumes the adapter lists videos in server.videos order; a vId the server lacks ends in
     * IndexOutOfBoundsException from get.
     */
    private View row(VideoListActivity activity, String vId) {
        int i = 0;
        while (!server.videos.get(i).getAsJsonObject().get("vId").getAsString().equals(vId)) i++;
        RecyclerView list = activity.findViewById(R.id.video_list);
        // Scrolling and idling make the RecyclerView bind position i; an unbound position would
        // give a null holder.
        list.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * The label shows 下载 before a download, 暂停 while it runs, 继续 when paused, then 已下载 or 出错.
     */
    private static TextView status(View row) {
        return row.findViewById(R.id.video_player_controller);
    }

    private static String playing(View row) {
        MyVideoPlayer player = row.findViewById(R.id.player);
        // The URL the player would play now; String.valueOf turns a null result into "null" rather
        // than throwing.
        return String.valueOf(JZUtils.getCurrentFromDataSource(player.dataSourceObjects, player.currentUrlMapIndex));
    }

    /** Waits for a download's thread and the main-thread callbacks it posts. */
    private static void until(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 10 s, idling the main looper each round so callbacks posted
        // by download threads run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the deadline, so one met on the last round
        // still passes.
        assertTrue("timed out", done.call());
    }

    private static String vid() {
        return "v" + System.nanoTime();
    }

    @Test
    public void downloadLandsInVideoDirAndPlaysFromDisk() throws Exception {
        String vId = vid();
        server.addVideo(vId, "新人培训", 100 * 1024);
        VideoListActivity activity = open();
        View row = row(activity, vId);
        assertEquals("新人培训", ((MyVideoPlayer) row.findViewById(R.id.player)).titleTextView.getText().toString());
        // Before download the row offers 下载 and the player streams from the server over http.
        assertEquals("下载", status(row).getText().toString());
        assertTrue(playing(row).startsWith("http://"));

        status(row).performClick();
        File file = new File(AppConfig.VIDEO_DIR + "train_" + vId + ".mp4");
        // The row is looked up again on each poll, since its holder may be rebound when the state
        // changes.
        until(() -> "已下载".equals(status(row(activity, vId)).getText().toString()) && file.exists());
        // 100 * 1024 = 102400 bytes, exactly what the server was given.
        assertEquals(100 * 1024, file.length());
        // Once downloaded, the player's source switches to the local file.
        assertEquals("file://" + file.getPath(), playing(row(activity, vId)));
    }

    @Test
    public void pauseThenResumeCompletesTheFile() throws Exception {
        String vId = vid();
        server.addVideo(vId, "产品说明", 160 * 1024);
        // Slowing the server's file replies keeps the download running when the second tap pauses
        // it.
        server.fileDelayMs = 300;
        VideoListActivity activity = open();
        status(row(activity, vId)).performClick();
        until(() -> "暂停".equals(status(row(activity, vId)).getText().toString()));
        status(row(activity, vId)).performClick();
        // 继续 shows at once; the download thread stops later, and a resume before that can end in 出错
        until(() -> "继续".equals(status(row(activity, vId)).getText().toString()) && OkDownload.getInstance().getThreadPool().getActiveCount() == 0);

        // The resume runs at full speed and must still end at 160 * 1024 = 163840 bytes.
        server.fileDelayMs = 0;
        status(row(activity, vId)).performClick();
        File file = new File(AppConfig.VIDEO_DIR + "train_" + vId + ".mp4");
        until(() -> "已下载".equals(status(row(activity, vId)).getText().toString()) && file.exists());
        assertEquals(160 * 1024, file.length());
    }

    @Test
    public void oneDownloadFinishingLeavesAnotherRunning() throws Exception {
        String slow = vid(), fast = vid();
        server.addVideo(slow, "慢", 400 * 1024);
        server.addVideo(fast, "快", 1024);
        VideoListActivity activity = open();
        server.fileDelayMs = 100;
        status(row(activity, slow)).performClick();
        until(() -> "暂停".equals(status(row(activity, slow)).getText().toString()));
        // The 400 KiB download is still running (暂停 shown) when the 1 KiB one starts; the small
        // one finishing must not stop the large one.
        status(row(activity, fast)).performClick();
        until(() -> "已下载".equals(status(row(activity, fast)).getText().toString()));
        until(() -> "已下载".equals(status(row(activity, slow)).getText().toString()));
    }

    @Test
    public void missingFileShowsErrorAndATapRetries() throws Exception {
        String vId = vid();
        // The entry is added straight to the server's list while holding the server's monitor, and
        // no file exists yet at its url.
        synchronized (server) {
            JsonObject v = new JsonObject();
            v.addProperty("vId", vId);
            v.addProperty("title", "缺文件");
            v.addProperty("url", "videos/" + vId + ".mp4");
            v.addProperty("vimg", "img/none.png");
            server.videos.add(v);
        }
        VideoListActivity activity = open();
        status(row(activity, vId)).performClick();
        until(() -> "出错".equals(status(row(activity, vId)).getText().toString()));

        // The file goes at train/ plus the entry's url, where the retry tapped from 出错 fetches it.
        server.putFile("train/videos/" + vId + ".mp4", new byte[5000]);
        status(row(activity, vId)).performClick();
        until(() -> "已下载".equals(status(row(activity, vId)).getText().toString()));
    }

    @Test
    public void noVideoFolderShowsTheListWithoutDownloads() throws Exception {
        File dir = new File(AppConfig.VIDEO_DIR);
        // The folder is removed first so a plain file can take its path; the app then cannot use
        // it as the video folder.
        FileUtils.delete(dir);
        assertTrue(FileUtils.createOrExistsFile(dir)); // a file where the folder should be
        try {
            // 1002 is a video already on the server's list, not one added by a test.
            View row = row(open(), "1002");
            assertEquals("下载异常", ShadowToast.getTextOfLatestToast());
            status(row).performClick();
            shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes clicks again after this
            assertEquals("下载", status(row).getText().toString());
        } finally {
            // Removes the blocking file so later tests can create the folder.
            dir.delete();
        }
    }

    @Test
    public void playedToTheEndRecordsTraining() throws Exception {
        VideoListActivity activity = open();
        int before = server.trainingRecords.size();
        ((MyVideoPlayer) row(activity, "1002").findViewById(R.id.player)).onAutoCompletion();
        until(() -> server.trainingRecords.size() > before);
        // The new record is expected at index before, appended after the earlier ones.
        JsonObject record = server.trainingRecords.get(before);
        assertEquals("1002", record.get("id").getAsString());
        assertEquals(1, record.get("type").getAsInt());
    }

    @Test
    public void failedListShowsTheServersMessage() throws Exception {
        // Only the saved token changes and the user code stays, so the server rejects the list
        // request.
        UserInfoEntity info = SpStore.getUserInfo();
        info.setToken("expired");
        SpStore.saveUserInfo(info);
        // Started directly with the rootPath extra, without going through WebActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class);
        intent.putExtra("rootPath", server.trainRootPath());
        Robolectric.buildActivity(VideoListActivity.class, intent).setup();
        until(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }
}
