/*
 * Drives a sewing pattern write for NfcPutActivity and routes the result back to the UI thread.
 * doInBackground stores the session's response in activity.lastResponse and publishes one
 * Runnable, which onProgressUpdate runs. A null response only hides progress, status byte 0
 * finishes with RESULT_OK, and any other status shows an error dialog built from byte 1. The
 * Runnables read lastResponse, so it is assigned before publishProgress.
 */
package jp.co.telbedor.smartapp.view;

import android.nfc.Tag;
import android.os.AsyncTask;

import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;

/**
 * Writes the ElpdFile data to the tag off the UI thread. Number and overwrite go unchanged to
 * writeSewingPatternData.
 */
class WriteSewingPatternTask extends AsyncTask<Void, Runnable, Void> {

    final NfcPutActivity activity;

    final byte[] idm;

    final Tag tag;

    final int number;

    final boolean overwrite;

    WriteSewingPatternTask(NfcPutActivity activity, byte[] idm, Tag tag, int number,
                           boolean overwrite) {
        this.activity = activity;
        this.idm = idm;
        this.tag = tag;
        this.number = number;
        this.overwrite = overwrite;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            // ElpdFile data is read when the task executes, so edits made before the task starts
            // are included in the write.
            ElpdFile elpdFile = ElpdFile.getInstance();
            activity.lastResponse = activity.session.writeSewingPatternData(idm, tag, activity.getApplicationContext(),
                    number, elpdFile.getData(), overwrite);
        } catch (Exception e) {
            // Logged under NfcPutActivity.TAG; control continues to the response check.
            Logger.logException(NfcPutActivity.TAG, e);
        }
        if (activity.lastResponse == null) {
            Logger.info(NfcPutActivity.TAG, "writeSewingPatternData()=null");
            publishProgress(new WriteSewingPatternNullRunnable(this));
        } else {
            if (activity.lastResponse[0] == 0) {
                publishProgress(new WriteSewingPatternSuccessRunnable(this));
            } else {
                publishProgress(new WriteSewingPatternErrorRunnable(this));
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Runnable... updates) {
        super.onProgressUpdate(updates);
        // Each published Runnable runs here on the UI thread, where hiding progress, showing
        // dialogs and finishing are allowed.
        for (Runnable update : updates) {
            update.run();
        }
    }
}
