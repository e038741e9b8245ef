/*
 * Broadcast receiver whose onReceive does nothing, so every delivered intent is dropped.
 */
package com.dormevel.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
  }



}
