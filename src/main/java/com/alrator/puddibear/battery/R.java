package com.alrator.puddibear.battery;

public final class R {
  private R() {}
}
