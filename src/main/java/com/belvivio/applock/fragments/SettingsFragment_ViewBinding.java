/*
 * Looks up each settings-screen view by id in the source view and stores it in the matching field
 * of the target SettingsFragment, as ButterKnife bindings do. The constructor fills the fields.
 * unbind nulls them and drops the target, so no view references remain after the view is gone. A
 * missing view or a view of the wrong class makes the constructor throw, and a second unbind
 * throws as well.
 */
package com.belvivio.applock.fragments;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivio.applock.R;

public class SettingsFragment_ViewBinding<T extends SettingsFragment> implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value marks the bindings as already
   * cleared.
   */
  protected T target;

  /**
   * Binds 25 fields: 8 FrameLayout rows, 7 SwitchCompat toggles, 8 RelativeLayout entries and 2
   * TextView labels. Each quoted string names its field in the exception that is thrown when that
   * view is missing or of another class.
   */
  public SettingsFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
    target.frmDisableLock = Utils.findRequiredViewAsType(source, R.id.frmDisableLock, "field 'frmDisableLock'", FrameLayout.class);
    target.frmDisableFakeCrash = Utils.findRequiredViewAsType(source, R.id.frmDisableFakeCrash, "field 'frmDisableFakeCrash'", FrameLayout.class);
    target.frmDisableFingerPrint = Utils.findRequiredViewAsType(source, R.id.frmDisableFingerPrint, "field 'frmDisableFingerPrint'", FrameLayout.class);
    target.frmBreakinAlert = Utils.findRequiredViewAsType(source, R.id.frmBreakinAlert, "field 'frmBreakinAlert'", FrameLayout.class);
    target.frmStealthMode = Utils.findRequiredViewAsType(source, R.id.frmStealthMode, "field 'frmStealthMode'", FrameLayout.class);
    target.frmUninstallShield = Utils.findRequiredViewAsType(source, R.id.frmUninstallShield, "field 'frmUninstallShield'", FrameLayout.class);
    target.frmIgnoreBatteryOpt = Utils.findRequiredViewAsType(source, R.id.frmIgnoreBatteryOpt, "field 'frmIgnoreBatteryOpt'", FrameLayout.class);
    // The toggles are checked as SwitchCompat, so a view with one of these ids must be a
    // SwitchCompat or a subclass for binding to succeed.
    target.switchDisableLock = Utils.findRequiredViewAsType(source, R.id.switchDisableLock, "field 'switchDisableLock'", SwitchCompat.class);
    target.switchDisableFakeCrash = Utils.findRequiredViewAsType(source, R.id.switchDisableFakeCrash, "field 'switchDisableFakeCrash'", SwitchCompat.class);
    target.switchDisableFingerPrint = Utils.findRequiredViewAsType(source, R.id.switchDisableFingerPrint, "field 'switchDisableFingerPrint'", SwitchCompat.class);
    target.switchBreakinAlert = Utils.findRequiredViewAsType(source, R.id.switchBreakinAlert, "field 'switchBreakinAlert'", SwitchCompat.class);
    target.switchStealthMode = Utils.findRequiredViewAsType(source, R.id.switchStealthMode, "field 'switchStealthMode'", SwitchCompat.class);
    target.switchUninstallShield = Utils.findRequiredViewAsType(source, R.id.switchUninstallShield, "field 'switchUninstallShield'", SwitchCompat.class);
    target.switchIgnoreBatteryOpt = Utils.findRequiredViewAsType(source, R.id.switchIgnoreBatteryOpt, "field 'switchIgnoreBatteryOpt'", SwitchCompat.class);
    // These entries are bound only as RelativeLayout, so any layout with these ids must keep that
    // class or the lookup fails.
    target.rytChangePin = Utils.findRequiredViewAsType(source, R.id.rytChangePin, "field 'rytChangePin'", RelativeLayout.class);
    target.rytChangePattern = Utils.findRequiredViewAsType(source, R.id.rytChangePattern, "field 'rytChangePattern'", RelativeLayout.class);
    target.rytUpgrade = Utils.findRequiredViewAsType(source, R.id.rytUpgrade, "field 'rytUpgrade'", RelativeLayout.class);
    target.rytRateUs = Utils.findRequiredViewAsType(source, R.id.rytRateUs, "field 'rytRateUs'", RelativeLayout.class);
    target.rytShareUs = Utils.findRequiredViewAsType(source, R.id.rytShareUs, "field 'rytShareUs'", RelativeLayout.class);
    target.rytContactUs = Utils.findRequiredViewAsType(source, R.id.rytContactUs, "field 'rytContactUs'", RelativeLayout.class);
    target.rytPrivacyPolicy = Utils.findRequiredViewAsType(source, R.id.rytPrivacyPolicy, "field 'rytPrivacyPolicy'", RelativeLayout.class);
    target.rytAbout = Utils.findRequiredViewAsType(source, R.id.rytAbout, "field 'rytAbout'", RelativeLayout.class);
    target.lblUpgradeSubtitle = Utils.findRequiredViewAsType(source, R.id.lblUpgradeSubtitle, "field 'lblUpgradeSubtitle'", TextView.class);
    target.lblChangePin = Utils.findRequiredViewAsType(source, R.id.lblChangePin, "field 'lblChangePin'", TextView.class);
  }

  /**
   * target is read into a local first so the null check and the field clears all act on the same
   * instance.
   */
  @Override
  public void unbind() {
    T target = this.target;
    // A second call to unbind reaches this check, because the first call left target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Every bound field is nulled in the same order the constructor set it, so the fragment holds
    // no views once its view is destroyed.
    target.frmBackArrow = null;
    target.frmDisableLock = null;
    target.frmDisableFakeCrash = null;
    target.frmDisableFingerPrint = null;
    target.frmBreakinAlert = null;
    target.frmStealthMode = null;
    target.frmUninstallShield = null;
    target.frmIgnoreBatteryOpt = null;
    target.switchDisableLock = null;
    target.switchDisableFakeCrash = null;
    target.switchDisableFingerPrint = null;
    target.switchBreakinAlert = null;
    target.switchStealthMode = null;
    target.switchUninstallShield = null;
    target.switchIgnoreBatteryOpt = null;
    target.rytChangePin = null;
    target.rytChangePattern = null;
    target.rytUpgrade = null;
    target.rytRateUs = null;
    target.rytShareUs = null;
    target.rytContactUs = null;
    target.rytPrivacyPolicy = null;
    target.rytAbout = null;
    target.lblUpgradeSubtitle = null;
    target.lblChangePin = null;

    // Clearing target last is what makes any later unbind throw.
    this.target = null;
  }
}
