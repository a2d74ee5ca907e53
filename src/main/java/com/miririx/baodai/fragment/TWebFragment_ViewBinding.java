/*
 * Finds the views of TWebFragment's layout and stores them in its fields. It also attaches
 * debounced click listeners that call the fragment's click methods. Construct it with the inflated
 * root view before the fragment touches any of these fields. Each lookup is required, so a missing
 * id or a view of the wrong type makes it throw.
 */
package com.miririx.baodai.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miririx.baodai.R;

import newtouch.jsbridge.BridgeWebView;

public class TWebFragment_ViewBinding implements Unbinder
{
    @UiThread
    public TWebFragment_ViewBinding(final TWebFragment target, View source)
    {
        // The quoted description is used only in the exception message when the view is missing or
        // of the wrong type.
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", BridgeWebView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
        // The view is looked up once and then cast, because the same instance receives both the
        // field and the click listener.
        View view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'clickErrorBack'");
        target.mBtnBack = Utils.castView(view, R.id.btn_back, "field 'mBtnBack'", Button.class);
        // DebouncingOnClickListener drops further clicks on any debounced view until its posted
        // re-enable runs, so a quick double tap calls clickErrorBack once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.clickErrorBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_refresh, "field 'mBtnRefresh' and method 'clickErrorRefresh'");
        target.mBtnRefresh = Utils.castView(view, R.id.btn_refresh, "field 'mBtnRefresh'", Button.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.clickErrorRefresh();
            }
        });
        // The id and field keep the layout's spelling "navication", which must match
        // R.id.img_navication_back.
        view = Utils.findRequiredView(source, R.id.img_navication_back, "field 'mImgNavicationBack' and method 'clickNavigationBack'");
        target.mImgNavicationBack = Utils.castView(view, R.id.img_navication_back, "field 'mImgNavicationBack'", ImageView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.clickNavigationBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_bar_back, "field 'mImgBarBack' and method 'clickBarBack'");
        target.mImgBarBack = Utils.castView(view, R.id.img_bar_back, "field 'mImgBarBack'", ImageView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.clickBarBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.img_bar_forward, "field 'mImgBarForward' and method 'clickBarForward'");
        target.mImgBarForward = Utils.castView(view, R.id.img_bar_forward, "field 'mImgBarForward'", ImageView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v)
            {
                target.clickBarForward();
            }
        });
        // The error and bar layouts only get fields, without listeners; the fragment changes their
        // visibility itself.
        target.mLayoutError = Utils.findRequiredViewAsType(source, R.id.layout_error, "field 'mLayoutError'", LinearLayout.class);
        target.mLayoutBar = Utils.findRequiredViewAsType(source, R.id.layout_bar, "field 'mLayoutBar'", LinearLayout.class);
    }

    /**
     * Unbinding does nothing: the fields keep their views and the listeners stay attached.
     */
    public void unbind() {}
}
