/*
 * Binds LockActivity by finding the user, tip, preview, gesture and forget views in the source and
 * storing them in the activity's fields. Debounced clicks on the forget view go to clickForget. It
 * keeps the target and the forget view so unbind can clear the fields and detach the listener. A
 * second unbind throws IllegalStateException, because the target is already null by then.
 */
package com.miririx.baodai.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miririx.baodai.R;
import com.miririx.patternlockview.GestureLockViewGroup;
import com.miririx.patternlockview.NineMiniView;

public class LockActivity_ViewBinding implements Unbinder {
  private LockActivity target;

  private View forgetView;

  @UiThread
  public LockActivity_ViewBinding(final LockActivity target, View source) {
    this.target = target;

    target.mTvUser = Utils.findRequiredViewAsType(source, R.id.tv_user, "field 'mTvUser'", TextView.class);
    target.mTvTip = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTvTip'", TextView.class);
    target.mNineMiniView = Utils.findRequiredViewAsType(source, R.id.nine_mini_view, "field 'mNineMiniView'", NineMiniView.class);
    target.mLockView = Utils.findRequiredViewAsType(source, R.id.gesture_view, "field 'mLockView'", GestureLockViewGroup.class);
    // One lookup serves both the field and the click binding, so the error text names both when
    // the view is missing.
    View view = Utils.findRequiredView(source, R.id.forget, "field 'mTvForget' and method 'clickForget'");
    target.mTvForget = Utils.castView(view, R.id.forget, "field 'mTvForget'", TextView.class);
    forgetView = view;
    
    // Debouncing drops rapid repeat clicks, so one tap cannot open two setting screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickForget();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LockActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvUser = null;
    target.mTvTip = null;
    target.mNineMiniView = null;
    target.mLockView = null;
    target.mTvForget = null;

    // Detaching the listener drops the anonymous listener's captured reference to the activity.
    forgetView.setOnClickListener(null);
    forgetView = null;
  }
}
