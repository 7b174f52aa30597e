/*
 * Reuses the PatternFragment lock screen and adds a PIN field and OK button on top of it, hiding
 * the pattern view and the password and fingerprint icons. Each press of OK passes the trimmed
 * text to onPinEntered. In set_pin mode that method runs a two-entry flow that stores the PIN
 * through AppPreferences; in any other mode it compares the entry with the stored PIN.
 */
package com.belvivio.applock.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvivio.applock.R;
import com.belvivio.applock.util.AppPreferences;

/**
 * The lock screen with a PIN instead of a pattern. Mode use_pin unlocks as a right pattern does
 * (home, or the allowed process); mode set_pin takes the new PIN twice and stores it.
 */
public class PinFragment extends PatternFragment {

    EditText etPin;
    /**
     * Holds the first entry in set_pin mode. While it is empty, the next entry is taken as the
     * first one.
     */
    String firstPin = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The PIN layout is inflated only while etPin is unset, so later calls do not attach a
        // second field and button. The view returned by the superclass must be a ViewGroup for
        // this cast.
        if (etPin == null) {
            View pinView = inflater.inflate(R.layout.fragment_pin, (ViewGroup) view, true);
            etPin = (EditText) pinView.findViewById(R.id.etPin);
            pinView.findViewById(R.id.btnPinOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPinEntered(etPin.getText().toString().trim());
                }
            });
        }
        pvPattern.setVisibility(View.GONE);
        imgUsePass.setVisibility(View.GONE);
        imgFingerPrint.setVisibility(View.GONE);
        lblGuideText.setText(mode.equalsIgnoreCase("set_pin") ? "Enter new PIN" : "Enter your PIN");
        return view;
    }

    void onPinEntered(String pin) {
        // The field is cleared before the entry is checked, so every attempt starts blank whatever
        // its outcome.
        etPin.setText("");
        if (mode.equalsIgnoreCase("set_pin")) {
            if (pin.equals("")) {
                showPinMessage("PIN can't be empty");
            } else if (firstPin.equals("")) {
                firstPin = pin;
                lblGuideText.setText("Enter PIN again to confirm");
            } else if (firstPin.equals(pin)) {
                AppPreferences.setSecurityPin(activity, pin);
                activity.getFragmentManager().popBackStack();
            } else {
                // On a mismatch the first entry is dropped, so the user starts over with two fresh
                // entries.
                firstPin = "";
                showPinMessage("PIN doesn't match. Enter new PIN");
            }
        } else if (!pin.equals("") && pin.equals(AppPreferences.getSecurityPin(activity))) {
            if (process.equals("")) {
                goHome();
            } else {
                sendAllowedProcess();
                activity.finish();
            }
        } else {
            showPinMessage("Wrong PIN, try again");
            incrementFailed();
            failReason = "security_pin";
            startCamera2();
        }
    }

    void showPinMessage(String message) {
        lblGuideText.setText(message);
        lblGuideText.setTextColor(getResources().getColor(R.color.red));
    }
}
