/*
 * Reads memory switch data on a background thread and returns the outcome to the UI thread by
 * publishing one Runnable, which onProgressUpdate runs. The session response is stored in
 * activity.lastResponse before publishing, because the error Runnable reads byte 1 from it. A null
 * response only hides progress. A status byte 0 loads the bytes from index 2 onward into
 * ParamFile, and any other status shows the error code.
 */
package jp.co.telbedor.smartapp.view;

import android.nfc.Tag;
import android.os.AsyncTask;

import java.util.Arrays;

import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ParamFile;

class ReadMemorySwitchTask extends AsyncTask<Void, Runnable, Void> {

    final NfcActivity activity;

    final byte[] idm;

    final Tag tag;

    ReadMemorySwitchTask(NfcActivity activity, byte[] idm, Tag tag) {
        this.activity = activity;
        this.idm = idm;
        this.tag = tag;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            activity.lastResponse = activity.session.readMemorySwitchData(idm, tag, activity.getApplicationContext());
        } catch (Exception e) {
            // The failure is logged and not rethrown, so the null or status check below still
            // runs.
            Logger.logException(NfcActivity.TAG, e);
        }
        if (activity.lastResponse == null) {
            Logger.info(NfcActivity.TAG, "readMemorySwitchData()=null");
            publishProgress(new ReadMemorySwitchNullRunnable(this));
        } else {
            if (activity.lastResponse[0] == 0) {
                ParamFile paramFile = ParamFile.getInstance();
                if (paramFile.load(activity.getApplicationContext(),
                        Arrays.copyOfRange(activity.lastResponse, 2, activity.lastResponse.length))) {
                    publishProgress(new ReadMemorySwitchSuccessRunnable(this));
                } else {
                    publishProgress(new ReadMemorySwitchMismatchRunnable(this));
                }
            } else {
                publishProgress(new ReadMemorySwitchErrorRunnable(this));
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Runnable... updates) {
        super.onProgressUpdate(updates);
        for (Runnable update : updates) {
            update.run();
        }
    }
}
