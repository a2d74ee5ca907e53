/*
 * Lists training or course videos. Each row has a player, a download progress bar and a status
 * label that starts, pauses or resumes an OkDownload task. onBindViewHolder gets the row's task
 * from DownloadHelper, registers listeners under the task tag, and stores the tag and task in the
 * holder. bindVideo then points the player at the local copy in AppConfig.VIDEO_DIR if it exists,
 * or else at baseUrl plus the video path. A finished download is moved into VIDEO_DIR, and the
 * whole list refreshes so rows rebind to the local file. Playback completion posts a training
 * record.
 */
package com.miririx.baodai.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.miririx.baodai.AppConfig;
import com.miririx.baodai.R;
import com.miririx.baodai.api.ApiClient;
import com.miririx.baodai.download.DownloadHelper;
import com.miririx.baodai.entity.VideoEntity;
import com.miririx.baodai.entity.VideoTimeEntity;
import com.miririx.baodai.util.AppInfoHelper;
import com.miririx.commonlib.callback.ResultCallback;
import com.miririx.commonlib.util.LogUtils;
import com.miririx.commonlib.util.ToastUtils2;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * @desc: 训练和课程的视频列表
 */

public class VideoListRecyclerAdapter extends RecyclerView.Adapter<VideoListRecyclerAdapter.VideoHolder> {

    /**
     * Kept by reference, so getItemCount reflects any later change to the caller's list.
     */
    private List<VideoEntity> videoList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Prefix joined to each video path, thumbnail path and file-name lookup.
     */
    private String baseUrl;

    public VideoListRecyclerAdapter(Context context, List<VideoEntity> videoList, String baseUrl) {
        this.context = context;
        this.videoList = videoList;
        this.baseUrl = baseUrl;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.video_list_recycler_item, parent, false);
        return new VideoHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoHolder holder, int position) {

        DownloadTask task = DownloadHelper.startVideoDownload(baseUrl, videoList.get(position));
        if (task != null) {
            task.register(new VideoListRecyclerAdapter.DownloadProgressListener(task.progress.tag, holder))
                    .register(new VideoListRecyclerAdapter.DownloadProgressListener(task.progress.tag, holder));
            // Storing the tag lets a listener tell whether this holder still shows its task after
            // the holder has been recycled.
            holder.setTag(task.progress.tag);
            holder.setTask(task);
        }
        // Without a task (the video folder could not be made) the row has nothing to show.
        if (task == null) {
            return;
        }
        // bindVideo reads the task from the holder, so setTask must run before it.
        holder.bindVideo();
        // Shows the current state straight away instead of waiting for the next progress callback.
        holder.updateProgress(task.progress);
    }


    @Override
    public int getItemCount() {
        return videoList.size();
    }

    /**
     * 取消所有任务的监听
     */
    public void cancelAllTasks() {
        // Walks every task in the global OkDownload map, not only the tasks of this list.
        Map<String, DownloadTask> taskMap = OkDownload.getInstance().getTaskMap();
        for (DownloadTask task : taskMap.values()) {
            task.unRegister(task.progress.tag);
        }
    }

    /**
     * 自定义下载进度接口
     */
    private class DownloadProgressListener extends DownloadListener {

        /**
         * The holder captured at bind time, which may later be rebound to another video.
         */
        private VideoListRecyclerAdapter.VideoHolder viewHolder;

        public DownloadProgressListener(Object tag, VideoListRecyclerAdapter.VideoHolder holder) {
            super(tag);
            this.viewHolder = holder;
        }

        @Override
        public void onStart(Progress progress) {
        }

        @Override
        public void onProgress(Progress progress) {
            // Compares references; both values come from the same task.progress.tag object, so a
            // holder rebound to another task no longer matches and is left alone.
            if (tag == viewHolder.getTag()) {
                viewHolder.updateProgress(progress);
            }

        }

        @Override
        public void onError(Progress progress) {
            Throwable throwable = progress.exception;
            // Failures are only printed here; the row label is not refreshed by this callback.
            if (throwable != null) throwable.printStackTrace();
        }

        @Override
        public void onFinish(File file, Progress progress) {
            // Moves the file into VIDEO_DIR under its own name, which is where bindVideo looks for
            // a local copy.
            FileUtils.moveFile(file, new File(AppConfig.VIDEO_DIR + file.getName()), null);
            ToastUtils2.show("下载完成");
            // Rebinds every row, so the finished video now plays from the local file.
            notifyDataSetChanged();
        }

        @Override
        public void onRemove(Progress progress) {

        }
    }


    class VideoHolder extends RecyclerView.ViewHolder {

        MyVideoPlayer player;
        ProgressBar progressBar;
        TextView status;

        private String tag;
        private DownloadTask task;

        public void setTask(DownloadTask task) {
            this.task = task;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }


        public VideoHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }

        /**
         * 更改下载状态
         */
        public void clickStatus() {
            // Works on a local copy of the task and returns when no task has been bound yet.
            DownloadTask downloadTask = task;
            if (downloadTask == null) {
                return;
            }
            Progress progress = downloadTask.progress;

            // NONE, PAUSE and ERROR start the task, LOADING pauses it, WAITING does nothing, and
            // FINISH only shows a toast.
            switch (progress.status) {
                case Progress.NONE:
                    downloadTask.start();
                    break;
                case Progress.WAITING:
                    break;
                case Progress.LOADING:
                    downloadTask.pause();
                    break;
                case Progress.PAUSE:
                    downloadTask.start();
                    break;
                case Progress.ERROR:
                    downloadTask.start();
                    break;
                case Progress.FINISH:
                    ToastUtils2.show("已下载");
                    break;
            }
            // Refreshes the label and bar from the task's progress object right after the action.
            updateProgress(progress);
        }

        public void bindVideo(){
            // The VideoEntity is carried in extra1 of the task progress, so bindVideo needs a
            // bound task.
            final VideoEntity video = (VideoEntity) task.progress.extra1;
            if(video != null){

                // The local file name comes from the full remote URL; if it is empty, the player
                // is not set up for this bind.
                if(!TextUtils.isEmpty(AppInfoHelper.getFileName(baseUrl + video.getUrl()))){
                    File file = new File(AppConfig.VIDEO_DIR + AppInfoHelper.getFileName(baseUrl + video.getUrl()));
                    if (file.exists()) {
                        // Forcing FINISH makes the label read downloaded and makes a tap show a
                        // toast instead of downloading again.
                        task.progress.status = Progress.FINISH;
                        player.setUp("file://" + file.getPath(), 0, video.getTitle());
                    } else {
                        // Only a finished task whose file has left VIDEO_DIR goes back to NONE; a
                        // running, paused or failed download keeps its status.
                        if (task.progress.status == Progress.FINISH) {
                            task.progress.status = Progress.NONE;
                        }
                        // Streams from baseUrl plus the video path while no local copy exists.
                        player.setUp(baseUrl + video.getUrl(), 0, video.getTitle());
                    }
                }

                // The thumbnail always loads from the server, even when the video plays locally.
                Glide.with(context)
                        .load(baseUrl + video.getVimg())
                        .into(player.thumbImageView);

                // Replaced on every bind, so a recycled player reports the video it was last bound
                // to.
                player.setVideoListener(new MyVideoPlayer.VideoCompleteListener() {
                    @Override
                    public void onVideoCompleted() {
                        VideoTimeEntity videoTimeEntity = new VideoTimeEntity();
                        videoTimeEntity.setvId(video.getvId());
                        videoTimeEntity.setType(1);
                        videoTimeEntity.setWatchTime(System.currentTimeMillis());
                        // Records type 1, the current epoch time in milliseconds, and the player's
                        // duration as the length watched.
                        videoTimeEntity.setWatchLength(player.getDuration());

                        // Both outcomes are ignored, so a failed upload is neither retried nor
                        // shown.
                        ApiClient.getInstance().trainingRecord(videoTimeEntity, new ResultCallback() {
                            @Override
                            public void onSuccess(String data) {

                            }

                            @Override
                            public void onFailure(String code, String msg) {

                            }
                        });
                    }
                });
            }

        }


        /**
         * Called on bind, after a tap, and from matching progress callbacks.
         */
        public void updateProgress(Progress progress) {
            // The label names the action the next tap performs: while LOADING it reads pause,
            // while PAUSE it reads continue. Only FINISH hides the bar.
            progressBar.setVisibility(View.VISIBLE);
            switch (progress.status) {
                case Progress.NONE:
                    status.setText("下载");
                    break;
                case Progress.WAITING:
                    status.setText("等待");
                    break;
                case Progress.LOADING:
                    status.setText("暂停");
                    break;
                case Progress.PAUSE:
                    status.setText("继续");
                    break;
                case Progress.ERROR:
                    status.setText("出错");
                    break;
                case Progress.FINISH:
                    status.setText("已下载");
                    progressBar.setVisibility(View.INVISIBLE);

                    break;
            }

            // Scales the 0–1 fraction to 0–10000 for finer steps; for example, 0.45678 becomes
            // 4567.8, which the int cast truncates to 4567.
            progressBar.setMax(10000);
            progressBar.setProgress((int) (progress.fraction * 10000));
            LogUtils.log("VideoListRecyclerAdapte", "progress:" + progress.fraction * 10000);
        }

    }
}
