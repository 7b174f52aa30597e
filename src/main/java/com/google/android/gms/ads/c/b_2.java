/*
 * ViewGroup with one child that passes the ad listener, size and unit id to and from the object in
 * a. onMeasure sizes itself to the first child when it is not gone, otherwise to the ad size in
 * pixels, and onLayout centers that child.
 */
package com.google.android.gms.ads.c;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.avh;
import com.google.android.gms.internal.bjh;
import com.google.android.gms.internal.jn;

@bjh
public final class b_2
        extends ViewGroup {
    private avh a;

    protected b_2() {
        super(null);
    }

    public final AdListener getAdListener() {
        return this.a.b();
    }

    public final AdSize getAdSize() {
        return this.a.c();
    }

    public final String getAdUnitId() {
        return this.a.e();
    }

    // Centers the first visible child inside this view.
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);
        // 8 is View.GONE, so a gone child is not laid out. Example: a parent 320 wide and a child
        // 300 wide give x = 10, so the child spans 10 to 310.
        if ((child != null) && (child.getVisibility() != 8)) {
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int x = (right - left - width) / 2;
            int y = (bottom - top - height) / 2;
            child.layout(x, y, width + x, height + y);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        Object adSize;
        int width=0;
        View child = getChildAt(0);
        if ((child != null) && (child.getVisibility() != 8)) {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        } else {
            // getAdSize reads through a, so this catch also covers a being null; height then falls
            // back to 0 while width stays 0.
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                jn.b("Unable to retrieve ad size.", e);
                adSize = null;
            }
            if (adSize != null) {
                Context context = getContext();
                width = ((AdSize) adSize).getWidthInPixels(context);
                height = ((AdSize) adSize).getHeightInPixels(context);
            } else {
                height = 0;
            }
        }
        // The size is raised to the suggested minimums, then reconciled with the parent's specs by
        // resolveSize; for example, 320 against an AT_MOST spec of 300 gives 300.
        width=Math.max(width, getSuggestedMinimumWidth());
        height=Math.max(height, getSuggestedMinimumHeight());
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
    }

    public final void setAdListener(AdListener listener) {
        this.a.a(listener);
    }

    /**
     * Wraps the single size in a one-element array for the delegate.
     */
    public final void setAdSize(AdSize size) {
        this.a.a(new AdSize[]{size});
    }

    public final void setAdUnitId(String adUnitId) {
        this.a.a(adUnitId);
    }
}
