package com.alrator.updater;

public final class R {
  private R() {}
}
