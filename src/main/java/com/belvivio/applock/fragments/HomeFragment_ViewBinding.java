/*
 * Connects HomeFragment's ten view fields to the views of its layout: the constructor looks up
 * each id in the source view and casts it to the field's type, and unbind sets them back to null.
 * findRequiredViewAsType throws IllegalStateException when an id is missing or the view has
 * another type.
 */
package com.belvivio.applock.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivio.applock.R;

/**
 * Generic in T, so a subclass of HomeFragment can use the same bindings.
 */
public class HomeFragment_ViewBinding<T extends HomeFragment> implements Unbinder {
    /**
     * Holds the fragment while bound and null after unbind.
     */
    protected T target;

    public HomeFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.frmSearch = Utils.findRequiredViewAsType(source, R.id.frmSearch, "field 'frmSearch'", FrameLayout.class);
        target.frmRefresh = Utils.findRequiredViewAsType(source, R.id.frmRefresh, "field 'frmRefresh'", FrameLayout.class);
        target.frmMenu = Utils.findRequiredViewAsType(source, R.id.frmMenu, "field 'frmMenu'", FrameLayout.class);
        target.rvApps = Utils.findRequiredViewAsType(source, R.id.rvApps, "field 'rvApps'", RecyclerView.class);
        target.prgLoading = Utils.findRequiredViewAsType(source, R.id.prgLoading, "field 'prgLoading'", ProgressBar.class);
        target.lblNoApps = Utils.findRequiredViewAsType(source, R.id.lblNoApps, "field 'lblNoApps'", TextView.class);
        target.lblNoti = Utils.findRequiredViewAsType(source, R.id.lblNoti, "field 'lblNoti'", TextView.class);
        target.rytAd = Utils.findRequiredViewAsType(source, R.id.rytAd, "field 'rytAd'", RelativeLayout.class);
        target.rytTool = Utils.findRequiredViewAsType(source, R.id.rytTool, "field 'rytTool'", RelativeLayout.class);
        target.svAppList = Utils.findRequiredViewAsType(source, R.id.svAppList, "field 'svAppList'", SearchView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.frmSearch = null;
        target.frmRefresh = null;
        target.frmMenu = null;
        target.rvApps = null;
        target.prgLoading = null;
        target.lblNoApps = null;
        target.lblNoti = null;
        target.rytAd = null;
        target.rytTool = null;
        target.svAppList = null;

        // Clearing target last marks the binding as released.
        this.target = null;
    }
}
