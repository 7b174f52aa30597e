/*
 * Shows the list of lockable apps kept in the app's database, with search, refresh, an overflow
 * menu and an update prompt. onCreateView binds the views and calls initViews, which reads the
 * stored config, wires the listeners, checks usage-access permission and starts loadApps. Loading,
 * refreshing and searching run on short-lived background executors and hand their results back to
 * the UI thread, where the RecyclerView adapter is rebuilt or refilled. Those threads and the UI
 * thread share the apps field; it is volatile, so each reassignment is visible to the others. The
 * back key closes an open search first, and otherwise needs a second press within 1500 ms to
 * finish the activity.
 */
package com.belvivio.applock.fragments;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvivio.applock.R;
import com.belvivio.applock.config.AppConfig;
import com.belvivio.applock.entity.AppInfo;
import com.belvivio.applock.intruder.AppListAdapter;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.AppUtils;
import com.belvivio.applock.util.MyApplication;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All state sits in fields shared by the listeners and inner classes below, so nothing here may
 * run before onCreateView has stored activity and bound the views.
 */
public class HomeFragment extends BaseFragment {

    @BindView(R.id.frmSearch)
    FrameLayout frmSearch;
    @BindView(R.id.frmRefresh)
    FrameLayout frmRefresh;
    @BindView(R.id.frmMenu)
    FrameLayout frmMenu;
    @BindView(R.id.rvApps)
    RecyclerView rvApps;
    @BindView(R.id.prgLoading)
    ProgressBar prgLoading;
    @BindView(R.id.lblNoApps)
    TextView lblNoApps;
    @BindView(R.id.lblNoti)
    TextView lblNoti;
    @BindView(R.id.rytAd)
    RelativeLayout rytAd;
    @BindView(R.id.svAppList)
    SearchView svAppList;
    @BindView(R.id.rytTool)
    RelativeLayout rytTool;

    /**
     * Taken from the activity in onCreateView; showPopupMenu uses it to colour the update item
     * red.
     */
    private Resources resources;
    /**
     * Inflated on the first onCreateView only and reused on later calls.
     */
    private View rootView;

    private FirebaseAnalytics analytics;

    /**
     * Captured in onCreateView and used by every callback, background task and dialog in this
     * class.
     */
    Activity activity;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Reassigned by loadApps, the back handler and initViews; the adapter built in
     * setupRecyclerView gets whatever list this holds at that moment.
     */
    volatile ArrayList<AppInfo> apps = new ArrayList<>();
    AppListAdapter adapter;
    PopupMenu popupMenu;
    /**
     * Set true when the popup opens and false when it is dismissed, so the menu button can toggle
     * it.
     */
    boolean popupShowing = false;
    /**
     * True only during the 1500 ms after the first back press; a second press in that window
     * finishes the activity.
     */
    boolean exitPressed = false;
    long lastBackPressTime = Long.MIN_VALUE;
    /**
     * Always this fragment; its class name is attached to the analytics events.
     */
    Fragment fragment;
    /**
     * Created and registered once in onStart, unregistered in onDestroy.
     */
    HomeReceiver receiver;
    /**
     * Kept in a field so the delayed runnable in the back handler can cancel the same toast it
     * showed.
     */
    Toast toast;

    /**
     * Parsed in initViews and read by updateNotificationBadge.
     */
    AppConfig appConfig;

    Gson gson = new Gson();

    /**
     * Handed to every AppListAdapter this class creates.
     */
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Runs from onCreateView after ButterKnife binding, so the bound views are non-null here. The
     * order matters: arguments and appConfig first, because updateNotificationBadge reads
     * appConfig; then the listeners, the initial list, the permission check and finally loadApps.
     */
    private void initViews(View view) {

        if (getArguments() != null) {
            // A list passed under "lstApps" replaces the empty default, so setupRecyclerView can
            // show it before loadApps finishes.
            apps = (ArrayList<AppInfo>) getArguments().getSerializable("lstApps");
        }

        // The config arrives as a JSON string from preferences and is turned into an AppConfig
        // with Gson.
        appConfig = gson.fromJson(AppPreferences.getAppVersionData(activity), AppConfig.class);
        updateNotificationBadge();

        //setup button click
        frmMenu.setOnClickListener(new ButtonClickListener());
        frmRefresh.setOnClickListener(new ButtonClickListener());
        frmSearch.setOnClickListener(new ButtonClickListener());

        svAppList.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each query change gets its own single-thread executor; shutdown lets the queued
                // SearchTask finish and then ends the thread.
                ExecutorService e = Executors.newSingleThreadExecutor();
                e.execute(new SearchTask(newText));
                e.shutdown();
                // Returning false lets the SearchView carry out its default handling too.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                ExecutorService e = Executors.newSingleThreadExecutor();
                e.execute(new SearchTask(query));
                e.shutdown();
                return false;
            }
        });

        //Go back call
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // every event that is not a key release is consumed
                boolean result = true;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // A released back key first closes an open search; only when no search is
                    // shown does it count toward exiting.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Closing search brings back the toolbar, hides the keyboard and reloads
                        // the full list from AppUtils, undoing any filter a SearchTask applied.
                        if (svAppList.getVisibility() == View.VISIBLE) {
                            svAppList.setVisibility(View.GONE);
                            rytTool.setVisibility(View.VISIBLE);
                            AppUtils.hideKeyboard(activity);
                            apps = AppUtils.getAppInfoList();
                            if (apps.size() > 0) {
                                rvApps.setVisibility(View.VISIBLE);
                                lblNoApps.setVisibility(View.GONE);
                            } else {
                                rvApps.setVisibility(View.GONE);
                                lblNoApps.setVisibility(View.VISIBLE);
                            }
                            // An existing adapter is kept and given the full list; a new one is
                            // made only if none exists yet.
                            if (adapter == null) {
                                adapter = new AppListAdapter(activity, apps, mainHandler);
                                rvApps.setAdapter(adapter);
                            } else {
                                adapter.setItems(apps);
                                adapter.broadcastDbChanged();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // Example: first press at 0 ms shows the toast and sets exitPressed; a
                            // second press at 1000 ms finishes the activity, while one at 2000 ms
                            // finds the flag cleared and shows the toast again.
                            if (exitPressed) {
                                activity.finish();
                            } else {
                                toast = Toast.makeText(activity, "Press back again to close.", Toast.LENGTH_LONG);
                                toast.show();
                                // Created on the UI thread, where key events arrive, so the reset
                                // runs there too.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast.cancel();
                                        exitPressed = false;
                                    }
                                }, 1500);
                                exitPressed = true;
                            }
                        }
                    } else {
                        // Released keys other than back return false so the activity still gets
                        // them.
                        result = false;
                    }
                }
                return result;
            }
        });

        // initViews already runs on the UI thread, so this runs at once, before checkUsageAccess,
        // and shows whatever apps holds now with the progress bar on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prgLoading.setVisibility(View.VISIBLE);
                setupRecyclerView();
            }
        });

        //check usage access
        checkUsageAccess();

        loadApps();
    }

    /**
     * Makes a new vertical layout manager and a new adapter over the current apps on every call;
     * loadApps calls it up to twice per load. An empty list hides the RecyclerView but leaves the
     * progress bar as it was, so the bar stays until a later call finds apps.
     */
    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        rvApps.setLayoutManager(layoutManager);
        rvApps.setItemAnimator(new DefaultItemAnimator());

        if (apps.size() > 0) {
            prgLoading.setVisibility(View.GONE);
            rvApps.setVisibility(View.VISIBLE);
        } else {
            rvApps.setVisibility(View.GONE);
        }

        adapter = new AppListAdapter(activity, apps, mainHandler);
        rvApps.setAdapter(adapter);
    }

    /**
     * Runs on a SearchTask thread. A non-empty query is bound as a parameter into a LIKE pattern
     * matched against appname and pname; for example "cam" becomes "%cam%" and matches "Camera",
     * since SQLite LIKE ignores ASCII case. An empty query returns the whole stored list from
     * AppUtils instead.
     */
    ArrayList<AppInfo> searchApps(String query) {
        ArrayList<AppInfo> data = new ArrayList<>();
        if (!query.equalsIgnoreCase("")) {
            String queryString = "select * from tbl_AppInfoBean where appname like ? or pname like ?";
            String pattern = "%" + query + "%";
            MyApplication.getDatabase().getWritableDatabase().beginTransaction();
            Cursor cursor = MyApplication.getDatabase().getWritableDatabase().rawQuery(queryString, new String[]{pattern, pattern});
            MyApplication.getDatabase().getWritableDatabase().setTransactionSuccessful();
            MyApplication.getDatabase().getWritableDatabase().endTransaction();
            // Each row becomes an AppInfo through AppUtils.cursorToAppInfo; the cursor is closed
            // afterwards, also when it had no rows.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    data.add(AppUtils.cursorToAppInfo(cursor));
                }
            }
            cursor.close();
        } else {
            data = AppUtils.getAppInfoList();
        }
        return data;
    }

    /**
     * latestVersion is parsed as an integer and compared with 5: for "7" it stores "yes", shows a
     * badge of 1 and may schedule the update dialog; for "5" it stores "no" and hides the badge. A
     * non-numeric value makes parseInt throw NumberFormatException. showPopupMenu reads the stored
     * flag later.
     */
    void updateNotificationBadge() {
        if (Integer.parseInt(appConfig.latestVersion) > 5) {
            AppPreferences.setUpdateAvailable(activity, "yes");
            lblNoti.setVisibility(View.VISIBLE);
            lblNoti.setText("1");
            showUpdateDialog();
        } else {
            AppPreferences.setUpdateAvailable(activity, "no");
            lblNoti.setVisibility(View.GONE);
            lblNoti.setText("0");
        }
    }

    /**
     * A new PopupMenu anchored to the given view is built on every call; popupShowing goes true
     * here and back to false in the dismiss listener.
     */
    public void showPopupMenu(View view) {
        popupMenu = new PopupMenu(activity, view);
        popupShowing = true;
        PopupMenu.OnMenuItemClickListener listener = new OverflowMenuListener();
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.inflate(R.menu.main_menu);
        Menu menu = popupMenu.getMenu();

        // Only the exact flag "no", ignoring case, removes the update item; any other stored value
        // keeps it and shows its title in red.
        if (AppPreferences.getUpdateAvailable(activity).equalsIgnoreCase("no")) {
            menu.removeItem(R.id.action_update);
        } else {
            SpannableString s = new SpannableString(menu.findItem(R.id.action_update).getTitle().toString());
            s.setSpan(new ForegroundColorSpan(resources.getColor(R.color.red)), 0, s.length(), 0);
            menu.findItem(R.id.action_update).setTitle(s);
        }

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                popupShowing = false;
            }
        });
        popupMenu.show();
    }

    /**
     * Only MODE_ALLOWED counts as access, so MODE_DEFAULT or MODE_IGNORED return false.
     * OPSTR_GET_USAGE_STATS needs API 21, which checkUsageAccess checks before calling this.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    boolean hasUsageAccess(Context cx) {
        AppOpsManager appOps = (AppOpsManager) cx.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), cx.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Both times are parsed from strings in milliseconds. Example: last popup at 1,000,000, now
     * 5,000,000 and an interval of 3,600,000 gives 4,000,000 > 3,600,000, so the dialog is
     * scheduled 10 s later on the main looper. When it fires, it shows only if the activity is
     * alive and the fragment is still attached.
     */
    void showUpdateDialog() {
        if ((System.currentTimeMillis() - Long.parseLong(AppPreferences.getLastUpdatePopupTime(activity)))
                > Long.parseLong(AppUtils.getVersionInfo().updatePopupInterval)) {

            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            if (!activity.isDestroyed() && isAdded()) {
                                AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                                        .setTitle(activity.getResources().getString(R.string.app_name))
                                        .setCancelable(false)
                                        .setPositiveButton("OK, DOWNLOAD",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                                                        Answers.getInstance().logCustom(new CustomEvent("Update popup ok clicked").putCustomAttribute("Fragment", fragment.getClass().getName()));
                                                        try {
                                                            // Opens the Play Store app's page for this package,
                                                            // falling back to the web page when no activity
                                                            // handles the market URI.
                                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                                    Uri.parse("market://details?id=" + appPackageName)));
                                                        } catch (android.content.ActivityNotFoundException anfe) {
                                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                }
                                        )
                                        .setNegativeButton("NO, MAYBE LATER",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        dialog.dismiss();
                                                        // Only declining stores a new time, restarting the
                                                        // interval; accepting leaves the old time, so the
                                                        // dialog can come back on a later start.
                                                        AppPreferences.setLastUpdatePopupTime(activity, "" + System.currentTimeMillis());
                                                    }
                                                })
                                        .setMessage("New version of App locker available in play store!").create();
                                dialog.show();
                            }
                        }
                    }, 10000);
        }
    }

    /**
     * A null popupMenu is skipped, and popupShowing is cleared either way, so this also works
     * before any popup has been made.
     */
    public void dismissPopupMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        popupShowing = false;
    }

    /**
     * From API 21 on, a missing usage-access grant brings up a dialog that cannot be cancelled: OK
     * opens the system usage-access settings and Close finishes the activity. Any exception thrown
     * by the check or the dialog is printed and ignored.
     */
    void checkUsageAccess() {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                if (!hasUsageAccess(activity)) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(activity.getResources().getString(R.string.app_name))
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                        }
                                    }
                            )
                            .setNegativeButton("Close",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            activity.finish();
                                        }
                                    })
                            .setMessage("App locker need usage access permission for locking apps in post lollipop devices. Please turn ON usage permission.").create();
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from initViews and the refresh button; each call builds its own executor and thread,
     * shut down after queueing so the thread ends once all tasks are done. The first task reads
     * the stored list without refreshing it.
     */
    void loadApps() {
        ExecutorService exe = Executors.newSingleThreadExecutor();
        exe.execute(new Runnable() {
            @Override
            public void run() {
                apps = AppUtils.getAppInfoList();
            }
        });
        // Builds the screen on the UI thread from whatever list is loaded when it runs.
        Runnable showList = new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupRecyclerView();
                    }
                });
            }
        };
        // refreshAppList runs before the list is read again, so the final showList builds from
        // refreshed data.
        Runnable refreshList = new Runnable() {
            @Override
            public void run() {
                AppUtils.refreshAppList();
                apps = AppUtils.getAppInfoList();
            }
        };
        // Tasks on this single-thread executor run one at a time in the order queued. With a
        // non-empty list the screen is built first, then the stored list is refreshed, reloaded
        // and the screen built again. With an empty one, the screen is built only after the
        // refresh and reload.
        if (apps.size() > 0) {
            exe.execute(showList);
        }
        exe.execute(refreshList);
        exe.execute(showList);
        exe.shutdown();
    }

    /**
     * Called from API 21 up only, where ViewAnimationUtils exists. The circle starts at the centre
     * of the search button and grows to the larger of cy and the height below it; for cy 28 in a
     * 56-pixel-high view the radius is 28. The toolbar is hidden and the search view shown before
     * the 300 ms animation starts.
     */
    public void revealSearchView() {
        int cx = (frmSearch.getLeft() + frmSearch.getRight()) / 2;
        int cy = (frmSearch.getTop() + frmSearch.getBottom()) / 2;

        svAppList.setBackgroundColor(Color.parseColor("#6FA6FF"));

        int finalRadius = Math.max(cy, svAppList.getHeight() - cy);
        Animator animator = ViewAnimationUtils.createCircularReveal(svAppList, cx, cy, 0, finalRadius);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setDuration(300);
        rytTool.setVisibility(View.GONE);
        svAppList.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * Stores activity, the fragment and resources before anything reads them. The support action
     * bar is set from the layout's toolbar, which requires the host to be an AppCompatActivity or
     * the cast throws ClassCastException. initViews comes last because it needs the bound views
     * and activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        fragment = this;
        analytics = FirebaseAnalytics.getInstance(activity);
        resources = activity.getResources();

        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
        }

        Answers.getInstance().logCustom(new CustomEvent("App list viewed").putCustomAttribute("Fragment", fragment.getClass().getName()));

        // Binding runs on every call, so the fields point into rootView even when it was reused.
        ButterKnife.bind(this, rootView);

        Toolbar toolBar = (Toolbar) rootView.findViewById(R.id.toolBar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolBar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(resources.getString(R.string.app_name));

        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters through the same application context onStart used; a null receiver means
        // onStart never registered one.
        if (receiver != null) {
            MyApplication.getAppContext().unregisterReceiver(receiver);
        }
        super.onDestroy();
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
        // Logs a select_content analytics event naming this class each time the fragment resumes.
        super.onResume();
        Bundle params = new Bundle();
        params.putString("content", HomeFragment.class.getName());
        analytics.logEvent("select_content", params);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the first start only. The receiver is registered on the application
        // context, so onDestroy unregisters it through the same context. Its action is the package
        // name plus ".fragments.HomeFragment".
        if (receiver == null) {
            receiver = new HomeReceiver();
            MyApplication.getAppContext().registerReceiver(receiver, new IntentFilter(activity.getPackageName() + ".fragments.HomeFragment"));
        }
    }

    /**
     * One listener serves all three toolbar buttons, chosen by view id: menu toggles the popup
     * through popupShowing, refresh reruns loadApps, and search uses the circular reveal from
     * Lollipop up while older versions only make the search view visible, leaving the toolbar
     * shown.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.frmMenu:
                    if (!popupShowing) {
                        showPopupMenu(frmMenu);
                    } else {
                        dismissPopupMenu();
                    }
                    break;
                case R.id.frmRefresh:
                    loadApps();
                    break;
                case R.id.frmSearch:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        revealSearchView();
                    } else svAppList.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Settings and the intruder list replace the content of R.id.frmRoot and are put on the back
     * stack under their tag, so back returns to this list. Update opens the store page the same
     * way the update dialog does. Every click returns true, marking the item handled.
     */
    class OverflowMenuListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_settings:
                    Fragment fragment = new SettingsFragment();
                    FragmentManager manager = activity.getFragmentManager();
                    FragmentTransaction tran = manager.beginTransaction();
                    tran.replace(R.id.frmRoot, fragment, "SettingsFragment");
                    tran.addToBackStack("SettingsFragment");
                    tran.commit();
                    break;
                case R.id.action_update:
                    String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                    // The local named fragment in the settings case shadows the outer field, so
                    // the field is reached through HomeFragment.this.
                    Answers.getInstance().logCustom(new CustomEvent("Update from menu clicked").putCustomAttribute("Fragment", HomeFragment.this.fragment.getClass().getName()));
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    break;
                case R.id.action_intruder_list:
                    Fragment fragment1 = new IntruderListFragment();
                    FragmentManager manager1 = activity.getFragmentManager();
                    FragmentTransaction tran1 = manager1.beginTransaction();
                    tran1.replace(R.id.frmRoot, fragment1, "IntruderListFragment");
                    tran1.addToBackStack("IntruderListFragment");
                    tran1.commit();
                    break;
            }
            return true;
        }
    }

    class HomeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
        }
    }

    /**
     * Runs searchApps off the UI thread and posts the view and adapter changes to the main looper,
     * since views may only be changed there.
     */
    class SearchTask implements Runnable {

        String query = "";
        ArrayList<AppInfo> results = new ArrayList<>();

        SearchTask(String text) {
            query = text;
        }

        @Override
        public void run() {
            results.clear();
            // results is replaced by the new list before the posted runnable reads it.
            results = searchApps(query);
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        public void run() {
                            // An empty result hides the list and shows the no-apps label, which
                            // also happens when an empty query meets an empty stored list.
                            if (results.size() > 0) {
                                rvApps.setVisibility(View.VISIBLE);
                                lblNoApps.setVisibility(View.GONE);
                            } else {
                                rvApps.setVisibility(View.GONE);
                                lblNoApps.setVisibility(View.VISIBLE);
                            }
                            if (adapter == null) {
                                adapter = new AppListAdapter(activity, apps, mainHandler);
                                rvApps.setAdapter(adapter);
                            } else {
                                // With an adapter present, the search results become its items and
                                // the whole list is redrawn.
                                adapter.setItems(results);
                                adapter.broadcastDbChanged();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
            );
        }
    }
}
