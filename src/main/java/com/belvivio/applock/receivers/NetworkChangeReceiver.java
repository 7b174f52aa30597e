/*
 * Logs a debug line on every broadcast it receives, then starts AppDetecterService on SDK levels
 * below Android O; from O upward only the log line runs.
 */
package com.belvivio.applock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belvivio.applock.services.AppDetecterService;
import com.belvivio.applock.util.AppUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    AppUtils.logDebug("Network changed");
    int sdk = Build.VERSION.SDK_INT;
    if (sdk < Build.VERSION_CODES.O) {
      // Only start the service directly below Android O
      context.startService(new Intent(context, AppDetecterService.class));
    }
  }


}
