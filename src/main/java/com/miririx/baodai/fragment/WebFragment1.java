/*
 * Hosts a JavaScript-bridge web view that loads the URL passed in its arguments, shows an error
 * panel with a retry button when a load or TLS handshake fails, and lets the page download files
 * and pick or capture images. initListener configures the web view and installs PageClient and
 * ChromeClient, and initData registers the "forH5Download" bridge handler. When the page asks for
 * a file, ChromeClient stores the page's callback in a field and opens a choice dialog. The chosen
 * action starts an activity, and onActivityResult returns the resulting Uri through whichever
 * stored callback is set. The camera file name is kept in saved instance state so a camera result
 * can still find the photo after the fragment is recreated.
 */
package com.miririx.baodai.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.miririx.baodai.AppConfig;
import com.miririx.baodai.R;
import com.miririx.baodai.api.ApiClient;
import com.miririx.baodai.base.BaseFragment;
import com.miririx.baodai.util.PlaceholderFileUtil;
import com.miririx.baodai.util.UriPathUtil;
import com.miririx.commonlib.util.LogUtils;
import com.miririx.commonlib.util.ToastUtils2;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.IOException;

import newtouch.jsbridge.BridgeWebView;
import newtouch.jsbridge.BridgeHandler;
import newtouch.jsbridge.BridgeWebViewClient;
import newtouch.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class WebFragment1 extends BaseFragment {

     /**
      * Read from the "web_url" argument in onCreate; while it is null, initListener loads nothing.
      */
     private String webUrl;
     /**
      * These package-visible view fields are assigned by WebFragment1_ViewBinding, so the methods
      * below rely on that binding having run first.
      */
     BridgeWebView mWebView;
    FrameLayout mWebContainer;
    ImageView mImgBarForward;
    ImageView mImgBarBack;
    ImageView mImgNavicationBack;
    LinearLayout mLayoutError;
    LinearLayout mLayoutBar;
    Button mBtnBack;
    Button mBtnRefresh;
    ProgressBar mProgressBar;
    /**
     * Set together with filesCallback in onShowFileChooser, and consumed only by the
     * request-code-11 branch of onActivityResult, which clears it after delivering.
     */
    private ValueCallback<Uri[]> fileChooserCallback;


    /**
     * filesCallback comes from onShowFileChooser and expects an array, while singleFileCallback
     * comes from openFileChooser and expects one Uri. Camera and picker results are sent to
     * whichever of the two is non-null.
     */
    ValueCallback<Uri[]> filesCallback = null;
    ValueCallback<Uri> singleFileCallback = null;
    /**
     * Both are set by openCamera. Only cameraFileName is saved and restored across recreation, so
     * the camera result path is rebuilt from the name.
     */
    private File photoFile;
    private String cameraFileName;

    /**
     * Answers each pending callback with null and then drops it, so no callback that has already
     * received a value is used again.
     */
    private void resetCallbacks() {
        if (filesCallback != null) {
            filesCallback.onReceiveValue(null);
            filesCallback=null;
        }
        if (singleFileCallback != null) {
            singleFileCallback.onReceiveValue(null);
            singleFileCallback=null;
        }
    }


    /**
     * Read only in the request-11 branch: it is the result when no intent comes back, and it names
     * a placeholder file to delete when an intent does come back.
     */
    private String imagePath;
    /**
     * Only one chooser dialog exists at a time; showing a new one cancels the previous one first.
     */
    private Dialog chooserDialog;

    @Override
    public void initData() {
        // The page sends JSON with "fileUrl" and "fileName". A missing key throws JSONException
        // and shows an error toast. The download starts only if the image directory exists and the
        // name resolves inside it. On completion the page is told {"code":1}.
        mWebView.registerHandler("forH5Download", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObject = new JSONObject(data);

                    String fileUrl = jsonObject.getString("fileUrl");
                    String fileName = jsonObject.getString("fileName");
                    boolean dirExists = FileUtils.createOrExistsDir(AppConfig.IMG_DIR);
                    // A name such as "../x.jpg" fails isInsideDir, so the handler returns without
                    // downloading and without calling back to the page.
                    if (!dirExists || !isInsideDir(AppConfig.IMG_DIR, fileName)) {
                        ToastUtils2.show("下载异常");
                        return;
                    }
                    ApiClient apiClient = ApiClient.getInstance();
                    // The completion callback is registered before downloadFile starts, so it is
                    // in place when the download reports its file path.
                    apiClient.setCallback(filePath -> {
                        ToastUtils2.show(
                                "下载成功，存放文件目录：" + AppConfig.IMG_DIR);
                        function.onCallBack("{\"code\" :1}");
                    });
                    apiClient.downloadFile(fileUrl, fileName, AppConfig.IMG_DIR);

                } catch (JSONException e) {
                    ToastUtils2.show("下载异常");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Canonicalizing both paths resolves "." and ".." segments and symbolic links before the
     * comparison. Example with dir "/data/img": "a.jpg" becomes "/data/img/a.jpg" and passes,
     * while "../a.jpg" becomes "/data/a.jpg" and fails. The appended separator stops
     * "/data/img2/a.jpg" from matching, and makes an empty name, which resolves to the base
     * itself, fail too. An IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web_test;
    }

    /**
     * Does nothing when the history has no earlier page.
     */
    public void clickBarBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }

    }

    public void clickBarForward() {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    public void clickErrorBack() {
        getActivity().finish();
    }

    /**
     * Reloads the URL that PageClient stored in the refresh button's tag when it showed the error
     * panel.
     */
    public void clickErrorRefresh() {
        mLayoutError.setVisibility(View.GONE);
        mWebView.loadUrl((String) mBtnRefresh.getTag());
    }

    public void clickNavigationBack() {
        getActivity().finish();
    }

    @Override
    public void initListener() {
        BarUtils.getStatusBarHeight();

        // Connectivity is checked once, during setup: online uses normal caching, offline prefers
        // cached copies even when they are stale.
        if (NetworkUtils.isConnected()) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheMaxSize(80 * 1024 * 1024);
        String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBlockNetworkImage(false);
        // MIXED_CONTENT_ALWAYS_ALLOW lets an HTTPS page load HTTP subresources; the setting exists
        // only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // A fixed text zoom of 100 keeps page text at its own size whatever the system font scale
        // is.
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        // The marker ";application_ccicAndroid" is added to the default user agent, so every
        // request from this web view carries it.
        StringBuilder ua = new StringBuilder(mWebView.getSettings().getUserAgentString());
        mWebView.getSettings().setUserAgentString(ua.append(";").append("application_ccicAndroid").toString());

        mWebView.setWebViewClient(new PageClient(mWebView));

        mWebView.setWebChromeClient(new ChromeClient());


        if (webUrl != null) {
            StringBuilder url = new StringBuilder(webUrl);
            // Append a timestamp so the page is not served from cache
            if (!webUrl.contains("xiaomar")) {
                if (webUrl.contains("?")) {
                    url.append("&");
                    url.append(System.currentTimeMillis());
                } else {
                    url.append("?");
                    url.append(System.currentTimeMillis());
                }
            }
            LogUtils.logTag("WebFragment", "当前加载的地址:" + url.toString());
            mWebView.loadUrl(url.toString());
        }



        // Downloads are not fetched in-app: the URL goes to any activity that handles ACTION_VIEW,
        // and a toast is shown if none does.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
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
     * Returns true when the back press was used to step back in web history, so the caller should
     * skip its default handling; false leaves the press to the caller.
     */
    public boolean handleBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Request codes: 2004 is the camera started by either dialog, 2005 is the ACTION_PICK picker,
     * 11 is the document picker for onShowFileChooser, and 12 is handled in the final branch. Any
     * other code goes only to super.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 拍照返回
        if (requestCode == 2004) {
            // On cancel both callbacks are answered with null but remain in their fields.
            if (resultCode != Activity.RESULT_OK) {
                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(null);
                }
                if (filesCallback != null) {
                    filesCallback.onReceiveValue(null);
                }
                return;
            }
            // The file is rebuilt from cameraFileName rather than taken from photoFile, because
            // only the name is restored after recreation.
            photoFile = new File(Environment.getExternalStorageDirectory().getPath(), cameraFileName);
            try {
                // If the photo file does not exist this Uri is null, so the callbacks get null or
                // an array holding null.
                Uri fileUri = getImageContentUri(getActivity(), photoFile);

                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(fileUri);
                }
                if (filesCallback != null) {
                    filesCallback.onReceiveValue(new Uri[]{fileUri});
                }
            } catch (Exception e) {
                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(null);
                }
                if (filesCallback != null) {
                    filesCallback.onReceiveValue(null);
                }
                e.printStackTrace();
                ToastUtils2.show("拍照失败");
            }
        } else if (requestCode == 2005) {
            if (resultCode != Activity.RESULT_OK) {
                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(null);
                }
                if (filesCallback != null) {
                    filesCallback.onReceiveValue(null);
                }
                return;
            }
            try {
                // A null intent makes this line throw; the catch below then answers both callbacks
                // with null.
                Uri result = intent.getData();
                if (result == null) {
                    ToastUtils2.show("图片选择失败");
                    return;
                }
                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(result);
                }
                if (filesCallback != null) {
                    filesCallback.onReceiveValue(new Uri[]{result});
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(null);
                }
                if (filesCallback != null) {
                    filesCallback.onReceiveValue(null);
                }
                ToastUtils2.show("选择图片失败");
            }
        } else if (requestCode == 11 && fileChooserCallback != null) {
            Uri[] results = null;
            // With no returned intent, the result is imagePath if set; otherwise results stays
            // null, which signals that nothing was chosen.
            if (intent == null) {
                if (imagePath != null) {
                    results = new Uri[]{Uri.parse(imagePath)};
                    UriPathUtil.getPath(getActivity(), results[0]);
                    LogUtils.log("YX:[Camera-o]" + results[0]);
                }
            } else {
                if (imagePath != null) {
                    //删除生成的占位文件
                    PlaceholderFileUtil.deletePlaceholderFile(getActivity(),
                            imagePath.substring(7));
                }
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        String realPath = UriPathUtil.getPath(getActivity(),
                                item.getUri());
                        if (realPath != null && !"".equals(realPath)) {
                            results[i] = Uri.parse("file://" + realPath);
                        } else {
                            results[i] = item.getUri();
                        }
                        LogUtils.log("YX:[origin]" + item.getUri());
                        LogUtils.log("多选:[realPtah]" + results[i]);
                    }
                }
                // When getDataString is non-null, this single entry replaces any array built from
                // the clip data.
                if (dataString != null) {
                    String realPath =
                            UriPathUtil.getPath(getActivity(), Uri.parse(dataString));
                    if (realPath != null && !"".equals(realPath)) {
                        results = new Uri[]{Uri.parse("file://" + realPath)};
                    } else {
                        results = new Uri[]{Uri.parse(dataString)};//原返回值
                    }
                    LogUtils.log("YX:[dataString]" + dataString);
                    LogUtils.log("单选:[realPtah]" + results[0]);
                }
            }
            // The callback is cleared right after delivery so it is not answered twice.
            fileChooserCallback.onReceiveValue(results);
            fileChooserCallback = null;
        } else {

            if (resultCode == Activity.RESULT_OK && requestCode == 12) {

                Uri result = null;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();

                }

                if (result != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (filesCallback != null) {
                            intent.getDataString();
                            String realPath = UriPathUtil.getPath(getContext(), result);
                            if (!TextUtils.isEmpty(realPath)) {
                                result = Uri.parse("file:///" + realPath);
                            }
                            filesCallback.onReceiveValue(new Uri[]{result});
                            filesCallback = null;
                        }
                    } else {
                        if (singleFileCallback != null) {
                            String realPath = UriPathUtil.getPath(getContext(), result);
                            if (!TextUtils.isEmpty(realPath)) {
                                result = Uri.parse("file:///" + realPath);
                            }
                            singleFileCallback.onReceiveValue(result);
                            singleFileCallback = null;
                        }
                    }

                }
                // The delivered callback is already null here, so this only answers the other
                // pending callback with null.
                resetCallbacks();
                return;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                resetCallbacks();
            }


        }
        // Reached by every branch except the request-12 success path and the early returns.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments webUrl stays null and no page is loaded.
        if (getArguments() != null) {
            webUrl = getArguments().getString("web_url");

        }

    }

    @Override
    public void onDestroy() {
        // The web view is removed from its parent before being destroyed. Any exception is printed
        // and skips the remaining cleanup steps, including clearing the field.
        if (mWebView != null) {
            try {
                mWebView.removeAllViews();
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                mWebView.setTag(null);
                mWebView.clearHistory();
                mWebView.destroy();
                mWebView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "cameName" must match the one read in onViewStateRestored.
        outState.putString("cameName", cameraFileName);

    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            cameraFileName = savedInstanceState.getString("cameName");
        }
    }

    /**
     * Used by onShowFileChooser. "Camera" starts request 2004 and "local image" opens the document
     * picker with the page's params (request 11). The dialog cannot be dismissed by touching
     * outside it or pressing back. The cancel button answers singleFileCallback with null, or
     * filesCallback only when singleFileCallback is null.
     */
    private void showFileChooserDialog(final WebChromeClient.FileChooserParams params) {
        if (chooserDialog != null) {
            chooserDialog.cancel();
            chooserDialog = null;
        }
        String[] titles = {"拍照", "选择本地图片"};

        chooserDialog = new AlertDialog.Builder(getActivity()).setTitle("上传照片")
                .setSingleChoiceItems(titles, -1, new DialogInterface.OnClickListener() {

                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                openCamera(2004);
                                dialog.dismiss();
                                break;

                            case 1:
                                openFilePicker(params);
                                dialog.dismiss();
                                break;
                        }
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        if (singleFileCallback != null) {
                            singleFileCallback.onReceiveValue(null);
                        } else if (filesCallback != null) {
                            filesCallback.onReceiveValue(null);
                        }
                        dialog.dismiss();
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);

                    }
                }).create();
        chooserDialog.setCanceledOnTouchOutside(false);
        chooserDialog.setCancelable(false);
        chooserDialog.show();
    }

    /**
     * Used by openFileChooser. It matches showFileChooserDialog except that its picker is
     * ACTION_PICK with request 2005, and it has no access to chooser params.
     */
    private void showPhotoChoiceDialog() {
        if (chooserDialog != null) {
            chooserDialog.cancel();
            chooserDialog = null;
        }
        String[] titles = {"拍照", "选择本地图片"};

        chooserDialog = new AlertDialog.Builder(getActivity()).setTitle("上传照片")
                .setSingleChoiceItems(titles, -1, (dialog, which) -> {

                    switch (which) {
                        case 0:
                            openCamera(2004);
                            dialog.dismiss();
                            break;

                        case 1:
                            openImagePicker(2005);
                            dialog.dismiss();
                            break;
                        default:
                            break;
                    }
                    SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        if (singleFileCallback != null) {
                            singleFileCallback.onReceiveValue(null);
                        } else if (filesCallback != null) {
                            filesCallback.onReceiveValue(null);
                        }
                        dialog.dismiss();
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);

                    }
                }).create();
        chooserDialog.setCanceledOnTouchOutside(false);
        chooserDialog.setCancelable(false);
        chooserDialog.show();
    }

    /**
     * Stores the URL and type as fragment arguments; onCreate reads "web_url" back.
     */
    public static WebFragment1 newInstance(String webUrl, String webType) {
        WebFragment1 fragment = new WebFragment1();
        Bundle args = new Bundle();

        args.putString("web_url", webUrl);
        args.putString("web_type", webType);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ACTION_OPEN_DOCUMENT limited to images, with the result arriving as request 11 in
     * onActivityResult.
     */
    private void openFilePicker(WebChromeClient.FileChooserParams params) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Mode 1 allows selecting multiple files
        if (params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            LogUtils.log("支持多选");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(intent, 11);
    }

    private void openCamera(int requestCode) {
        // The name comes from the current time in milliseconds, for example "1700000000000.jpg",
        // so each capture targets a new file at the external storage root.
        cameraFileName = System.currentTimeMillis() + ".jpg";
        photoFile = new File(Environment.getExternalStorageDirectory().getPath(), cameraFileName);
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentCamera.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // FileProvider.getUriForFile throws IllegalArgumentException unless this authority
            // matches a provider declared for the app whose paths cover photoFile.
            String authority = "com.miririx.baodai.fileprovider";

            Uri fileUri = FileProvider.getUriForFile(getActivity(), authority, photoFile);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        } else {
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        startActivityForResult(intentCamera, requestCode);
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * The result arrives as request 2005 in onActivityResult.
     */
    private void openImagePicker(int requestCode) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, requestCode);
    }


    class PageClient extends BridgeWebViewClient {
        public PageClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {

            super.onPageStarted(webView, s, bitmap);
        }

        /**
         * ERROR_UNKNOWN leaves the page as it is. Any other error blanks the view, shows the error
         * panel, and stores the failing URL for clickErrorRefresh.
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

        /**
         * Cancelling the handler refuses the certificate and stops the load. Retry then uses
         * webUrl, which lacks the timestamp added in initListener.
         */
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler,
                SslError sslError) {
            mWebView.loadData("", "text/html", "utf_8");
            mLayoutError.setVisibility(View.VISIBLE);
            mBtnRefresh.setTag(webUrl);
            sslErrorHandler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links open through ACTION_VIEW, and returning true keeps the web view from
            // loading them itself; all other URLs go to the bridge client.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    class ChromeClient extends  WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            if (newProgress >= 95) {
                mProgressBar.setVisibility(View.GONE);
                if (!mWebView.canGoBack()) {
                    mImgBarBack.setImageResource(R.mipmap.nav_icon_back);
                }
                if (!mWebView.canGoForward()) {
                    mImgBarForward.setImageResource(R.mipmap.nav_icon_r);
                }
            } else {
                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }


        /**
         * Returning true means this client takes responsibility for answering filePathCallback.
         * The same callback is stored in both fields, so the camera path and the document-picker
         * path can each reach it.
         */
        @Override
        public boolean onShowFileChooser(WebView webView,
                ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            filesCallback = filePathCallback; // save the new one
            fileChooserCallback = filePathCallback;
            showFileChooserDialog(fileChooserParams);
            return true;
        }


        /**
         * Older single-file entry point; its callback receives a single Uri rather than an array.
         */
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                String capture) {
            singleFileCallback = uploadMsg; // save the new one
            showPhotoChoiceDialog();
        }
    }


}
