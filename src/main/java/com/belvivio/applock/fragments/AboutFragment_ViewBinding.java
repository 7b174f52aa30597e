/*
 * Binds the two label views of the about layout into the fragment's fields, and clears them again
 * on unbind.
 */
package com.belvivio.applock.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvivio.applock.R;

public class AboutFragment_ViewBinding<T extends AboutFragment> implements Unbinder {
  protected T target;

  public AboutFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if the layout lacks the view or the view is not a TextView.
    target.lblAppName = Utils.findRequiredViewAsType(source, R.id.lblAppName, "field 'lblAppName'", TextView.class);
    target.lblVersion = Utils.findRequiredViewAsType(source, R.id.lblVersion, "field 'lblVersion'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails, because the target is cleared below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.lblAppName = null;
    target.lblVersion = null;

    this.target = null;
  }
}
