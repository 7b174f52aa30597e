/*
 * Binds the settings views with ButterKnife, gives every tappable row a RowClickListener, and
 * refreshes all switch states in onResume from AppPreferences, the device admin manager and
 * PowerManager. A click does one of four things: it flips a switch and stores the value,
 * broadcasts a command for the lock and fake-crash settings, opens a system screen, or replaces
 * the root container with another fragment on the back stack. The premium row uses the billing
 * service held by ParentActivity, so the host activity must be a ParentActivity.
 */
package com.belvivio.applock.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.vending.billing.IInAppBillingService;
import com.belvivio.applock.R;
import com.belvivio.applock.activities.ParentActivity;
import com.belvivio.applock.activities.PrivacyPolicyAndTermsActivity;
import com.belvivio.applock.receivers.AdminReceiver;
import com.belvivio.applock.util.AppPreferences;
import com.belvivio.applock.util.AppUtils;
import com.belvivio.applock.util.DeviceAdminManager;
import com.belvivio.applock.util.MyApplication;

import java.util.ArrayList;

/**
 * Settings: the lock, fake crash, fingerprint, break-in, stealth, uninstall shield and battery
 * switches, PIN and pattern changes, the premium upgrade, and the rate, share, contact, privacy
 * and about rows.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Product id that is looked up in the owned-purchase list and used to request the buy intent.
     */
    static final String PREMIUM_SKU = "premium_version";

    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;
    @BindView(R.id.frmDisableLock)
    FrameLayout frmDisableLock;
    @BindView(R.id.frmDisableFakeCrash)
    FrameLayout frmDisableFakeCrash;
    @BindView(R.id.frmDisableFingerPrint)
    FrameLayout frmDisableFingerPrint;
    @BindView(R.id.frmBreakinAlert)
    FrameLayout frmBreakinAlert;
    @BindView(R.id.frmStealthMode)
    FrameLayout frmStealthMode;
    @BindView(R.id.frmUninstallShield)
    FrameLayout frmUninstallShield;
    @BindView(R.id.frmIgnoreBatteryOpt)
    FrameLayout frmIgnoreBatteryOpt;
    @BindView(R.id.switchDisableLock)
    SwitchCompat switchDisableLock;
    @BindView(R.id.switchDisableFakeCrash)
    SwitchCompat switchDisableFakeCrash;
    @BindView(R.id.switchDisableFingerPrint)
    SwitchCompat switchDisableFingerPrint;
    @BindView(R.id.switchBreakinAlert)
    SwitchCompat switchBreakinAlert;
    @BindView(R.id.switchStealthMode)
    SwitchCompat switchStealthMode;
    @BindView(R.id.switchUninstallShield)
    SwitchCompat switchUninstallShield;
    @BindView(R.id.switchIgnoreBatteryOpt)
    SwitchCompat switchIgnoreBatteryOpt;
    @BindView(R.id.rytChangePin)
    RelativeLayout rytChangePin;
    @BindView(R.id.rytChangePattern)
    RelativeLayout rytChangePattern;
    @BindView(R.id.rytUpgrade)
    RelativeLayout rytUpgrade;
    @BindView(R.id.rytRateUs)
    RelativeLayout rytRateUs;
    @BindView(R.id.rytShareUs)
    RelativeLayout rytShareUs;
    @BindView(R.id.rytContactUs)
    RelativeLayout rytContactUs;
    @BindView(R.id.rytPrivacyPolicy)
    RelativeLayout rytPrivacyPolicy;
    @BindView(R.id.rytAbout)
    RelativeLayout rytAbout;
    @BindView(R.id.lblUpgradeSubtitle)
    TextView lblUpgradeSubtitle;
    @BindView(R.id.lblChangePin)
    TextView lblChangePin;

    /**
     * Kept across onCreateView calls, so returning from the back stack reuses the layout that is
     * already inflated.
     */
    private View rootView;
    private Activity activity;
    private DeviceAdminManager deviceAdminManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        deviceAdminManager = new DeviceAdminManager(activity);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        // Binding runs on every call, even for a reused rootView, so the annotated fields always
        // point at this layout's views.
        ButterKnife.bind(this, rootView);

        View[] rows = {frmBackArrow, frmDisableLock, frmDisableFakeCrash, frmDisableFingerPrint,
                frmBreakinAlert, frmStealthMode, frmUninstallShield, frmIgnoreBatteryOpt, rytChangePin,
                rytChangePattern, rytUpgrade, rytRateUs, rytShareUs, rytContactUs, rytPrivacyPolicy, rytAbout};
        // Each row gets its own listener instance, and all of them dispatch on the clicked view's
        // id.
        for (View row : rows) {
            row.setOnClickListener(new RowClickListener());
        }

        // Back returns to the previous screen of the back stack.
        rootView.setFocusableInTouchMode(true);
        // Holding focus in touch mode lets this root view receive the back key through the key
        // listener below.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves every other key to normal handling.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Both the down and the up event of the back key are consumed, but only the up
                // event pops, so one press pops exactly one entry.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    activity.getFragmentManager().popBackStack();
                }
                return true;
            }
        });
        return rootView;
    }

    /**
     * Runs on every resume, so the switches also show what the system dialogs changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Lock and fake crash are stored strings compared with "yes" ignoring case, while the
        // break-in alert needs an exact lowercase "yes".
        switchDisableLock.setChecked(AppPreferences.getDisableLock(activity).equalsIgnoreCase("yes"));
        switchDisableFakeCrash.setChecked(AppPreferences.getFakeCrash(activity).equalsIgnoreCase("yes"));
        switchDisableFingerPrint.setChecked(AppPreferences.isDisableFingerprint(activity));
        switchBreakinAlert.setChecked(AppPreferences.getIntruderAlertSwitch(activity).equals("yes"));
        switchStealthMode.setChecked(AppPreferences.isStealthMode(activity));
        // The uninstall shield switch shows whether the admin component is active right now, not a
        // stored flag.
        switchUninstallShield.setChecked(deviceAdminManager.isAdminActive());
        switchIgnoreBatteryOpt.setChecked(isIgnoringBatteryOptimizations());
        // A stored PIN that is empty or only whitespace counts as none, so the row offers "Set
        // PIN".
        lblChangePin.setText(AppPreferences.getSecurityPin(activity).trim().equals("") ? "Set PIN" : "Change PIN");
        lblUpgradeSubtitle.setText(AppPreferences.getAppType(activity).equals("premium")
                ? "Premium version" : "Remove ads with the premium version");
    }

    boolean isIgnoringBatteryOptimizations() {
        // Battery optimization exemptions exist only from API 23. Older devices are reported as
        // already exempt, so the switch shows on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Activity.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    /**
     * The service's command receiver turns the action into the stored preference.
     */
    void sendServiceCommand(String action) {
        // Setting the package limits delivery to receivers inside this app. The action string has
        // to match the one the receiver registers for.
        Intent intent = new Intent("com.belvivio.applock.services.DbChangeReceiver");
        intent.putExtra("action", action);
        intent.setPackage(MyApplication.getAppContext().getPackageName());
        MyApplication.getAppContext().sendBroadcast(intent);
    }

    void openFragment(Fragment fragment, String tag) {
        // Replaces whatever is in frmRoot and records the transaction under the tag, so back or
        // popBackStack brings the settings screen back.
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.replace(R.id.frmRoot, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    void openLockScreen(Fragment fragment, String mode, String tag) {
        Bundle bundle = new Bundle();
        // PinFragment reads mode to choose its set flow. "from" is passed along to the lock screen
        // as "settings".
        bundle.putString("mode", mode);
        bundle.putString("from", "settings");
        fragment.setArguments(bundle);
        openFragment(fragment, tag);
    }

    /**
     * Premium is granted only when the store lists the premium item as owned; otherwise its buy
     * flow is started when the store offers one.
     */
    void upgrade() {
        // The billing service is owned by the host activity and is null when it is not available,
        // which shows the unavailable text.
        IInAppBillingService billingService = ((ParentActivity) activity).billingService;
        if (billingService == null) {
            lblUpgradeSubtitle.setText("Upgrade is unavailable");
            return;
        }
        try {
            // Billing API version 3 query for owned in-app items. The null continuation token
            // starts the listing from its first page.
            Bundle owned = billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
            ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            // Premium is recorded only when the call succeeded (response code 0) and the list
            // names PREMIUM_SKU. A missing list counts as not owned.
            if (owned.getInt("RESPONSE_CODE") == 0 && items != null && items.contains(PREMIUM_SKU)) {
                AppPreferences.setAppType(activity, "premium");
                lblUpgradeSubtitle.setText("Premium version");
                return;
            }
            Bundle buy = billingService.getBuyIntent(3, activity.getPackageName(), PREMIUM_SKU, "inapp", "");
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            if (buyIntent != null) {
                // This fragment does not store premium after buying. The outcome goes to the
                // activity's result callback under request code 1001.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } else {
                lblUpgradeSubtitle.setText("Premium is not offered now");
            }
        } catch (Exception e) {
            e.printStackTrace();
            lblUpgradeSubtitle.setText("Upgrade is unavailable");
        }
    }

    private class RowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Built on every click and used by both the rate fallback and the share text.
            String storeLink = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
            switch (view.getId()) {
                case R.id.frmBackArrow:
                    activity.getFragmentManager().popBackStack();
                    break;
                case R.id.frmDisableLock:
                    // The command reflects the state before the toggle. For example, with the
                    // switch on (lock disabled), a click sends lock_enabled and then turns the
                    // switch off.
                    sendServiceCommand(switchDisableLock.isChecked() ? "lock_enabled" : "lock_disabled");
                    switchDisableLock.setChecked(!switchDisableLock.isChecked());
                    break;
                case R.id.frmDisableFakeCrash:
                    sendServiceCommand(switchDisableFakeCrash.isChecked() ? "fake_crash_enabled" : "fake_crash_disabled");
                    switchDisableFakeCrash.setChecked(!switchDisableFakeCrash.isChecked());
                    break;
                case R.id.frmDisableFingerPrint:
                    // This row and the next two flip the switch first and then store the new
                    // checked value, so the preference and the switch always agree.
                    switchDisableFingerPrint.setChecked(!switchDisableFingerPrint.isChecked());
                    AppPreferences.setDisableFingerprint(activity, switchDisableFingerPrint.isChecked());
                    break;
                case R.id.frmBreakinAlert:
                    switchBreakinAlert.setChecked(!switchBreakinAlert.isChecked());
                    AppPreferences.setIntruderAlertSwitch(activity, switchBreakinAlert.isChecked() ? "yes" : "no");
                    break;
                case R.id.frmStealthMode:
                    switchStealthMode.setChecked(!switchStealthMode.isChecked());
                    AppPreferences.setStealthMode(activity, switchStealthMode.isChecked());
                    break;
                case R.id.frmUninstallShield:
                    // Turning the shield off removes the admin at once. Turning it on only opens
                    // the system dialog and leaves the switch unchanged until onResume reads the
                    // result.
                    if (deviceAdminManager.isAdminActive()) {
                        deviceAdminManager.removeAdmin();
                        switchUninstallShield.setChecked(false);
                    } else {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(activity, AdminReceiver.class));
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Keeps the app from being uninstalled");
                        startActivity(intent);
                    }
                    break;
                case R.id.frmIgnoreBatteryOpt:
                    // The system asks the user to exempt this package, and the switch updates on
                    // the next resume.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + activity.getPackageName())));
                    break;
                case R.id.rytChangePin:
                    // Both change rows open a lock screen in a set mode, tagged with its class
                    // name for the back stack.
                    openLockScreen(new PinFragment(), "set_pin", "PinFragment");
                    break;
                case R.id.rytChangePattern:
                    openLockScreen(new PatternFragment(), "set_pattern", "PatternFragment");
                    break;
                case R.id.rytUpgrade:
                    upgrade();
                    break;
                case R.id.rytRateUs:
                    // The store app first, the store web page when nothing handles the market URI.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)));
                    }
                    break;
                case R.id.rytShareUs:
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, storeLink);
                    // The chooser lets the user pick the sharing app each time rather than using a
                    // default.
                    startActivity(Intent.createChooser(share, "Share via"));
                    break;
                case R.id.rytContactUs:
                    AppUtils.sendEmail(getString(R.string.support_email), getString(R.string.app_name), "");
                    break;
                case R.id.rytPrivacyPolicy:
                    AppUtils.openActivity(activity, PrivacyPolicyAndTermsActivity.class);
                    break;
                case R.id.rytAbout:
                    openFragment(new AboutFragment(), "AboutFragment");
                    break;
            }
        }
    }
}
