/*
 * Starts AppDetecterService from a broadcast, and only on SDK levels below Android O; on O and
 * newer the receiver returns without doing anything.
 */
package com.belvivio.applock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belvivio.applock.services.AppDetecterService;

public class BroadcastReceiverOnBootComplete extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    int sdk = Build.VERSION.SDK_INT;
    if (sdk < Build.VERSION_CODES.O) {
      // Only start the service directly below Android O
      context.startService(new Intent(context, AppDetecterService.class));
    }
  }
}
