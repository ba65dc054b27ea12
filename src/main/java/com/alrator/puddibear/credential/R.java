package com.alrator.puddibear.credential;

public final class R {
    private R() {}
}
