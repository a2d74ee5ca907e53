/*
 * Shows a WebFragment for the intent's "url" and "type" extras, but only after AndPermission
 * grants phone-state, storage and camera access under request code 200. On success, initFragment
 * reads the extras, shows the title bar only for type "1", and adds the fragment to the
 * web_fragment container. On denial, a dialog explains the need, and its single button finishes
 * the activity. Back goes to the fragment first, then to MainActivity when the user is logged in,
 * and otherwise to the default handling.
 */
package com.miririx.baodai.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miririx.baodai.R;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.fragment.WebFragment;
import com.miririx.commonlib.widget.CommonDialog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Request;

import java.util.List;

/**
 * @desc: 用于展示web页面
 */

public class WebActivity extends BaseActivity {

    private String url;
    /**
     * initFragment overwrites this default with the "type" extra, which can be null if the extra
     * is absent.
     */
    private String type = "0";
    /**
     * Stays null until the permissions are granted, so onKeyDown checks it before every use.
     */
    private WebFragment webFragment;

    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void initData() {
        Request request = AndPermission.with(this);
        request.permission(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Both callbacks act only when they get this same code 200, so results for any other code
        // are ignored.
        request.requestCode(200);
        request.callback(new PermissionListener() {
            @Override
            public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                if (requestCode == 200) {
                    initFragment();
                }
            }

            @Override
            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                if (requestCode == 200) {
                    // The dialog's only way out is its button, which finishes the activity, so a
                    // denied user cannot reach the page.
                    CommonDialog.Builder builder = new CommonDialog.Builder(WebActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("应用运行需要读取您的手机信息，请到设置里面添加对应的权限");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        @SensorsDataInstrumented
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            // Tracks the click after finish() has been requested, so the tap is
                            // still recorded as the activity closes.
                            SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                        }
                    });
                    builder.create().show();
                }
            }
        });
        request.start();
    }

    private void initFragment() {
        url = getIntent().getStringExtra("url");
        type = getIntent().getStringExtra("type");

        // Comparing from the literal side keeps a null or missing type safe; anything other than
        // "1" hides the title bar.
        if ("1".equals(type)){
            titleBar.setVisibility(View.VISIBLE);
        }else {
            titleBar.setVisibility(View.GONE);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        webFragment = WebFragment.newInstance(url, type);
        ft.add(R.id.web_fragment, webFragment);
        // Allows the commit even when it arrives after the activity state was saved, instead of
        // throwing.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void initTitle() {

        initTitleBar("保险明星");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the first chance at Back; when handleBackPress returns true, the event
        // is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null && webFragment.handleBackPress()) {
            return true;
        }
        if (webFragment != null) {
            // Once logged in, a Back the page did not take opens MainActivity and consumes the event;
            // this activity is not finished.
            if (keyCode == KeyEvent.KEYCODE_BACK && webFragment.isLoggedIn()) {//返回主页面
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
            }
        }

        // Other keys, and Back before the fragment exists or while logged out, get the default
        // behaviour.
        return super.onKeyDown(keyCode, event);
    }
}
