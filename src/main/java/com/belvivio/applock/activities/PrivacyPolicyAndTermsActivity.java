/*
 * Shows the privacy policy page in a WebView under a non-cancelable progress dialog, and a back
 * arrow finishes the activity. onCreate sets the layout before loadPrivacyPolicy, which looks up
 * its views in it; the URL comes from AppUtils.getVersionInfo().
 */
package com.belvivio.applock.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belvivio.applock.R;
import com.belvivio.applock.ui.ProgressDialogFragment;
import com.belvivio.applock.util.AppUtils;

public class PrivacyPolicyAndTermsActivity extends ParentActivity {

    WebView webView;
    Resources resources;
    ProgressDialogFragment progressDialog;
    FrameLayout backArrow;

    private Activity activity;

    class BackButtonListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.frmBackArrow:
                    finish();
                    break;
            }
        }
    }

    private class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100; the dialog is dismissed once it reaches 85, before the
            // page has fully loaded.
            if (progress >= 85) {
                progressDialog.dismiss();
            }
            super.onProgressChanged(view, progress);
        }
    }

    void loadPrivacyPolicy(){
        progressDialog = new ProgressDialogFragment();
        progressDialog.setCancelable(false);
        backArrow=(FrameLayout)activity.findViewById(R.id.frmBackArrow);
        backArrow.setOnClickListener(new BackButtonListener());
        webView = (WebView) activity.findViewById(R.id.viewWeb);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebChromeClient(new ProgressWebChromeClient());
        // The chrome client that dismisses the dialog is attached first, and the dialog is shown
        // before loadUrl so it covers the page from the start of loading.
        progressDialog.show(activity.getFragmentManager(), "IntermediateProgressLoading");
        webView.loadUrl(AppUtils.getVersionInfo().privacyPolicyUrl);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_and_terms);
        activity = this;
        resources = getResources();
        loadPrivacyPolicy();

    }
}
