/*
 * Immutable set of options made by the nested builder a_2. The builder starts with b = -1, e = 1
 * and both flags false; each setter stores one value and returns the builder for chaining, and the
 * no-argument a() copies every field into a new d through the private constructor. The builder's e
 * becomes d_3, read through d(), and the builder's d becomes e, read through e().
 */
package com.google.android.gms.ads.b;

import com.google.android.gms.internal.bjh;

@bjh
public final class d
{
  private final int b;
  private final int d_3;
  private final boolean c;
  private final boolean a;
  private final com.google.android.gms.ads.k e;
  
  private d(a_2 builder)
  {
    this.a = builder.a;
    this.b = builder.b;
    this.c = builder.c;
    this.d_3 = builder.e;
    this.e = builder.d;
  }
  
  public final int b()
  {
    return this.b;
  }
  
  public final int d()
  {
    return this.d_3;
  }
  
  public final boolean c()
  {
    return this.c;
  }
  
  public final boolean a()
  {
    return this.a;
  }
  
  public final com.google.android.gms.ads.k e()
  {
    return this.e;
  }
  
  public static final class a_2
  {
    private int b = -1;
    private int e = 1;
    private boolean c = false;
    private boolean a = false;
    private com.google.android.gms.ads.k d;
    
    public final d a()
    {
      return new d(this);
    }
    
    public final a_2 a(int value)
    {
      this.b = value;
      return this;
    }
    
    public final a_2 b(int value)
    {
      this.e = value;
      return this;
    }
    
    public final a_2 b(boolean value)
    {
      this.c = value;
      return this;
    }
    
    public final a_2 a(boolean value)
    {
      this.a = value;
      return this;
    }
    
    public final a_2 a(com.google.android.gms.ads.k value)
    {
      this.d = value;
      return this;
    }
  }
}
