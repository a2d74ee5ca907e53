/*
 * Watches both image tables of the media store and, on each change, queries the newest image to
 * decide whether it is a fresh screenshot. The observers post onChange on the main looper, so the
 * query and the listener call run on the main thread. start records the start time and registers
 * both observers, and stop unregisters them. The listener may be set at any time and may be null.
 * lastPath and startTime are shared by both observers to filter out repeats and older images.
 */
package com.miririx.baodai.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miririx.commonlib.util.LogUtils;

import java.util.Locale;

/**
 * 截屏监听：页面存续期间监听媒体库新增的图片，路径像截屏且是刚刚生成的，就通知监听者
 * （页面据此提示用户反馈问题）。start 开始，stop 结束。
 */
public class ScreenshotWatcher {

    public interface Listener {
        /** @param path 截屏图片的路径 */
        void onScreenshot(String path);
    }

    /**
     * Matched as substrings of the lowercased path, so letter case in the file name does not
     * matter.
     */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "截屏"};
    private static final String[] PROJECTION = {MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED};
    /** 超过这个时长（毫秒）的图片不算刚截的屏 */
    private static final long MAX_AGE = 10 * 1000;

    private final ContentResolver resolver;
    /**
     * Main-looper handler given to each observer; it decides which thread onChange runs on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private MediaObserver internalObserver;
    private MediaObserver externalObserver;
    /**
     * Wall-clock time of the latest start, compared against DATE_ADDED converted to milliseconds.
     */
    private long startTime;
    /**
     * Path of the last reported screenshot. It is kept across stop and start, so the same file is
     * never reported twice in a row.
     */
    private String lastPath;

    private ScreenshotWatcher(Context context) {
        resolver = context.getContentResolver();
    }

    public static ScreenshotWatcher create(Context context) {
        return new ScreenshotWatcher(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // A second start registers nothing new; checking externalObserver alone works because both
        // observers are set and cleared together.
        if (externalObserver != null) {
            return;
        }
        startTime = System.currentTimeMillis();
        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // notifyForDescendants is true, so changes to single-item URIs under the table also fire
        // the observer.
        resolver.registerContentObserver(internalObserver.uri, true, internalObserver);
        resolver.registerContentObserver(externalObserver.uri, true, externalObserver);
    }

    public void stop() {
        if (internalObserver != null) {
            resolver.unregisterContentObserver(internalObserver);
            internalObserver = null;
        }
        if (externalObserver != null) {
            resolver.unregisterContentObserver(externalObserver);
            externalObserver = null;
        }
    }

    /** 取媒体库中最新的一张图片，判断是不是截屏 */
    private void onMediaChanged(Uri contentUri) {
        Cursor cursor = null;
        try {
            // Only the first row, in descending DATE_ADDED order, is examined.
            cursor = resolver.query(contentUri, PROJECTION, null, null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            // DATE_ADDED is in seconds, so multiplying by 1000 puts it on the same scale as
            // currentTimeMillis.
            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)) * 1000;
            if (isScreenshot(path, dateAdded)) {
                lastPath = path;
                if (listener != null) {
                    listener.onScreenshot(path);
                }
            }
        } catch (Exception e) {
            LogUtils.error("ScreenshotWatcher", "读取媒体库失败:" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isScreenshot(String path, long dateAdded) {
        // 同一张图片会通知多次，只算一次
        if (TextUtils.isEmpty(path) || path.equals(lastPath)) {
            return false;
        }
        // DATE_ADDED 精确到秒
        if (dateAdded < startTime - 1000 || System.currentTimeMillis() - dateAdded > MAX_AGE) {
            return false;
        }
        // Reaching this point means the image was added no earlier than one second before start
        // and at most 10 s ago. With startTime 100,500 ms, an image stamped 100 s (100,000 ms)
        // still passes, because the one-second slack covers the truncation to seconds. Any single
        // keyword match is enough.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inner class so that it can reach the outer handler and onMediaChanged; uri records which
     * table to query when it fires.
     */
    private class MediaObserver extends ContentObserver {
        final Uri uri;

        MediaObserver(Uri uri) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The URI of the change itself is ignored, and the whole table is queried again.
            onMediaChanged(uri);
        }
    }
}
