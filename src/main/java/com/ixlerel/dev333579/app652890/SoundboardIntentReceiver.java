/*
 * A broadcast receiver whose onReceive does nothing with any intent it receives.
 */
package com.ixlerel.dev333579.app652890;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
