/*
 * Forwards a message to a named Unity object and method through UnityPlayer.UnitySendMessage,
 * found by reflection and cached after the first lookup; any failure is logged as a warning and
 * not rethrown.
 */
package com.alrator.puddibear.ble;

import android.util.Log;

import java.lang.reflect.Method;

final class UnityBridge
{
    /**
     * Stays null until a lookup succeeds, so a failed lookup is simply retried on the next send.
     */
    private static Method send;

    private UnityBridge()
    {
    }

    static void send(final String target,
                     final String method,
                     final String message)
    {
        try
        {
            if (send == null)
            {
                send = Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage",
                        String.class,
                        String.class,
                        String.class);
            }
            send.invoke(null, target, method, message);
        }
        catch (final Throwable error)
        {
            Log.w("PB01Ble",
                "unity callback unavailable via " +
                target + ": " +
                error.getClass().getSimpleName());
        }
    }
}
