package com.alrator.puddibear.album;

public final class R {
  private R() {}
}
