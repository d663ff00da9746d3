package com.dorvato.port;

public final class R {
  private R() {}
  public static final class string { public static int app_name = 2130903040, launcher_name = 2130903041; private string() {} }
  public static final class mipmap { public static int ic_launcher = 2130837504, ic_launcher_round = 2130837506, ic_launcher_foreground = 2130837505; private mipmap() {} }
  public static final class color  { public static int ic_launcher_background = 2130771968;                                 private color()  {} }
}
