/*
 * Either stores a biometric status or logs in with a biometric, chosen by the intent type: "0" or
 * "1". initData reads the mode, shows a password fallback link in login mode, and opens the verify
 * dialog at once; the button can open it again. onConfirm either saves the status and returns
 * result 1000, or sends a signed login request and returns token and sessionId as RESULT_OK
 * extras. Exit requests return 2003 or end the session through SessionExit, depending on the mode
 * and the stored sign status.
 */
package com.miririx.baodai.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.miririx.baodai.R;
import com.miririx.baodai.api.ApiClient;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.entity.BiologyToLoginEntity;
import com.miririx.baodai.helper.FingerprintDialog;
import com.miririx.baodai.helper.SessionExit;
import com.miririx.baodai.helper.SpStore;
import com.miririx.baodai.util.AppInfoHelper;
import com.miririx.commonlib.callback.ResultCallback;
import com.miririx.commonlib.util.ToastUtils2;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintActivity extends BaseActivity implements View.OnClickListener {
  FingerprintDialog verifyDialog;
  
  /**
   * Read from Intent.getType, not from an extra. Any value other than "0" or "1" makes onConfirm
   * and onExitRequested do nothing.
   */
  private String mode;
  
  /**
   * Loaded only in login mode, so it stays null in mode "0", where onExitRequested does not read
   * it.
   */
  private String signStatus;

  private void submitBiometricLogin() {
    BiologyToLoginEntity biologyToLoginEntity = new BiologyToLoginEntity();
    String userUuid = SpStore.getUserInfo().getUserUuid();
    long timeStamp = System.currentTimeMillis();

    // The timestamp enters the key input and the request as the same decimal digits. For example,
    // 1700000000000 is appended to the uuid, then the salt, and is also sent as "1700000000000".
    String key = AppInfoHelper.generateKey(userUuid + timeStamp + "YOUR_BIOMETRICS_SALT");

    biologyToLoginEntity.setUserUuid(userUuid);
    biologyToLoginEntity.setTimeStamp("" + timeStamp);
    biologyToLoginEntity.setKey(key);

    ApiClient.getInstance().biologyToLogin(biologyToLoginEntity, new ResultCallback() {
      @Override
      public void onSuccess(String result) {
        try {
          JSONObject jsonObject = new JSONObject(result);
          // A reply without a token leaves the screen open with no result set. If sessionId is
          // missing, getString throws JSONException, which is only printed.
          if (jsonObject.has("token")) {
            String token = jsonObject.getString("token");
            String sessionId = jsonObject.getString("sessionId");
            // The token is stored before the result is delivered, so both the caller and later
            // reads through SpStore see it.
            SpStore.saveToken(token);

            Intent intent = new Intent();
            intent.putExtra("token", token);
            intent.putExtra("sessionId", sessionId);
            setResult(Activity.RESULT_OK, intent);
            finish();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onFailure(String errorCode, String errorMessage) {
        // Finishing without setResult hands the caller the default cancelled result.
        ToastUtils2.show(errorMessage);
        finish();
      }
    });

  }

  @Override
  public void initData() {
    mode = getIntent().getType();
    
    if ("1".equals(mode)) {
      TextView textView = findViewById(R.id.tv_back);
      textView.setVisibility(View.VISIBLE);
  
      // Sign status decides in onExitRequested whether leaving returns 2003 or logs out.
      signStatus = SpStore.getUserInfo().getSignStatus();
  
      textView.setText(getTipText());

      textView.setOnClickListener(new View.OnClickListener() {
        @SensorsDataInstrumented
        @Override
        public void onClick(View v) {
          openLoginPage();
          SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
      });
    }
    
    showVerifyDialog();
  }
  
  @Override
  public void initListener() {
    findViewById(R.id.btn_fingerprint).setOnClickListener(this);
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_fingerprint;
  }
  
  public String getTipText() {
    if ("1".equals(mode)) {
      return "使用登陆密码验证";
    }

    return "";
  }
  
  public void onConfirm() {
    if ("0".equals(mode)) {
      SpStore.saveBiologyStatus("0");

      // The caller receives result code 1000 with no data intent.
      setResult(1000);
      finish();
    } else if ("1".equals(mode)) {
      submitBiometricLogin();
    }
  }
  
  public void onExitRequested() {
    if ("0".equals(mode)) {
      setResult(2003);
      finish();
    } else if ("1".equals(mode)) {
      // A sign status other than "0" or "1" leaves the screen open.
      if ("0".equals(signStatus)) {
        setResult(2003);
        finish();
      } else if ("1".equals(signStatus)) {
        SessionExit.finishWithLogout(this);
      }
    }
  }

  public void openLoginPage() {
    SessionExit.finishWithLogout(this);
  }
  
  public void showVerifyDialog() {
    verifyDialog = new FingerprintDialog();
    verifyDialog.setMode(FingerprintDialog.UnlockMode.FINGERPRINT);
    
    verifyDialog.show(getFragmentManager(), FingerprintActivity.class.getSimpleName());
  }

  @SensorsDataInstrumented
  @Override
  public void onClick(View v) {
    // Reuses the dialog made by showVerifyDialog; the else branch runs only if that dialog was
    // never created.
    if (verifyDialog != null) {
      verifyDialog.show(getFragmentManager(), FingerprintActivity.class.getSimpleName());
    } else {
      verifyDialog = new FingerprintDialog();
      verifyDialog.setMode(FingerprintDialog.UnlockMode.FINGERPRINT);

      verifyDialog.show(getFragmentManager(), FingerprintActivity.class.getSimpleName());
    }
    SensorsDataAutoTrackHelper.trackViewOnClick(v);
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Keys other than back are passed on unchanged.
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      return super.onKeyDown(keyCode, event);
    }
    // Login mode ends the session, and setup mode just closes. The event is still passed to super
    // afterwards.
    if ("1".equals(mode)) {
      SessionExit.finishWithLogout(this);
    } else if ("0".equals(mode)) {
      finish();
    }

    return super.onKeyDown(keyCode, event);
  }
}
