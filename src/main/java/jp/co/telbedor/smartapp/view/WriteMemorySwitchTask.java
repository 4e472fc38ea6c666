/*
 * Writes the ParamFile data to the tag on a background thread, then reports the outcome through
 * publishProgress so that onProgressUpdate runs the chosen Runnable on the UI thread. The response
 * is kept in activity.lastResponse. Status byte 0 selects success, any other value selects the
 * error Runnable (which reads byte 1), and a null response only hides progress. No payload is
 * loaded from the response.
 */
package jp.co.telbedor.smartapp.view;

import android.nfc.Tag;
import android.os.AsyncTask;

import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ParamFile;

class WriteMemorySwitchTask extends AsyncTask<Void, Runnable, Void> {

    final NfcActivity activity;

    final byte[] idm;

    final Tag tag;

    WriteMemorySwitchTask(NfcActivity activity, byte[] idm, Tag tag) {
        this.activity = activity;
        this.idm = idm;
        this.tag = tag;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            // ParamFile data is read when the task runs, so edits made before execute are what get
            // written.
            ParamFile paramFile = ParamFile.getInstance();
            activity.lastResponse = activity.session.writeMemorySwitchData(idm, tag, activity.getApplicationContext(),
                    paramFile.getData());
        } catch (Exception e) {
            // The failure is logged and control continues to the response check.
            Logger.logException(NfcActivity.TAG, e);
        }
        if (activity.lastResponse == null) {
            Logger.info(NfcActivity.TAG, "writeMemorySwitchData()=null");
            publishProgress(new WriteMemorySwitchNullRunnable(this));
        } else {
            if (activity.lastResponse[0] == 0) {
                publishProgress(new WriteMemorySwitchSuccessRunnable(this));
            } else {
                publishProgress(new WriteMemorySwitchErrorRunnable(this));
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
