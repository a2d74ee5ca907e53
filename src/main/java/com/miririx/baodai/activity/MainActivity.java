/*
 * Home screen that shows HOME_URL in a WebFragment. When a token is stored, initData opens
 * fingerprint login if its status is "0", or else gesture login if that status is "0", and waits
 * for a result. It then shows the guide when the stored version name differs from the installed
 * one, or otherwise the ad screen when the ad flag is set. Ad settings and the version check are
 * fetched in the background on every launch. onActivityResult passes the login outcome to the
 * current web page, and the back key goes to the fragment first.
 */
package com.miririx.baodai.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.blankj.utilcode.util.AppUtils;
import com.google.gson.Gson;
import com.miririx.baodai.AppConfig;
import com.miririx.baodai.AppPaths;
import com.miririx.baodai.R;
import com.miririx.baodai.api.ApiClient;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.entity.UserInfoEntity;
import com.miririx.baodai.entity.VersionResEntity;
import com.miririx.baodai.fragment.WebFragment;
import com.miririx.baodai.helper.AppUpdater;
import com.miririx.baodai.helper.SpStore;
import com.miririx.baodai.util.CacheUtil;
import com.miririx.commonlib.callback.ResultCallback;
import com.miririx.commonlib.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：加载 HOME_URL；启动时打开引导页或广告页，检查版本，已登录时用指纹或手势密码登录
 */
public class MainActivity extends BaseActivity {
    /**
     * Both request codes get the same handling in onActivityResult; they only tell those results
     * apart from others.
     */
    private static final int REQUEST_LOCK = 1001;
    private static final int REQUEST_FINGERPRINT = 1002;

    /**
     * A new instance replaces this one each time showPage runs, and onActivityResult and onKeyDown
     * always act on the current one.
     */
    private WebFragment webFragment;

    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void initData() {
        findViewById(R.id.title_bar).setVisibility(View.GONE);
        showPage(AppConfig.HOME_URL);

        UserInfoEntity userInfo = SpStore.getUserInfo();
        if (!TextUtils.isEmpty(userInfo.getToken())) {
            // 状态 "0" 为已开启
            if ("0".equals(userInfo.getBiologyStatus())) {
                Intent intent = new Intent(this, FingerprintActivity.class);
                // The fingerprint screen gets "1" as the intent type, while the gesture screen
                // gets "1" as the "type" extra.
                intent.setType("1");
                startActivityForResult(intent, REQUEST_FINGERPRINT);
            } else if ("0".equals(userInfo.getSignStatus())) {
                openGestureLogin();
            }
        }

        // A stored name that differs from the running one, including a null one, opens the guide
        // instead of the ad. The two screens are never both opened on the same launch.
        if (!AppUtils.getAppVersionName().equals(SpStore.getVersionName())) {
            startActivity(new Intent(this, GuideActivity.class));
        } else if (SpStore.isAdShow()) {
            startActivity(new Intent(this, ADActivity.class));
        }

        // These run whatever login, guide or ad screen was opened above.
        loadAdvertisement();
        checkVersion();
    }

    private void showPage(String url) {
        webFragment = WebFragment.newInstance(url, "0");
        // Unlike commit, this does not throw when the activity has already saved its state, which
        // can happen when showPage runs from onActivityResult. The swap is then missing from that
        // saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.web_fragment, webFragment).commitAllowingStateLoss();
    }

    private void openGestureLogin() {
        Intent intent = new Intent(this, LockActivity.class);
        intent.putExtra("type", "1");
        startActivityForResult(intent, REQUEST_LOCK);
    }

    /**
     * 广告：保存开关与内容，图片下载到 AppPaths.BASE_PATH，下次启动时由 ADActivity 展示
     */
    private void loadAdvertisement() {
        ApiClient.getInstance().getAdvertisement(new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject ad = new JSONObject(result);
                    // Only "1" turns ads on; any other value or a missing key stores false, and
                    // the fields below are then left as they were.
                    boolean show = "1".equals(ad.optString("adShow"));
                    SpStore.saveAdShow(show);
                    if (show) {
                        SpStore.saveAdUrl(ad.optString("adUrl"));
                        SpStore.saveAdBack(ad.optInt("adBack"));
                        SpStore.saveAdName(ad.optString("adName"));
                        // The callback is set on the shared ApiClient before the download starts
                        // and only logs the saved path; the image keeps the adName that AdConfig
                        // later reads.
                        ApiClient.getInstance().setCallback(path -> LogUtils.debug("MainActivity", "广告图片:" + path));
                        ApiClient.getInstance().downloadFile(ad.optString("adImgUrl"), ad.optString("adName"), AppPaths.BASE_PATH);
                    }
                } catch (JSONException e) {
                    // Unparseable JSON stores nothing, so the previous ad settings stay in force.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String code, String message) {
            }
        });
    }

    private void checkVersion() {
        ApiClient.getInstance().upgradeVersion(null, new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // AppUpdater decides from the parsed result whether to prompt; a failed request
                // does nothing.
                AppUpdater.getInstance().checkVersion(MainActivity.this, new Gson().fromJson(result, VersionResEntity.class));
            }

            @Override
            public void onFailure(String code, String message) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOCK && requestCode != REQUEST_FINGERPRINT) {
            return;
        }
        // RESULT_OK with null data matches no branch and does nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            webFragment.loadUrlWithParams(data.getStringExtra("token"), data.getStringExtra("sessionId"));
        } else if (resultCode == 2002) { // 已退出登录
            showPage(AppConfig.LOGIN_URL);
        } else if (resultCode == 2003) { // 指纹不可用：手势密码开启时改用手势登录
            if ("0".equals(SpStore.getUserInfo().getSignStatus())) {
                openGestureLogin();
            } else {
                CacheUtil.clearUserCache();
                showPage(AppConfig.LOGIN_URL);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only when handleBackPress returns true; otherwise the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null && webFragment.handleBackPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
