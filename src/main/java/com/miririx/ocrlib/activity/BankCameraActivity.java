/*
 * Runs a camera screen that feeds preview frames to a bank-card recognizer and returns the
 * recognized card as an activity result. onCreate opens the camera on a helper thread that it
 * joins at once, then sizes the SurfaceView; the surface callbacks attach the preview and start a
 * chain of handler messages. The handler is the hub: message 206 asks the CameraManager for focus
 * and a frame, a byte array arriving in message 200 goes to OcrManager, and message 201 collects
 * the BankCardInfo, sets result 200 and finishes. Messages 203 to 205 end the activity with a
 * toast, and the cancel button returns result 998.
 */
package com.miririx.ocrlib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.miririx.ocrlib.R;
import com.miririx.ocrlib.view.BankViewfinderView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.yunmai.cc.bank.card.controler.CameraManager;
import com.yunmai.cc.bank.card.controler.OcrManager;
import com.yunmai.cc.bank.card.vo.BankCardInfo;

public class BankCameraActivity extends Activity implements SurfaceHolder.Callback {
    private CameraManager cameraManager;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private BankViewfinderView viewfinderView;

    private OcrManager ocrManager;
    /**
     * viewfinderRect and cropRect are computed once, on the first message 200, and reused for
     * every later frame.
     */
    private Rect viewfinderRect;
    private Rect cropRect;
    private Button cancelButton;
    private Button flashButton;
    /**
     * Stays true until the first 206 after a surface change; surfaceDestroyed sets it back, so the
     * next start focuses again and restarts the 202 loop.
     */
    private boolean firstFocus = true;
    /**
     * Written by cameraThread and read in onCreate after join, and join orders that write before
     * the read.
     */
    private boolean cameraFailed = false;
    /**
     * The thread only opens the camera, and onCreate joins it at once, so the UI thread still
     * waits for openCamera; the thread is used once and then dropped.
     */
    private Thread cameraThread = new Thread(new Runnable() {

        @Override
        public void run() {
            try {
                cameraManager.openCamera();
            } catch (Exception e) {
                e.printStackTrace();
                cameraFailed = true;
            }

        }
    });
    private boolean flashOn = false;
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.bt_cancel) {
                // Cancel finishes with result code 998 and no intent data, distinct from the 200
                // used on success.
                setResult(998);
                finish();
            } else if (id == R.id.bt_flash) {
                // The icon and flashOn change only when the CameraManager call returns true, so a
                // toggle that fails leaves both as they were.
                if (flashOn) {
                    if (cameraManager.closeFlashlight()) {
                        flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_on_s));
                        flashOn = false;
                    }
                } else {
                    if (cameraManager.openFlashlight()) {
                        flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_off_s));
                        flashOn = true;
                    }
                }
            }
            // The tracking call runs for every click, including the cancel that has already called
            // finish.
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    // Built on the first frame only; every later frame skips this block.
                    if (ocrManager == null) {
                        ocrManager = new OcrManager(handler,
                                BankCameraActivity.this);
                        try {
                            viewfinderRect = cameraManager.getViewfinder(viewfinderView.getFinder());
                        } catch (Exception e) {
                        }

                        // Example: a viewfinder from left 100 to right 600 and top 200 to bottom
                        // 400 has width 500, giving left 100+100=200, right 600-100=500 and bottom
                        // 200+200*0.6=320, with top set equal to bottom, so the crop spans the
                        // middle 60% horizontally at a single row 60% of the way down.
                        cropRect = new Rect();
                        cropRect.left = (int) ((viewfinderRect.right - viewfinderRect.left) * 0.2f + viewfinderRect.left);
                        cropRect.right = viewfinderRect.right - (int) ((viewfinderRect.right - viewfinderRect.left) * 0.2f);
                        cropRect.bottom = (int) (viewfinderRect.top + (viewfinderRect.bottom - viewfinderRect.top) * 0.6);
                        cropRect.top = cropRect.bottom;
                    }

                    byte[] data = (byte[]) msg.obj;
                    // A frame with data schedules the next 206 after 50 ms, which keeps the
                    // capture loop running; an empty or null frame resets the overlay line, shows
                    // a toast and retries after 500 ms.
                    if (data != null && data.length > 0) {
                        ocrManager.recognBC(data,
                                cameraManager.getPreviewWidth(),
                                cameraManager.getPreviewHeight(),
                                viewfinderRect, cropRect);
                        handler.sendEmptyMessageDelayed(206, 50);
                    } else {
                        viewfinderView.setLineRect(0);
                        Toast.makeText(getBaseContext(), "相机出现问题，请重启手机！", Toast.LENGTH_SHORT)
                                .show();
                        handler.sendEmptyMessageDelayed(206, 500);
                    }

                    break;
                case 208:
                    Toast.makeText(getBaseContext(), "请确认银行卡号对齐横线且没有反光、背景对比度清晰", Toast.LENGTH_LONG).show();
                    break;
                case 201:
                    // Pending capture messages are dropped before reading the result, so no
                    // further frame is requested while the activity finishes; the 202 focus loop
                    // is left for onDestroy to remove.
                    handler.removeMessages(200);
                    handler.removeMessages(206);
                    BankCardInfo result = ocrManager.getResult("/sdcard/abankcardtest.jpg");
                    Intent intent = new Intent();
                    // The card info goes back under the extra key bankcardinfo with result code
                    // 200.
                    intent.putExtra("bankcardinfo", result);
                    setResult(200, intent);
                    finish();
                    break;
                case 202:
                    cameraManager.autoFoucs();
                    // Re-posts itself, so autofocus repeats every 2 s until the surface or the
                    // activity goes.
                    handler.sendEmptyMessageDelayed(202, 2000);
                    break;
                case 203:
                    Toast.makeText(getBaseContext(), "引擎过期，请尽快更新！",
                            Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 204:
                    // obj may be null; the toast then shows 0 after the text.
                    int veri = 0;
                    if (msg.obj != null)
                        veri = (Integer) msg.obj;
                    Toast.makeText(getBaseContext(), "授权失败！" + veri,
                            Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 205:
                    Toast.makeText(getBaseContext(), "引擎初始化失败！",
                            Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case 206:
                    // The first 206 only focuses, then schedules a capture 500 ms later and starts
                    // the 2 s focus loop at 1.5 s; each later 206 calls
                    // autoFocusAndPreviewCallback instead.
                    if (firstFocus) { // 自动聚焦
                        cameraManager.autoFoucs();
                        firstFocus = false;
                        handler.sendEmptyMessageDelayed(206, 500);
                        handler.sendEmptyMessageDelayed(202, 1500);
                    } else {
                        cameraManager.autoFocusAndPreviewCallback();
                    }
                    break;
                case 207:
                    // Message 207 must carry an Integer height for the overlay line.
                    int height = (Integer) msg.obj;
                    viewfinderView.setLineRect(height);
                    break;
                default:
                    // Any other code re-initialises the display, schedules a capture in 500 ms and
                    // toasts the code number.
                    cameraManager.initDisplay();
                    handler.sendEmptyMessageDelayed(206, 500);
                    Toast.makeText(getBaseContext(), "<>" + msg.what,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bankcamera);
        bindViews();

        // CameraManager is given the activity's handler, the same one that processes the message
        // codes below.
        cameraManager = new CameraManager(getBaseContext(), handler);

        // start followed by join runs openCamera to completion before onCreate continues; an
        // interrupted join is treated like a failed open.
        this.cameraThread.start();
        try {
            this.cameraThread.join();
            this.cameraThread = null;
        } catch (Exception e) {
            e.printStackTrace();
            cameraFailed = true;
        }
        if (cameraFailed) {
            Toast.makeText(getBaseContext(), "照相机未启动！", Toast.LENGTH_SHORT).show();
            finish();
        }

        // configurePreview sizes the surface and registers this activity as its callback, which is
        // what leads to surfaceChanged and the first 206.
        configurePreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the capture chain and the focus loop before the camera and engine are released.
        handler.removeMessages(200);
        handler.removeMessages(206);
        handler.removeMessages(202);
        releaseResources();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        if (holder.getSurface() == null) {
            Log.d("cc_smart", "holder.getSurface() == null");
            return;
        }
        Log.v("cc_smart", "surfaceChanged. w=" + width + ". h=" + height);

        this.surfaceHolder = holder;
        // The display is attached before initDisplay, and the first 206 is delayed 500 ms after
        // both.
        cameraManager.setPreviewDisplay(surfaceHolder);
        cameraManager.initDisplay();
        handler.sendEmptyMessageDelayed(206, 500);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("cc_smart", "surfaceCreated");
        // The camera is opened here only when cameraOpened reports false, as after
        // surfaceDestroyed closed it; the first open happens in onCreate.
        if (!cameraManager.cameraOpened()) {
            cameraManager.openCamera();
            configurePreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("cc_smart", "surfaceDestroyed");
        // Focus and capture stop with the camera; the next surfaceChanged starts them again with a
        // first focus, which also restarts the focus loop.
        handler.removeMessages(200);
        handler.removeMessages(202);
        handler.removeMessages(206);
        firstFocus = true;
        cameraManager.closeCamera();
        surfaceHolder = null;
    }

    private void configurePreview() {
        // Flash is forced off before the preview size is chosen.
        cameraManager.setCameraFlashModel(Parameters.FLASH_MODE_OFF);
        cameraManager.setPreviewSize();
        int pWidth = cameraManager.getPreviewWidth();
        int pHeight = cameraManager.getPreviewHeight();
        int tempWidth = 0;
        int tempHeight = 0;
        int wWidth = 0;
        int wHeight = 0;
        // A zero preview dimension is treated as a camera failure, and the activity finishes
        // without sizing the surface.
        if (pWidth == 0 || pHeight == 0) {
            Toast.makeText(getBaseContext(), "照相机未启动！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wWidth = wm.getDefaultDisplay().getWidth();
        wHeight = wm.getDefaultDisplay().getHeight();

        // On that one device model the window height is replaced with 800.
        if (Build.MANUFACTURER.equals("Lenovo") && Build.MODEL.equals("IdeaTabS2110AH")) {
            wHeight = 800;
        }

        Log.d("cc_smart", pWidth + "<--------W----getPreviewWidth-----H------->" + pHeight);
        Log.d("cc_smart", wWidth + "<--------W----WindowManager-----H------->" + wHeight);

        tempWidth = pWidth;
        tempHeight = pHeight;
        int surfaceWidth = pWidth;
        int surfaceHeight = pHeight;

        // scale the preview size in 1% steps to the largest size that fits the window
        float percent = 100;
        // Example, growing: a 640x480 preview in a 1280x720 window rises 1% at a time; at 149% it
        // is 953x715, still inside, and at 150% 960x720 is not strictly inside, so 953x715 is
        // kept.
        if (wWidth > pWidth && wHeight > pHeight) {

            while (wWidth > tempWidth && wHeight > tempHeight) {
                percent++;
                tempWidth = (int) (percent * pWidth / 100.0);
                tempHeight = (int) (percent * pHeight / 100.0);

                if (wWidth > tempWidth && wHeight > tempHeight) {
                    surfaceWidth = tempWidth;
                    surfaceHeight = tempHeight;
                }
            }
            Log.d("cc_smart", "<------11--wWidth > pWidth && wHeight > pHeight------>");
        } else {

            // Example, shrinking: a 1920x1080 preview in a 1280x720 window drops 1% at a time
            // until both sides fit, reaching 1267x712 at 66%. This branch is also taken when only
            // one side exceeds the window; if neither side is larger the loop does not run and
            // 100% is kept.
            while (wWidth < tempWidth || wHeight < tempHeight) {
                percent--;
                Log.d("cc_smart", "---xx2----->" + (percent / 100.0));
                tempWidth = (int) (percent * pWidth / 100.0);
                tempHeight = (int) (percent * pHeight / 100.0);
            }
            surfaceWidth = tempWidth;
            surfaceHeight = tempHeight;
            Log.d("cc_smart", "<-----22---tempWidth > wWidth || tempHeidht > wHeight------>");
        }

        Log.d("cc_smart", surfaceWidth + "<--------W----setParameters-----H------->" + surfaceHeight);
        ViewGroup.LayoutParams mParams;
        mParams = surfaceView.getLayoutParams();
        mParams.width = surfaceWidth;
        mParams.height = surfaceHeight;

        // The buffer size and the layout size get the same scaled dimensions, so the preview's
        // aspect ratio holds up to integer truncation.
        surfaceView.getHolder().setFixedSize(surfaceWidth, surfaceHeight);
        surfaceView.setLayoutParams(mParams);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The viewfinder receives the final surface size together with the handler.
        viewfinderView.setPatternSize(surfaceWidth, surfaceHeight, handler);

    }

    private void bindViews() {
        surfaceView = findViewById(R.id.camera_sv);
        viewfinderView = findViewById(R.id.camera_finderView);
        cancelButton = findViewById(R.id.bt_cancel);
        flashButton = findViewById(R.id.bt_flash);
        // Both buttons share one listener, which branches on the view id.
        flashButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

    }

    private void releaseResources() {
        // Errors from closeCamera are swallowed so the engine below is still closed.
        if (cameraManager != null) {
            try {
                cameraManager.closeCamera();
            } catch (Exception e) {
            }
        }
        // ocrManager exists only once a message 200 has arrived; otherwise there is no engine to
        // close.
        if (ocrManager != null) {
            ocrManager.closeEngine();
        }
    }
}
