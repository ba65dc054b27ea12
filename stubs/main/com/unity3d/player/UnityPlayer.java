// Stand-in for Unity's player (the host engine, not part of this project): it only receives
// UnitySendMessage calls, prints each on one line and keeps them for a test to read.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UnityPlayer
{
    /** Each call as {object, method, message}, oldest first. */
    public static final List<String[]> MESSAGES = new CopyOnWriteArrayList<>();

    private UnityPlayer() {}

    public static void UnitySendMessage(final String object, final String method, final String message)
    {
        MESSAGES.add(new String[] {object, method, message});
        System.out.println("UnitySendMessage " + object + "." + method + " " + message);
    }
}
