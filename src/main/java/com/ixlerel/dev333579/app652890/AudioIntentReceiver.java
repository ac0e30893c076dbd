/*
 * Declares a broadcast receiver whose onReceive returns without using its context or intent.
 */
package com.ixlerel.dev333579.app652890;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
