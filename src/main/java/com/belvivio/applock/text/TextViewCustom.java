/*
 * Provides a TextView that, when inflated from XML outside the layout editor, reads a customFont
 * attribute and sets a typeface loaded from assets under fonts/. loadFont checks
 * AppUtils.typefaceCache by path first and creates and stores a Typeface only on a miss, so each
 * path is read from assets once while the cache holds it. setTypeface(String) gives code the same
 * lookup for a font name.
 */
package com.belvivio.applock.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belvivio.applock.R;
import com.belvivio.applock.util.AppUtils;

public class TextViewCustom extends TextView {

  public TextViewCustom(Context context) {
    super(context);
  }

  public TextViewCustom(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      applyAttributes(context, attrs);
    }
  }

  public TextViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    if (!isInEditMode()) {
      applyAttributes(context, attrs);
    }
  }

  private void applyAttributes(Context context, AttributeSet attrs) {
    // getIndexCount covers only the attributes actually set; recycle at the end hands the
    // TypedArray back to the framework.
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
    int numAttrs = ta.getIndexCount();
    for (int i = 0; i < numAttrs; i++) {
      int attr = ta.getIndex(i);
      switch (attr) {
        case R.styleable.CustomTextView_customFont:
          // A missing or unreadable font makes createFromAsset throw a RuntimeException, which is
          // printed and leaves the current typeface in place.
          try {
            setTypeface(loadFont(getContext(), "fonts/" + ta.getString(attr)));
          } catch (RuntimeException e) {
            e.printStackTrace();
          }
          break;
      }
    }
    ta.recycle();
  }

  public Typeface loadFont(Context context, String font) {
    Typeface tf = AppUtils.typefaceCache.get(font);
    if (tf == null) {
      AppUtils.logError("Font path: " + font);
      tf = Typeface.createFromAsset(getResources().getAssets(), font);
      AppUtils.typefaceCache.put(font, tf);
    }
    return tf;
  }

  public void setTypeface(String typeFace) {
    try {
      setTypeface(loadFont(getContext(), "fonts/" + typeFace));
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }
}
