package com.alrator.puddibear.settings;

public final class R {
    private R() {}
}
