/*
 * Shows the app name and installed version on the about screen, and logs a content-selection
 * analytics event each time the screen resumes. onCreateView caches the inflated root, binds the
 * label fields to it, and then fills them from resources and the package manager.
 */
package com.belvivio.applock.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvivio.applock.R;

public class AboutFragment extends BaseFragment {

    private View rootView;
    private Activity activity;
    private Fragment fragment;
    private Resources resources;
    private FirebaseAnalytics analytics;


    @BindView(R.id.lblAppName)
    TextView lblAppName;
    @BindView(R.id.lblVersion)
    TextView lblVersion;

    private void populateLabels(View root) {
        lblAppName.setText(resources.getString(R.string.app_name));
        // If this app's own package cannot be found, the version label keeps its layout text and
        // the stack trace is printed.
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = packageInfo.versionName;
            // versionName comes from this app's manifest; for example, 1.2 is shown as Version
            // 1.2.
            lblVersion.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        fragment = this;
        analytics = FirebaseAnalytics.getInstance(activity);
        // Activity, analytics and resources are refreshed on every call, because populateLabels
        // and onResume read them.
        resources = activity.getResources();
        // The root view is inflated only once per fragment instance and reused when the view is
        // recreated, while binding and labels are redone each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_about, container, false);
        }
        ButterKnife.bind(this, rootView);
        populateLabels(rootView);

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundleItem = new Bundle();
        // The fragment's class name identifies this screen in the logged event.
        bundleItem.putString(FirebaseAnalytics.Param.CONTENT,AboutFragment.class.getName());
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundleItem);

    }
}
