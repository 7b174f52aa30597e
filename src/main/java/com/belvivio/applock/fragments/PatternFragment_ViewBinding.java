/*
 * Connects PatternFragment's view fields to the views of its inflated layout: the constructor
 * finds each id in source and assigns the typed view to target, and unbind sets the same fields
 * back to null. The bound views cover the pattern input, the use-mode and set-mode layouts, the
 * app icon, name and guide text, the fingerprint and use-pass images, the cancel button and the
 * enabler, disabler and ad containers.
 */
package com.belvivio.applock.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivio.applock.R;
import com.belvivio.applock.patternlock.PatternView;

public class PatternFragment_ViewBinding<T extends PatternFragment> implements Unbinder {
	protected T target;

	/**
	 * findRequiredViewAsType throws when an id is missing or its view has another type, so a
	 * layout change must keep every listed id with the same class.
	 */
	public PatternFragment_ViewBinding(T target, View source) {
		this.target = target;

		target.pvPattern = Utils.findRequiredViewAsType(source, R.id.pvPattern, "field 'pvPattern'", PatternView.class);
		target.lnrUseMode = Utils.findRequiredViewAsType(source, R.id.lnrUseMode, "field 'lnrUseMode'", LinearLayout.class);
		target.lnrSetMode = Utils.findRequiredViewAsType(source, R.id.lnrSetMode, "field 'lnrSetMode'", LinearLayout.class);
		target.imgAppIcon = Utils.findRequiredViewAsType(source, R.id.imgAppIcon, "field 'imgAppIcon'", ImageView.class);
		target.imgFingerPrint = Utils.findRequiredViewAsType(source, R.id.imgFingerPrint, "field 'imgFingerPrint'", ImageView.class);
		target.lblAppName = Utils.findRequiredViewAsType(source, R.id.lblAppName, "field 'lblAppName'", TextView.class);
		target.lblGuideText = Utils.findRequiredViewAsType(source, R.id.lblGuideText, "field 'lblGuideText'", TextView.class);
		target.imgUsePass = Utils.findRequiredViewAsType(source, R.id.imgUsePass, "field 'imgUsePass'", ImageView.class);
		target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
		target.rytAd = Utils.findRequiredViewAsType(source, R.id.rytAd, "field 'rytAd'", RelativeLayout.class);
		target.rytEnabler = Utils.findRequiredViewAsType(source, R.id.rytEnabler, "field 'rytEnabler'", RelativeLayout.class);
		target.frmDisabler = Utils.findRequiredViewAsType(source, R.id.frmDisabler, "field 'frmDisabler'", FrameLayout.class);
	}

	@Override
	public void unbind() {
		// Copies target and nulls the field first, so a repeat call finds null and throws
		// IllegalStateException.
		T target = this.target;
		if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
		this.target = null;

		target.pvPattern = null;
		target.lnrUseMode = null;
		target.lnrSetMode = null;
		target.imgAppIcon = null;
		target.imgFingerPrint = null;
		target.lblAppName = null;
		target.lblGuideText = null;
		target.imgUsePass = null;
		target.btnCancel = null;
		target.rytAd = null;
		target.rytEnabler = null;
		target.frmDisabler = null;
	}
}
