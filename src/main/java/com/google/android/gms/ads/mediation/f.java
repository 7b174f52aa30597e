/*
 * State holder for a mediated ad: two flags a and b with setters and getters, an extras Bundle c,
 * a listener of type j, and views e and d. e() and the three single-view methods have empty bodies
 * here and can be overridden, as can d() and h(). No method here assigns g or e, so h() and f()
 * return their initial values here.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.bjh;

@bjh
public class f {
    /**
     * Created with the object, so c() returns a Bundle unless a subclass reassigns this field.
     */
    protected Bundle c = new Bundle();
    private boolean g;
    private View e;
    private com.google.android.gms.ads.j f_3;
    protected boolean a;
    protected boolean b;
    protected View d;

    public final void a(com.google.android.gms.ads.j listener) {
        this.f_3 = listener;
    }

    public final void a(boolean value) {
        this.a = value;
    }

    public final boolean a() {
        return this.a;
    }

    public final void b(boolean value) {
        this.b = value;
    }

    public final boolean b() {
        return this.b;
    }

    public final Bundle c() {
        return this.c;
    }

    public void e() {
    }

    public final View f() {
        return this.e;
    }

    public final com.google.android.gms.ads.j g() {
        return this.f_3;
    }

    public View d() {
        return this.d;
    }

    public boolean h() {
        return this.g;
    }

    public void a(View view) {
    }

    public void b(View view) {
    }

    public void c(View view) {
    }
}
