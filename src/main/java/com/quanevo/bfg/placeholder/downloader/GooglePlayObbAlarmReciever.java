/*
 * Broadcast receiver that asks the expansion downloader library to start
 * GooglePlayObbDownloaderService if a download is still needed; if the app's own package is not
 * found, it only prints the error.
 */
package com.quanevo.bfg.placeholder.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GooglePlayObbAlarmReciever extends BroadcastReceiver{
	
   @Override
    public void onReceive(Context context, Intent intent) {
       try {
      	DownloaderClientMarshaller.startDownloadServiceIfRequired(context,intent, GooglePlayObbDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
    
}
