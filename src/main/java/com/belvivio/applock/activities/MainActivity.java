/*
 * Entry screen that chooses which fragment fills frmRoot from the launching intent and the stored
 * pattern, then asks for the camera permission and reports the device id and an account name to
 * Crashlytics, in that order after the window, layout and view bindings are set. The action extra
 * "confirm_pattern" opens a pattern fragment in that mode, "fake_crash" opens a fake crash
 * fragment, and anything else opens a pattern fragment to use the stored pattern or, when none is
 * stored, to set one. The process extra is passed on in the first two cases only.
 */
package com.belvivio.applock.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belvivio.applock.R;
import com.belvivio.applock.fragments.FakeCrashFragment;
import com.belvivio.applock.fragments.PatternFragment;
import com.belvivio.applock.permission.PermissionGrantedListener;
import com.belvivio.applock.permission.PermissionRequest;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.AppUtils;
import com.belvivio.applock.util.MyApplication;

public class MainActivity extends ParentActivity {

    /**
     * Set to this in onCreate before any helper uses it.
     */
    Activity activity;

    @BindView(R.id.lnrHome)
    LinearLayout lnrHome;
    @BindView(R.id.frmRoot)
    FrameLayout frmRoot;

    /**
     * Stays null when the intent has no extras, which sends showInitialFragment to its last
     * branch.
     */
    Bundle extras;

    // Passes the device id and the preferred account name to crash reporting.
    private void reportUserIdentity(){
        // Every exception in this block is caught and printed, so a failure here never stops
        // onCreate.
        try {
            String unique_id = Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String email = "";
            String email2 = "";

            AccountManager manager = (AccountManager) getSystemService(
                    Context.ACCOUNT_SERVICE);
            Account[] list = manager.getAccounts();

            // email ends as the last account seen before the loop stops, and the first account of
            // type com.google stops it and also lands in email2. Example: accounts [A of another
            // type, B of com.google] leave both email and email2 as B; with no Google account,
            // email is the last account and email2 stays empty.
            for (Account account : list) {
                email = account.name;
                if (account.type.equalsIgnoreCase("com.google")) {
                    email2 = account.name;
                    break;
                }
            }

            if (unique_id != null) {
                com.crashlytics.android.Crashlytics.setUserIdentifier(unique_id);
                AppUtils.logDebug("Unique id: " + unique_id);
            }

            // Falls back to email when no Google account was found; with no accounts at all an
            // empty string is set.
            com.crashlytics.android.Crashlytics.setUserEmail(email2 == null || email2.equalsIgnoreCase("") ? email : email2);
            AppUtils.logDebug("email: " + email);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    void requestPermissions(){
        PermissionGrantedListener grantedListener = new PermissionGrantedListener() {
            @Override
            public void onPermissionGranted() {
            }
        };

        PermissionRequest permissionRequest = new PermissionRequest(activity);
        permissionRequest.setListener(grantedListener)
                .setRationaleMessage("we need Camera permission for " +
                        "Intruder alert and System alert window permission to block apps")
                .setDeniedMessage("If you reject permission,you can not " +
                        "use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setSettingsText("setting")
                .setPermissions(new String[]{Manifest.permission.CAMERA})
                .start();
    }

    /**
     * Each branch builds the fragment's arguments, then replaces frmRoot's content and adds it to
     * the back stack under the fragment's tag.
     */
    void showInitialFragment() {
        if (activity.getIntent().getExtras() != null) {
            extras = activity.getIntent().getExtras();
        }
        // The action is compared ignoring case, and the mode passed on is the action string as
        // received.
        if (extras != null && extras.containsKey("action")
                && extras.getString("action").equalsIgnoreCase( "confirm_pattern")) {
            lnrHome.setBackgroundResource(R.drawable.apps_bg);
            Bundle bundle = new Bundle();
            bundle.putString("mode", extras.getString("action"));
            bundle.putString("process", extras.getString("process"));
            PatternFragment patternFragment = new PatternFragment();
            patternFragment.setArguments(bundle);
            FragmentManager fm = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.frmRoot,
                    patternFragment,
                    "PatternFragment");

            fragmentTransaction.addToBackStack("PatternFragment");
            // Plain commit throws if run after the state is saved; here it runs from onCreate,
            // before any save.
            fragmentTransaction.commit();
        } else if (extras != null && extras.containsKey("action")
                && extras.getString("action").equalsIgnoreCase("fake_crash")) {
            Bundle bundle = new Bundle();
            bundle.putString("process", extras.getString("process"));
            FakeCrashFragment fakeCrashFragment = new FakeCrashFragment();
            fakeCrashFragment.setArguments(bundle);
            FragmentManager fm = activity.getFragmentManager();

            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.frmRoot,
                    fakeCrashFragment,
                    "FakeCrashFragment");

            fragmentTransaction.addToBackStack("FakeCrashFragment");
            fragmentTransaction.commit();
        } else {
            lnrHome.setBackgroundResource(R.drawable.apps_bg);
            // A non-empty stored pattern key means a pattern already exists, so the fragment opens
            // in use_pattern mode; an empty key opens set_pattern marked as coming from startup.
            if (!AppPreferences.getPatternKey(activity).equalsIgnoreCase("")) {
                Bundle bundle = new Bundle();
                bundle.putString("mode", "use_pattern");
                PatternFragment patternFragment = new PatternFragment();
                patternFragment.setArguments(bundle);
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.frmRoot,
                        patternFragment,
                        "PatternFragment");

                fragmentTransaction.addToBackStack("PatternFragment");
                fragmentTransaction.commit();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("mode", "set_pattern");
                bundle.putString("from", "startup");
                PatternFragment patternFragment = new PatternFragment();
                patternFragment.setArguments(bundle);
                FragmentManager fm = activity.getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.frmRoot,
                        patternFragment,
                        "PatternFragment");

                fragmentTransaction.addToBackStack("PatternFragment");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * ButterKnife.bind must come before showInitialFragment, which sets lnrHome's background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_home);
        ButterKnife.bind(activity);
        showInitialFragment();
        requestPermissions();
        reportUserIdentity();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
