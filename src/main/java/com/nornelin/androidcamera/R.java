package com.nornelin.androidcamera;

public final class R {
  private R() {}
}
