/*
 * Provides a ScrollView whose scrolling can be switched off: while scrollingEnabled is false both
 * touch handlers return false without calling ScrollView, so it neither intercepts child touches
 * nor scrolls. Every constructor starts it enabled.
 */
package com.belvivio.applock.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
  private boolean scrollingEnabled;

  public CustomScrollView(Context context) {
    super(context);
    scrollingEnabled = true;
  }

  public CustomScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    scrollingEnabled = true;
  }

  public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    scrollingEnabled = true;
  }

  public boolean isScrollingEnabled() {
    return scrollingEnabled;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // The && short-circuits, so when disabled ScrollView never sees the event and children receive
    // the touches.
    return isScrollingEnabled() && super.onInterceptTouchEvent(event);

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return isScrollingEnabled() && super.onTouchEvent(event);

  }

  /**
   * Set enabling scrolling on custom scroll view
   *
   * @param scrollingEnabled Enabling scrolling : true else false
   */
  public void setEnableScrolling(boolean scrollingEnabled) {
    this.scrollingEnabled = scrollingEnabled;
  }
}
