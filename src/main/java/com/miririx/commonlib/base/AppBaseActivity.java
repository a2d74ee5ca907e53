/*
 * Fixes the startup order of an activity: the layout from getLayoutId is set, then each init hook
 * and startCountdown run in a fixed sequence. Every hook except getLayoutId is empty, so
 * subclasses override only what they need.
 */
package com.miririx.commonlib.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity基类：设置布局后依次调用各初始化方法，子类按需重写
 */
public abstract class AppBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view exists before any hook runs, so views can be looked up in initView.
        setContentView(getLayoutId());
        initView();
        initViews();
        // 标题栏先于数据初始化（initData 会用到标题栏）
        initTitle();
        initData();
        initListener();
        startCountdown();
    }

    /**
     * 页面布局
     */
    public abstract int getLayoutId();

    public void initView() {
    }

    public void initViews() {
    }

    public void initTitle() {
    }

    public void initData() {
    }

    public void initListener() {
    }

    public void startCountdown() {
    }
}
