/*
 * Runs a system fingerprint scan and shows its progress in a supplied icon and status label,
 * reporting the outcome to a FingerprintListener. authenticate starts a scan with a fresh
 * CancellationSignal, and the platform then calls back the overridden methods. Success and failure
 * call the listener after a 700 ms pause so the user sees the result icon. cancel sets a flag
 * before cancelling, so the error callback that cancellation produces shows no message.
 */
package com.belvivio.applock.util;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belvivio.applock.R;

/**
 * This class contains methods for Fingerprint authentication.
 */
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final FingerprintListener listener;
    TextView statusText;
    /**
     * Recreated on each authenticate call and cleared by cancel, so cancel does nothing when no
     * scan is running.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Set only by cancel and reset by authenticate; onAuthenticationError reads it to stay silent
     * after a deliberate cancel.
     */
    private boolean cancelled;

    public FingerprintHandler(FingerprintManager fingerprintManager, ImageView iconView, TextView statusText, FingerprintListener listener) {
        this.fingerprintManager = fingerprintManager;
        this.statusText = statusText;
        this.iconView = iconView;
        this.listener = listener;
    }

    /**
     * Does nothing when there is no sensor or no enrolled fingerprint. Passing a null handler
     * makes the platform deliver the callbacks on the main thread, where the view updates inside
     * them have to run.
     */
    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        if (isFingerprintAvailable()) {
            cancellationSignal = new CancellationSignal();
            cancelled = false;
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);

            Glide.with(MyApplication.getAppContext()).load(R.drawable.finger_print_default).dontTransform().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iconView);

            statusText.setVisibility(View.INVISIBLE);
            statusText.setText("");
            statusText.setTextColor(statusText.getResources().getColor(R.color.white));
        }
    }

    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * The flag is raised before the signal fires, so the error callback that follows sees it.
     */
    public void cancel() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

        Glide.with(MyApplication.getAppContext()).load(R.drawable.finger_print_default).dontTransform().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iconView);

        // Errors not caused by cancel() show their message for 2000 ms before hiding it.
        if (!cancelled) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(errString);
            statusText.setTextColor(statusText.getResources().getColor(R.color.red));
            iconView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    statusText.setVisibility(View.INVISIBLE);
                    statusText.setText("");
                    statusText.setTextColor(statusText.getResources().getColor(R.color.white));
                }
            }, 2000);
        }
    }

    /**
     * Help prompts from the sensor are not shown, and the scan continues.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }

    /**
     * A rejected finger does not end the scan. After 700 ms the listener's onReset runs and the
     * icon and label return to their idle look.
     */
    @Override
    public void onAuthenticationFailed() {

        Glide.with(MyApplication.getAppContext()).load(R.drawable.finger_print_error).dontAnimate().into(iconView);

        statusText.setText("Authentication failed!");
        statusText.setTextColor(statusText.getResources().getColor(R.color.red));

        iconView.postDelayed(new Runnable() {

            @Override
            public void run() {
                listener.onReset();
                Glide.with(MyApplication.getAppContext()).load(R.drawable.finger_print_default).dontTransform().dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iconView);
                statusText.setText("");
                statusText.setTextColor(statusText.getResources().getColor(R.color.white));
            }
        }, 700);
    }

    /**
     * The success icon and text stay up for 700 ms before onSuccess runs, so the listener is not
     * called at once.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        Glide.with(MyApplication.getAppContext()).load(R.drawable.finger_print_success).dontAnimate().into(iconView);

        statusText.setText("Authentication successfull!");
        statusText.setTextColor(statusText.getResources().getColor(R.color.green));

        iconView.postDelayed(new Runnable() {

            @Override
            public void run() {
                listener.onSuccess();
            }
        }, 700);
    }

    public interface FingerprintListener {

        void onSuccess();

        void onReset();
    }

}
