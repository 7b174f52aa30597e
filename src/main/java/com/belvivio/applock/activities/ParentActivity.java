/*
 * Base activity that prepares app-wide state when it is created and reports whether it is in the
 * foreground while it runs. onCreate sets three preference flags to false, initializes the
 * database, runs a DatabaseSetupTask on a one-off background thread and binds the Play Store
 * billing service. onResume registers a receiver on the application context, marks the app visible
 * in preferences and broadcasts app_visibility true. onPause reverses each of those steps and also
 * hides the keyboard.
 */
package com.belvivio.applock.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.android.vending.billing.IInAppBillingService;
import com.belvivio.applock.database.DatabaseSetupTask;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.AppUtils;
import com.belvivio.applock.util.MyApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParentActivity extends AppCompatActivity {

    Activity activity;
    ParentReceiver parentReceiver;

    /**
     * Filled by the connection callback once the bind succeeds and reset to null on disconnect, so
     * callers must check for null before using it.
     */
    public IInAppBillingService billingService;
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes ahead
        // of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activity = this;
        AppPreferences.setTestAdsOnly(MyApplication.getAppContext(), false);
        AppPreferences.setLogger(MyApplication.getAppContext(), false);
        AppPreferences.setConsumeAd(MyApplication.getAppContext(), false);

        //init database
        MyApplication.initDatabase();

        // The executor runs the setup task on its own thread. shutdown lets that queued task
        // finish, then releases the thread and accepts no more work.
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(new DatabaseSetupTask(activity));
        es.shutdown();

        //initialize billing service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

        // Setting the package makes the bind intent explicit, which bindService requires for
        // service intents on Android 5.0 and later.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection,
                BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding happens only while the connection has delivered a binder that is still held.
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent i = new Intent("com.belvivio.applock.AppVisibilityObserver");
        i.putExtra("app_visibility", false);
        sendBroadcast(i);

        // The receiver was registered on the application context in onResume, so it has to be
        // unregistered on that same context.
        if (parentReceiver != null) {
            MyApplication.getAppContext().getApplicationContext().unregisterReceiver(parentReceiver);
        }
        AppUtils.hideKeyboard(activity);
        AppPreferences.setVisible(MyApplication.getAppContext(), false);
    }

    @Override
    protected void onResume() {

        // Any failure here is printed and the remaining steps are skipped, so the activity still
        // resumes but without the visibility broadcast.
        try {
            super.onResume();
            parentReceiver = new ParentReceiver();
            MyApplication.getAppContext().getApplicationContext().registerReceiver(parentReceiver, new IntentFilter("com.belvivio.applock.ParentActivityReceiver"));
            AppPreferences.setVisible(MyApplication.getAppContext(), true);
            Intent i = new Intent("com.belvivio.applock.AppVisibilityObserver");
            i.putExtra("app_visibility", true);
            sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    class ParentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
