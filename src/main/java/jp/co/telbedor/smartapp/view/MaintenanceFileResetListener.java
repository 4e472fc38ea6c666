/*
 * Dialog button handler that replaces the document at the activity's savedUri with a new empty
 * document of the same name in the same parent, then writes the maintenance export data into it.
 * The Uri returned by createDocument is stored back into savedUri before the write, so the write
 * and any later use target the recreated document. Any exception in the sequence shows error
 * dialog 2 instead.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.DocumentsContract;

import jp.co.telbedor.smartapp.file.SewingDataFile;

class MaintenanceFileResetListener implements DialogInterface.OnClickListener {

    final MaintenanceActivity activity;

    MaintenanceFileResetListener(MaintenanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Delete runs first; if it throws, nothing is created, savedUri is unchanged and error
            // dialog 2 is shown.
            DocumentsContract.deleteDocument(activity.getContentResolver(), activity.savedUri);
            String documentId = SewingDataFile.getParentPath(activity.savedUri.getPath());
            String name = SewingDataFile.getFileName(activity.savedUri.getPath());
            // Only the path changes: scheme, authority and fragment are copied from savedUri and
            // the path becomes the parent path.
            Uri parentTreeUri = new Uri.Builder()
                                       .scheme(activity.savedUri.getScheme())
                                       .authority(activity.savedUri.getAuthority())
                                       .path(documentId)
                                       .fragment(activity.savedUri.getFragment())
                                       .build();
            // If createDocument throws, this assignment never happens and savedUri still names the
            // deleted document.
            activity.savedUri = DocumentsContract.createDocument(activity.getApplicationContext().getContentResolver(), parentTreeUri, "application/octet-stream", name);
            activity.writeExportFile(activity.savedUri);
        } catch (Exception e) {
            // A delete or create the provider refuses (a missing file, revoked access) ends in the
            // write error instead of leaving onClick.
            activity.showErrorDialog(2);
        }
    }
}
