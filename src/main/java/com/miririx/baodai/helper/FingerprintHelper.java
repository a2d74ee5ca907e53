/*
 * Runs one fingerprint authentication session and mirrors its outcome on an icon and a status
 * text. startListening opens a session with a new CancellationSignal, and cancelListening ends it.
 * The cancelled flag lets onAuthenticationError ignore the error the system reports for a session
 * cancelled here. Error, failure and help messages all show a warning that resets to the idle
 * prompt after 1.6 seconds. Success and fatal errors notify the listener after a short delay, so
 * the message stays visible first.
 */
package com.miririx.baodai.helper;

import android.annotation.SuppressLint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.miririx.baodai.R;

@SuppressLint("NewApi")
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final TextView hintView;
    private final FingerprintListener listener;
    private CancellationSignal cancelSignal;
    /**
     * Set by cancelListening and cleared by startListening. While true, error callbacks are
     * treated as coming from that cancellation.
     */
    private boolean cancelled;

    public interface FingerprintListener {
        void onUsePassword();

        void onFingerprintSucceeded();
    }

    FingerprintHelper(FingerprintManager manager,
                      ImageView icon, TextView hintText,
                      FingerprintListener fpListener) {
        fingerprintManager = manager;
        iconView = icon;
        hintView = hintText;
        listener = fpListener;
    }

    /**
     * An error ends the session. Unless the session was cancelled here, the message is shown and
     * onUsePassword fires 1.6 seconds later, posted on the icon view.
     */
    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if (!cancelled) {
            showErrorMessage(errString);
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onUsePassword();
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        showErrorMessage(
                iconView.getResources().getString(
                        R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

        showErrorMessage(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        // Drops any pending reset so the idle prompt does not overwrite the success message; the
        // listener is then notified 1.3 seconds later.
        hintView.removeCallbacks(resetHintRunnable);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        hintView.setTextColor(
                hintView.getResources()
                        .getColor(R.color.success_color, null));
        hintView.setText(
                hintView.getResources()
                        .getString(R.string.fingerprint_success));
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onFingerprintSucceeded();
            }
        }, 1300);
    }

    @SuppressLint("MissingPermission")
    public boolean isAvailable() {
        return fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    public void cancelListening() {
        if (cancelSignal != null) {
            // The flag is set before cancel so that the error the cancellation triggers is
            // ignored. Clearing the signal makes any later call do nothing.
            cancelled = true;
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Without hardware or enrolled fingerprints, no session starts and no callback will
        // arrive.
        if (!isAvailable()) {
            return;
        }
        cancelSignal = new CancellationSignal();
        // Cleared before authenticate so that errors from this new session are shown.
        cancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, this, null);
        iconView.setImageResource(R.drawable.ic_fp_40px);
    }

    private void showErrorMessage(CharSequence error) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        hintView.setText(error);
        hintView.setTextColor(
                hintView.getResources().getColor(R.color.warning_color, null));
        // Removing and reposting restarts the 1.6-second timer, so a burst of errors keeps the
        // warning up until 1.6 seconds after the last one.
        hintView.removeCallbacks(resetHintRunnable);
        hintView.postDelayed(resetHintRunnable, 1600);
    }

    /**
     * Restores the idle colour, the place-finger text and the idle icon.
     */
    private Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            hintView.setTextColor(
                    hintView.getResources().getColor(R.color.hint_color, null));
            hintView.setText(
                    hintView.getResources().getString(R.string.place_finger));
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };

}
