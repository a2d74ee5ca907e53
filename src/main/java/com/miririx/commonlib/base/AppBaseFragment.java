/*
 * Inflates the fragment layout from getLayoutId into rootView, then runs initView, initListener
 * and initData in that order. Every hook can reach its views through rootView, and all hooks are
 * empty by default.
 */
package com.miririx.commonlib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Fragment基类：加载布局到 rootView 后依次调用 initView、initListener、initData
 */
public abstract class AppBaseFragment extends Fragment {

    protected View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        initListener();
        initData();
        return rootView;
    }

    /**
     * 页面布局
     */
    public abstract int getLayoutId();

    public void initView() {
    }

    public void initListener() {
    }

    public void initData() {
    }
}
