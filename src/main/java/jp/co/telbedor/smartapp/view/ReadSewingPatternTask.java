/*
 * Reads sewing pattern data off the UI thread and passes the result back as a Runnable through
 * publishProgress, which onProgressUpdate then runs on the UI thread. activity.lastResponse
 * receives the session response first, because the error Runnable reads its byte 1. Status byte 0
 * sends the bytes after the two-byte header to ElpdFile.load, which selects success or mismatch.
 * Any other status selects the error Runnable, and a null response selects the Runnable that only
 * hides progress.
 */
package jp.co.telbedor.smartapp.view;

import android.nfc.Tag;
import android.os.AsyncTask;

import java.util.Arrays;

import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;

class ReadSewingPatternTask extends AsyncTask<Void, Runnable, Void> {

    final NfcActivity activity;

    final byte[] idm;

    final Tag tag;

    ReadSewingPatternTask(NfcActivity activity, byte[] idm, Tag tag) {
        this.activity = activity;
        this.idm = idm;
        this.tag = tag;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            activity.lastResponse = activity.session.readSewingPatternData(idm, tag, activity.getApplicationContext());
        } catch (Exception e) {
            // The exception is logged, and execution falls through to the response check.
            Logger.logException(NfcActivity.TAG, e);
        }
        if (activity.lastResponse == null) {
            Logger.info(NfcActivity.TAG, "readSewingPatternData()=null");
            publishProgress(new ReadSewingPatternNullRunnable(this));
        } else {
            if (activity.lastResponse[0] == 0) {
                ElpdFile elpdFile = ElpdFile.getInstance();
                if (elpdFile.load(activity.getApplicationContext(),
                        Arrays.copyOfRange(activity.lastResponse, 2, activity.lastResponse.length))) {
                    publishProgress(new ReadSewingPatternSuccessRunnable(this));
                } else {
                    publishProgress(new ReadSewingPatternMismatchRunnable(this));
                }
            } else {
                publishProgress(new ReadSewingPatternErrorRunnable(this));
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
