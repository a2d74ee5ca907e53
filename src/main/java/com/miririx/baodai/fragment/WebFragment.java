/*
 * Hosts a bridge-enabled WebView and exposes native features to the loaded page through named
 * bridge handlers registered in initData. Many handlers store the page's CallBackFunction in a
 * field and then launch an activity or a permission request. onActivityResult later matches the
 * request code and answers through that stored field, so each field only serves the most recent
 * call of its handler. The identity check chains checkIdCard, liveness, submitNciicCompare, video
 * recording and uploadResult, with fields such as idCardName carrying data between the steps.
 * clearWebCache rebuilds everything by calling initListener and then initData again.
 */
package com.miririx.baodai.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.blankj.utilcode.util.SPUtils;
import com.miririx.baodai.AppConfig;
import com.miririx.baodai.BDApplication;
import com.miririx.baodai.activity.FingerprintActivity;
import com.miririx.baodai.activity.LockActivity;
import com.miririx.baodai.activity.OcrActivity;
import com.miririx.baodai.activity.VideoListActivity;
import com.miririx.baodai.activity.WaterCameraActivity;
import com.miririx.baodai.activity.WebActivity;
import com.miririx.baodai.activity.WebActivity1;
import com.miririx.baodai.api.ApiClient;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.base.BaseFragment;
import com.miririx.baodai.download.DownloadHelper;
import com.miririx.baodai.entity.CheckIdCardEntity;
import com.miririx.baodai.entity.ImgEntity;
import com.miririx.baodai.entity.LockToLoginEntity;
import com.miririx.baodai.entity.NciicCompareEntity;
import com.miririx.baodai.entity.OcrDataEntity;
import com.miririx.baodai.entity.PhotoEntity;
import com.miririx.baodai.entity.UserInfoEntity;
import com.miririx.baodai.model.WxAuthResponse;
import com.miririx.baodai.helper.SpStore;
import com.miririx.baodai.util.AppInfoHelper;
import com.miririx.baodai.util.BitmapUtil;
import com.miririx.baodai.util.CacheUtil;
import com.miririx.baodai.util.CipherUtils;
import com.miririx.baodai.util.ScreenshotWatcher;
import com.miririx.baodai.util.NameEncoder;
import com.miririx.baodai.util.NotificationHelper;
import com.miririx.baodai.util.ResultReporter;
import com.miririx.baodai.util.ShareHelper;
import com.miririx.baodai.util.UriPathUtil;
import com.miririx.baodai.util.WechatLauncher;
import com.miririx.commonlib.callback.ResultCallback;
import com.miririx.commonlib.util.LogUtils;
import com.miririx.commonlib.util.ToastUtils2;
import com.miririx.commonlib.widget.CommonDialog;
import com.miririx.ocrlib.activity.BankCameraActivity;
import com.igexin.sdk.PushManager;
import com.megvii.livenesslib.LivenessActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.yunmai.cc.bank.card.vo.BankCardInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import newtouch.jsbridge.BridgeHandler;
import newtouch.jsbridge.BridgeWebView;
import newtouch.jsbridge.BridgeWebViewClient;
import newtouch.jsbridge.CallBackFunction;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import www.ccic.baodai.ui.utils.LiveUtils;
import www.videt.test.MyAc;
import www.videt.test.WordsRequester;
import www.videt.test.utils.ImageUploader;

/**
 * Implements ApiClient.PathCallback so the sharePDF handler can register this fragment and get the
 * saved file path back in onSaved.
 */
public class WebFragment extends BaseFragment implements ApiClient.PathCallback {

    /**
     * These views are used throughout this class but never assigned in it, so they must already be
     * bound when initListener or any click method runs.
     */
    Button mBtnBack;
    Button mBtnRefresh;
    ImageView mImgBarBack;
    ImageView mImgBarForward;
    ImageView mImgNavicationBack;
    LinearLayout mLayoutBar;
    LinearLayout mLayoutError;
    ProgressBar mProgressBar;
    FrameLayout mWebContainer;
    BridgeWebView mWebView;
    /**
     * Identity-check data copied from the faceImageCatch payload and from server replies.
     * xpImageData holds the Base64 liveness environment photo that submitNciicCompare sends.
     */
    private String webUrl, certificationStep, orgCode, idCardName, idCardNo, areaName, agencyCode, agentPhone, xpImageData;
    /**
     * Non-null exactly while the recording-result receiver is registered. openVideoAgent registers
     * it at most once, and uploadResult and onDestroy unregister it.
     */
    private BroadcastReceiver resultReceiver;
    /**
     * Built the first time the word list arrives and reused afterwards. Later openVideoAgent calls
     * skip the network request and restart the activity with the extras captured that first time.
     */
    private Intent videoAgentIntent;
    private ImageUploader imageUploader;
    private ApiClient apiService;
    /**
     * Pending WebView upload callbacks; openFileChooser sets the single-URI one and
     * onShowFileChooser sets the array one. Each must receive exactly one value, with null meaning
     * nothing was chosen. The value is sent from onActivityResult, resetFileCallbacks or the
     * cancel button of the upload dialog.
     */
    private ValueCallback<Uri> legacyFileCallback = null;
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Region codes start empty. They keep their last value when a later faceImageCatch payload
     * omits them, so stale codes can reach submitNciicCompare.
     */
    private String areaComCode = "", provinceComCode = "", cityComCode = "", xianComCode = "";
    /**
     * Set by the ocrCamera handler. A gallery pick goes through OcrActivity cropping only when
     * ocrType is "2" and isNewOcr is "1".
     */
    private String ocrType = "1", isNewOcr = "0";
    /**
     * Only the file name (current milliseconds plus ".jpg") is stored. It survives fragment
     * recreation through onSaveInstanceState, so the capture result can rebuild the path in the
     * external storage root.
     */
    private String photoFileName;
    private File photoFile;
    /**
     * Created on first use by playSound and reused for every later sound.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * The record-or-upload dialog; a new request cancels any earlier instance before building a
     * fresh one.
     */
    private Dialog fileChooserDialog;
    private String specialFlag = "";
    /**
     * Replaced on each initData run; onDestroy stops it.
     */
    private ScreenshotWatcher screenshotWatcher;

    public void clickBarBack(){
        if (mWebView.canGoBack()){
            mWebView.goBack();
        }
    }

    public void clickBarForward(){
        if (mWebView.canGoForward()){
            mWebView.goForward();
        }
    }

    public void clickErrorBack(){
        getActivity().finish();
    }

    /**
     * Reloads the URL that BridgeWebClient.onReceivedError stored on the refresh button's tag
     * after hiding the error layout.
     */
    public void clickErrorRefresh(){
        mLayoutError.setVisibility(View.GONE);
        mWebView.loadUrl((String) mBtnRefresh.getTag());
    }

    public void clickNavigationBack(){
        getActivity().finish();
    }

    @Override
    public int getLayoutId() {
        return 2131492925;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Dispatches on the request code each launcher used. Most branches answer the page through the
     * callback field saved by the matching bridge handler. Only the code 12 branch returns early.
     * Every other path, including unknown codes, ends in the super call. An unlisted code that
     * comes back RESULT_CANCELED also releases any pending file chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is LockActivity started by switchLock. The returned status string is wrapped as
        // {"signStatus": value} and sent through lockCallback.
        if (requestCode == 1000) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                String signStatus = data.getStringExtra("signStatus");
                JSONObject json = new JSONObject();
                try {
                    json.put("signStatus", signStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtils.debug("手势设置", signStatus);
                lockCallback.onCallBack(json.toString());
            }
        } else if (requestCode == 1004) {
            // 1004 is the bank-card camera started through requestCameraAndOpen. This branch uses
            // its own result codes: 200 carries the recognised card and 201 means the image was
            // too poor to read.
            if (200 == resultCode) {
                if (data != null) {
                    BankCardInfo result = (BankCardInfo) data.getSerializableExtra("bankcardinfo");
                    JSONObject json = new JSONObject();
                    try {
                        json.put("num", result.getNum());
                        LogUtils.debug("识别卡号", result.getNum());
                        bankCallback.onCallBack(json.toString());
                    } catch (JSONException e) {
                        ToastUtils2.show("识别失败，请重试");
                        e.printStackTrace();
                    }

                } else {
                    ToastUtils2.show("识别失败，请重试");
                }
            } else if (201 == resultCode) {
                ToastUtils2.show("图片对比度低或背景复杂，请重拍!");
            }
        } else if (requestCode == 2001) {
            // 2001 is a camera shot from showAvatarDialog. The file is rebuilt from photoFileName
            // because that name, unlike photoFile, is restored if the fragment was recreated while
            // the camera was open.
            if (resultCode == Activity.RESULT_OK) {
                photoFile = new File(Environment.getExternalStorageDirectory().getPath(), photoFileName);
                try {
                    processImage(photoFile.getCanonicalPath());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils2.show("拍照失败");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtils2.show("拍照取消");
            }
        } else if (requestCode == 2003) {
            if (resultCode == Activity.RESULT_OK) {
                photoFile = new File(Environment.getExternalStorageDirectory().getPath(), photoFileName);
                try {
                    int degree = BitmapUtil.readPictureDegree(photoFile.getCanonicalPath());
                    submitPhoto(BitmapUtil.bitmapToBase64(BitmapUtil.rotateBitmap(BitmapUtil.decodeScaledBitmap(photoFile.getCanonicalPath(), 480), degree)));
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils2.show("拍照失败");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtils2.show("拍照取消");
            }
        } else if (requestCode == 2002) {// 相册
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A successful pick without a data URI stops here with a toast and never
                    // reaches the page.
                    Uri imageUri = data.getData();
                    if (imageUri == null) {
                        ToastUtils2.show("图片选择失败");
                        return;
                    }
                    String[] proj = {MediaStore.Images.Media.DATA};
                    // Resolves the content URI to a file path through the MediaStore DATA column.
                    // If the provider has no such column, getColumnIndexOrThrow throws and the
                    // catch shows the failure toast.
                    Cursor actualimagecursor = getActivity().managedQuery(imageUri, proj, null, null, null);
                    int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    actualimagecursor.moveToFirst();
                    String img_path = actualimagecursor.getString(actual_image_column_index);
                    // New-style OCR first opens OcrActivity for cropping, and its result returns
                    // under 1006. Every other pick is encoded right away according to avatarType.
                    if ("2".equals(ocrType) && "1".equals(isNewOcr)) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), OcrActivity.class);
                        intent.putExtra("path", img_path);
                        startActivityForResult(intent, 1006);
                    } else {
                        processImage(img_path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils2.show("选择图片失败");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                ToastUtils2.show("选择图片取消");
            }
        } else if (requestCode == 3311) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Bundle bundle = data.getExtras();
                    String result = bundle.getString("result");
                    JSONObject json = new JSONObject(result);
                    int rescode = json.getInt("resultcode");
                    playSoundForResult(rescode);
                    if (json.getString("result").equals(getResources().getString(2131689718))) {
                        bundle.getString("delta");
                        // On success, the environment image bytes from the "images" map are
                        // decoded, compressed and Base64-encoded. An empty encoding counts as
                        // failure, so no comparison is submitted.
                        Map images = (Map) bundle.getSerializable("images");
                        byte[] environmentalPicture = (byte[]) images.get("image_env");
                        Bitmap bmp_env = BitmapFactory.decodeByteArray(environmentalPicture, 0, environmentalPicture.length);
                        String encode = BitmapUtil.bitmapToBase64(BitmapUtil.compressBitmap(bmp_env));
                        if (TextUtils.isEmpty(encode)) {
                            ToastUtils2.show("识别失败，请重试");
                            ResultReporter.reportLiveness(false);
                            return;
                        }
                        xpImageData = encode;
                        ResultReporter.reportLiveness(true);
                        // Continues the identity chain. The comparison request, if it succeeds,
                        // goes on to video recording.
                        submitNciicCompare();
                    } else {
                        ToastUtils2.show("识别失败，请重试");
                        ResultReporter.reportLiveness(false);
                    }
                } catch (Exception e) {
                    ToastUtils2.show("识别失败，请重试");
                }
            }
        } else if (requestCode == 1002) {
            try {
                String liveImageResult = data.getStringExtra(LiveUtils.LIVE_IMAGE);
                if (liveImageResult.equals(LiveUtils.LIVE_IMAGE_TRUE)) {
                    String encode = LiveUtils.IMAGE_BASE_64;
                    // The stored Base64 string is decoded and encoded again. An empty re-encoding
                    // stops without calling the page, and a missing faceRecognizedCallback drops
                    // the image silently.
                    if (encode.length() >= 1) {
                        String imageBase64 = BitmapUtil.bitmapToBase64(BitmapUtil.base64ToBitmap(encode));
                        if (TextUtils.isEmpty(imageBase64)) {
                            ToastUtils2.show("识别失败，请重试");
                            return;
                        }
                        if (faceRecognizedCallback != null) {
                            faceRecognizedCallback.onCallBack(new JSONObject().put("image", imageBase64).toString());
                        }
                    } else {
                        ToastUtils2.show("识别失败，请重试");
                    }
                }
            } catch (Exception e) {
                ToastUtils2.show("识别失败，请重试");
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String ocrImage = BitmapUtil.bitmapToBase64(BitmapUtil.toBitmap(OcrDataEntity.getInstance().getData()));
                    if (ocrCallback != null) {
                        ocrCallback.onCallBack(new JSONObject().put("ocrimage", ocrImage).toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils2.show("上传失败，请重试");
                }
            }
        } else if (requestCode == 1005) {
            if (resultCode == 1000) {
                fingerprintCallback.onCallBack("{\"code\" :1, \"message\" : \"成功\" }");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                fingerprintCallback.onCallBack("{\"code\" :0, \"message\" : \"取消\" }");
            } else {
                fingerprintCallback.onCallBack("{\"code\" :0, \"message\" : \"失败\" }");
            }
        } else if (requestCode == 2341) {
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            if (result != null) {
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(new Uri[]{result});
                } else if (legacyFileCallback != null) {
                    legacyFileCallback.onReceiveValue(result);
                }
            } else {
                Toast.makeText(getActivity(), "取消摄像", Toast.LENGTH_SHORT).show();
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                } else if (legacyFileCallback != null) {
                    legacyFileCallback.onReceiveValue(null);
                }
            }
            fileChooserCallback = null;
            legacyFileCallback = null;
        } else if (requestCode == 1006) {
            try {
                if (data != null) {
                    processImage(data.getStringExtra("ocrPath"));
                } else {
                    Toast.makeText(getActivity(), "取消裁剪", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 12) {
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            if (result != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (fileChooserCallback != null) {
                        Uri uri;
                        String url = data.getDataString();
                        String tem = UriPathUtil.getPath(getContext(), result);
                        if (!TextUtils.isEmpty(tem)) {
                            url = "file:///" + tem;
                            uri = Uri.parse(url);
                        } else {
                            uri = result;
                        }
                        fileChooserCallback.onReceiveValue(new Uri[]{uri});
                        fileChooserCallback = null;
                    }
                } else {
                    if (legacyFileCallback != null) {
                        Uri uri;
                        String tem = UriPathUtil.getPath(getContext(), result);
                        if (!TextUtils.isEmpty(tem)) {
                            uri = Uri.parse("file:///" + tem);
                        } else {
                            uri = result;
                        }
                        legacyFileCallback.onReceiveValue(uri);
                        legacyFileCallback = null;
                    }
                }
            }
            // Answers null to any callback still set, for example after a cancel or when the
            // callback type did not match the platform branch. The return then skips the super
            // call.
            resetFileCallbacks();
            return;
        } else if (resultCode == Activity.RESULT_CANCELED) {
            resetFileCallbacks();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Detaches the WebView from its parent before destroying it. The try keeps a failure there
     * from skipping the watcher stop and receiver unregistration that follow.
     */
    @Override
    public void onDestroy() {
        if (mWebView != null) {
            try {
                mWebView.removeAllViews();
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                mWebView.setTag(null);
                mWebView.clearHistory();
                mWebView.destroy();
                mWebView = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        screenshotWatcher.stop();
        unregisterResultReceiver();
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        // Pairs with the registration done by the WeChatLogin handler.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Called by ApiClient after the sharePDF download. The progress bar is always hidden, but an
     * empty path shares nothing.
     */
    @Override
    public void onSaved(String path) {
        mProgressBar.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(path)) {
            ShareHelper.sharePdf(getActivity(), path);
        }
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN, after WeChatLogin registered this
     * fragment with EventBus. The response fields go to the page as JSON through the stored login
     * callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WxAuthResponse response) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errCode", response.getErrCode());
            jsonObject.put("state", response.getState());
            jsonObject.put("code", response.getCode());
            jsonObject.put("lang", response.getLang());
            jsonObject.put("country", response.getCountry());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        wechatLoginCallback.onCallBack(jsonObject.toString());
    }

    /**
     * Only photoFileName is saved. The "cameName" key must match the one read back in
     * onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameName", photoFileName);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            photoFileName = savedInstanceState.getString("cameName");
        }
    }

    /**
     * Shown when the page opens a file input. Back and outside touches are disabled, so the user
     * must choose record, upload or cancel, and cancel answers null to whichever callback is
     * pending.
     */
    private void showUploadChoiceDialog() {
        if (fileChooserDialog != null) {
            fileChooserDialog.cancel();
            fileChooserDialog = null;
        }
        String[] uploadTypes = new String[]{"录制视频", "上传文件"};
        fileChooserDialog = new AlertDialog.Builder(getActivity())
                .setTitle("文件上传").setSingleChoiceItems(uploadTypes, -1,
                        new DialogInterface.OnClickListener() {
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 records a video after a permission check and returns
                                // under 2341; item 1 opens the system chooser and returns under
                                // 12.
                                if (which == 0) {
                                    requestMediaPermission();
                                    dialog.dismiss();
                                } else if (which == 1) {
                                    pickFile();
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (legacyFileCallback != null) {
                            legacyFileCallback.onReceiveValue(null);
                        } else if (fileChooserCallback != null) {
                            fileChooserCallback.onReceiveValue(null);
                        }
                        dialog.dismiss();
                    }
                }).create();
        fileChooserDialog.setCanceledOnTouchOutside(false);
        fileChooserDialog.setCancelable(false);
        fileChooserDialog.show();
    }

    /**
     * Used by faceRecognized, checkIdCard and showConfirmDialog. A successful result under 3311
     * always goes on to submitNciicCompare, whichever of them started it.
     */
    private void startLiveness() {
        Intent intent = new Intent(getActivity(), LivenessActivity.class);
        startActivityForResult(intent, 3311);
    }

    private void takePhoto() {
        photoFileName = System.currentTimeMillis() + ".jpg";
        photoFile = new File(Environment.getExternalStorageDirectory().getPath(), photoFileName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.miririx.baodai.fileprovider", photoFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        startActivityForResult(intent, 2003);
    }

    /**
     * Starts the recording activity with a bundle of agent data. The result receiver is registered
     * first so the outcome broadcast is caught. The first call fetches the word list for file code
     * "001" asynchronously. An empty agencyCode in the stored user info ends the flow with no
     * message.
     */
    private void openVideoAgent() {
        if (imageUploader == null) {
            imageUploader = new ImageUploader(getActivity());
        }
        if (resultReceiver == null) {
            registerResultReceiver();
        }
        if (videoAgentIntent == null) {
            UserInfoEntity infoEntity = SpStore.getUserInfo();
            agentPhone = infoEntity.getMobile();
            agencyCode = infoEntity.getAgencyCode();
            if (TextUtils.isEmpty(agencyCode)) {
                return;
            }
            // The intent is cached only after words arrive, so a null list, an error or a failure
            // leaves it null and the next call asks again.
            new WordsRequester().request(new WordsRequester.Callback() {
                @Override
                public void onWords(String wordList) {
                    if (wordList != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("words", wordList);
                        bundle.putString("fileCode", "001");
                        bundle.putString("userId", "");
                        bundle.putString("bCode", agencyCode);
                        bundle.putString("area", "");
                        bundle.putString("agentName", idCardName);
                        bundle.putString("agentPhone", agentPhone);
                        bundle.putString("company", orgCode);
                        videoAgentIntent = new Intent(getActivity(), MyAc.class);
                        videoAgentIntent.putExtras(bundle);
                        getActivity().startActivity(videoAgentIntent);
                    } else {
                        ToastUtils2.show("网络链接错误");
                    }
                }

                @Override
                public void onError() {
                    ToastUtils2.show("网络链接错误");
                }

                @Override
                public void onFailure() {
                    ToastUtils2.show("网络链接错误");
                }
            }, "001");
        } else {
            getActivity().startActivity(videoAgentIntent);
        }
    }

    /**
     * The null check makes repeated calls harmless, which matters because uploadResult and
     * onDestroy can both reach it.
     */
    private void unregisterResultReceiver() {
        if (resultReceiver != null) {
            getActivity().unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    /**
     * Clears cookies and the shareData folder in external storage, then posts the WebView work
     * with runOnUiThread, since WebView methods must run on the UI thread. There the clients are
     * dropped, JavaScript is disabled, the cache and the two WebView databases are deleted, and
     * initListener plus initData restore settings and clients, reload the page and register the
     * handlers again.
     */
    private void clearWebCache() {
        CookieSyncManager.createInstance(BDApplication.getInstance());
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        CacheUtil.deleteRecursive(Environment.getExternalStorageDirectory().toString() + File.separator + "shareData");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setWebChromeClient(null);
                mWebView.setWebViewClient(null);
                mWebView.getSettings().setJavaScriptEnabled(false); //禁用JavaScript
                mWebView.clearCache(true);
                BDApplication.getInstance().deleteDatabase("webviewCache.db");
                BDApplication.getInstance().deleteDatabase("webview.db");
                initListener();
                initData();
            }
        });
    }

    /**
     * Answers null so the page learns nothing was picked, then clears each field so no second
     * answer can be sent.
     */
    private void resetFileCallbacks() {
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
        if (legacyFileCallback != null) {
            legacyFileCallback.onReceiveValue(null);
            legacyFileCallback = null;
        }
    }

    /**
     * Sends the identity data and the liveness photo for comparison. Names go through NameEncoder,
     * while codes and the ID number are sent as they are. On success, an orgCode in the reply
     * replaces the page's value before video recording starts. On failure, the server message is
     * shown and the chain stops.
     */
    private void submitNciicCompare() {
        ((BaseActivity) getActivity()).showDefaultLoading();
        NciicCompareEntity entity = new NciicCompareEntity();
        entity.setAreaName(NameEncoder.encode(areaName));
        entity.setIdCardName(NameEncoder.encode(idCardName));
        entity.setAreaComCode(areaComCode);
        entity.setCityComCode(cityComCode);
        entity.setIdCardNo(idCardNo);
        entity.setProvinceComCode(provinceComCode);
        entity.setXianComCode(xianComCode);
        entity.setXp(xpImageData);
        ApiClient.getInstance().nciicCompare(entity, new ResultCallback() {
            @Override
            public void onFailure(String code, String msg) {
                ((BaseActivity) getActivity()).hideLoading();
                showErrorDialog(msg);
            }

            @Override
            public void onSuccess(String body) {
                ((BaseActivity) getActivity()).hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.has("orgCode")) {
                        orgCode = jsonObject.getString("orgCode");
                    }
                    openVideoAgent();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Camera, storage and audio permissions are all required before a video can be recorded for an
     * upload.
     */
    private void requestMediaPermission() {
        com.yanzhenjie.permission.Request request = com.yanzhenjie.permission.AndPermission.with(getActivity());
        request.permission(new String[]{Manifest.permission.CAMERA,

                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest
                        .permission.READ_EXTERNAL_STORAGE}
        );
        // The same local code is checked in onFailed, so only denials of this request show the
        // explanation.
        final int requestCode = 2339;
        request.requestCode(requestCode);

        request.callback(new com.yanzhenjie.permission.PermissionListener() {
            @Override
            public void onSucceed(int i, @NonNull List<String> list) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);// 调用android的摄像头
                // A quality value of 1 asks the camera app for its high-quality setting.
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intent, 2341);
            }

            @Override
            public void onFailed(int i, @NonNull List<String> list) {
                if (i == requestCode) {
                    CommonDialog.Builder builder = new CommonDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    builder.setMessage("实名认证需要调用您的摄像头和录音，请到设置里面添加对应的权限");
                    builder.setPositiveButton("确定", null);
                    builder.create().show();
                }
            }
        });
        request.start();

    }

    /**
     * Listens for the "upload.result.code" broadcast from the recording flow. "10000" uploads "1"
     * and is reported as success; any other code uploads "2" and is reported with that code. A
     * broadcast without the string is ignored.
     */
    private void registerResultReceiver() {
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String resultCode = intent.getExtras().getString("resultCode");
                if (resultCode != null) {
                    if (resultCode.equals("10000")) {
                        uploadResult("1");
                        ResultReporter.reportDoubleRecord("", true);
                    } else {
                        uploadResult("2");
                        ResultReporter.reportDoubleRecord(resultCode, false);
                    }
                }
            }
        };
        getActivity().registerReceiver(resultReceiver, new IntentFilter("upload.result.code"));
    }

    /**
     * Wraps an openable, any-type content request in a system chooser; the choice returns under
     * request 12.
     */
    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        startActivityForResult(chooserIntent, 12);
    }

    /**
     * Shown after setAvatar gets camera and storage permission. Camera shots return under 2001 and
     * gallery picks under 2002, and both end in processImage with the avatarType the page sent.
     */
    private void showAvatarDialog() {
        if (avatarDialog != null) {
            avatarDialog.cancel();
            avatarDialog = null;
        }
        String[] updates = new String[]{"拍照", "选择本地图片"};
        avatarDialog = new AlertDialog.Builder(getActivity()).setTitle("上传照片")
                .setSingleChoiceItems(updates, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    takePhotoForResult(2001);
                                    dialog.dismiss();
                                } else if (which == 1) {
                                    pickImage(2002);
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }


    /**
     * Triggered by the screenshot watcher; asks the page to show its feedback prompt and ignores
     * the reply.
     */
    public void showFeedbackToast() {
        mWebView.callHandler("showFeedbackToast", "", new CallBackFunction() {

            @Override
            public void onCallBack(String data) {

            }
        });
    }

    private void showErrorDialog(String msg) {
        showConfirmDialog(msg, "", "确认");
    }

    /**
     * Uploads the offline ID photo. On success, the server's msg is only shown as a toast, while
     * the page always receives {"data" :2} through faceCallback and the certification is reported
     * as failed. On failure, only the message is shown.
     */
    private void submitPhoto(String photo) {
        ((BaseActivity) getActivity()).showDefaultLoading();
        PhotoEntity entity = new PhotoEntity();
        entity.setXp(photo);
        ApiClient.getInstance().updateIdCardImg(entity, new ResultCallback() {
            @Override
            public void onFailure(String code, String msg) {
                ((BaseActivity) getActivity()).hideLoading();
                ToastUtils2.show(msg);
            }

            @Override
            public void onSuccess(String body) {
                ((BaseActivity) getActivity()).hideLoading();
                try {
                    ToastUtils2.show(new JSONObject(body).getString("msg"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                faceCallback.onCallBack("{\"data\" :2 }");
                ResultReporter.reportCertification("活体失败，拍照进入线下", false);
            }
        });
    }


    /**
     * Reads the page URL from the arguments, configures the WebView and its clients, and loads the
     * page. A current-milliseconds value is appended so each load has a new URL, for example
     * page?a=1 becomes page?a=1&<millis> and page becomes page?<millis>.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void initListener() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            webUrl = getArguments().getString("web_url");
            getArguments().getString("web_type");
        }
        BarUtils.getStatusBarHeight();

        // Offline, cached copies are used even when stale so the page can still open without a
        // network.
        if (NetworkUtils.isConnected()) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheMaxSize(80 * 1024 * 1024);
        String appCacheDir = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCacheDir);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setTextZoom(100);
        StringBuilder userAgent = new StringBuilder(mWebView.getSettings().getUserAgentString());
        userAgent.append(";").append("application_ccicAndroid");
        mWebView.getSettings().setUserAgentString(userAgent.toString());
        // BridgeWebClient defers to BridgeWebViewClient for every URL it does not hand to another
        // app.
        mWebView.setWebViewClient(new BridgeWebClient(mWebView));
        mWebView.setWebChromeClient(new FileChooserChromeClient());
        // Enables the analytics library's tracking of this WebView.
        SensorsDataAPI.sharedInstance().showUpX5WebView(mWebView);
        if (webUrl != null) {
            StringBuilder urlBuilder = new StringBuilder(webUrl);
            if (webUrl.contains("?")) {
                urlBuilder.append("&");
                urlBuilder.append(System.currentTimeMillis());
            } else {
                urlBuilder.append("?");
                urlBuilder.append(System.currentTimeMillis());
            }
            LogUtils.debug("WebFragment", "当前加载的地址:" + urlBuilder.toString());
            mWebView.loadUrl(urlBuilder.toString());
        }
        // Downloads are not fetched here; the URL is handed to any app that can view it, and a
        // toast shows when none can.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils2.show("下载异常");
                }
            }
        });
    }

    /**
     * Each callback holds the page's reply channel from the latest call of its handler. A newer
     * call replaces the older one, and the older one is never answered.
     */
    private CallBackFunction lockCallback;
    private CallBackFunction wechatLoginCallback;
    private CallBackFunction bankCallback;
    CallBackFunction avatarCallback;
    private CallBackFunction faceRecognizedCallback;
    CallBackFunction ocrCallback;
    private CallBackFunction fingerprintCallback;
    /**
     * Shared with PickerPermissionCallback, which cancels and replaces it the same way
     * showAvatarDialog does.
     */
    Dialog avatarDialog;
    /**
     * Selects the processImage branch, "1" to "5". It is set by setAvatar and forced to "5" by the
     * OCR gallery option. Any other value produces no reply.
     */
    String avatarType = "1";
    /**
     * How many history entries the next back press rewinds, set by goBackView; 0 or 1 means a
     * single step.
     */
    private int pageCount = 0;
    /**
     * The special flags are set only by handleSpecialFlag. Only guideFlag is ever cleared again,
     * by handleBackPress.
     */
    private boolean loginFlag = false;
    private boolean preciseSkipFlag = false;
    private boolean guideFlag = false;
    private CallBackFunction faceCallback;

    /**
     * Asks the server which identity step applies to the name and ID number from faceImageCatch.
     * "1" starts liveness, "2" goes straight to video recording, and "3" shows the server message
     * with a take-photo button. A reply missing msg or step, or with any other step, ends
     * silently.
     */
    public void checkIdCard() {
        ((BaseActivity) getActivity()).showDefaultLoading();
        CheckIdCardEntity entity = new CheckIdCardEntity();
        entity.setIdCardName(NameEncoder.encode(idCardName));
        entity.setIdCardNo(idCardNo);
        ApiClient.getInstance().checkCertificationStep(entity, new ResultCallback() {
            @Override
            public void onFailure(String code, String msg) {
                ((BaseActivity) getActivity()).hideLoading();
                showErrorDialog(msg);
            }

            @Override
            public void onSuccess(String body) {
                ((BaseActivity) getActivity()).hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    if (jsonObject.has("msg") && jsonObject.has("step")) {
                        String step = jsonObject.getString("step");
                        if (!step.isEmpty()) {
                            if ("1".equals(step)) {
                                startLiveness();
                            } else if ("2".equals(step)) {
                                openVideoAgent();
                            } else if ("3".equals(step)) {
                                showConfirmDialog(jsonObject.getString("msg"), step, "去拍照");
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the page to refresh its messages; the reply is ignored.
     */
    public void refreshMessage() {
        mWebView.callHandler("refreshMsg", "", new CallBackFunction() {

            @Override
            public void onCallBack(String data) {

            }
        });
    }

    /**
     * Decodes, rotates by the angle readPictureDegree reports and Base64-encodes the picture in
     * the form avatarType asks for. For example, type "2" sends a 300x300 "avatar" and also a copy
     * decoded with the 480 limit to recognizePhoto, which adds "police" before replying. Types 1,
     * 4 and 5 reply at once, and type 3 replies only with the recognised image.
     */
    private void processImage(String path) throws JSONException {
        int degree = BitmapUtil.readPictureDegree(path);
        JSONObject jsonObject = new JSONObject();
        if ("1".equals(avatarType)) {
            Bitmap newBitmap = ImageUtils.compressByScale(BitmapFactory.decodeFile(path), 300, 300, true);
            jsonObject.put("avatar", BitmapUtil.bitmapToBase64(BitmapUtil.rotateBitmap(newBitmap, degree)));
            callAvatarCallback(jsonObject);
        } else if ("2".equals(avatarType)) {
            Bitmap newBitmap = ImageUtils.compressByScale(BitmapFactory.decodeFile(path), 300, 300, true);
            jsonObject.put("avatar", BitmapUtil.bitmapToBase64(BitmapUtil.rotateBitmap(newBitmap, degree)));
            Bitmap police = BitmapUtil.rotateBitmap(BitmapUtil.decodeScaledBitmap(path, 480), degree);
            String imgStr = BitmapUtil.bitmapToBase64(police);
            recognizePhoto(imgStr, jsonObject);
        } else if ("3".equals(avatarType)) {
            Bitmap police = BitmapUtil.rotateBitmap(BitmapUtil.decodeScaledBitmap(path, 480), degree);
            String imgStr = BitmapUtil.bitmapToBase64(police);
            recognizePhoto(imgStr, jsonObject);
        } else if ("4".equals(avatarType)) {
            // Type 4 sends a copy decoded with the 1280 limit under "origin" instead of the
            // 300x300 avatar.
            Bitmap police = BitmapUtil.rotateBitmap(BitmapUtil.decodeOriginBitmap(path, 1280), degree);
            jsonObject.put("origin", BitmapUtil.bitmapToBase64(police));
            callAvatarCallback(jsonObject);
        } else if ("5".equals(avatarType)) {
            // Type 5, set by the OCR gallery option, sends the whole decoded picture unscaled
            // under "ocrimage".
            jsonObject.put("ocrimage", BitmapUtil.bitmapToBase64(BitmapUtil.rotateBitmap(BitmapUtil.decodeBitmap(path), degree)));
            callAvatarCallback(jsonObject);
        }
    }


    /**
     * Sends the device IMEI to the page and then registers every bridge handler the page may call.
     * Handlers that answer later store their callback in a field that onActivityResult or a
     * network callback uses. The screenshot watcher is started last.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void initData() {
        String imei;
        try {
            imei = PhoneUtils.getIMEI();
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the IMEI cannot be read, an empty string is sent so webViewInit still fires.
            imei = "";
        }
        mWebView.callHandler("webViewInit", imei, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });

        // Stores the current milliseconds under "TIME" in the default SPUtils store; no reply is
        // sent.
        mWebView.registerHandler("RecordLoginTime", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                long currentTime = System.currentTimeMillis();
                SPUtils.getInstance().put("TIME", currentTime);
            }
        });

        mWebView.registerHandler("clearCache", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                clearWebCache();
            }
        });

        mWebView.registerHandler("goToPushSetting", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                NotificationHelper.openSettings(getContext());
            }
        });

        // Replies {"type" :1} when the app's notifications are enabled and {"type" :0} otherwise.
        mWebView.registerHandler("ifOpenNotification", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                boolean isOpen = NotificationHelper.isEnabled(getContext());
                callback.onCallBack("{\"type\" :" + (isOpen ? "1" : "0") + "}");
            }
        });

        // Opens the URL in a new WebActivity. An optional "data" string is saved as a key/val pair
        // first, and a data value of exactly "NOTCOMPRESS" selects WebActivity1 instead. A payload
        // without "url" throws before the intent is built, so the activity opens with an empty
        // URL.
        mWebView.registerHandler("openWebView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                String url = "";
                String type = "0";
                String userData = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    url = jsonObject.getString("url");
                    if (jsonObject.has("type")) {
                        type = jsonObject.getString("type");
                    }
                    if (jsonObject.has("data")) {
                        userData = jsonObject.getString("data");
                        saveUserData(userData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //不能压缩的Activity
                if ("NOTCOMPRESS".equals(userData)) {
                    Intent intent = new Intent(getActivity(), WebActivity1.class);
                    intent.putExtra("url", url);
                    intent.putExtra("type", type);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("type", type);
                    startActivity(intent);
                }
            }
        });

        // signStatus "0" and "2" both open LockActivity in setup mode, and the result is answered
        // under 1000. "1" sends a signed setting request: the key is generateKey over the uuid,
        // the timestamp and a constant string, and the uuid and an empty password are encrypted
        // with CipherUtils. Unparseable data leaves signStatus at "0".
        mWebView.registerHandler("switchLock", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                lockCallback = callback;
                String signStatus = "0";
                String resetType = "0";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    signStatus = jsonObject.getString("signStatus");
                    resetType = jsonObject.getString("resetType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if ("0".equals(signStatus)) {
                    Intent loginIntent = new Intent(getActivity(), LockActivity.class);
                    loginIntent.putExtra("type", "0");
                    loginIntent.putExtra("resetType", resetType);
                    startActivityForResult(loginIntent, 1000);
                } else if ("1".equals(signStatus)) {
                    LockToLoginEntity loginEntity = new LockToLoginEntity();
                    String userUuid = SpStore.getUserInfo().getUserUuid();
                    long currentTime = System.currentTimeMillis();
                    String key = AppInfoHelper.generateKey(userUuid + currentTime + "YOUR_SIGN_SALT");
                    loginEntity.setUserUuid(CipherUtils.encrypt(getContext(), userUuid));
                    loginEntity.setTimeStamp(currentTime + "");
                    loginEntity.setKey(key);
                    loginEntity.setSignStatus("1");
                    loginEntity.setSignPwd(CipherUtils.encrypt(getContext(), ""));

                    ApiClient.getInstance().signSetting(loginEntity, new ResultCallback() {
                        @Override
                        public void onFailure(String code, String msg) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("signStatus", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A server failure answers status "0". Success answers "1" and also
                            // saves it locally.
                            lockCallback.onCallBack(jsonObject.toString());
                        }

                        @Override
                        public void onSuccess(String body) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("signStatus", "1");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            lockCallback.onCallBack(jsonObject.toString());
                            SpStore.saveSignStatus("1");
                        }
                    });
                } else if ("2".equals(signStatus)) {
                    Intent loginIntent = new Intent(getActivity(), LockActivity.class);
                    loginIntent.putExtra("type", "0");
                    loginIntent.putExtra("resetType", resetType);
                    startActivityForResult(loginIntent, 1000);
                }
            }
        });


        mWebView.registerHandler("back", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                getActivity().finish();
            }
        });


        // A payload missing any required key throws before the share call, so nothing is shared
        // and the page gets no reply; the other share handlers behave the same way.
        mWebView.registerHandler("sharetoWeChat", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                String text = "";
                String type = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    text = jsonObject.getString("text");
                    type = jsonObject.getString("type");
                    ShareHelper.shareText(text, type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Registers with EventBus only while no login callback has been stored, so repeated calls
        // do not register twice. The response arrives in onMessageEvent. The request state is the
        // current time in milliseconds.
        mWebView.registerHandler("WeChatLogin", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                if (wechatLoginCallback == null) {
                    EventBus.getDefault().register(WebFragment.this);
                }
                wechatLoginCallback = callback;
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = String.valueOf(System.currentTimeMillis());
                BDApplication.getInstance().getWxApi().sendReq(req);
            }
        });

        mWebView.registerHandler("sharetoMessage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                String text = "";
                String mobile = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    text = jsonObject.getString("text");
                    mobile = jsonObject.getString("phoneNo");
                    ShareHelper.shareSms(getActivity(), mobile, text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        mWebView.registerHandler("sharepicturetoWeChat", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                String img = "";
                String type = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    img = jsonObject.getString("image");
                    type = jsonObject.getString("type");
                    ShareHelper.sharePicture(getActivity(), img, type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // isSaving drops calls that arrive while a save is running. The name must resolve inside
        // AppConfig.IMG_DIR, so a name like ../x.png is refused before anything is written. After
        // a save, the media scanner is told about the file so galleries list it.
        mWebView.registerHandler("savePicture", new BridgeHandler() {
            boolean isSaving = false;

            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    if (isSaving) {
                        return;
                    }
                    isSaving = true;
                    JSONObject jsonObject = new JSONObject(data);
                    String img = jsonObject.getString("image");
                    String imgName = jsonObject.getString("name");
                    if (isInImageDir(imgName) && DownloadHelper.saveBase64File(img, imgName)) {
                        Uri fileUri = Uri.fromFile(new File(AppConfig.IMG_DIR + imgName));
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                        ToastUtils2.show("下载成功，图片保存位置为" + AppConfig.IMG_DIR);
                    } else {
                        ToastUtils2.show("下载失败");
                    }
                    isSaving = false;
                } catch (JSONException e) {
                    isSaving = false;
                    ToastUtils2.show("下载失败");
                    e.printStackTrace();
                }
            }
        });


        mWebView.registerHandler("shareWebtoWeChat", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                String title = "";
                String description = "";
                String imgUrl = "";
                String linkUrl = "";
                String type = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    title = jsonObject.getString("title");
                    description = jsonObject.getString("desc");
                    imgUrl = jsonObject.getString("img");
                    linkUrl = jsonObject.getString("url");
                    type = jsonObject.getString("type");
                    ShareHelper.shareWebPage(title, description, imgUrl, linkUrl, type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // A QR code given as a data URI loses its first 22 characters, which is exactly the length
        // of "data:image/png;base64,", leaving the raw Base64 text.
        mWebView.registerHandler("shareMiniProgramtoWeChat", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                String title = "";
                String description = "";
                String webpageUrl = "";
                String path = "";
                String qrCode = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    title = jsonObject.getString("title");
                    description = jsonObject.getString("description");
                    webpageUrl = jsonObject.getString("webpageUrl");
                    path = jsonObject.getString("path");
                    if (jsonObject.has("qrCode")) {
                        qrCode = jsonObject.getString("qrCode");
                        if (qrCode.startsWith("data")) {
                            qrCode = qrCode.substring(22);
                        }
                    }
                    ShareHelper.shareMiniProgram(title, description, webpageUrl, path, qrCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mWebView.registerHandler("openOcrView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
            }
        });


        mWebView.registerHandler("recongnizeBankCard", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                bankCallback = callback;
                requestCameraAndOpen(1004, BankCameraActivity.class);
            }
        });



        mWebView.registerHandler("recongnizeIDCard", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
            }
        });


        // A payload without rootPath still opens the video list, with an empty root path.
        mWebView.registerHandler("nativeMyTrain", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                String rootPath = "";
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    rootPath = jsonObject.getString("rootPath");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), VideoListActivity.class);
                intent.putExtra("rootPath", rootPath);
                startActivity(intent);
            }
        });

        // Remembers the flag and applies it; see handleSpecialFlag for what each value changes.
        mWebView.registerHandler("openSpecialView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("flag")) {
                        specialFlag = json.getString("flag");
                        handleSpecialFlag(specialFlag);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mWebView.registerHandler("awakenwechat", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                WechatLauncher.launch(getActivity());
            }
        });

        // An empty carCode shows the network error toast, and a missing key does nothing. The code
        // travels to WaterCameraActivity in the intent's type field.
        mWebView.registerHandler("watermarkcamera", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("carCode")) {
                        String carCode = json.getString("carCode");
                        if (carCode.isEmpty()) {
                            ToastUtils2.show("网络错误");
                            return;
                        }
                        Intent intent = new Intent(getActivity(), WaterCameraActivity.class);
                        intent.setType(carCode);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Stores how many pages the next back press should rewind; a missing key keeps the
        // previous value.
        mWebView.registerHandler("goBackView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("pageCount")) {
                        pageCount = json.getInt("pageCount");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Entry point of the identity check. Step "1" copies the name, ID number, region codes,
        // area name and orgCode into fields and calls checkIdCard. faceCallback later receives the
        // final outcome from submitPhoto or uploadResult. Any other step only stores the callback
        // and the step.
        mWebView.registerHandler("faceImageCatch", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    faceCallback = callback;
                    JSONObject json = new JSONObject(data);
                    certificationStep = json.getString("certificationStep");
                    if ("1".equals(certificationStep)) {
                        idCardName = json.getString("idCardName");
                        idCardNo = json.getString("idCardNo");
                        if (json.has("areaComCode")) {
                            areaComCode = json.getString("areaComCode");
                        }
                        if (json.has("provinceComCode")) {
                            provinceComCode = json.getString("provinceComCode");
                        }
                        if (json.has("cityComCode")) {
                            cityComCode = json.getString("cityComCode");
                        }
                        if (json.has("xianComCode")) {
                            xianComCode = json.getString("xianComCode");
                        }
                        areaName = json.getString("areaName");
                        certificationStep = json.getString("certificationStep");
                        orgCode = json.getString("orgCode");
                        //直接进行活体检测、拍照或短视频认证
                        checkIdCard();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //获取cid
        mWebView.registerHandler("getCid", new BridgeHandler() {
            // Replies with the push SDK's client id under "cid".
            @Override
            public void handler(String data, CallBackFunction callback) {
                JSONObject json = new JSONObject();
                try {
                    String cid = PushManager.getInstance().getClientid(getContext());
                    json.put("cid", cid);
                    Log.d("WebFragment", "cid=====" + PushManager.getInstance().getClientid(getContext()));
                    callback.onCallBack(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Stores the callback that the 1002 branch of onActivityResult answers, then starts
        // liveness detection.
        mWebView.registerHandler("faceRecognized", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                faceRecognizedCallback = callback;
                startLiveness();
            }
        });

        // The type is stored before the permission request so the later image result is encoded
        // the right way; a missing type keeps the previous value. Granted camera and storage
        // (request 500) lead to showAvatarDialog, and a denial shows an explanation.
        mWebView.registerHandler("setAvatar", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    JSONObject json = new JSONObject(data);
                    avatarType = json.getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                avatarCallback = callback;
                com.yanzhenjie.permission.Request request = com.yanzhenjie.permission.AndPermission.with(getActivity());
                request.permission(new String[]{Manifest.permission.CAMERA,

                                Manifest.permission.WRITE_EXTERNAL_STORAGE}
                );
                final int requestCode = 500;
                request.requestCode(requestCode);
                request.callback(new com.yanzhenjie.permission.PermissionListener() {
                    @Override
                    public void onSucceed(int i, @NonNull List<String> list) {
                        showAvatarDialog(); //选择打开相机或相册
                    }

                    @Override
                    public void onFailed(int i, @NonNull List<String> list) {
                        if (i == requestCode) {
                            CommonDialog.Builder builder = new CommonDialog.Builder(getActivity());
                            builder.setTitle("提示");
                            builder.setMessage("更换头像需要调用您的摄像头和操作文件存储，请到设置里面添加对应的权限");
                            builder.setPositiveButton("确定", null);
                            builder.create().show();
                        }
                    }
                });
                request.start();

            }
        });


        // Saves the "val" string as userInfo in the named SPUtils store; a payload without val
        // saves nothing.
        mWebView.registerHandler("setData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    JSONObject json = new JSONObject(data);
                    String usermsg = json.getString("val");
                    LogUtils.debug("WebFragment", "用户信息" + usermsg);
                    SPUtils.getInstance("CCIC-BD-USER").put("userInfo", usermsg);
                    LogUtils.debug("WebFragment", "保存成功");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        // Both keys carry the same getAppVersion value.
        mWebView.registerHandler("getVersion", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("app_Version", AppInfoHelper.getAppVersion(BDApplication.getInstance()));
                        json.put("app_Version23", AppInfoHelper.getAppVersion(BDApplication.getInstance()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onCallBack(json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mWebView.registerHandler("getAndroidVersionName", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("version_name", AppInfoHelper.getVersionName(BDApplication.getInstance()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onCallBack(json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Biometrics "0" stores biology status "1" and answers success at once. "1" keeps the
        // callback and runs FingerprintActivity, which is answered from the 1005 branch.
        mWebView.registerHandler("BiometricsIDstart", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String Biometrics = jsonObject.getString("Biometrics");
                    if ("0".equals(Biometrics)) {
                        SpStore.saveBiologyStatus("1");
                        callback.onCallBack("{\"code\" :1, \"message\" : \"成功\" }");
                    } else if ("1".equals(Biometrics)) {
                        fingerprintCallback = callback;
                        Intent intent = new Intent(getActivity(), FingerprintActivity.class);
                        intent.setType("0");
                        startActivityForResult(intent, 1005);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Reporting support needs API 23 or later, detected hardware and at least one enrolled
        // fingerprint; anything less answers code 0.
        mWebView.registerHandler("checkRecognitionWay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
                    if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                        callback.onCallBack("{\"code\" :1, \"message\" : \"支持指纹\" }");
                    } else {
                        //不支持指纹或者为未开启
                        callback.onCallBack("{\"code\" :0, \"message\" : \"不支持指纹或者为未开启\" }");
                    }
                } else {
                    callback.onCallBack("{\"code\" :0, \"message\" : \"不支持指纹\" }");
                }
            }
        });

        // Stores the OCR mode used by the 2002 gallery branch, then asks for camera and storage.
        // The optional OCRMessage becomes the camera intent's action in PickerClickListener. A
        // payload missing type or isNewOcr throws, so no dialog appears.
        mWebView.registerHandler("ocrCamera", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    JSONObject json = new JSONObject(data);
                    ocrType = json.getString("type");
                    isNewOcr = json.getString("isNewOcr");
                    if (json.has("OCRMessage")) {
                        String msg = json.getString("OCRMessage");
                        requestPermissionAndPick(msg, callback);
                    } else {
                        requestPermissionAndPick("", callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Shows the progress bar and asks ApiClient to download the PDF with this fragment as its
        // path callback; onSaved hides the bar and opens the share.
        mWebView.registerHandler("sharePDF", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                mProgressBar.setVisibility(View.VISIBLE);
                apiService = ApiClient.getInstance();
                apiService.setCallback(WebFragment.this);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String fileName = jsonObject.getString("pdfName");
                    String fileUrl = jsonObject.getString("pdfUrl");
                    apiService.downloadFile(fileUrl, fileName, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A watcher from an earlier initData run, such as after clearCache, is stopped before the
        // new one replaces it, so only one listens at a time.
        if (screenshotWatcher != null) {
            screenshotWatcher.stop();
        }
        screenshotWatcher = ScreenshotWatcher.create(getContext());
        screenshotWatcher.setListener(s -> showFeedbackToast());
        screenshotWatcher.start();
    }




    /**
     * Returns true when the fragment consumed the back key. preciseSkip disables this entirely,
     * and guide mode asks the page to close its guide instead of navigating. Otherwise history is
     * rewound: pageCount 3 calls goBackOrForward(-3), while 0 or 1 uses goBack. guideFlag is
     * cleared at once rather than after the page replies, so the next press navigates.
     */
    public boolean handleBackPress() {
        if (preciseSkipFlag) {
            return false;
        }
        if (guideFlag) {
            mWebView.callHandler("closeGuide", "", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    guideFlag = false;
                }
            });
            guideFlag = false;
            return true;
        }
        if (mWebView.canGoBack()) {
            if (pageCount > 1) {
                mWebView.goBackOrForward(-pageCount);
            } else {
                mWebView.goBack();  //goBack()表示返回WebView的上一页面
            }
            return true;
        }
        return false;
    }


    /**
     * Stores the URL and type under the keys initListener reads back.
     */
    public static WebFragment newInstance(String url, String type) {
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("web_url", url);
        bundle.putString("web_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Package-level access so PickerClickListener can reach the private pickImage.
     */
    static void openImagePicker(WebFragment fragment, int requestCode) {
        fragment.pickImage(requestCode);
    }

    public boolean isLoggedIn() {
        return loginFlag;
    }

    /**
     * "login" also clears CacheUtil. Unknown flags change nothing, and none of these flags is
     * cleared here.
     */
    private void handleSpecialFlag(String flag) {
        if ("login".equals(flag)) {
            loginFlag = true;
            CacheUtil.clear();
        } else if ("preciseSkip".equals(flag)) {
            preciseSkipFlag = true;
        } else if ("guide".equals(flag)) {
            guideFlag = true;
        }
    }

    class BridgeWebClient extends BridgeWebViewClient {

        public BridgeWebClient(BridgeWebView webView) {
            super(webView);
        }


        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            System.currentTimeMillis();
        }


        /**
         * Errors other than ERROR_UNKNOWN blank the page, show the error layout and store the
         * failing URL on the refresh button for clickErrorRefresh.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            if (errorCode == ERROR_UNKNOWN) {
                return;
            }
            mWebView.loadData("", "text/html", "utf_8");
            mLayoutError.setVisibility(View.VISIBLE);
            mBtnRefresh.setTag(failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Every certificate error cancels the load, so a page with an invalid certificate
            // never shows.
            sslErrorHandler.cancel();
        }


        /**
         * Only loads not tied to a tapped element, meaning a hit test without extra data or of
         * unknown type, are checked for app schemes. weixin, alipays, mailto, tel and sms open an
         * external app and are consumed. If no app can take one, the exception makes this return
         * false, so the WebView tries to load the URL itself. All other URLs go to the bridge
         * client.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebView.HitTestResult hitTestResult = view.getHitTestResult();
            if (TextUtils.isEmpty(hitTestResult.getExtra()) || hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                try {
                    if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith("sms:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } catch (Exception e) {
                    return false;
                }
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }


    /**
     * Reuses one MediaPlayer: reset clears the previous source so a new raw resource can be set,
     * prepared and started. Failures are only logged.
     */
    private void playSound(int resId) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.reset();
        try {
            AssetFileDescriptor assetFileDescriptor = getResources().openRawResourceFd(resId);
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One listed result code plays one sound; every other code, listed or not, plays the second
     * sound.
     */
    private void playSoundForResult(int rescode) {
        if (rescode == 2131689718) {
            playSound(2131623942);
        } else if (rescode == 2131689611) {
            playSound(2131623939);
        } else if (rescode == 2131689612) {
            playSound(2131623939);
        } else if (rescode == 2131689609) {
            playSound(2131623939);
        } else {
            playSound(2131623939);
        }
    }

    /**
     * Camera and storage under request 500. When granted, PickerPermissionCallback shows the
     * photo-source dialog with the page callback and message.
     */
    private void requestPermissionAndPick(String message, CallBackFunction callback) {
        com.yanzhenjie.permission.Request request = com.yanzhenjie.permission.AndPermission.with(getActivity());
        request.permission(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        request.requestCode(500);
        request.callback(new PickerPermissionCallback(this, callback, message));
        request.start();
    }

    /**
     * The step decides what the button does: "1" starts liveness, "2" starts video recording and
     * "3" takes the offline photo. An empty step, as showErrorDialog passes, only closes the
     * dialog.
     */
    private void showConfirmDialog(String message, String step, String buttonText) {
        new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!step.isEmpty()) {
                            if ("1".equals(step)) {
                                startLiveness();
                            } else if ("2".equals(step)) {
                                openVideoAgent();
                            } else if ("3".equals(step)) {
                                takePhoto();
                            }
                        }
                    }
                }).show();
    }


    /**
     * Expects a JSON object string such as {"key":"a","val":"b"}, which stores b under a in the
     * named SPUtils store. Empty input or a missing field saves nothing.
     */
    private void saveUserData(String key_val) {
        if (TextUtils.isEmpty(key_val)) {
            return;
        }
        try {
            JSONObject key_val_obj = new JSONObject(key_val);
            String key = key_val_obj.getString("key");
            String val = key_val_obj.getString("val");
            SPUtils.getInstance("CCIC-BD-USER").put(key, val);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sends the Base64 photo with fixed type, spec and background values to an endpoint taken from
     * the baodai.idphoto.url system property, or its built-in default when the property is unset.
     * The result URL is fetched as Base64 on an io thread, and a failed fetch gives an empty
     * string. Loading is hidden and avatarCallback is answered on the main thread either way;
     * after an error the JSON goes back without "police".
     */
    @SuppressLint("CheckResult")
    private void recognizePhoto(String body, JSONObject json) {
        ((BaseActivity) getActivity()).showDefaultLoading();

        Map<String, Object> params = new HashMap<>();
        params.put("type", "jpg");
        params.put("photo", body);
        params.put("spec", 109);
        params.put("bk", "white");

        String data = new com.google.gson.Gson().toJson(params);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                data);
        ApiClient.getInstance().recognizeImage(System.getProperty("baodai.idphoto.url", "https://alidphoto.aisegment.com/idphoto/make"), requestBody)
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(imageResultEntity -> {
                    try {
                        return BitmapUtil.fetchUrlAsBase64(imageResultEntity.getData().getResult());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return "";
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(police -> {
                    ((BaseActivity) getActivity()).hideLoading();
                    json.put("police", police);
                    callAvatarCallback(json);
                }, error -> {
                    ((BaseActivity) getActivity()).hideLoading();
                    callAvatarCallback(json);
                });

    }


    /**
     * The photo goes to the external storage root under a name made of the current milliseconds.
     * The name is kept in photoFileName so onActivityResult can rebuild the path for any request
     * code passed in.
     */
    private void takePhotoForResult(int requestCode) {
        photoFileName = System.currentTimeMillis() + ".jpg";
        photoFile = new File(Environment.getExternalStorageDirectory().getPath(), photoFileName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.miririx.baodai.fileprovider", photoFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        startActivityForResult(intent, requestCode);
    }


    /**
     * Reloads the fragment's URL with the cache-busting timestamp, then appends token and
     * sessionId when they are non-empty. For example, page?a=1 with token t and no session becomes
     * page?a=1&<millis>&token=t. Nothing happens once the WebView is gone, as after onDestroy.
     */
    public void loadUrlWithParams(String token, String sessionId) {
        if (mWebView != null) {
            StringBuilder urlBuilder = new StringBuilder(webUrl);
            if (webUrl.contains("?")) {
                urlBuilder.append("&");
                urlBuilder.append(System.currentTimeMillis());
            } else {
                urlBuilder.append("?");
                urlBuilder.append(System.currentTimeMillis());
            }

            if (!TextUtils.isEmpty(token)) {
                urlBuilder.append("&");
                urlBuilder.append("token=");
                urlBuilder.append(token);

            }
            if (!TextUtils.isEmpty(sessionId)) {
                urlBuilder.append("&");
                urlBuilder.append("sessionId=");
                urlBuilder.append(sessionId);
            }
            // token and sessionId stay out of the log
            LogUtils.debug("WebFragment", "当前加载的地址:" + webUrl);
            mWebView.loadUrl(urlBuilder.toString());
        }
    }


    class FileChooserChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // From 95 percent the page counts as loaded: the progress bar hides, and the back and
            // forward bar images are set to fixed resources when that direction has no history.
            if (newProgress >= 95) {
                mProgressBar.setVisibility(View.GONE);
                if (!mWebView.canGoBack()) {
                    mImgBarBack.setImageResource(2131230827);
                }
                if (!mWebView.canGoForward()) {
                    mImgBarForward.setImageResource(2131230829);
                }
            } else {
                if (mProgressBar.getVisibility() == View.GONE)
                    mProgressBar.setVisibility(View.VISIBLE);
            }
        }


        /**
         * The older entry point, with a single-URI callback. Both entry points store their
         * callback and show the record-or-upload dialog.
         */
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            legacyFileCallback = uploadMsg;
            showUploadChoiceDialog();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            fileChooserCallback = filePathCallback;
            showUploadChoiceDialog();
            // Returning true tells the WebView the callback will be answered later, from
            // onActivityResult or the dialog's cancel button.
            return true;
        }
    }


    /**
     * Canonicalises both paths, resolving .. and links, and accepts only names that end up
     * strictly below IMG_DIR. For example, "a.png" passes, while "../a.png" fails, and so does an
     * empty name, because the result must start with the base plus a separator. An error resolving
     * either path counts as outside.
     */
    private static boolean isInImageDir(String name) {
        try {
            File base = new File(AppConfig.IMG_DIR).getCanonicalFile();
            File target = new File(AppConfig.IMG_DIR + name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replies only when setAvatar or the OCR picker has stored a callback; otherwise the image is
     * dropped.
     */
    private void callAvatarCallback(JSONObject json) {
        if (avatarCallback != null) {
            avatarCallback.onCallBack(json.toString());
        }
    }

    /**
     * The pick returns under the given code; 2002 is the only code onActivityResult handles as a
     * gallery pick.
     */
    private void pickImage(int request) {
        Intent picIntent = new Intent(Intent.ACTION_PICK);
        picIntent.setType("image/*");
        startActivityForResult(picIntent, request);
    }

    /**
     * Reports the recording outcome, "1" for success and "2" for failure. Server code "3" shows
     * its message. "1" or "4" sends {"data" :1} or {"data" :2} through faceCallback and reports
     * the certification. Any other code offers the take-photo dialog. The receiver stays
     * registered after code "3" or a network failure, so a later broadcast can still arrive.
     */
    public void uploadResult(String success) {
        ((BaseActivity) getActivity()).showDefaultLoading();
        ImgEntity entity = new ImgEntity();
        entity.setSuccess(success);
        ApiClient.getInstance().videoResult(entity, new ResultCallback() {
            @Override
            public void onFailure(String code, String msg) {
                ((BaseActivity) getActivity()).hideLoading();
                ToastUtils2.show(msg);
            }

            @Override
            public void onSuccess(String body) {
                ((BaseActivity) getActivity()).hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    if ("3".equals(jsonObject.getString("code"))) {
                        showErrorDialog(jsonObject.getString("msg"));
                    } else if ("1".equals(jsonObject.getString("code")) || "4".equals(jsonObject.getString("code"))) {
                        faceCallback.onCallBack("{\"data\" :" + success + " }");
                        if ("1".equals(success)) {
                            ResultReporter.reportCertification("", true);
                        } else {
                            ResultReporter.reportCertification("活体成功，双录失败，进入线下", false);
                        }
                        unregisterResultReceiver();
                    } else {
                        showConfirmDialog(jsonObject.getString("msg"), "3", "去拍照");
                        unregisterResultReceiver();
                    }
                } catch (JSONException ex) {
                    unregisterResultReceiver();
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Shared permission-then-launch helper using request 300. The launched activity's result
     * returns under the caller's requestCode, for example 1004 for the bank-card camera.
     */
    private void requestCameraAndOpen(int requestCode, Class<?> clazz) {
        com.yanzhenjie.permission.Request request = com.yanzhenjie.permission.AndPermission.with(getActivity());
        request.permission(new String[]{Manifest.permission.CAMERA,

                        Manifest.permission.WRITE_EXTERNAL_STORAGE}
        );
        request.requestCode(300);
        request.callback(new com.yanzhenjie.permission.PermissionListener() {
            @Override
            public void onSucceed(int i, @NonNull List<String> list) {
                if (i == 300) {
                    Intent intent = new Intent(getActivity(), clazz);
                    startActivityForResult(intent, requestCode);
                }
            }

            @Override
            public void onFailed(int i, @NonNull List<String> list) {
                if (i == 300) {
                    CommonDialog.Builder builder = new CommonDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    builder.setMessage("识别行驶证需要调用您的摄像头和操作文件存储，请到设置里面添加对应的权限");
                    builder.setPositiveButton("确定", null);
                    builder.create().show();
                }
            }
        });
        request.start();
    }


}
