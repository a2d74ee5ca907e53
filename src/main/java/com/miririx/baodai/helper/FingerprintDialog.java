/*
 * Dialog that asks the user to sign in by fingerprint, hosted by a FingerprintActivity. It builds
 * the views and hands the icon and status text to a FingerprintHelper. It starts listening in
 * onResume and cancels in onPause. The helper reports back through onFingerprintSucceeded or
 * onUsePassword, which forward to the host's onConfirm or onExitRequested and close the dialog.
 * When the device has no fingerprint hardware or none enrolled, the host is told to exit right
 * away.
 */
package com.miririx.baodai.helper;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miririx.baodai.R;
import com.miririx.baodai.activity.FingerprintActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.autotrack.aop.FragmentTrackHelper;

public class FingerprintDialog extends DialogFragment implements TextView.OnEditorActionListener, FingerprintHelper.FingerprintListener {

    private Button cancelButton;
    private Button passwordButton;

    /**
     * Set in onAttach by casting the host; attaching to any other activity type throws
     * ClassCastException.
     */
    private FingerprintActivity activity;
    private View fingerprintPanel;
    private View passwordPanel;
    private EditText passwordInput;
    private CheckBox rememberCheck;
    private FingerprintHelper fingerprintHelper;

    private InputMethodManager inputMethodManager;

    public enum UnlockMode {FINGERPRINT, NEW_FINGERPRINT_ENROLLED, PASSWORD}

    private android.hardware.fingerprint.FingerprintManager.CryptoObject cryptoObject;

    /**
     * Chooses the layout in updateViewForMode and, in onResume, whether fingerprint listening
     * starts.
     */
    private UnlockMode mode = UnlockMode.FINGERPRINT;

    final Runnable mShowImeRunnable = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(passwordInput, 0);
        }
    };

    public FingerprintDialog() {

    }

    private void updateViewForMode() {
        //目前只做指纹登录， 如果要调整，请修改此处

        switch (mode) {
            case FINGERPRINT:
                cancelButton.setText(R.string.cancel);
                fingerprintPanel.setVisibility(View.VISIBLE);
                passwordPanel.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    /**
     * An empty entry only shows a toast. A non-empty one clears the field and dismisses the
     * dialog. In NEW_FINGERPRINT_ENROLLED mode with the remember box checked, the mode returns to
     * FINGERPRINT first.
     */
    private void submitPassword() {
        String pass = passwordInput.getText().toString();
        if (isValidPassword(pass)) {
            if (mode == UnlockMode.NEW_FINGERPRINT_ENROLLED && rememberCheck.isChecked()) {
                mode = UnlockMode.FINGERPRINT;
            }
            passwordInput.setText("");
            dismiss();
        } else {
            Toast.makeText(activity, "密码不能为空", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is taken from getActivity rather than from the context argument.
        activity = (FingerprintActivity) getActivity();
        inputMethodManager = context.getSystemService(InputMethodManager.class);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so mode survives activity
        // recreation. The views are rebuilt in onCreateView, and the host is set again in
        // onAttach.
        setRetainInstance(true);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.sign_in));
        View v = inflater.inflate(R.layout.f_fingerprint_container, container, false);

        cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


        passwordButton = v.findViewById(R.id.password_button);
        // An empty tip text hides the second button; otherwise the button shows that text and
        // opens the host's login page. A null tip text throws here.
        if (activity.getTipText().equals("")) {
            passwordButton.setVisibility(View.GONE);
        } else {
            passwordButton.setVisibility(View.VISIBLE);
            passwordButton.setText(activity.getTipText());
            passwordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    activity.openLoginPage();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }

        fingerprintPanel = v.findViewById(R.id.fingerprint_panel);
        passwordPanel = v.findViewById(R.id.password_panel);
        passwordInput = v.findViewById(R.id.password_input);
        passwordInput.setOnEditorActionListener(this);
        TextView passwordErrorText = v.findViewById(R.id.password_error);
        rememberCheck = v.findViewById(R.id.remember_check);
        TextView warningText = v.findViewById(R.id.warning_text);

        ImageView fingerprintIcon = v.findViewById(R.id.fingerprint_icon);
        TextView fingerprintText = v.findViewById(R.id.fingerprint_status);

        // The helper receives the system FingerprintManager, the icon and status views it will
        // update, and this dialog as its listener.
        fingerprintHelper = new FingerprintHelper(
                activity.getSystemService(FingerprintManager.class),
                fingerprintIcon, fingerprintText,
                this);

        updateViewForMode();
        // Not cancelable, so the back key and outside taps cannot close it; only the buttons and
        // the helper's callbacks dismiss it.
        setCancelable(false);

        // With no hardware or no enrolled fingerprint, the host is asked to exit while the view is
        // still being created; the dialog itself is not dismissed here.
        if (!fingerprintHelper.isAvailable()) {
            fallbackToPassword();
        }

        return v;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME Go action submits. Returning false for any other action leaves the default
        // handling in place.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            submitPassword();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the sensor session when the dialog leaves the foreground; onResume opens a fresh
        // one.
        fingerprintHelper.cancelListening();
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        if (mode == UnlockMode.FINGERPRINT) {
            fingerprintHelper.startListening(cryptoObject);
        }

        FragmentTrackHelper.trackFragmentResume(FingerprintDialog.this);
    }

    private void fallbackToPassword() {
        activity.onExitRequested();
    }

    public void setMode(UnlockMode mode) {
        this.mode = mode;
    }

    /**
     * Called by the helper after its success delay. It tells the host to confirm, then closes the
     * dialog.
     */
    @Override
    public void onFingerprintSucceeded() {
        activity.onConfirm();
        dismiss();
    }

    private boolean isValidPassword(String pass) {
        return pass.length() > 0;
    }

    /**
     * Called by the helper after an error. The host's onExitRequested runs before the dialog is
     * dismissed.
     */
    @Override
    public void onUsePassword() {
        activity.onExitRequested();
        dismiss();
    }

    @SensorsDataInstrumented
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(FingerprintDialog.this, hidden);
    }

    @SensorsDataInstrumented
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(FingerprintDialog.this, view, savedInstanceState);
    }

    @SensorsDataInstrumented
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(FingerprintDialog.this, isVisibleToUser);
    }
}
