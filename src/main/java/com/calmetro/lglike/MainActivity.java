/*
 * The launcher, and the screen that the DNS notification and the VPN's configure intent open. At
 * start it lays itself out for the device, restores the DNS tunnel from the saved settings and
 * starts the update check; failures of the check are ignored, as PlaybackActivity ignores them.
 */
package com.calmetro.lglike;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
  @Override public void onCreate(Bundle saved){
    super.onCreate(saved);KddDeviceLayout.apply(this);KddDnsService.restore(this);
    try{ApkUpdater.get(this).check();}catch(Exception ignored){}
  }
}
