/*
 * Records a short portrait video of someone reading a given text aloud, with live face boxes drawn
 * over a guide frame, then sends the file to review or uploads it. onCreate reads the launch
 * extras, builds the whole view tree in code, wires listeners and schedules face detection through
 * FaceHandler; the SurfaceHolder callbacks open the camera and start preview. The start button
 * builds a new MediaRecorder on the shared camera and starts a chronometer and a blinking dot; the
 * stop button releases the recorder and either rejects a recording shorter than minDuration or
 * opens MyReviewActivity with the file path. The fields camera, mediaRecorder, cameraFacing and
 * flashState are shared by every handler, and upload posts the file plus a JPEG thumbnail,
 * reporting the outcome by broadcast.
 */
package www.videt.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import www.videt.test.utils.AppLog;
import www.videt.test.utils.CameraSizeUtil;
import www.videt.test.utils.ImageUploader;
import www.videt.test.utils.PermissionHelper;
import www.videt.test.utils.SdCardUtil;
import www.videt.test.view.BitmapRotator;
import www.videt.test.view.CameraSurfaceView;
import www.videt.test.view.FaceDetectListener;
import www.videt.test.view.FaceView;
import www.videt.test.view.ImageSaver;

/**
 * Implements SurfaceHolder.Callback so the camera opens once the preview surface exists. It also
 * implements the MediaRecorder listeners, so a recorder error or a reached duration limit stops
 * recording through stopRecording, like the stop button.
 */
public class MyAc extends Activity implements SurfaceHolder.Callback,
        MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener{
    /**
     * Acquired in onCreate or onResume and held until onPause. Null means it has been released;
     * onResume and onDestroy check that, so it is never acquired twice or released twice.
     */
    private PowerManager.WakeLock wakeLock; // 电源锁，防止锁屏后无法录制
    private RelativeLayout rootLayout;
    /**
     * Absolute path of the current output file, set by prepareRecorder as the cache dir plus
     * videoFileName. It stays empty until a recording has been prepared, which sendVideo checks.
     */
    String videoPath="";
    /**
     * The single open Camera, or null. openCamera, switchCamera and releaseCamera replace it, and
     * CameraHolder reads it through the outer reference, so it always sees the current instance.
     */
    private Camera camera;
    private CameraSurfaceView cameraView;
    private SurfaceHolder surfaceHolder;
    /**
     * Non-null only between prepareRecorder and releaseRecorder. startRecording treats null as the
     * signal to build a new recorder, so every recording gets a new recorder and a new file.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Video size handed to MediaRecorder.setVideoSize. It defaults to 640x480 and setupPreviewSize
     * overwrites it once preview has started.
     */
    private int previewWidth = 640;
    private int previewHeight = 480;
    private ImageView cameraSwitchButton, cancelButton;
    /**
     * Starts on the front camera, so the flash button begins hidden. switchCamera toggles this
     * value, and prepareRecorder, the stop handler and FaceHandler read it.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private RelativeLayout bottomLayout;
    private ImageView flashButton;
    private TextView startButton;
    private TextView stopButton;
    private Chronometer recordTimer;
    private ImageView recordDot;
    // 0: flash off  2: flash on (torch)
    private int flashState = 0;
    /**
     * UUID name plus .mp4, chosen anew for each recording. upload rebuilds the file from the cache
     * dir and this name, so it must stay in step with videoPath.
     */
    private String videoFileName = "";


    @Override
    public void onBackPressed() {
        // Routes the back key through back(), so the recorder and camera are released before the
        // activity finishes instead of waiting for onDestroy.
        back(null);
    }

    /**
     * Releases the recorder first, because it was given the camera through setCamera, then the
     * camera, then finishes. The cancel button also calls it; the view argument is ignored.
     */
    public void back(View view) {
        releaseRecorder();
        releaseCamera();
        finish();
    }




    /**************************** lifecycle callback  ************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All the state this screen forwards later comes from the extras read here.
        super.onCreate(savedInstanceState);
        // 获取到启动窗口时传递的数据
        Bundle bundle = getIntent().getExtras();
        // When there are no extras at all, the strings keep their empty defaults. When the bundle
        // exists but a key is missing, getString returns null and the field becomes null, not
        // empty.
        if (null != bundle) {
            readingText = bundle.getString("words");
            fileCode = bundle.getString("fileCode");
			userId = bundle.getString("userId");
            bCode = bundle.getString("bCode");
            company = bundle.getString("company");
            area = bundle.getString("area");
            agentName = bundle.getString("agentName");
            agentPhone = bundle.getString("agentPhone");
        }
        //申请相机、录音、存储卡读写权限
        PermissionHelper.getInstance().requestPermissions(this,
                requestedPermissions, permissionCallback);

        // 隐藏标题栏和状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature and flags must be set before setContentView, which initViews calls;
        // requesting a window feature after content is set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // 获取Wake Lock，避免锁屏
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while it is held, so the display
        // does not dim or sleep in the middle of a recording.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordActivity");
        wakeLock.acquire();
        // initViews must run before bindListeners, which attaches listeners to the views initViews
        // creates and stores in fields.
        initViews();
        bindListeners();
        // Both handlers are created on the main thread, so they deliver their messages there and
        // may touch views. mainHandler is used only for delayed dialog dismissals.
        mainHandler = new Handler();
        cameraHandler = new FaceHandler();
        // FaceDetectListener receives cameraHandler. FaceHandler treats message 0 as carrying a
        // Camera.Face[] in obj.
        faceDetectListener = new FaceDetectListener(getApplicationContext(),
                cameraHandler);
        cameraHelper = new CameraHolder();
        // Message 1 starts face detection after 100 ms. If no camera is open by then,
        // CameraHolder.getParameters returns null and startFaceDetection does nothing.
        cameraHandler.sendEmptyMessageDelayed(1, 100);
    }

    @Override
    protected void onResume() {
        // onCreate has already acquired the lock, so this branch only runs after onPause has
        // released it and set it to null.
        super.onResume();
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordActivity");
            wakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here stops the screen being held on while the activity is in the background.
        // Setting the field to null lets onResume acquire the lock again.
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this cancel, the timer thread would keep posting blink messages after the
        // activity is gone.
        if (blinkTimer!=null)
            blinkTimer.cancel();
        // Same release order as back(). Both methods do nothing when their field is already null,
        // so running them again after back() has no effect.
        releaseRecorder();
        releaseCamera();
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }

        // thumbnail is set only by upload, so it is null unless an upload ran.
        if (null != thumbnail) {
            thumbnail.recycle();
        }
        // Dropping pending messages keeps delayed dialog dismissals and face-detection restarts
        // from running after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        cameraHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // what and extra are logged by neither branch. Recovery is entirely stopRecording, which
        // detaches the listeners and releases the recorder.
        AppLog.error("video", "recording onError:");
        stopRecording();
        Toast.makeText(this, "Recording error has occurred. Stopping the recording", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Only MAX_DURATION_REACHED is acted on; every other info code is just logged. The buttons
        // and timer return to the idle state, and the user is asked whether to send. Confirming
        // runs sendVideo, which scans the file and returns its uri.
        AppLog.info("video", "onInfo");
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            AppLog.info("video", "max duration reached");
            stopRecording();
            cameraSwitchButton.setVisibility(View.VISIBLE);
            recordTimer.stop();
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
            recordTimer.stop();
            if (null == videoPath) return;
            new AlertDialog.Builder(this)
                    .setMessage("Whether_to_send")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendVideo(null);
                        }
                    }).setNegativeButton("cancel", null).setCancelable(false)
                    .show();
        }
    }
    /**
     * Handles the response to the video POST made in upload. Every outcome is broadcast with
     * action upload.result.code and a resultCode extra. The extra is -20000 for a failed request,
     * -20001 for an empty, unparsable or content-less body, and otherwise the server's own code.
     * It writes to statusText and uploadProgressBar, which buildResultLayout created, and
     * dismisses dialog two seconds later.
     */
    public class UploadCallback extends StringCallback {
        @Override
        public void onError(Call call, Exception e, int id) {//id为请求码，可根据id标注不同的http请求，做出不同的响应
            // The id argument, the request code, is not used; every failure gets the same -20000
            // broadcast and the same status text.
            Intent intent = new Intent("upload.result.code");
            intent.putExtra("resultCode","-20000");
            sendBroadcast(intent);
            uploadProgressBar.setVisibility(View.GONE);
            statusText.setText("请检查网络或稍后再试！");
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 2000);
        }

        @Override
        public void onResponse(String response, int id) {
            uploadProgressBar.setVisibility(View.GONE);
            // An empty or null body counts as a server fault, and JSON parsing is skipped
            // entirely.
            if (response == null || "".equals(response)) {
                uploadProgressBar.setVisibility(View.GONE);
                statusText.setText("服务器出错！");
                Intent intent = new Intent("upload.result.code");
                intent.putExtra("resultCode","-20001");//服务器异常
                sendBroadcast(intent);
            } else {
                try {
                    // Unwraps up to two levels: the top-level content, then that object's result,
                    // falling back to the enclosing object whenever a level is missing. For
                    // {"content":{"result":{"code":"0","message":"ok"}}} the status shows ok and
                    // the broadcast carries code 0.
                    JSONObject ret = new JSONObject(response);
                    JSONObject content;
                    // When content is missing, -20001 is broadcast, but parsing goes on with the
                    // top-level object. A body like {"code":"7"} therefore also produces a second
                    // broadcast with 7.
                    if (ret.has("content")) {
                        // optJSONObject returns null when content is not a JSON object. result
                        // then stays null, and the checks below skip both the message and the
                        // code.
                        content = ret.optJSONObject("content");
                    } else {
                        uploadProgressBar.setVisibility(View.GONE);
                        statusText.setText("服务器出错！");
                        Intent intent = new Intent("upload.result.code");
                        intent.putExtra("resultCode","-20001");//服务器异常
                        sendBroadcast(intent);
                        content = ret;
                    }

                    JSONObject result = null;
                    if (null != content && content.has("result")) {
                        result = content.optJSONObject("result");
                    } else {
                        result = content;
                    }

                    // message and code are read with optString, so a numeric code reaches the
                    // broadcast in its text form.
                    if (null != result && result.has("message")) {
                        statusText.setText(result.optString("message"));
                    }
                    if (null != result && result.has("code")) {
                        Intent intent = new Intent("upload.result.code");
                        intent.putExtra("resultCode",result.optString("code"));
                        sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object lands here and is reported with the same
                    // -20001 as an empty body.
                    e.printStackTrace();
                    statusText.setText("服务器出错！");
                    Intent intent = new Intent("upload.result.code");
                    intent.putExtra("resultCode","-20001");//服务器异常
                    sendBroadcast(intent);
                }
            }

            Log.e("MyAcActivity", "onResponse：complete");
            Log.e("MyAcActivity", "onResponse：complete" + response);
            // Every branch delays the dismissal by two seconds so the status text can be read.
            // dialog must already exist, because buildResultLayout and the stop handler set it up
            // before an upload can start.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 2000);
        }


        @Override
        public void inProgress(float progress, long total, int id) {
            // Progress is only logged; the visible ProgressBar is the default indeterminate
            // spinner.
            Log.e("MyAcActivity", "inProgress:" + progress);
        }

        @Override
        public void onBefore(Request request, int id) {
            // onBefore and onAfter bracket the request by changing the activity title.
            setTitle("loading...");
        }

        @Override
        public void onAfter(int id) {
            setTitle("Sample-okHttp");
        }

    }

    /**************************** SurfaceHolder.Callback ************************************/
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Keeps the latest holder, so prepareRecorder attaches the recorder's preview to the
        // current surface; format and size are ignored.
        surfaceHolder = holder;
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera the first time a surface exists. If opening fails, preview is not
        // started and the screen stays empty.
        if (null == camera) {
            if (!openCamera()) return;
        }
        openCamera(); 
        // setupPreviewSize runs after preview has started and only sets the fields the next
        // prepareRecorder uses; it changes no camera parameters. Any failure here is logged and
        // preview stays off.
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            setupPreviewSize();
        } catch (Exception e) {
            AppLog.error("video", "start preview fail " + e.getMessage());
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not released here; back() and onDestroy release it.
        AppLog.info("video", "surfaceDestroyed");
    }

    /************************* util methods ***************************************/
    private String readingText = "";
    /**
     * These strings come from the extras in onCreate and are passed unchanged to MyReviewActivity
     * and into the upload form.
     */
    private String fileCode = "";
    private String userId = "";
    private String bCode = "";
    private String area = "";
    private String agentName = "";
    private String agentPhone = "";
    private String company = "";
    /**
     * Shows the face guide image. After layout, its on-screen rectangle becomes guideRectF, which
     * FaceHandler hands to FaceView.
     */
    private TextView guideView;

    /**
     * 构建录制界面布局
     */
    private void initViews() {
        // Builds the whole screen in code and sizes nearly everything as a fraction of
        // screenWidth, so the layout scales with the device. On a 1080 px wide screen the top bar
        // is 360 px tall, the cancel icon 63 px square and the start button 216x108 px. Text sizes
        // of screenWidth/60 become 18 sp.
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        //rootLayout为布局控件
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootLp);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        //cameraView为拍摄影像的窗口SurfaceView
        cameraView = new CameraSurfaceView(this);
        RelativeLayout.LayoutParams cameraViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        cameraView.setLayoutParams(cameraViewLp);
        //camera overlayer -- 覆盖在预览画面上的半透明灰色层layOuter
        rootLayout.addView(cameraView);
        // In a RelativeLayout, child order sets drawing order. The camera preview is at the
        // bottom, then this dimming layer, then the bar, guide, FaceView and buttons on top.
        LinearLayout layOuter = new LinearLayout(this);
        layOuter.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layOuter.setBackgroundColor(Color.parseColor("#66000000"));
        rootLayout.addView(layOuter);
        //取消、计时、摄像头切换和闪光灯按钮所在的工具栏
        bottomLayout = new RelativeLayout(this);
        // A bar one third of the screen width tall with no alignment rule, so it sits at the top
        // of rootLayout. It holds cancel, the timer, and the camera and flash buttons.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth / 3);
        bottomLayout.setLayoutParams(rlp);
        rootLayout.addView(bottomLayout);
        //取消按钮
        cancelButton = new ImageView(this);
        RelativeLayout.LayoutParams cancelLp = new RelativeLayout.LayoutParams(screenWidth/17, screenWidth/17);
        cancelLp.addRule(RelativeLayout.ALIGN_START);
        cancelLp.setMargins(screenWidth/15, screenWidth/15, 0, 0);
        cancelButton.setLayoutParams(cancelLp);
        // Each asset icon is decoded on its own. If an asset cannot be opened, the IOException is
        // printed and that button simply stays blank.
        try {
            AssetManager assetManager =getAssets();
            InputStream ims = assetManager.open("cancel.png");
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            cancelButton.setImageBitmap(bitmap);
            cancelButton.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bottomLayout.addView(cancelButton);

        // A square overlay as wide as the screen, pushed down by a fifth of the width. It holds
        // the tip text and the guide image, both aligned to its bottom.
        RelativeLayout faceOverlayer = new RelativeLayout(this);
        RelativeLayout.LayoutParams FaceRl = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
        FaceRl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        FaceRl.setMargins(0, screenWidth/5, 0, 0);
        faceOverlayer.setLayoutParams(FaceRl);
        rootLayout.addView(faceOverlayer);

        // A vertical column near the bottom of the screen holding the prompt and, below it, the
        // text to read in red.
        LinearLayout ll = new LinearLayout(this);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        llp.setMargins(0, 0, 0, screenWidth/4);
        ll.setLayoutParams(llp);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.addView(ll);

        TextView textView=new TextView(this);
        RelativeLayout.LayoutParams tp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setText("请点击'开始',大声普通话朗读:");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(screenWidth/60);
        textView.setLayoutParams(tp);
        ll.addView(textView);

        TextView readingTextView=new TextView(this);
        RelativeLayout.LayoutParams rtp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        readingTextView.setText(readingText);
        readingTextView.setTextColor(Color.RED);
        readingTextView.setTextSize(screenWidth/60);
        readingTextView.setLayoutParams(rtp);
        ll.addView(readingTextView);
        //人脸是否在方框内提示
        faceTipView = new TextView(this);
        // Uses the same bottom margin as the prompt column, but inside faceOverlayer, so the two
        // are positioned independently.
        RelativeLayout.LayoutParams faceTp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        faceTp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        faceTp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        faceTp.setMargins(0, 0, 0, screenWidth/4);
        faceTipView.setGravity(Gravity.CENTER);
        faceTipView.setText("请确保人像在虚框内");
        faceTipView.setTextColor(Color.WHITE);
        faceTipView.setTextSize(screenWidth/60);
        faceTipView.setLayoutParams(faceTp);
        faceOverlayer.addView(faceTipView);

        guideView = new TextView(this);
        // The guide is four fifths of the width wide and a full width tall, bottom-aligned in the
        // square overlay, so it fills the overlay's full height.
        RelativeLayout.LayoutParams guideLp=new RelativeLayout.LayoutParams(screenWidth*4/5,
                screenWidth);
        guideLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        guideLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        guideLp.setMargins(0, 0, 0, 0);
        guideView.setTextColor(Color.WHITE);
        try {
            AssetManager assetManager =getAssets();
            InputStream ims = assetManager.open("yuanlian.png");
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            // The bitmap becomes the view's background, stretched to the guide's bounds.
            guideView.setBackground(new BitmapDrawable(bitmap));
        } catch (IOException e) {
            e.printStackTrace();
        }
        guideView.setTextSize(screenWidth/50);
        guideView.setLayoutParams(guideLp);
        faceOverlayer.addView(guideView);

        // FaceView spans the whole root and is added after the overlays, so it draws above them.
        faceView = new FaceView(this);
        RelativeLayout.LayoutParams faceViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        faceView.setLayoutParams(faceViewLp);
        rootLayout.addView(faceView);

        // The timer row holds the blinking dot and the chronometer, centred horizontally in the
        // top bar.
        LinearLayout timerLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams timerLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        timerLayoutLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        timerLayoutLp.setMargins(screenWidth/15, screenWidth/25, 0, 0);
        timerLayout.setLayoutParams(timerLayoutLp);
        timerLayout.setOrientation(LinearLayout.HORIZONTAL);
        timerLayout.setGravity(Gravity.CENTER);
        bottomLayout.addView(timerLayout);

        recordDot = new ImageView(this);
        RelativeLayout.LayoutParams RdLp = new RelativeLayout.LayoutParams(screenWidth/20, screenWidth/20);
        RdLp.setMargins(0, 0, screenWidth/60, 0);
        recordDot.setLayoutParams(RdLp);
        try {
            AssetManager assetManager =getAssets();
            InputStream ims = assetManager.open("red_circle.png");
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            recordDot.setImageBitmap(bitmap);
            recordDot.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        timerLayout.addView(recordDot);
        //计时器
        recordTimer = new Chronometer(this);
        RelativeLayout.LayoutParams chrono = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        recordTimer.setLayoutParams(chrono);
        recordTimer.setBackgroundColor(Color.TRANSPARENT);
        recordTimer.setTextColor(Color.WHITE);
        recordTimer.setTextSize(screenWidth/35);
        recordTimer.setLayoutParams(chrono);
        timerLayout.addView(recordTimer);
        //摄像头前后切换按钮
        cameraSwitchButton = new ImageView(this);
        RelativeLayout.LayoutParams cslp = new RelativeLayout.LayoutParams(screenWidth/13, screenWidth/15);
        cslp.addRule(RelativeLayout.ALIGN_PARENT_END);
        cslp.setMargins(0, screenWidth/16, screenWidth/15, 0);
        cameraSwitchButton.setLayoutParams(cslp);
        try {
            AssetManager assetManager =getAssets();
            InputStream ims = assetManager.open("camera_lens.png");
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            cameraSwitchButton.setImageBitmap(bitmap);
            cameraSwitchButton.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bottomLayout.addView(cameraSwitchButton);
        //闪光灯打开、关闭按钮，只有使用后置摄像头时才显示
        flashButton = new ImageView(this);
        // Aligned to the end like the switch button, but with a larger end margin of a fifth of
        // the width, so it sits to the left of the switch button.
        RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(screenWidth/17, screenWidth/15);
        flp.addRule(RelativeLayout.ALIGN_PARENT_END);
        flp.setMargins(0, screenWidth/15, screenWidth/5, 0);
        flashButton.setLayoutParams(flp);
        try {
            AssetManager assetManager = getAssets();
            InputStream ims = assetManager.open("listing_flash_off.png");
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            flashButton.setImageBitmap(bitmap);
            flashButton.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bottomLayout.addView(flashButton);
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            flashButton.setVisibility(View.VISIBLE);
        } else {
            flashButton.setVisibility(View.INVISIBLE);
        }
        startButton = new TextView(this);

        // Start and stop share these params, so they occupy the same spot and only one is visible
        // at a time.
        RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(
                screenWidth / 5, screenWidth / 10);

        btnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        startButton.setText("开始");
        startButton.setTextSize(screenWidth/70);
        startButton.setGravity(Gravity.CENTER);
        startButton.setTextColor(Color.BLACK);
        btnLp.setMargins(0, 0, 0, screenWidth/15);
        startButton.setLayoutParams(btnLp);
        // Each button gets a fresh parser from openSelectorXml because a pull parser is consumed
        // while the drawable is inflated and cannot be replayed.
        XmlPullParser parser = openSelectorXml(this);
        try {
            Drawable drawable = Drawable.createFromXml(getResources(), parser);
            startButton.setBackground(drawable);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        rootLayout.addView(startButton);

        stopButton = new TextView(this);
        stopButton.setLayoutParams(btnLp);
        XmlPullParser s_parser = openSelectorXml(this);
        try {
            Drawable drawable1 = Drawable.createFromXml(getResources(), s_parser);
            stopButton.setBackground(drawable1);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopButton.setText("结束");
        stopButton.setTextSize(screenWidth/70);
        stopButton.setGravity(Gravity.CENTER);
        stopButton.setTextColor(Color.BLACK);
        // Stop starts hidden; a successful start click swaps the two buttons.
        stopButton.setVisibility(View.INVISIBLE);
        rootLayout.addView(stopButton);
        // The content is set only after the whole tree is built. The guide's global rectangle
        // exists only after layout, hence the post below.
        setContentView(rootLayout);

        // The posted runnable runs after the first layout pass, when guideView has real bounds.
        // Until then guideRectF is the empty rectangle from its initializer, and that is what
        // FaceView receives if faces arrive earlier.
        guideView.post(new Runnable() {
            @Override
            public void run() {
                guideRect = new Rect();
                guideView.getGlobalVisibleRect(guideRect);
                Log.e("Test","width====="+guideRect.width()+"  height========"+guideRect.height());
                Log.e("Test","width====="+String.valueOf(guideRect));
                guideRectF.set(guideRect);
            }
        });
    }

    /**
     * A random UUID gives every recording a distinct name, so earlier files in the cache dir are
     * not overwritten.
     */
    private String generateFileName() {
        // 获取唯一文件名
        return UUID.randomUUID().toString();
    }
    /**
     * 初始化视频录制尺寸，优先使用640*480
     */
    private void setupPreviewSize() {
        // Without a camera nothing can be recorded, so the activity finishes.
        if (null == camera) {
            finish();
            return;
        }
        Camera.Parameters ps = camera.getParameters();
        List<Integer> frameRates = ps.getSupportedPreviewFrameRates();
        boolean fps15Supported = true;
        if (frameRates != null && frameRates.size()>0) {
            Collections.sort(frameRates);
            fps15Supported = false;
            for (int i = 0; i < frameRates.size(); i++) {
                int fps = frameRates.get(i);
                if (fps == 15) {
                    fps15Supported = true;
                    break;
                }
            }
            if (!fps15Supported) {
                // if 15 frame-rate is not supported, look up the lowest frame rate
                frameRates.get(0);
            }
        }

        // Chooses the recorder size: exactly 640x480 if the camera lists it, otherwise the middle
        // entry of the list sorted by CameraSizeComparator. Null entries are skipped during the
        // search.
        List<Camera.Size> sizeList = CameraSizeUtil.getSupportedSizes(camera);
        if (null != sizeList && sizeList.size() > 0) {
            Collections.sort(sizeList, new CameraSizeUtil.CameraSizeComparator());
            boolean found = false;
            for (int i = 0; i< sizeList.size(); i++) {
                Camera.Size sz = sizeList.get(i);
                if (null == sz) continue;
                if (sz.width == 640 && sz.height == 480) {
                    previewWidth = sz.width;
                    previewHeight = sz.height;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // With seven sizes and no 640x480, index = 7/2 = 3, the fourth size in sorted
                // order.
                int index = sizeList.size()/2;
                if (index >= sizeList.size()) {
                    index = sizeList.size() - 1;
                }
                Camera.Size sz = sizeList.get(index);
                previewWidth = sz.width;
                previewHeight = sz.height;
            }
        }
    }
    @SuppressLint("NewApi")
    private boolean openCamera() {
        // Opens the camera for cameraFacing, applies portrait settings and registers this activity
        // as the surface callback. It returns false on any RuntimeException, such as the camera
        // being busy or the permission missing. If opening itself succeeded, camera stays set.
        try {
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            } else {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }

            Camera.Parameters parameters = camera.getParameters();
            // The orientation and rotation keys are written as raw parameter strings.
            // setDisplayOrientation(90) is what turns the on-screen preview to portrait.
            parameters.set("orientation", "portrait");
            parameters.set("rotation", 90);
            camera.lock();
            surfaceHolder = cameraView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            camera.setDisplayOrientation(90);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            AppLog.error("video", "init Camera fail " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 初始化MediaRecorder，视频输出到缓存目录下的mp4文件
     */
    @SuppressLint("NewApi")
    private boolean prepareRecorder() {
        // A missing SD card or an unopenable camera shows a dialog whose button finishes the
        // activity. It then returns false, so the start click leaves the UI unchanged.
        if (!SdCardUtil.hasSdCard()) {
            showNoSdCardError();
            return false;
        }

        if (null == camera) {
            if( !openCamera() ) {
                showOpenCameraError();
                return false;
            }
        }
        cameraView.setVisibility(View.VISIBLE);
        mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before setCamera so the recorder can drive it. Each prepare
        // failure below locks it again, so preview, flash and focus keep working.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        // MediaRecorder requires this order: sources, then output format, then encoders and their
        // settings, then output file and preview surface, then prepare. Calling these out of order
        // throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        // The hint is stored as rotation metadata in the mp4. It is 270 for the front camera and
        // 90 for the back so players show the portrait recording upright.
        if( cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mediaRecorder.setOrientationHint(270);
        } else {
            mediaRecorder.setOrientationHint(90);
        }
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(previewWidth, previewHeight);
        mediaRecorder.setVideoEncodingBitRate(921600);
        mediaRecorder.setVideoFrameRate(30);//这里设置帧率
        // Each prepare picks a new name, so each recording writes its own file in the cache dir;
        // videoFileName and videoPath are updated together.
        videoFileName = generateFileName() + ".mp4";
        videoPath = getCacheDir()+ "/"+videoFileName;
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            // On a prepare failure the half-built recorder is released, so mediaRecorder is null
            // again and the next start rebuilds it from scratch.
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            releaseRecorder();
            camera.lock();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            releaseRecorder();
            camera.lock();
            return false;
        }
        return true;
    }
    /**
     * Wires every click handler and the surface callback. It depends on initViews having created
     * all the views.
     */
    private void bindListeners() {
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        cameraSwitchButton.setVisibility(View.VISIBLE);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UI switches to recording mode only when startRecording succeeds, so a failed
                // prepare leaves the start button in place.
                if (!startRecording()) {
                    return;
                }
                flashButton.setVisibility(View.INVISIBLE);
                cameraSwitchButton.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                startButton.setEnabled(false);
                stopButton.setVisibility(View.VISIBLE);
                stopButton.setEnabled(true);
                // 开始录制时间initial
                recordTimer.setBase(SystemClock.elapsedRealtime());
                recordTimer.start();
                // java.util.Timer runs on its own thread, so it only posts message 0, and
                // blinkHandler toggles the dot on the main thread. A new Timer is created for each
                // recording because a cancelled Timer cannot be scheduled again.
                blinkTimer=new Timer();
                blinkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message=new Message();
                        message.what=0;
                        blinkHandler.sendMessage(message);
                    }
                },0,300);


            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dot is forced visible after the blink stops, so it does not stay hidden if
                // the last toggle turned it off.
                recordDot.setVisibility(View.VISIBLE);
                if (blinkTimer!=null)
                    blinkTimer.cancel();

                stopButton.setEnabled(false);
                stopRecording();
                recordTimer.stop();

                // Turns the chronometer's MM:SS text into seconds: 01:07 gives 1*60+7 = 67.
                // Anything below minDuration, 5 seconds, is rejected; longer recordings go to
                // review.
                String str = recordTimer.getText().toString();
                int duration = Integer.parseInt(str.split(":")[0])
                        * 60
                        + Integer.parseInt(str.split(":")[1]);
                if (duration < minDuration) {
                    // The rejection reuses buildResultLayout but shows only the status line with
                    // the spinner hidden. It dismisses itself after four seconds, and the short
                    // file stays in the cache dir.
                    dialog = new AlertDialog.Builder(v.getContext()).create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    Window window = dialog.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    window.setContentView(buildResultLayout());
                    uploadLayout.setVisibility(View.VISIBLE);
                    resultLayout.setVisibility(View.GONE);
                    if (null != uploadProgressBar) {
                        uploadProgressBar.setVisibility(View.GONE);
                    }
                    statusText.setText("时间太短，请重新录制");
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 4000);
                } else {
                    // 跳转到这个视频文件的预览页面
                    Intent intent = new Intent();
                    //用Bundle携带非系统数据数据
                    Bundle bundle = new Bundle();
                    // MyReviewActivity receives the original extras plus the recording's full path
                    // as localPath and its bare name as fname.
                    bundle.putString("words", readingText);
                    bundle.putString("fileCode", fileCode);
                    bundle.putString("userId", userId);
                    bundle.putString("localPath", videoPath);
                    bundle.putString("fname", videoFileName);
                    bundle.putString("bCode", bCode);
                    bundle.putString("area", area);
                    bundle.putString("agentName", agentName);
                    bundle.putString("agentPhone", agentPhone);
                    bundle.putString("company", company);
                    //将Bundle对象assign给Intent
                    intent.putExtras(bundle);
                    intent.setClass(v.getContext(), MyReviewActivity.class);
                    startActivity(intent);
                    // finish() only ends the screen after this handler returns, so the button
                    // resets below still run.
                    finish();
                }
                // Returns to idle: the flash button shows only for the back camera, switch and
                // start are visible, and stop is hidden.
                if( cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    flashButton.setVisibility(View.VISIBLE);
                }
                cameraSwitchButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                startButton.setEnabled(true);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the blink, then back() releases the recorder without calling stop() on
                // it first.
                if (blinkTimer!=null)
                    blinkTimer.cancel();
                back(v);
            }
        });

        // Registering here makes surfaceCreated open the camera and start preview once the
        // SurfaceView's surface exists.
        surfaceHolder = cameraView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // A tap anywhere on the root requests autofocus. On failure the callback passes itself to
        // autoFocus again, retrying until an attempt succeeds.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != camera){
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if(success){
                                System.out.println(">>>>>>>>success");
                            }else{//未聚焦
                                camera.autoFocus(this);
                            }
                        }
                    });
                }
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // flashState only ever holds 0 or 2, so each tap toggles between off and torch.
                if (flashState == 0) {
                    turnOnFlash();
                } else if (flashState == 2) {
                    turnOffFlash();
                }

            }
        });
    }
    /**
     * Releases without stop(). Callers that need a finished file use stopRecording, which stops
     * first and then calls this. Nulling the field tells startRecording to build a new recorder.
     */
    private void releaseRecorder(){
        if( null != mediaRecorder ) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

    }
    /**
     * The dialog cannot be cancelled, so its button, which finishes the activity, is the only way
     * out.
     */
    private void showOpenCameraError() {
        new AlertDialog.Builder(this).setTitle("prompt").setMessage("Open_the_equipment_failure").setPositiveButton("ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
    }
    /**
     * Same pattern as showOpenCameraError, used when SdCardUtil reports no card.
     */
    private void showNoSdCardError() {
        new AlertDialog.Builder(this).setTitle("prompt").setMessage("No sd card!").setPositiveButton("ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Swaps the icon, puts the camera into continuous torch mode and records state 2. With no
     * camera it returns early, and neither the icon nor flashState changes.
     */
    public void turnOnFlash() {
        if( null == camera ) {
            return;
        }
        try {
            AssetManager assetManager = getApplicationContext().getAssets();
            InputStream ims = assetManager.open("listing_flash_on.png");
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            flashButton.setImageBitmap(bitmap);
            flashButton.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        flashState = 2;
    }
    
    /**
     * Mirror of turnOnFlash. switchCamera calls it before releasing the camera, so flashState is 0
     * when the other camera opens.
     */
    public void turnOffFlash() {
        if( null == camera ) {
            return;
        }
        try{
            AssetManager assetManager = getApplicationContext().getAssets();
            InputStream ims = assetManager.open("listing_flash_off.png");
            Bitmap bitmap = BitmapFactory.decodeStream(ims);
            ims.close();
            flashButton.setImageBitmap(bitmap);
            flashButton.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        flashState = 0;
    }

    /**
     * Stops preview before release, and swallows any exception, so back() and onDestroy always
     * continue to their remaining steps.
     */
    protected void releaseCamera() {
        try {
            if(null != camera) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {

        }
    }
    @SuppressLint("NewApi")
    public void switchCamera() {
        // Acts only when a camera is open and the device reports at least two. The switch button
        // stays disabled while the old camera is released and the other one is opened.
        if( null == camera ) {
            return;
        }
        if( flashState == 2 ) {
            turnOffFlash();
        }
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras >= 2) {
            cameraSwitchButton.setEnabled(false);
            if (null != camera) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            // Flips between the two facings; the flash button is shown only for the back camera.
            switch (cameraFacing) {
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                    flashButton.setVisibility(View.VISIBLE);
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    if( flashState == 2 ) {
                        try {
                            AssetManager assetManager = getAssets();
                            InputStream ims = assetManager.open("listing_flash_off.png");
                            Bitmap bitmap = BitmapFactory.decodeStream(ims);
                            ims.close();
                            flashButton.setImageBitmap(bitmap);
                            flashButton.setScaleType(ImageView.ScaleType.FIT_XY);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    flashButton.setVisibility(View.INVISIBLE);
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    break;
            }
            // Repeats openCamera's portrait setup without registering the surface callback again,
            // then restarts preview on the same holder. Message 1 restarts face detection 1.5 s
            // later, because the listener and detection belonged to the released camera.
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.set("orientation", "portrait");
                parameters.set("rotation", 90);
                camera.setDisplayOrientation(90);
                camera.setParameters(parameters);
                camera.lock();
                camera.setPreviewDisplay(cameraView.getHolder());
                camera.startPreview();
                cameraHandler.sendEmptyMessageDelayed(1, 1500);

            } catch (IOException e) {
                // If the preview display cannot be set, the new camera is released and camera
                // becomes null, so later handlers see no camera.
                camera.release();
                camera = null;
            }
            cameraSwitchButton.setEnabled(true);
        }
    }

    /**
     * Builds a recorder only when none exists. Because stopRecording always releases it, every
     * start prepares a new one with a new file. The listeners are attached before start() so
     * errors and info reach onError and onInfo.
     */
    public boolean startRecording() {
        if( null == mediaRecorder ) {
            if (!prepareRecorder()) {
                return false;
            }
        }
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.start();
        return true;
    }

    public void stopRecording() {
        // The listeners are detached first, so no callback re-enters stopRecording while it stops.
        // Only IllegalStateException from stop() is caught, and the recorder is released either
        // way.
        if( null != mediaRecorder ) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            try {
                mediaRecorder.stop();
            } catch (IllegalStateException e) {
                AppLog.error("video", "stopRecording error:" + e.getMessage());
            }
        }
        releaseRecorder();
    }

    /**
     * Created once by sendVideo and reused. Its client scans videoPath when connected and ends
     * this screen with the content uri when the scan completes.
     */
    MediaScannerConnection mediaScanner = null;
    /**
     * Shown while the scan runs; created on first use and dismissed in onScanCompleted.
     */
    ProgressDialog uploadDialog = null;
    /**
     * connect() triggers onMediaScannerConnected, which scans the file. onScanCompleted then
     * disconnects, sets RESULT_OK with the uri extra on the launch intent and finishes. Nothing
     * happens while videoPath is still empty.
     */
    public void sendVideo(View btn_send) {
        if (TextUtils.isEmpty(videoPath)) {
            AppLog.error("Recorder", "recorder fail please try again!");
            return;
        }
        if (null == mediaScanner) {
            mediaScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
                public void onMediaScannerConnected() {
                    mediaScanner.scanFile(videoPath, "video/*");
                }
                public void onScanCompleted(String path, Uri uri) {
                    AppLog.debug("MyAcActivity", "scanner completed");
                    mediaScanner.disconnect();
                    uploadDialog.dismiss();
                    setResult(RESULT_OK, getIntent().putExtra("uri", uri));
                    finish();
                }
            });
        }

        if (null == uploadDialog) {
            uploadDialog = new ProgressDialog(this);
            uploadDialog.setMessage("processing...");
            uploadDialog.setCancelable(false);
        }
        uploadDialog.show();
        mediaScanner.connect();
    }

    /**upload方法中获取到缩略图后上传*/
    public void upload(){
        // Checks that the recorded file is still in the cache dir, takes a thumbnail frame, sends
        // it as Base64 through ImageUploader, then posts the video as multipart form data answered
        // in UploadCallback.
        File file = new File(this.getCacheDir(), videoFileName);
        if(!file.exists()) {
            Toast.makeText(this.getApplicationContext(), "文件不存在，请修改文件路径", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // getFrameAtTime takes microseconds, so 6 * 1 asks for a moment right at the start.
        // OPTION_CLOSEST_SYNC returns the nearest key frame, or null when no frame can be
        // extracted.
        retriever.setDataSource(videoPath);
        //此方法只能取得大约位置的关键帧
        thumbnail = retriever.getFrameAtTime(6 * 1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //获取到缩略图后先上传

        frameBase64 =  thumbnail == null ? "" : bitmapToBase64(thumbnail);
        // A missing frame becomes an empty string; the thumbnail upload still runs.
        ImageUploader imageUploader = new ImageUploader(this);
        imageUploader.upload(frameBase64);
        //先上传缩略图，再上传文件

        Map<String, String> params = new HashMap<String,String>();
        // Along with a fixed processID, the form carries content, a JSON string shaped
        // {"entity":{"fileCode":...,"userId":...}} built from the launch extras. Null fields are
        // left out, since JSONObject.put with a null value removes the key. On a JSONException,
        // content is missing but the post is still sent.
        params.put("processID", "aia.fileAdminService.videoFileUpload");

        JSONObject json = new JSONObject();

        JSONObject entity = new JSONObject();

        try {
            entity.put("fileCode", fileCode);
            entity.put("userId", userId);
            entity.put("bCode", bCode);
            entity.put("area", area);
            entity.put("agentName", agentName);
            entity.put("agentPhone", agentPhone);
            entity.put("company", company);
            json.put("entity", entity);


            params.put("content", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The video goes in the uploadFile part under its UUID name; the URL comes from
        // ImageUploader.getUploadUrl.
        PostFormBuilder builder =
                OkHttpUtils.post().addFile("uploadFile", videoFileName, file)
                        .url(ImageUploader.getUploadUrl());
        builder.params(params).build()
                .execute(new UploadCallback());
    }

    /**将帧图像压缩为JPEG并转为Base64字符串*/
    public String bitmapToBase64(Bitmap bitmap) {
        // Compresses to JPEG at quality 100. Base64.DEFAULT wraps lines, so the result contains a
        // newline every 76 characters.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bitmapBytes = baos.toByteArray();
        return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
    }

    /**人脸框绘制*/
    private void startFaceDetection() {
        // Starts the camera's face detection only when getMaxNumDetectedFaces is above zero; with
        // no camera, parameters are null and nothing happens. Detection is stopped first because
        // starting it while it already runs throws, which matters when message 1 arrives more than
        // once.
        Camera.Parameters params = cameraHelper.getParameters();
        if (params != null && params.getMaxNumDetectedFaces() > 0) {
            // camera supports face detection, so can start it:
            if (faceView != null) {
                faceView.clearFaces();
                faceView.setVisibility(View.VISIBLE);
            }
            // The listener is set again on each call, so it follows the current camera after a
            // switch.
            cameraHelper.getCamera().setFaceDetectionListener(faceDetectListener);
            cameraHelper.getCamera().stopFaceDetection();
            cameraHelper.getCamera().startFaceDetection();
        }
    }

    /**
     * Opens the compiled selector XML in assets that backs the buttons and the result panel. It
     * returns null when the asset cannot be opened, and each call yields a fresh parser.
     */
    private  XmlPullParser openSelectorXml(Context context) {
        AssetManager assetManager = context.getAssets();
        XmlResourceParser parser = null;
        try {
            parser = assetManager.openXmlResourceParser("assets/st.xml");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parser;
    }

    /**
     * Requested as one batch from onCreate through PermissionHelper.
     */
    String[] requestedPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the results on to PermissionHelper, the helper that made the request in onCreate.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**CallBack for permission request*/
    PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {

        // Both outcomes are empty, so the activity carries on the same way whether or not the
        // permissions were granted.
        @Override
        public void onPermissionsGranted() {
        }

        @Override
        public void onPermissionsDenied() {
        }
    };

    /**
     * A thin accessor over the outer camera field. getParameters fetches fresh parameters from
     * whichever camera is current, or returns null when none is open, and getCamera returns that
     * same field. The nested classes are still-picture callbacks.
     */
    private class CameraHolder {
        private Camera.Parameters parameters;
        /**
         * Tracks whether MyJpegCallback has restarted preview after handling a picture.
         */
        private boolean previewing;

        private CameraHolder() {
            new MyShutterCallback();
            new MyRawCallback();
            new MyJpegCallback();
        }

        public Camera.Parameters getParameters() {
            if (camera != null) {
                parameters = camera.getParameters();
                return parameters;
            }
            return null;
        }

        public Camera getCamera() {
            return camera;
        }

        public class MyShutterCallback implements Camera.ShutterCallback {
            @Override
            public void onShutter() {
                Log.i("YanZi", "myShutterCallback:onShutter...");
            }

        }

        public class MyRawCallback implements Camera.PictureCallback {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.i("YanZi", "myRawCallback:onPictureTaken...");
            }
        }

        /**
         * Decodes the JPEG and stops preview while the bitmap is handled. It then rotates the
         * bitmap 90 degrees, saves it and restarts preview. Preview restarts even when data is
         * null.
         */
        public class MyJpegCallback implements Camera.PictureCallback {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.i("YanZi", "myJpegCallback:onPictureTaken...");
                Bitmap b = null;
                if (null != data) {
                    // data是字节数据，将其解析成位图
                    b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    MyAc.this.camera.stopPreview();
                    previewing = false;
                }
                // 图片需要旋转90度后再保存
                if (b != null) {
                    Bitmap rotaBitmap = BitmapRotator.rotate(b, 90.0f);
                    ImageSaver.saveBitmap(rotaBitmap);
                }
                MyAc.this.camera.startPreview();
                previewing = true;
            }
        }
    }

    /**
     * Global on-screen rectangle of guideView, filled once after layout and copied into
     * guideRectF.
     */
    private Rect guideRect;
    private TextView faceTipView;
    private FaceView faceView;
    /**
     * Frame extracted by upload; recycled in onDestroy.
     */
    private Bitmap thumbnail;
    private String frameBase64;
    private FaceHandler cameraHandler = null;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private CameraHolder cameraHelper;
    private FaceDetectListener faceDetectListener = null;
    /**
     * Starts empty and is filled by the post in initViews. FaceHandler passes this same instance
     * to FaceView on every face message.
     */
    private RectF guideRectF = new RectF();
    /**
     * These dialog fields are reassigned by each buildResultLayout call, so they always point at
     * the most recently built dialog content.
     */
    private LinearLayout resultLayout;
    private AlertDialog dialog;
    private LinearLayout uploadLayout;
    private ProgressBar uploadProgressBar;
    private TextView statusText;
    private Handler mainHandler;
    /**
     * The shortest accepted recording, in seconds, compared with the chronometer reading in the
     * stop handler.
     */
    private int minDuration = 5;
    private Timer blinkTimer;
    /**
     * Created on the main thread, so it receives blinkTimer's messages there and may change
     * recordDot. what 0 flips the dot, and with the 300 ms schedule that gives 300 ms on, 300 ms
     * off.
     */
    private Handler blinkHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                case 0:
                    Log.i("@@@@","@@@#####");
                    if (recordDot.getVisibility()==View.VISIBLE)
                        recordDot.setVisibility(View.INVISIBLE);
                    else
                        recordDot.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    @SuppressLint("WrongConstant")
    private RelativeLayout buildResultLayout() {
        // Builds the content for dialog's window. A centred uploadLayout holds a spinner and a
        // status line, and a centred resultLayout offers retake, playback and upload between thin
        // dividers. Both panels start GONE, and callers choose which one to show.
        RelativeLayout root = new RelativeLayout(this);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(relativeLayoutParams);
        root.setBackgroundColor(Color.TRANSPARENT);
        // 上传结果展示
        uploadLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams uploadLayoutLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        uploadLayoutLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        uploadLayout.setLayoutParams(uploadLayoutLp);
        uploadLayout.setOrientation(LinearLayout.VERTICAL);
        uploadLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(uploadLayout);

        uploadProgressBar = new ProgressBar(this);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        uploadProgressBar.setLayoutParams(pbLp);
        uploadLayout.addView(uploadProgressBar);

        statusText = new TextView(this);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusText.setText("视频上传中...");
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(screenWidth/60);
        statusText.setLayoutParams(statusLp);
        uploadLayout.addView(statusText);
        uploadLayout.setVisibility(View.GONE);
        // 录制结果操作
        resultLayout = new LinearLayout(this);
        // resultLayout reuses uploadLayout's params, so both panels centre on the same spot.
        resultLayout.setLayoutParams(uploadLayoutLp);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        resultLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(resultLayout);

        TextView retakeView = new TextView(this);
        LinearLayout.LayoutParams retakeLp = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 8);
        retakeView.setText("重录");
        retakeView.setTextColor(Color.BLACK);
        retakeView.setGravity(Gravity.CENTER);
        retakeView.setTextSize(screenWidth / 60);
        retakeView.setLayoutParams(retakeLp);
        resultLayout.addView(retakeView);
        retakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retake only closes the dialog; the camera screen stays, ready for another start.
                resultLayout.setVisibility(View.INVISIBLE);
                dialog.dismiss();
            }
        });

        View sv = new View(this);
        // A divider two pixels high and half the screen width wide, shared by both separators.
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(screenWidth / 2, 2);
        sv.setLayoutParams(svLp);
        sv.setBackgroundColor(Color.parseColor("#d1d1d1"));
        resultLayout.addView(sv);

        TextView playbackView = new TextView(this);
        LinearLayout.LayoutParams playbackLp = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 8);
        playbackView.setText("回放");
        playbackView.setTextColor(Color.BLACK);
        playbackView.setTextSize(screenWidth / 60);
        playbackView.setGravity(Gravity.CENTER);
        playbackView.setLayoutParams(playbackLp);
        resultLayout.addView(playbackView);
        playbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //回放视频，跳转到播放页面
                //回放页面不需要获取frameBase64了
                Intent intent = new Intent();
                //用Bundle携带非系统数据数据
                Bundle bundle = new Bundle();
                bundle.putString("fileCode", fileCode);
                bundle.putString("userId", userId);
                // Opens MyReviewActivity without finishing this screen. Here the path travels
                // under the key video_path, and the reading text is not passed.
                bundle.putString("video_path", videoPath);
                bundle.putString("fname", videoFileName);
                bundle.putString("bCode", bCode);
                bundle.putString("area", area);
                bundle.putString("agentName", agentName);
                bundle.putString("agentPhone", agentPhone);
                bundle.putString("company", company);
                //将Bundle对象assign给Intent
                intent.putExtras(bundle);
                intent.setClass(MyAc.this, MyReviewActivity.class);
                startActivity(intent);
            }
        });

        View cv = new View(this);
        cv.setLayoutParams(svLp);
        cv.setBackgroundColor(Color.parseColor("#d1d1d1"));
        resultLayout.addView(cv);

        TextView uploadView = new TextView(this);
        uploadView.setText("上传");
        uploadView.setGravity(Gravity.CENTER);
        uploadView.setTextColor(Color.BLACK);
        uploadView.setTextSize(screenWidth / 60);
        uploadView.setLayoutParams(playbackLp);
        resultLayout.addView(uploadView);
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the options for the progress panel, then starts the upload, whose callback
                // fills statusText and closes the dialog.
                resultLayout.setVisibility(View.GONE);
                uploadLayout.setVisibility(View.VISIBLE);
                // 视频 & 图像上传
                upload();
            }
        });
        resultLayout.setVisibility(View.GONE);
        // A fresh parser again, because the ones used for the buttons have already been consumed.
        XmlPullParser selector = openSelectorXml(this);
        try {
            Drawable sd = Drawable.createFromXml(getResources(), selector);
            resultLayout.setBackground(sd);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Main-thread handler for face work. what 1 shows the tip and restarts face detection; it is
     * sent 100 ms after onCreate and 1.5 s after a camera switch. what 0 takes faces from obj and
     * hands them to FaceView together with the guide rectangle, the tip view and the current
     * facing. Other codes are ignored.
     */
    private class FaceHandler extends android.os.Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.i("^^^^^^^^^^","%"+msg.what);
            switch (msg.what) {
                case 0:
                    Log.i("^^^^^^^^^^","22222");
                    // obj must hold a Camera.Face[]; any other object makes this cast throw.
                    Camera.Face[] faces = (Camera.Face[]) msg.obj;
                    faceView.setGuideRect(guideRectF);
                    faceView.setTip(faceTipView);
                    faceView.setFaces(faces, cameraFacing);
                    break;
                case 1:
                    Log.i("^^^^^^^^^^","11111");
                    faceTipView.setVisibility(View.VISIBLE);
                    // Camera.startFaceDetection throws a RuntimeException when preview is not
                    // running or detection cannot start. The catch keeps the handler running and
                    // only gives FaceView the tip view.
                    try{
                        startFaceDetection();
                    }catch (Exception e){
                        Log.i("^^^^^^^^^^","33333333333");
                        faceView.setTip(faceTipView);

                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
