/*
 * Shows a web page in a bridge-enabled WebView and adds an optional back/forward bar. onCreate
 * reads the page URL and bar type from the fragment arguments. initListener then configures the
 * WebView, loads the URL with a timestamp added, shows or hides the bar, and hands downloads to an
 * external app. ProgressChromeClient toggles the progress bar and resets the arrow icons. The
 * views and click methods are wired up by TWebFragment_ViewBinding, so they must be bound before
 * initListener runs. onActivityResult sends the result of request 1001 to the stored bridge
 * callback as JSON.
 */
package com.miririx.baodai.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.miririx.baodai.R;
import com.miririx.baodai.base.BaseFragment;
import com.miririx.commonlib.util.LogUtils;
import com.miririx.commonlib.util.ToastUtils2;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import newtouch.jsbridge.BridgeWebView;
import newtouch.jsbridge.BridgeHandler;
import newtouch.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class TWebFragment extends BaseFragment
{

    /**
     * Set by TWebFragment_ViewBinding from R.id.webView, like the other view fields; null until
     * binding runs.
     */
    BridgeWebView mWebView;

    ProgressBar mProgressBar;

    Button mBtnBack;

    Button mBtnRefresh;

    ImageView mImgNavicationBack;

    ImageView mImgBarBack;

    ImageView mImgBarForward;

    LinearLayout mLayoutError;

    LinearLayout mLayoutBar;

    //页面类型: "1" 显示导航栏, 其他值隐藏导航栏
    private String webType = "0";

    //地址
    private String webUrl;



    //回调
    private CallBackFunction callback;

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_t_web;
    }

    @Override
    public void initData()
    {

        mWebView.registerHandler("openOcrView", new BridgeHandler()
        {
            @Override
            public void handler(String data, CallBackFunction function)
            {
            }
        });
    }

    public void clickBarBack()
    {
        if (mWebView.canGoBack()){
            mWebView.goBack();
        }
    }

    public void clickBarForward()
    {
        if (mWebView.canGoForward()){
            mWebView.goForward();
        }
    }

    public void clickErrorBack()
    {
        getActivity().finish();
    }

    public void clickErrorRefresh()
    {
        mLayoutError.setVisibility(View.GONE);
        // The URL to retry is read from the refresh button's tag, which this class never sets; the
        // cast fails if the tag is not a String.
        String url = (String) mBtnRefresh.getTag();
        mWebView.loadUrl(url);
    }

    public void clickNavigationBack()
    {
        getActivity().finish();
    }

    @Override
    public void initListener()
    {
        mWebView.getSettings().setDomStorageEnabled(true);
        String cacheDirPath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        //设置缓存大小,当前缓存大小为80M
        mWebView.getSettings().setAppCacheMaxSize(80 * 1024 * 1024);
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.getSettings().setJavaScriptEnabled(true); // webView中js的设置
        StringBuilder sb = new StringBuilder(mWebView.getSettings().getUserAgentString());//取得 userAgentString
        // The suffix is added to the current user agent, so "Mozilla/5.0 …" becomes "Mozilla/5.0
        // …;application_ccicAndroid"; running this method again adds it a second time.
        mWebView.getSettings().setUserAgentString(sb.append(";").append("application_ccicAndroid").toString());//新的 userAgentString设置给系统
        mWebView.setWebChromeClient(new ProgressChromeClient());

        // With a null URL nothing is loaded, but the settings, bar and download listener below are
        // still applied.
        if (webUrl != null){
            //追加时间戳,避免加载缓存的页面
            StringBuilder stringBuilder = new StringBuilder(webUrl);
            if (webUrl.contains("?")){
                stringBuilder.append("&").append(System.currentTimeMillis());
            }else {
                stringBuilder.append("?").append(System.currentTimeMillis());
            }
            LogUtils.log("WebFragment" ,"当前加载的地址:" + stringBuilder.toString());
            mWebView.loadUrl(stringBuilder.toString());
        }


        //设置bar是否显示
        if ("1".equals(webType)){
            mLayoutBar.setVisibility(View.VISIBLE);
        }else {
            mLayoutBar.setVisibility(View.GONE);
        }

        //设置下载的监听,这里采用了系统默认的调用方式
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
                //s代表要下载文件的地址
                Uri uri = Uri.parse(s);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils2.show("下载异常");
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1001 with RESULT_OK and data is handled; every result still reaches super
        // below.
        if (requestCode == 1001 && Activity.RESULT_OK == resultCode && data != null){
            String signStatus = data.getStringExtra("signStatus");
            JSONObject object = new JSONObject();
            try {
                // If signStatus is null, org.json's put removes the key, so the callback receives
                // "{}".
                object.put("signStatus", signStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtils.log("手势设置", signStatus);
            // The reply is a JSON string shaped like {"signStatus": value}, sent to the bridge
            // callback kept in callback.
            callback.onCallBack(object.toString());
        }
        super.onActivityResult(requestCode, resultCode, data);

    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments, webUrl stays null and webType stays "0"; a key missing from the
        // arguments yields null.
        if (getArguments() != null){
            webUrl = getArguments().getString("web_url");
            webType = getArguments().getString("web_type");
        }
    }

    class ProgressChromeClient extends WebChromeClient {


        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);

            // At 95 or above the progress bar hides (e.g. 40 shows it, 95 hides it). An arrow gets
            // its default icon only when that history direction is unavailable, and nothing here
            // sets any other image.
            if (newProgress >= 95){
                mProgressBar.setVisibility(View.GONE);
                if (!mWebView.canGoBack()){
                    mImgBarBack.setImageResource(R.drawable.icon_nav_back);
                }
                if (!mWebView.canGoForward()){
                    mImgBarForward.setImageResource(R.drawable.icon_nav_forward);
                }
            } else {
                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
