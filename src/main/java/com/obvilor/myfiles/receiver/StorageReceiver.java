package com.obvilor.myfiles.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.utils.Utils;

/**
 * Tracks storage state in Utils and UtilsService static flags, and notifies listeners through the
 * Utils callbacks.
 */
public class StorageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // These literals equal the Intent.ACTION_MEDIA_* constants. CHECKING and MOUNTED both
        // count as the start of a scan.
        if ("android.intent.action.MEDIA_CHECKING".equals(action)) {
            Utils.isScanning = true;
            Utils.callbackScannerStarted();
        } else if ("android.intent.action.MEDIA_MOUNTED".equals(action)) {
            Utils.isScanning = true;
            Utils.callbackScannerStarted();
        } else if ("android.intent.action.MEDIA_SCANNER_FINISHED".equals(action)) {
            // The scanner finishing, or the storage going away, clears both the scanning flag and
            // the service's mounted flag.
            Utils.isScanning = false;
            Utils.callbackScannerFinished();
            UtilsService.mMountedInService = false;
        } else if ("android.intent.action.MEDIA_UNMOUNTED".equals(action)) {
            // External storage may still be mounted; otherwise mark it as gone.
            if (Utils.isExternalStorageMounted()) {
                Utils.isScanning = true;
                Utils.callbackScannerStarted();
            } else {
                Utils.isScanning = false;
                UtilsService.mMountedInService = false;
                Utils.callbackScannerFinished();
            }
        }
    }
}
