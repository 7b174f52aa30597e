/*
 * Shows the intermediate_loading layout inside a transparent-themed AlertDialog, with lblTitle set
 * to message. The text is set even when hidden; titleVisible, false by default, picks VISIBLE or
 * GONE. Both fields are read only while the dialog is built, so changing them later does not alter
 * a dialog already showing.
 */
package com.belvivio.applock.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belvivio.applock.R;
import com.belvivio.applock.util.AppUtils;

public class ProgressDialogFragment extends DialogFragment {

  TextView titleView;
  String message = "Loading ...";
  boolean titleVisible = false;

  public ProgressDialogFragment() {
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }

  @Override public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    AppUtils.logVerbose("on create progress dialog ");

    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity(), R.style.TransparentTheme);

    setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    LayoutInflater inflater = getActivity().getLayoutInflater();

    // Inflated with a null parent, so the builder supplies the container and the layout root's own
    // layout params are not applied.
    View viewInflated = inflater.inflate(R.layout.intermediate_loading, null);
    titleView = (TextView) viewInflated.findViewById(R.id.lblTitle);
    titleView.setText(message);

    if (titleVisible) {
      titleView.setVisibility(View.VISIBLE);
    } else {
      titleView.setVisibility(View.GONE);
    }

    builder.setView(viewInflated);

    return builder.create();
  }
}
