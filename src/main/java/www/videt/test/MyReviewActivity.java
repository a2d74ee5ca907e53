/*
 * Plays back a locally recorded video for review and lets the user either go back to re-record or
 * upload it. onCreate builds the whole screen in code from the intent extras: a video area where a
 * SurfaceView sits under a cover frame and floating play and pause icons, and a row of re-record,
 * replay and upload buttons. One MediaPlayer serves all playback; playVideo resets and prepares it
 * on every start, and playState and savedPosition are shared between the click handlers, the pause
 * paths and the surface callback. uploadVideo checks the file, hands a cover frame to
 * ImageUploader and posts the video with the extras as JSON, and UploadCallback reports the
 * outcome in a dialog and as an "upload.result.code" broadcast.
 */
package www.videt.test;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import www.videt.test.utils.ImageUploader;

public class MyReviewActivity extends AppCompatActivity implements OnVideoSizeChangedListener {

	private SurfaceView surfaceView;
	private MediaPlayer mediaPlayer;
	private DisplayMetrics dm;
	private int screenWidth, screenHeight;
	private LinearLayout layout;
	/**
	 * Playback position in milliseconds, written on every pause path and read when resuming with
	 * seekTo.
	 */
	private int savedPosition;
	private Button playbackButtonInit;
	private ImageView coverView, playIcon, pauseIcon;

	/**
	 * The empty defaults hold only when the intent has no extras at all; a key missing from the
	 * extras makes its field null. fname names the file looked up in the cache directory for
	 * upload, while localPath is what gets played and framed.
	 */
	private String fileCode = "", fname, localPath, userId = "", bCode = "", area = "", agentName = "", agentPhone = "", company = "";

	/**
	 * -1 means never started, 0 means playVideo started playback, 1 means the completion listener
	 * saw the end; the surface tap handler chooses its branch from this.
	 */
	private int playState = -1;

	/**
	 * Kept so the same extras can be forwarded unchanged to MyAc on back and re-record.
	 */
	private Bundle extras;
	/**
	 * Last code read from the server; "10001" keeps this screen open after the result dialog
	 * closes.
	 */
	private String resultCode = "";
	/**
	 * Holds the cover frame from onCreate until uploadVideo replaces it; onDestroy recycles
	 * whichever frame it holds last.
	 */
	private Bitmap bitmap;

	/**
	 * Dialog views are rebuilt by createUploadView on each upload and written to by
	 * UploadCallback.
	 */
	private AlertDialog dialog;
	private LinearLayout dialogLayout;
	private ProgressBar progress;
	private TextView text;
	/**
	 * Created at the end of onCreate on the main thread, so the delayed dialog dismissals run on
	 * the UI thread.
	 */
	private Handler handler;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which runs only once every view
		// is built.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

		extras = getIntent().getExtras();
		if (extras != null){
			fileCode = extras.getString("fileCode");
			userId = extras.getString("userId");
			fname = extras.getString("fname");
			localPath = extras.getString("localPath");
			bCode = extras.getString("bCode");
			area = extras.getString("area");
			agentName = extras.getString("agentName");
			agentPhone = extras.getString("agentPhone");
			company = extras.getString("company");
		}

		// Sizes below are fractions of the screen width; with 1080 px the back button is 216 by
		// 135 px, its left margin 72 px and its text size 18.
		dm = this.getResources().getDisplayMetrics();// 获取分辨率
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		layout = new LinearLayout(this);
		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(lp0);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.TRANSPARENT);

		Button backButton = new Button(this);
		LinearLayout.LayoutParams lpp0 = new LinearLayout.LayoutParams(screenWidth/5, screenWidth/8);
		lpp0.setMargins(screenWidth/15, 0, 0, 0);
		backButton.setText("返回");
		backButton.setTextColor(Color.BLACK);
		backButton.setGravity(Gravity.CENTER);
		backButton.setTextSize(screenWidth/60);
		backButton.setLayoutParams(lpp0);
		// INVISIBLE still takes its space in the vertical layout, so the video area starts below
		// an empty button-sized gap.
		backButton.setVisibility(View.INVISIBLE);
		layout.addView(backButton);
		backButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View view) {
				// Finishing after starting MyAc keeps this screen off the back stack.
				Intent myIntent = new Intent();
				myIntent.putExtras(extras);
				myIntent.setClass(view.getContext(), MyAc.class);
				MyReviewActivity.this.startActivity(myIntent);
				MyReviewActivity.this.finish();
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});

		mediaPlayer = new MediaPlayer();
		// Setting playState to 1 makes the next tap on the video restart from the beginning
		// through playVideo instead of seeking.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				playIcon.setVisibility(View.VISIBLE);
				playState = 1;
			}
		});
		

		/** Surface视频区域 */
		RelativeLayout l2 = new RelativeLayout(this);
		// The video area takes two thirds of the screen height, e.g. 1560 px on a 2340 px screen.
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, screenHeight * 2 / 3);//视频播放区域高度
		lp2.setMargins(0, screenWidth/20, 0, 0);
		l2.setLayoutParams(lp2);
		layout.addView(l2);

		surfaceView = new SurfaceView(this);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp1.setMargins(screenWidth/15, 0, screenWidth/15, 0);
		surfaceView.setLayoutParams(lp1);
		l2.addView(surfaceView);

		// Button row below the video: re-record at the start, replay centred, upload at the end.
		RelativeLayout l3 = new RelativeLayout(this);
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp3.setMargins(0, screenWidth/15, 0, 0);
		l3.setLayoutParams(lp3);
		layout.addView(l3);

		Button backButtonInit = new Button(this);
		RelativeLayout.LayoutParams lppp0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lppp0.addRule(RelativeLayout.ALIGN_PARENT_START);
		backButtonInit.setText("重录");
		backButtonInit.setTextColor(Color.BLACK);
		backButtonInit.setGravity(Gravity.CENTER);
		backButtonInit.setTextSize(screenWidth/60);
		backButtonInit.setLayoutParams(lppp0);
		// The margin is set on the same params object after it is attached, so it still applies
		// when the button is laid out.
		lppp0.setMargins(screenWidth/15, 0, 0, 0);
		// Each button opens its own parser because a parser is read through once by createFromXml;
		// it is closed once the drawable is built.
		XmlPullParser parser = openButtonXml(this);
		try {
			backButtonInit.setBackground(Drawable.createFromXml(getResources(), parser));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		((XmlResourceParser) parser).close();
		l3.addView(backButtonInit);
		backButtonInit.setOnClickListener(new Button.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View view) {
				Intent myIntent = new Intent();
				myIntent.putExtras(extras);
				myIntent.setClass(view.getContext(), MyAc.class);
				MyReviewActivity.this.startActivity(myIntent);
				MyReviewActivity.this.finish();
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});

		playbackButtonInit = new Button(this);
		RelativeLayout.LayoutParams lpp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		playbackButtonInit.setText("回放");
		playbackButtonInit.setTextColor(Color.BLACK);
		playbackButtonInit.setTextSize(screenWidth/60);
		playbackButtonInit.setGravity(Gravity.CENTER);
		playbackButtonInit.setLayoutParams(lpp1);
		// Same asset background as the re-record button, from a fresh parser.
		XmlPullParser parser1 = openButtonXml(this);
		try {
			Drawable drawable = Drawable.createFromXml(getResources(), parser1);
			playbackButtonInit.setBackground(drawable);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		((XmlResourceParser) parser1).close();
		l3.addView(playbackButtonInit);

		Button upload = new Button(this);
		RelativeLayout.LayoutParams lppp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lppp1.addRule(RelativeLayout.ALIGN_PARENT_END);
		lppp1.setMargins(0, 0, screenWidth/15, 0);
		upload.setText("上传审核");
		upload.setGravity(Gravity.CENTER);
		upload.setTextColor(Color.BLACK);
		upload.setTextSize(screenWidth/60);
		upload.setLayoutParams(lppp1);
		// Same asset background again, from a fresh parser.
		XmlPullParser parser2 = openButtonXml(this);
		try {
			upload.setBackground(Drawable.createFromXml(getResources(), parser2));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		((XmlResourceParser) parser2).close();
		l3.addView(upload);
		upload.setOnClickListener(new Button.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View view) {
				uploadVideo();
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});

		// 保持屏幕常亮
		surfaceView.getHolder().setKeepScreenOn(true);
		// 设置Surface生命周期回调
		surfaceView.getHolder().addCallback(surfaceCallback);


		/** 底层封面 */
		coverView = new ImageView(this);
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp5.setMargins(screenWidth/15, 0, screenWidth/15, 0);
		coverView.setLayoutParams(lp5);
		// Added after the SurfaceView so it draws on top and hides the surface until a play path
		// hides it.
		l2.addView(coverView);

		/** 播放按钮,这个是浮出来的，在视频上面 */
		playIcon = new ImageView(this);
		// Shared by both icons, so play and pause are the same size and centred in the video area.
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(screenWidth/10, screenWidth/10);
		lp4.addRule(RelativeLayout.CENTER_IN_PARENT);
		playIcon.setLayoutParams(lp4);
		try {
			InputStream is = this.getResources().getAssets().open("player.png");
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			playIcon.setImageBitmap(bm);
			playIcon.setScaleType(ScaleType.FIT_XY);//让图片充满imageview
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Icons are added after the cover so they float above both the cover and the video.
		l2.addView(playIcon);

		/** 暂停，这个也是浮出来的，显示在播放的时候暂停 */
		pauseIcon = new ImageView(this);
		pauseIcon.setLayoutParams(lp4);

		try {
			InputStream is = this.getResources().getAssets()
					.open("pause.png");
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			pauseIcon.setImageBitmap(bm);
			pauseIcon.setScaleType(ScaleType.FIT_XY);
		} catch (IOException e) {
			e.printStackTrace();
		}

		pauseIcon.setVisibility(View.INVISIBLE); // 一开始先隐藏
		l2.addView(pauseIcon);

		setContentView(layout);


		// 点击视频区域暂停或播放
		surfaceView.setOnClickListener(new Button.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View view) {
				// Tap on the video: playing pauses and saves the position; finished or never
				// started restarts from zero through playVideo; otherwise it was paused, so it
				// resumes from savedPosition.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					savedPosition = mediaPlayer.getCurrentPosition();
					playIcon.setVisibility(View.GONE);
					pauseIcon.setVisibility(View.VISIBLE);
				} else if(playState == 1){
					coverView.setVisibility(View.GONE);
					playState = 0;
					playIcon.setVisibility(View.GONE);
					pauseIcon.setVisibility(View.GONE);
					playVideo();
				} else if(playState == -1){
					coverView.setVisibility(View.GONE);
					playIcon.setVisibility(View.GONE);
					pauseIcon.setVisibility(View.GONE);
					playVideo();
				} else {
					mediaPlayer.seekTo(savedPosition);
					mediaPlayer.start();
					pauseIcon.setVisibility(View.GONE);
					playIcon.setVisibility(View.GONE);
				}
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});

		// 大播放按钮
		playIcon.setOnClickListener(new Button.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View view) {
				// Always restarts from the beginning through playVideo, never resumes.
				coverView.setVisibility(View.GONE);
				playVideo();
				playIcon.setVisibility(View.GONE);
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});

		// 暂停按钮，点击继续播放
		pauseIcon.setOnClickListener(new Button.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View view) {
				// Resumes only when stopped or paused, so a tap during playback does nothing.
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.seekTo(savedPosition);
					mediaPlayer.start();
					pauseIcon.setVisibility(View.GONE);
				}
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});

		// 回放按钮
		playbackButtonInit.setOnClickListener(new Button.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View view) {
				// Replay restarts from zero even mid-playback, since playVideo resets the player.
				coverView.setVisibility(View.INVISIBLE);
				playIcon.setVisibility(View.GONE);
				pauseIcon.setVisibility(View.GONE);
				playVideo();
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});

		/** 取得视频图片 */
		bitmap = extractFrame(localPath);
		coverView.setScaleType(ScaleType.FIT_XY);
		coverView.setImageBitmap(bitmap);

		handler = new Handler();
	}

	/** 按钮一：壹，继续播放 */
	public void goOn(View v) {
		mediaPlayer.seekTo(savedPosition);
		mediaPlayer.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing frees the player's native resources; nulling it keeps a later call from
		// reusing a released player.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(bitmap != null) bitmap.recycle();
		// Drops any pending dialog dismissal so it cannot run after the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	/** 按钮二：贰，暂停播放 */
	public void pause(View v) {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			savedPosition = mediaPlayer.getCurrentPosition();
		}
	}

	/** 按钮三：叁，开始播放 */
	public void start(View v) {
		playVideo();
	}

	/** 按钮四：肆，停止播放 */
	public void stop(View v) {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	/** 设置返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like re-record: open MyAc with the same extras and close this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtras(extras);
			intent.setClass(MyReviewActivity.this, MyAc.class);
			MyReviewActivity.this.startActivity(intent);
			MyReviewActivity.this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}


	/** Surface生命周期回调 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stops rather than pauses; the saved position survives, and any later playVideo
			// resets the player anyway.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				savedPosition = mediaPlayer.getCurrentPosition();
				mediaPlayer.stop();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		// 如果正在播放，则暂停。
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			savedPosition = mediaPlayer.getCurrentPosition();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** 视频尺寸变化回调 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {

		// Guards the divisions by width and height below.
		if (width == 0 || height == 0) {
			Log.e("@@@", "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}

		// 横向长视频
		if (mediaPlayer.getVideoWidth() > mediaPlayer.getVideoHeight()) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			//竖向高视频
		} else if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int sw = metric.widthPixels;
		int sh = metric.heightPixels;

		if (width > height) // 视频宽大于高，两边留白
		{
			// Example: video 1920x1080 on a 2340x1080 display gives nh = 1080*1920/1080 = 1920 and
			// a = (2340-1920)/2 = 210 px on each side.
			int nh = sh * width / height;
			int a = (sw - nh) / 2;// 两边预留像素
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(a, 0, a, 0);
			surfaceView.setLayoutParams(lp);
		}

		else { // 视频高不小于宽，上下留白
			// Example: video 1080x1920 on a 1080x2340 display gives nw = 1080*1920/1080 = 1920 and
			// a = (2340-1920)/2 = 210 px above and below.
			int nw = sw * height / width;
			int a = (sh - nw) / 2;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, a, 0, a);
			surfaceView.setLayoutParams(lp);
		}
	}

	/** 播放指定路径的视频 */
	public void playVideo() {
		try {
			// reset returns the player to its idle state, the only state where setDataSource is
			// allowed, so this works whether it was playing, paused, stopped or finished.
			mediaPlayer.reset(); // 重置为初始状态
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDisplay(surfaceView.getHolder());

			mediaPlayer.setDataSource(localPath); // 输入视频路径，也可以是http://路径

			// prepare is synchronous and blocks the UI thread until the file is ready to play.
			mediaPlayer.prepare();
			mediaPlayer.start();
			playState = 0;

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "路径错误", Toast.LENGTH_SHORT).show();
		}

	}

	public void uploadVideo() {

		// Canonical paths resolve any "../" in fname, so a name that climbs out of the cache
		// directory fails the check like a missing file.
		File cacheDir = getCacheDir();
		File file = new File(cacheDir, fname);
		if (!isInsideDir(cacheDir, file) || !file.exists()) {
			Toast.makeText(getApplicationContext(), "文件不存在，请修改文件路径", Toast.LENGTH_SHORT).show();
			return;
		}

		//取图封面
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		// OPTION_CLOSEST takes the frame nearest the requested time rather than the nearest key
		// frame; the time is in microseconds.
		media.setDataSource(localPath);
		bitmap = media.getFrameAtTime(750*1000, MediaMetadataRetriever.OPTION_CLOSEST);//取得第0.75秒的画面
		try {
			media.release();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// An empty string is passed when no frame could be taken.
		String image = bitmap == null ? "" : encodeBitmap(bitmap);

		ImageUploader upload = new ImageUploader(this);
		upload.upload(image);

		Map<String, String> params;
		params = new HashMap<>();
		params.put("processID", "aia.fileAdminService.videoFileUpload");
		//content
		JSONObject entity = new JSONObject();
		JSONObject content = new JSONObject();
		try {
			entity.put("fileCode", fileCode);
			entity.put("userId", userId);
			entity.put("bCode", bCode);
			entity.put("area", area);
			entity.put("agentName", agentName);
			entity.put("agentPhone", agentPhone);
			entity.put("company", company);
			content.put("entity", entity);
			params.put("content",content.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dialog = new AlertDialog.Builder(MyReviewActivity.this).create();
		// Not cancelable, so only the delayed dismiss in UploadCallback closes it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// show runs first so the dialog has built its window; setContentView then replaces that
		// content with the progress view.
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Must run before the request starts, because it creates the progress and text views the
		// callback writes to.
		View view = createUploadView();
		window.setContentView(view);

		// Multipart POST with the cached file under the form field "uploadFile", plus processID
		// and content as form fields.
		OkHttpUtils.post()
				.addFile("uploadFile", fname, file)
				.url(ImageUploader.getUploadUrl())
				.params(params)
				.build()
				.execute(new MyReviewActivity.UploadCallback());

	}

	//上传视频回调
	public class UploadCallback extends StringCallback {

		/**
		 * Network failure: broadcasts -20000, shows a retry message and closes the dialog after 2
		 * seconds without finishing the activity.
		 */
		@Override
		public void onError(Call call, Exception e, int id) {
			Intent intent = new Intent("upload.result.code");
			intent.putExtra("resultCode", "-20000");
			MyReviewActivity.this.sendBroadcast(intent);
			progress.setVisibility(View.GONE);
			text.setText("请检查网络或稍后再试！");

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			}, 2000);
		}

		/**
		 * Unwraps content, then result, e.g.
		 * {"content":{"result":{"code":"10001","message":"ok"}}} shows "ok", broadcasts "10001"
		 * and keeps the screen open.
		 */
		@Override
		public void onResponse(String response, int id) {
			progress.setVisibility(View.GONE);

			if (response != null && !"".equals(response)){
				try {
					JSONObject json = new JSONObject(response);
					JSONObject json0 = json;
					if (json.has("content")){
						json0 = json.optJSONObject("content");
					} else {
						progress.setVisibility(View.GONE);
						text.setText("服务器出错！");
						Intent intent = new Intent("upload.result.code");
						intent.putExtra("resultCode", "-20001");
						MyReviewActivity.this.sendBroadcast(intent);
					}
					if (json0 != null && json0.has("result")){
						// optJSONObject gives null when result is not an object, which the null
						// checks below absorb.
						json0 = json0.optJSONObject("result");
					}
					if (json0 != null && json0.has("message")){
						text.setText(json0.optString("message"));
					}
					if (json0 != null && json0.has("code")){
						// optString never returns null, so the equals call in the delayed runnable
						// is always on a non-null string.
						resultCode = json0.optString("code");
						//通过广播发送上传结果
						Intent intent = new Intent("upload.result.code");
						intent.putExtra("resultCode", json0.optString("code"));
						MyReviewActivity.this.sendBroadcast(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					text.setText("服务器出错！");
					Intent intent = new Intent("upload.result.code");
					intent.putExtra("resultCode", "-20001");
					MyReviewActivity.this.sendBroadcast(intent);
				}
			} else {
				progress.setVisibility(View.GONE);
				text.setText("服务器出错！");
				Intent intent = new Intent("upload.result.code");
				intent.putExtra("resultCode", "-20001");
				MyReviewActivity.this.sendBroadcast(intent);
			}
			Log.e("MyReviewActivity", "onResponse：complete");
			Log.e("MyReviewActivity", "onResponse：complete"+response);

			// After 2 seconds the dialog closes; any code other than "10001", including the
			// initial "" when no code arrived, finishes the activity.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					if (!resultCode.equals("10001"))
						MyReviewActivity.this.finish();
				}
			}, 2000);

		}

		@Override
		public void inProgress(float progress, long total, int id) {

		}

		/**
		 * onBefore and onAfter bracket the request by setting the activity title.
		 */
		@Override
		public void onBefore(Request request, int id) {
			setTitle("loading...");
		}

		@Override
		public void onAfter(int id) {
			setTitle("Sample-okHttp");
		}
	}

	//自定义dialogView
	@SuppressLint("WrongConstant")
	private RelativeLayout createUploadView() {
		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		relativeLayout.setBackgroundColor(Color.TRANSPARENT);

		dialogLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
		lp10.addRule(RelativeLayout.CENTER_IN_PARENT);
		dialogLayout.setLayoutParams(lp10);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		relativeLayout.addView(dialogLayout);

		progress = new ProgressBar(this);
		LinearLayout.LayoutParams lp11 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progress.setLayoutParams(lp11);
		dialogLayout.addView(progress);


		text = new TextView(this);
		LinearLayout.LayoutParams lp12 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		text.setText("视频上传中...");
		text.setTextColor(Color.WHITE);
		text.setTextSize(screenWidth/60);
		text.setLayoutParams(lp12);
		dialogLayout.addView(text);

		return relativeLayout;
	}

	/**
	 * 获取视频文件截图
	 *
	 * @param path 视频文件的路径
	 */
	public Bitmap extractFrame(String path) {
		Bitmap b = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			b = retriever.getFrameAtTime();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (RuntimeException | IOException e) {
				e.printStackTrace();
			}
		}
		return b;

	}

	/**
	 * JPEG at quality 90, then Base64 with DEFAULT flags, which inserts line breaks into the
	 * output.
	 */
	public String encodeBitmap(Bitmap bitmap){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		byte[] b = bos.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}

	/**
	 * The separator suffix stops prefix matches on sibling directories: base "/data/cache" gives
	 * prefix "/data/cache/", so "/data/cache2/a.mp4" is rejected. Any IOException from resolving
	 * paths counts as outside.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens the compiled XML asset used as button background; returns null if it cannot be opened.
	 */
	private XmlPullParser openButtonXml(Context context){
		AssetManager assetManager = context.getAssets();
		XmlResourceParser xmlResourceParser = null;
		try {
			xmlResourceParser = assetManager.openXmlResourceParser("assets/bg_btn.xml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return xmlResourceParser;
	}
}
