package com.obmetec.mm;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int icon = 0x7f0700d2;
  }

  public static final class raw {
    private raw() {}

    public static int message = 0x7f0e0001;

    public static int ring = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int dcloud_permission_read_phone_state_message = 0x7f0f0100;

    public static int dcloud_permission_write_external_storage_message = 0x7f0f0101;
  }

  public static final class style {
    private style() {}

    public static int DCloudActivityTheme = 0x7f1000a5;

    public static int DCloudTranslucentTheme = 0x7f1000a8;
  }
}
