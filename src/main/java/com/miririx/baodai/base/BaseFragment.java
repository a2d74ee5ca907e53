/*
 * Base for the app's fragments on top of AppBaseFragment. initView binds the annotated view fields
 * against rootView, so rootView must already hold the inflated view when initView runs. The
 * remaining overrides only delegate to the superclass.
 */
package com.miririx.baodai.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.miririx.commonlib.base.AppBaseFragment;

/**
 * Fragment基类
 */

public abstract class BaseFragment extends AppBaseFragment {

    @Override
    public void initView() {
        ButterKnife.bind(this, rootView);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
