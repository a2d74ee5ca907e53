/*
 * Gesture-pattern screen used both to set a pattern and to log in with one, chosen by the "type"
 * extra: "1" means login, anything else means setting. In setting mode the lock view reports each
 * drawn pattern to onPasswordDrawn, and onSuccess sends the accepted pattern, encrypted and with a
 * signed key, to signSetting. In login mode each gesture goes to verifyGesture, which posts it to
 * signToLogin and returns token and sessionId. In login mode, leaving through back or close ends
 * the session through SessionExit.
 */
package com.miririx.baodai.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import com.miririx.baodai.R;
import com.miririx.baodai.api.ApiClient;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.entity.GestureEntity;
import com.miririx.baodai.entity.LockToLoginEntity;
import com.miririx.baodai.entity.UserInfoEntity;
import com.miririx.baodai.helper.SessionExit;
import com.miririx.baodai.helper.SpStore;
import com.miririx.baodai.util.AppInfoHelper;
import com.miririx.baodai.util.CipherUtils;
import com.miririx.commonlib.animation.ViewShaker;
import com.miririx.commonlib.callback.ResultCallback;
import com.miririx.commonlib.util.ToastUtils2;
import com.miririx.patternlockview.GestureLockViewGroup;
import com.miririx.patternlockview.NineMiniView;
import com.miririx.patternlockview.listener.GestureEventListener;
import com.miririx.patternlockview.listener.GesturePasswordListener;
import com.miririx.patternlockview.listener.GestureVerifyCallback;

public class LockActivity extends BaseActivity {

  /**
   * Set by LockActivity_ViewBinding.
   */
  TextView mTvUser;
  TextView mTvTip;
  NineMiniView mNineMiniView;
  GestureLockViewGroup mLockView;
  TextView mTvForget;

  /**
   * initListener replaces these with intent extras, which are null when absent. All checks use
   * "x".equals(...), so null takes the setting branch or does nothing.
   */
  private String mode = "0";
  private String resetType = "0";

  private void showTipResource(int resId) {
    mTvTip.setVisibility(View.VISIBLE);
    mTvTip.setTextColor(resolveColor(R.color.red_fa442f));
    mTvTip.setText(resId);

    ViewShaker.shake(mTvTip);
  }

  private void openLogin() {
    SessionExit.finishWithLogout(this);
  }

  /**
   * 绑定手势事件
   */
  private void bindGestureEvents() {
    mLockView.setGestureEventListener(new GestureEventListener() {
      @Override
      public void onGesture(String gesture, int count) {
        verifyGesture(gesture, count);
      }
    });
  }

  private void bindGestureVerify() {
    mLockView.setVerifyCallback(3, new GestureVerifyCallback() {
      @Override
      public void onVerifyFailed() {
      }
    });
  }

  private void bindPasswordSettingListener() {
    mLockView.setGesturePasswordSettingListener(new GesturePasswordListener() {
      @Override
      public boolean onPasswordDrawn(int passwordSize, String gesturePassword) {
        // Patterns with fewer than four points are rejected with a red tip; the false return tells
        // the lock view the pattern was refused.
        if (passwordSize < 4) {
          showTipResource(R.string.error_gesture_requirement);
          return false;
        }

        mNineMiniView.setGesturePsw(gesturePassword);

        mTvTip.setVisibility(View.VISIBLE);
        mTvTip.setTextColor(resolveColor(R.color.gray_8a99a8));
        mTvTip.setText(R.string.repeat_gesture);

        return true;
      }

      @Override
      public void onSuccess(String gesturePassword) {
        submitSignPassword(gesturePassword);
      }

      @Override
      public void onPasswordReset() {
        showTipResource(R.string.error_gesture);
      }
    });
  }

  @Override
  public void initData() {
    bindPasswordSettingListener();
    bindGestureEvents();
    bindGestureVerify();
  }

  public void clickForget() {
    // 忘记手势密码
    Intent intent = new Intent(this, LockActivity.class);
    // Opens a second copy in setting mode. resetType is not passed, so it is null there, and that
    // copy's saveSignStatus skips the local save but still returns signStatus "0".
    intent.putExtra("type", "0");
    startActivityForResult(intent, 1003);
  }

  @Override
  public void initListener() {
    mode = getIntent().getStringExtra("type");
    resetType = getIntent().getStringExtra("resetType");

    if ("1".equals(mode)) {
      initTitleBar("手势密码登录");
      mLockView.setInPasswordSettingMode(false);
      mTvUser.setText(AppInfoHelper.formatUserCode(SpStore.getUserInfo().getUserCode()));
      mTvUser.setVisibility(View.GONE);
      mTvForget.setVisibility(View.VISIBLE);
    } else {
      initTitleBar("设置手势密码");
      mLockView.setInPasswordSettingMode(true);
      mTvUser.setText(AppInfoHelper.formatUserCode(SpStore.getUserInfo().getUserCode()));
      mTvUser.setVisibility(View.VISIBLE);
      mTvForget.setVisibility(View.GONE);
    }
  }

  @Override
  public void closePage() {
    if ("1".equals(mode)) {
      SessionExit.finishWithLogout(this);
    } else {
      saveSignStatus();
    }

    super.closePage();
  }

  public void saveSignStatus() {
    if ("0".equals(mode)) {
      // Only resetType "0" stores sign status "1" locally. Any other value, including null, only
      // sets the result.
      if ("0".equals(resetType)) {
        // 保存至本地
        SpStore.saveSignStatus("1");
      }

      Intent intent = new Intent();
      intent.putExtra("signStatus", "0");
      setResult(Activity.RESULT_OK, intent);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Example: if the child opened by clickForget is left by back, it returns signStatus "0" and
    // this screen finishes too. If it saves a pattern, it returns "1" and this screen stays.
    if (Activity.RESULT_OK == resultCode && 1003 == requestCode) {
      if (data != null) {
        String signStatus = data.getStringExtra("signStatus");
        if ("0".equals(signStatus)) {
          finish();
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    // In login mode the session ends first; in setting mode the result is set before super
    // finishes the screen.
    if ("1".equals(mode)) {
      SessionExit.finishWithLogout(this);
    } else {
      saveSignStatus();
    }

    super.onBackPressed();
  }

  /**
   * 手势密码验证入口
   */
  public void verifyGesture(String gesture, final int count) {
    GestureEntity gestureEntity = new GestureEntity();
    // Both the user code and the pattern are encrypted with CipherUtils before they are put in the
    // request.
    gestureEntity.setUserCode(CipherUtils.encrypt(getApplicationContext(), SpStore.getUserInfo().getUserCode()));
    gestureEntity.setSignSetStatus("1");
    gestureEntity.setSignPwd(CipherUtils.encrypt(getApplicationContext(), gesture));

    showDefaultLoading();

    ApiClient.getInstance().signToLogin(gestureEntity, new ResultCallback() {
      @Override
      public void onSuccess(String result) {
        hideLoading();

        // Gson maps the whole reply onto UserInfoEntity, but only the token and sessionId are
        // used.
        UserInfoEntity userInfoEntity = new Gson().fromJson(result, UserInfoEntity.class);

        Intent intent = new Intent();
        intent.putExtra("token", userInfoEntity.getToken());
        intent.putExtra("sessionId", userInfoEntity.getSessionId());

        SpStore.saveToken(userInfoEntity.getToken());

        setResult(Activity.RESULT_OK, intent);
        finish();
      }

      @Override
      public void onFailure(String resultCode, String resultMessage) {
        hideLoading();

        // Result code "1001" ends the session at once, without showing the count tip.
        if ("1001".equals(resultCode)) {
          SessionExit.finishWithLogout(LockActivity.this);
          return;
        }

        String message = "手势密码错误，还可以输入" + count + "次";
        showErrorTip(message);

        // Example: a count of 2 shows a message with 2 remaining tries and stays on the screen. A
        // count of 0 shows the tip, then logs out through openLogin.
        if (count == 0) {
          openLogin();
        }
      }
    });
  }

  private void showErrorTip(String tip) {
    mTvTip.setVisibility(View.VISIBLE);
    mTvTip.setTextColor(resolveColor(R.color.red_fa442f));
    mTvTip.setText(tip);

    ViewShaker.shake(mTvTip);
  }

  public int resolveColor(int colorRes) {
    return ContextCompat.getColor(this, colorRes);
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_gesture_settings;
  }

  public void submitSignPassword(String gesturePassword) {
    LockToLoginEntity lockToLoginEntity = new LockToLoginEntity();
    String userUuid = SpStore.getUserInfo().getUserUuid();
    long timeStamp = System.currentTimeMillis();

    // The key is computed from the plain uuid, while the request carries the encrypted uuid. The
    // timestamp is sent with the same digits used in the key.
    String key = AppInfoHelper.generateKey(userUuid + timeStamp + "YOUR_SIGN_SALT");

    lockToLoginEntity.setUserUuid(CipherUtils.encrypt(getApplicationContext(), userUuid));
    lockToLoginEntity.setTimeStamp("" + timeStamp);
    lockToLoginEntity.setKey(key);
    lockToLoginEntity.setSignPwd(CipherUtils.encrypt(getApplicationContext(), gesturePassword));
    lockToLoginEntity.setSignStatus("0");

    showDefaultLoading();
    ApiClient.getInstance().signSetting(lockToLoginEntity, new ResultCallback() {
      @Override
      public void onSuccess(String result) {
        hideLoading();

        // The stored status becomes "0", while the result extra is "1", which an opener from
        // clickForget takes as a reason to stay open.
        SpStore.saveSignStatus("0");

        Intent intent = new Intent();
        intent.putExtra("signStatus", "1");
        setResult(Activity.RESULT_OK, intent);

        finish();
      }

      @Override
      public void onFailure(String resultCode, String resultMessage) {
        hideLoading();
        ToastUtils2.show(resultMessage);

        // The screen finishes after a failure too, carrying whatever result saveSignStatus sets.
        // In setting mode with resetType "0", that also stores status "1".
        saveSignStatus();

        finish();
      }
    });
  }
}
