/*
 * Base for the app's activities, adding a shared title bar and a single loading dialog on top of
 * AppBaseActivity. initTitleBar looks up the bar views in the current content view, so it must run
 * after the layout is set, while initView binds the annotated view fields. showLoading and
 * hideLoading share the loadingDialog field. Because hideLoading drops the reference after
 * dismissing, the next showLoading builds a fresh dialog carrying its new hint.
 */
package com.miririx.baodai.base;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;

import com.miririx.baodai.R;
import com.miririx.commonlib.base.AppBaseActivity;
import com.miririx.commonlib.widget.MessageDialog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * Activity基类
 */

public abstract class BaseActivity extends AppBaseActivity {

    private MessageDialog loadingDialog;
    private TextView titleText;
    public LinearLayout titleBar;
    private ImageView backButton;

    /**
     * Needs views with ids title_bar, ai_title and ai_back_view in the content view; if any is
     * missing, findViewById returns null and the setText or setVisibility call below throws.
     */
    public void initTitleBar(String title, boolean isShowBack) {
        titleBar = findViewById(R.id.title_bar);
        titleText = findViewById(R.id.ai_title);
        backButton = findViewById(R.id.ai_back_view);

        titleText.setText(title);
        backButton.setVisibility(isShowBack ? View.VISIBLE : View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
               // Goes through closePage rather than finish, so a subclass that overrides closePage
               // also changes what the back button does.
               closePage();
               SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
    }

    public void initTitleBar(String title) {
        initTitleBar(title, true);
    }

    @Override
    public void initView() {
        ButterKnife.bind(this);
    }

    /**
     * 显示正在加载
     */
    public void showLoading(String hint) {
        // A dialog that exists but is hidden is shown again with its old hint. In every other case
        // any showing dialog is dismissed and replaced, so only one dialog is ever tracked. The
        // reshow branch is reached when the dialog was closed without hideLoading, because
        // hideLoading clears the field.
        if(loadingDialog!=null && !loadingDialog.isShowing()){
            loadingDialog.show();
        }else{
            if(loadingDialog!=null){
                loadingDialog.dismiss();
            }
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setMessage(hint);
            loadingDialog = builder.create();
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }
    }

    /**
     * 关闭当前页面
     */
    public void closePage() {
        finish();
    }

    /**
     * 隐藏正在加载
     */
    public void hideLoading() {
        // Does nothing when no dialog is showing, and a hidden dialog keeps its reference here.
        if(loadingDialog!=null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showDefaultLoading(){
        showLoading("正在加载，请稍候...");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
