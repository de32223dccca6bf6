package com.dalrotor.funnyfish2;

public final class R {
  public static final class attr {}
  public static final class drawable {
    public static final int close=0x7f020000;
    public static final int facebook_icon=0x7f020001;
    public static final int icon=0x7f020002;
  }
  public static final class string {
    public static final int app_name=0x7f030000;
    public static final int notification=0x7f030001;
  }
}
