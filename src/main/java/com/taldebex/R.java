package com.taldebex;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f020002;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Kof = 0x7f0a000a;

    public static int Theme_Kof_Game = 0x7f0a000b;

    private style() {}
  }
}
