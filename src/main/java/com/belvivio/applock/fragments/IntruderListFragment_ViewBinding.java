/*
 * Connects IntruderListFragment's @BindView fields to views in the inflated layout: the
 * constructor looks up each id in source and assigns it to target, and unbind sets those fields
 * back to null. findRequiredViewAsType throws when an id is missing or its view has another type,
 * so the layout must contain every listed id with the right type.
 */
package com.belvivio.applock.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivio.applock.R;

public class IntruderListFragment_ViewBinding<T extends IntruderListFragment> implements Unbinder {
	/**
	 * Held from construction until unbind; null afterwards marks the bindings as cleared.
	 */
	protected T target;

	public IntruderListFragment_ViewBinding(T target, View source) {
		this.target = target;

		target.frmBack = Utils.findRequiredViewAsType(source, R.id.frmBack, "field 'frmBack'", FrameLayout.class);
		target.rvIntruders = Utils.findRequiredViewAsType(source, R.id.rvIntruders, "field 'rvIntruders'", RecyclerView.class);
		target.lblIntrusion = Utils.findRequiredViewAsType(source, R.id.lblIntrusion, "field 'lblIntrusion'", TextView.class);
		target.lblToolTitle = Utils.findRequiredViewAsType(source, R.id.lblToolTitle, "field 'lblToolTitle'", TextView.class);
		target.rytSelectionBar = Utils.findRequiredViewAsType(source, R.id.rytSelectionBar, "field 'rytSelectionBar'", RelativeLayout.class);
		target.lblAlbumSelectedCount = Utils.findRequiredViewAsType(source, R.id.lblAlbumSelectedCount, "field 'lblAlbumSelectedCount'", TextView.class);
		target.imgDelete = Utils.findRequiredViewAsType(source, R.id.imgDelete, "field 'imgDelete'", ImageView.class);
		target.rytAd = Utils.findRequiredViewAsType(source, R.id.rytAd, "field 'rytAd'", RelativeLayout.class);
	}

	@Override
	public void unbind() {
		// this.target is nulled before the fields are cleared, so a second unbind fails the null
		// check and throws instead of clearing twice.
		T target = this.target;
		if (target == null) { throw new IllegalStateException("Bindings already cleared."); }
		this.target = null;

		target.frmBack = null;
		target.rvIntruders = null;
		target.lblIntrusion = null;
		target.lblToolTitle = null;
		target.rytSelectionBar = null;
		target.lblAlbumSelectedCount = null;
		target.imgDelete = null;
		target.rytAd = null;
	}
}
