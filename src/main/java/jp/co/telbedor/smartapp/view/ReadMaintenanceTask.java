/*
 * Performs the maintenance read off the UI thread and reports the outcome as one of four Runnables
 * through publishProgress. The response goes into activity.lastResponse, where the error Runnable
 * later reads it, so it is assigned before anything is published. Byte 0 is the status, and 0
 * means success. Byte 1 is the code shown on failure, and bytes from index 2 onward are the
 * payload that is loaded into SewingDataFile.
 */
package jp.co.telbedor.smartapp.view;

import android.nfc.Tag;
import android.os.AsyncTask;

import java.util.Arrays;

import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.SewingDataFile;

class ReadMaintenanceTask extends AsyncTask<Void, Runnable, Void> {

    final NfcActivity activity;

    final byte[] idm;

    final Tag tag;

    ReadMaintenanceTask(NfcActivity activity, byte[] idm, Tag tag) {
        this.activity = activity;
        this.idm = idm;
        this.tag = tag;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            activity.lastResponse = activity.session.readMaintenanceData(idm, tag, activity.getApplicationContext());
        } catch (Exception e) {
            Logger.logException(NfcActivity.TAG, e);
        }
        if (activity.lastResponse == null) {
            Logger.info(NfcActivity.TAG, "setRequestGetMaintenance()=null");
            publishProgress(new ReadMaintenanceNullRunnable(this));
        } else {
            if (activity.lastResponse[0] == 0) {
                Logger.info(NfcActivity.TAG, "setRequestGetMaintenance() OK");
                SewingDataFile sewingData = SewingDataFile.getInstance();
                if (sewingData.load(activity.getApplicationContext(),
                        Arrays.copyOfRange(activity.lastResponse, 2, activity.lastResponse.length))) {
                    publishProgress(new ReadMaintenanceSuccessRunnable(this));
                } else {
                    publishProgress(new ReadMaintenanceMismatchRunnable(this));
                }
            } else {
                publishProgress(new ReadMaintenanceErrorRunnable(this));
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Runnable... updates) {
        super.onProgressUpdate(updates);
        // Runs each published Runnable on the UI thread, where hiding progress, showing dialogs
        // and finishing the activity are allowed.
        for (Runnable update : updates) {
            update.run();
        }
    }
}
