/*
 * Hosts the home screen: onCreate sets a title-less window, inflates the layout and binds views,
 * then in order shows the app list from the launching intent in a fragment, asks for the camera
 * permission and may start a background refresh. The app list travels from the intent extra
 * "lstApps" into appInfoList and from there into the fragment's arguments under the same key. The
 * refresh parses a JSON config kept in preferences and, when it is due, runs two tasks one after
 * the other on a single-thread executor. The field activity is set to this in onCreate before any
 * helper runs, and every helper reads it.
 */
package com.belvivio.applock.activities;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.belvivio.applock.R;
import com.belvivio.applock.config.BaseUriFetcher;
import com.belvivio.applock.config.VersionChecker;
import com.belvivio.applock.entity.AppInfo;
import com.belvivio.applock.fragments.HomeFragment;
import com.belvivio.applock.config.AppConfig;
import com.belvivio.applock.permission.PermissionGrantedListener;
import com.belvivio.applock.permission.PermissionRequest;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeActivity extends ParentActivity {

    /**
     * Set to this at the start of onCreate; each helper below works through it, so none of them
     * may run before that assignment.
     */
    Activity activity;

    @BindView(R.id.lnrHome)
    LinearLayout lnrHome;
    @BindView(R.id.frmRoot)
    FrameLayout frmRoot;

    Bundle extras;

    /**
     * Starts as an empty list, so the fragment still gets a list when the intent carries no
     * "lstApps" extra.
     */
    ArrayList<AppInfo> appInfoList = new ArrayList<>();

    /**
     * Asks only for the camera permission through PermissionRequest, with rationale, denial and
     * settings texts; the granted callback is empty, so nothing in this class acts on the result.
     */
    void requestPermissions(){
        PermissionGrantedListener grantedListener=new PermissionGrantedListener() {
            @Override
            public void onPermissionGranted() {
            }
        };

        PermissionRequest permissionRequest=new PermissionRequest(activity);
        permissionRequest.setListener(grantedListener)
                .setRationaleMessage("we need Camera permission for " +
                        "breakup alert, System alert window permission for displaying progress popups")
                .setDeniedMessage("If you reject permission,you can not " +
                        "use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setSettingsText("setting")
                .setPermissions(new String[]{Manifest.permission.CAMERA})
                .start();
    }

    /**
     * Gson returns null for absent stored data, so with no saved version data config is null and
     * nothing runs. The refresh needs a connected network that is not roaming and more than
     * checkInterval milliseconds since lastUpdated. Example: lastUpdated 1000 and checkInterval
     * "3600000" at time 3601001 gives 3600001 > 3600000, so it runs; at exactly 3601000 it does
     * not. checkInterval must hold a decimal number, or Long.parseLong throws.
     */
    void startBackgroundSync(){
        Gson parser=new Gson();
        AppConfig config=parser.fromJson(AppPreferences.getAppVersionData(activity),AppConfig.class);
        NetworkInfo network=((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Syncs on a connected network that is not roaming.
        if(network!=null&&network.isConnected()&&!AppUtils.isNetworkRoaming(activity)){
            // refresh only once the stored interval has passed since the last check
            if(config!=null&&
                    (System.currentTimeMillis()-config.lastUpdated)>
                            (Long.parseLong(config.checkInterval))) {
                // One worker thread runs BaseUriFetcher to completion before VersionChecker
                // starts; shutdown lets both queued tasks finish but accepts no new ones.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new BaseUriFetcher());
                executorService.execute(new VersionChecker());
                executorService.shutdown();
            }
        }
    }

    /**
     * The unchecked cast expects the extra to be an ArrayList of AppInfo; the home fragment is
     * shown whether or not any extras exist.
     */
    void handleIntentExtras(){
        if(activity.getIntent().getExtras()!=null){
            extras = activity.getIntent().getExtras();
            if(extras.containsKey("lstApps")){
                appInfoList = (ArrayList<AppInfo>) extras.getSerializable("lstApps");
            }
        }
        showHomeFragment();
    }

    /**
     * Replaces whatever is in frmRoot with a new HomeFragment and records it on the back stack;
     * commitAllowingStateLoss lets the commit proceed even after the activity state has been
     * saved, at the cost of that change not being restored.
     */
    void showHomeFragment(){
        Bundle args = new Bundle();
        args.putSerializable("lstApps",appInfoList);
        HomeFragment homeFragment=new HomeFragment();
        homeFragment.setArguments(args);
        FragmentManager fm = activity.getFragmentManager();


        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.frmRoot,
                homeFragment,
                "HomeFragment");
        fragmentTransaction.addToBackStack("HomeFragment");
        fragmentTransaction.commitAllowingStateLoss();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The no-title feature must be requested before setContentView, and the layout must be set
     * before handleIntentExtras because the fragment is placed into frmRoot from that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_home);
        ButterKnife.bind(activity);
        handleIntentExtras();
        requestPermissions();
        startBackgroundSync();
    }

    /**
     * Calls onTrimMemory with the highest level on every pause, so whatever the class hierarchy
     * does at that level runs each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        onTrimMemory(TRIM_MEMORY_COMPLETE);
    }
}
