// Stand-in for Unity's launcher activity (the host engine, not part of this project): a plain
// Activity that the plug-ins are handed as Unity's current activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
