/*
 * The constructor looks up each required view by id under the given root and writes it into the
 * matching WebFragment field. The five navigation and error buttons also get a debouncing listener
 * that calls the fragment's handler method. Because the fields and methods are reached directly,
 * they cannot be private. Lookups run in order, so a missing id or wrong type throws at that
 * field. Fields bound before it stay set and those after stay null.
 */
package com.miririx.baodai.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miririx.baodai.R;

import newtouch.jsbridge.BridgeWebView;

/**
 * Binds the layout's views to the fragment's fields and click methods by id. Any id missing from
 * the layout makes findRequiredView fail with an exception naming the field.
 */
public class WebFragment_ViewBinding implements Unbinder {

    /**
     * target is final so the listeners created below can call back into the fragment after the
     * constructor returns.
     */
    @UiThread
    public WebFragment_ViewBinding(final WebFragment target, View view) {
        // Required view binding for field injection
        target.mWebContainer = Utils.findRequiredViewAsType(view, R.id.web_container, "field 'mWebContainer'",
                FrameLayout.class);
        target.mWebView = Utils.findRequiredViewAsType(view, R.id.web_view, "field 'mWebView'",
                BridgeWebView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(view, R.id.progress_bar, "field 'mProgressBar'",
                ProgressBar.class);
        // Looked up once and used twice: castView checks the type and throws if it is not a
        // Button, and the same view gets the listener. The message names both the field and the
        // method so a layout error points at both.
        View view1 =
                Utils.findRequiredView(view, R.id.btn_back, "field 'mBtnBack' and method 'clickErrorBack'");
        target.mBtnBack = Utils.castView(view1, R.id.btn_back, "field 'mBtnBack'", Button.class);
        // DebouncingOnClickListener drops a click that follows another bound click too quickly.
        // This keeps finish() or reload from running twice on a double tap.
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickErrorBack();
            }
        });
        // The refresh button follows the same pattern, with its click going to clickErrorRefresh.
        View view2 = Utils.findRequiredView(view, R.id.btn_refresh, "field 'mBtnRefresh' and method 'clickErrorRefresh'");
        target.mBtnRefresh = Utils.castView(view2, R.id.btn_refresh, "field 'mBtnRefresh'", Button.class);
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickErrorRefresh();
            }
        });
        // The navigation back image is bound as an ImageView under its field name, with clicks
        // going to clickNavigationBack.
        View view3 = Utils.findRequiredView(view, R.id.img_navication_back, "field 'mImgNavicationBack' and method 'clickNavigationBack'");
        target.mImgNavicationBack = Utils.castView(view3, R.id.img_navication_back, "field 'mImgNavicationBack'",
                ImageView.class);
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickNavigationBack();
            }
        });
        // The bar's back and forward images get the same lookup, type check and debounced click
        // handling.
        View view4 = Utils.findRequiredView(view, R.id.img_bar_back, "field 'mImgBarBack' and method 'clickBarBack'");
        target.mImgBarBack = Utils.castView(view4, R.id.img_bar_back, "field 'mImgBarBack'",
                ImageView.class);
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickBarBack();
            }
        });
        View view5 =
                Utils.findRequiredView(view, R.id.img_bar_forward, "field 'mImgBarForward' and method 'clickBarForward'");
        target.mImgBarForward = Utils.castView(view5, R.id.img_bar_forward, "field 'mImgBarForward'",
                ImageView.class);
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickBarForward();
            }
        });
        // The two layouts are bound as plain fields with no listener, so their only failure is a
        // missing id or a view that is not a LinearLayout.
        target.mLayoutError = Utils.findRequiredViewAsType(view, R.id.layout_error, "field 'mLayoutError'",
                LinearLayout.class);
        target.mLayoutBar = Utils.findRequiredViewAsType(view, R.id.layout_bar, "field 'mLayoutBar'",
                LinearLayout.class);
    }

    /**
     * The fields set on the fragment and the click listeners stay in place after unbind().
     */
    @Override
    public void unbind() {
        // No references are kept, so there is nothing to release.
    }

}
