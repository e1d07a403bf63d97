package com.nornelin.extraresources;

public final class R {

  private R() {
  }

  public static final class drawable {

    public static final int gradient = 0x7f08011a;

    public static final int icon_ginrummy_256 = 0x7f08011b;

    public static final int icon_ginrummy_white_96 = 0x7f08011c;

    public static final int right_edge_image = 0x7f080129;

    private drawable() {
    }
  }

  public static final class xml {

    public static final int custom_backup_rules = 0x7f150001;

    public static final int data_extraction_rules = 0x7f150002;

    private xml() {
    }
  }
}
