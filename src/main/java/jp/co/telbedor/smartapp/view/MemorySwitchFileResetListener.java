/*
 * Dialog button handler that recreates the document named by the activity's fileUri as an empty
 * file of the same name, then saves the parameter data into it through saveToUri. The sequence is
 * delete, build the parent Uri, create, store the new Uri in fileUri, save. Any exception along
 * the way ends in error message 2.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.DocumentsContract;

import jp.co.telbedor.smartapp.file.ParamFile;

class MemorySwitchFileResetListener implements DialogInterface.OnClickListener {

    final MemorySwitchActivity activity;

    MemorySwitchFileResetListener(MemorySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // If this delete throws, nothing else runs and fileUri stays unchanged.
            DocumentsContract.deleteDocument(activity.getContentResolver(), activity.fileUri);
            String documentId = ParamFile.getParentPath(activity.fileUri.getPath());
            String name = ParamFile.getFileName(activity.fileUri.getPath());
            // Scheme, authority and fragment stay those of fileUri; the path is swapped for the
            // parent path.
            Uri parentTreeUri = new Uri.Builder()
                                       .scheme(activity.fileUri.getScheme())
                                       .authority(activity.fileUri.getAuthority())
                                       .path(documentId)
                                       .fragment(activity.fileUri.getFragment())
                                       .build();
            // fileUri is updated only when createDocument returns, so saveToUri writes to the new
            // document.
            activity.fileUri = DocumentsContract.createDocument(activity.getApplicationContext().getContentResolver(), parentTreeUri, "application/octet-stream", name);
            activity.saveToUri(activity.fileUri);
        } catch (Exception e) {
            // A delete or create the provider refuses (a missing file, revoked access) ends in the
            // write error instead of leaving onClick.
            activity.showErrorMessage(2);
        }
    }
}
