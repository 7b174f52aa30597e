/*
 * Shows a non-cancelable dialog titled "<app name> keeps stopping" for the app whose process name
 * is passed in the arguments, with the name looked up in the local database. onCreateView prepares
 * the window, logs an Answers event, binds views and calls showCrashDialog. showCrashDialog reads
 * the arguments, loads the app record and builds the dialog. The close button finishes the
 * activity 500 ms later. Back also broadcasts a clear request and opens the home screen before
 * finishing. onDestroyView dismisses the dialog so it does not outlive the activity's window.
 */
package com.belvivio.applock.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.belvivio.applock.R;
import com.belvivio.applock.entity.AppInfo;
import com.belvivio.applock.util.MyApplication;

public class FakeCrashFragment extends BaseFragment {

    Activity activity;
    Fragment fragment;
    Resources resources;
    private View rootView;
    String mode = "";
    String process = "";
    /**
     * Filled by loadAppInfo only when a process argument is present; its appName becomes the
     * dialog title.
     */
    AppInfo appInfo;
    /**
     * Kept in a field so the close handlers and onDestroyView can dismiss the same dialog.
     */
    AlertDialog dialog;
    View popupView;


    /**
     * The arguments are read again each time the view is created. Everything after that runs in
     * one try, so an inflation or lookup error is only printed and the fragment still returns its
     * view.
     */
    private void showCrashDialog(View vi) {
        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey("mode")) {
                mode = args.getString("mode");
            }
            if (args.containsKey("process")) {
                process = args.getString("process");
                appInfo = loadAppInfo(process);
            }
        }

        try {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            popupView = layoutInflater.inflate(R.layout.item_app_close_popup, null);
            // With setCancelable(false), Back and outside touches do not dismiss the dialog on
            // their own; Back is handled by the key listener on the focused popup view instead.
            dialog = new AlertDialog.Builder(activity, R.style.AppDefaultDialogTheme).setCancelable(false).setView(popupView)
                    .create();
            // requestFeature has to come before show(), which is when the dialog's window content
            // is set up.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            popupView.findViewById(R.id.lblClose).setOnClickListener(new CloseListener());
            TextView lblTitle = (TextView) popupView.findViewById(R.id.lblTitle);
            lblTitle.setText(appInfo.appName + " keeps stopping");
            // The popup must be focusable and hold focus for its key listener to receive Back.
            popupView.setFocusableInTouchMode(true);
            popupView.requestFocus();
            popupView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Every non-up event for any key is consumed, and only key-up is acted on, so
                    // Back fires once per press. Other keys pass through on key-up.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            // The request travels in the action extra, and the broadcast goes out
                            // through the application instance rather than the activity.
                            Intent clearIntent = new Intent("com.belvivio.applock.services.DbChangeReceiver");
                            clearIntent.putExtra("action", "fg_app_clear");
                            clearIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            MyApplication.getInstance().sendBroadcast(clearIntent);
                            if (dialog != null)
                                dialog.dismiss();
                            // finish is delayed 500 ms, so the home screen launch below happens
                            // while the activity is still alive. The Handler posts to the thread
                            // delivering key events.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.finish();
                                }
                            }, 500);


                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            activity.startActivity(startMain);

                            return true;
                        } else return false;
                    } else return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Used only on lblClose. It dismisses the dialog and finishes the activity 500 ms later,
     * without the broadcast or home-screen launch that the Back path performs.
     */
    private class CloseListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.lblClose:
                    if (dialog != null) {
                        dialog.dismiss();

                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    }, 500);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Returns the first row whose pname matches. When nothing matches it returns an AppInfo with
     * no fields set, so it never returns null.
     */
    AppInfo loadAppInfo(String processName) {
        AppInfo info = new AppInfo();
        String query = "select * from tbl_AppInfoBean where pname = ?";

        // The query runs inside a transaction that is marked successful and ended straight away;
        // the cursor is read only after that.
        MyApplication.getDatabase().getWritableDatabase().beginTransaction();
        Cursor c = MyApplication.getDatabase().getWritableDatabase().rawQuery(query, new String[]{processName});
        MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
        MyApplication.getDatabase().getWritableDatabase().endTransaction();
        if (c.getCount() > 0) {
            c.moveToNext();
            // Every column is read as a string, including isFaked, isLocked and versionCode.
            info.packageName = c.getString(c.getColumnIndex("pname"));
            info.icon = c.getString(c.getColumnIndex("icon"));
            info.appName = c.getString(c.getColumnIndex("appname"));
            info.isFaked = c.getString(c.getColumnIndex("isFaked"));
            info.isLocked = c.getString(c.getColumnIndex("isLocked"));
            info.versionCode = c.getString(c.getColumnIndex("versionCode"));
            info.versionName = c.getString(c.getColumnIndex("versionName"));
        }
        c.close();
        return info;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The activity, fragment and resources are cached for the dialog and its handlers to use.
        activity = getActivity();
        fragment = this;
        resources = activity.getResources();

        // Inflate the layout for this fragment
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_fake_crash, container, false);

        // Transparent status and navigation bars need API 21, where these window setters were
        // added.
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        // The event's Fragment attribute is this class's full name.
        Answers.getInstance().logCustom(new
                CustomEvent("Fake crash screen viewed")
                .putCustomAttribute("Fragment", fragment.getClass().getName()));

        // The cast below requires the host to be an AppCompatActivity; the action bar is hidden
        // only if the activity has one.
        ButterKnife.bind(this, rootView);
        // Hide the action bar
        if (((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        }

        // Runs on every onCreateView, so a new dialog is shown each time the view is created, even
        // when rootView is reused.
        showCrashDialog(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The dialog's window belongs to the activity, so it goes with the view.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
