/*
 * Shows a WebFragment1 for the intent's "url" and "type" extras, with the title bar always visible
 * and no permission request before the fragment is added from initData. Back is offered to the
 * fragment first.
 */
package com.miririx.baodai.activity;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miririx.baodai.R;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.fragment.WebFragment1;

/**
 * @desc: 用于新的web页面
 */

public class WebActivity1 extends BaseActivity {

    private WebFragment1 webFragment;

    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void initData() {
        loadFragment();

    }

    private void loadFragment() {
        String url = getIntent().getStringExtra("url");
        String type = getIntent().getStringExtra("type");

        // Unlike WebActivity, the type extra does not affect the title bar here; it is only passed
        // on to the fragment.
        titleBar.setVisibility(View.VISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        webFragment = WebFragment1.newInstance(url, type);
        ft.add(R.id.web_fragment, webFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void initTitle() {

        initTitleBar("保险明星");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When handleBackPressed returns true the fragment has used Back; otherwise the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment.handleBackPressed()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
