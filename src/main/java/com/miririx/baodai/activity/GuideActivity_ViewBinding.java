/*
 * Binds GuideActivity by finding the pager and the start button in the source view and storing
 * them in the activity's fields. It also sends debounced clicks on the button to startHome. unbind
 * clears those fields and the listener, and it may run only once.
 */
package com.miririx.baodai.activity;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miririx.baodai.R;

public class GuideActivity_ViewBinding implements Unbinder {
  private GuideActivity target;

  private View viewBtnStart;

  @UiThread
  public GuideActivity_ViewBinding(final GuideActivity target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    // The description string is used in the exception thrown when the view is missing.
    View view = Utils.findRequiredView(source, R.id.btn_start, "field 'mBtnStart' and method 'startHome'");
    target.mBtnStart = Utils.castView(view, R.id.btn_start, "field 'mBtnStart'", Button.class);
    viewBtnStart = view;
    
    // The debouncing listener drops clicks that come in quick succession, so a double tap does not
    // run startHome twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startHome();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GuideActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mBtnStart = null;

    viewBtnStart.setOnClickListener(null);
    viewBtnStart = null;
  }
}
