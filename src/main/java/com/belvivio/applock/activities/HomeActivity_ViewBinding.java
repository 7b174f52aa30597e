/*
 * Binds HomeActivity's two layout fields: the constructor looks up lnrHome and frmRoot in the
 * given root view, each lookup failing if the id is missing or of another type, and unbind clears
 * both fields and its reference to the activity.
 */
package com.belvivio.applock.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivio.applock.R;

public class HomeActivity_ViewBinding<T extends HomeActivity> implements Unbinder {
  protected T target;

  public HomeActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.lnrHome = Utils.findRequiredViewAsType(source, R.id.lnrHome, "field 'lnrHome'", LinearLayout.class);
    target.frmRoot = Utils.findRequiredViewAsType(source, R.id.frmRoot, "field 'frmRoot'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and returns without touching the activity.
    if (target == null) {
      return;
    }
    target.lnrHome = null;
    target.frmRoot = null;
    this.target = null;
  }

}
