/*
 * Lists training videos. initData hands the adapter the shared videoList and the "rootPath" extra,
 * then loadVideos fetches the list. The result is parsed with Gson, copied into videoList in
 * place, and the adapter is notified. The lifecycle hooks drive the player: back exits full screen
 * first, pause releases every video, and destroy cancels the adapter's tasks.
 */
package com.miririx.baodai.activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jzvd.JZVideoPlayer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miririx.baodai.R;
import com.miririx.baodai.adapter.VideoListRecyclerAdapter;
import com.miririx.baodai.api.ApiClient;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.entity.BaseEntity;
import com.miririx.baodai.entity.VideoEntity;
import com.miririx.commonlib.callback.ResultCallback;
import com.miririx.commonlib.util.ToastUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * 培训视频列表：rootPath 是视频和缩略图地址的前缀
 */
public class VideoListActivity extends BaseActivity {

    RecyclerView mRecyclerView;

    private VideoListRecyclerAdapter adapter;
    /**
     * The same list object the adapter holds. It is cleared and refilled rather than reassigned,
     * so the adapter sees the new items.
     */
    private final List<VideoEntity> videoList = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_list;
    }

    @Override
    public void initData() {
        String rootPath = getIntent().getStringExtra("rootPath");

        mRecyclerView = findViewById(R.id.video_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoListRecyclerAdapter(this, videoList, rootPath);
        mRecyclerView.setAdapter(adapter);

        loadVideos();
    }

    /**
     * 获取培训视频列表
     */
    private void loadVideos() {
        // The loading indicator is hidden in both callbacks, so it never stays up after a reply.
        showDefaultLoading();
        ApiClient.getInstance().getTrainVideos(new BaseEntity(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                hideLoading();

                List<VideoEntity> list = new Gson().fromJson(result, new TypeToken<List<VideoEntity>>() {
                }.getType());
                // Gson returns null for an empty body, which leaves the list empty instead of
                // failing.
                videoList.clear();
                if (list != null) {
                    videoList.addAll(list);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String resultCode, String resultMessage) {
                hideLoading();
                ToastUtils2.show(resultMessage);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 全屏播放时先退出全屏
        if (JZVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onDestroy() {
        // adapter is still null if the activity is destroyed before initData created it.
        if (adapter != null) {
            adapter.cancelAllTasks();
        }
        super.onDestroy();
    }
}
