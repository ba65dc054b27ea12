package com.alrator.puddibear.ble;

public final class R
{
    private R()
    {
    }
}
