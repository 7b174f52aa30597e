/*
 * Records the first launch time, then hands off to MainActivity. The stored install time reads "0"
 * until it is set, and only then is the current time in milliseconds saved as a string, so later
 * launches keep the first value. The intent flags start MainActivity in a new task that replaces
 * the existing one, without animation.
 */
package com.belvivio.applock.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.MyApplication;

public class SplashActivity extends ParentActivity {

    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activity=this;
        // "0" means the install time has not been stored yet
        if(AppPreferences.getAppInstalledTime(MyApplication.getAppContext()).equalsIgnoreCase("0")){
            AppPreferences.setAppInstalledTime(MyApplication.getAppContext(),
                    ""+System.currentTimeMillis());
        }

        Intent intent = new Intent(MyApplication.getAppContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);

    }


}
