package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.DocumentsContract;

import jp.co.telbedor.smartapp.file.SewingDataFile;

/**
 * Replaces the file at savedUri with a new empty document of the same name, then writes the
 * maintenance data to the new Uri.
 */
class MaintenanceFileRecreateListener implements DialogInterface.OnClickListener {

    final MaintenanceActivity activity;

    MaintenanceFileRecreateListener(MaintenanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            DocumentsContract.deleteDocument(activity.getContentResolver(), activity.savedUri);
            String documentId = SewingDataFile.getParentPath(activity.savedUri.getPath());
            String name = SewingDataFile.getFileName(activity.savedUri.getPath());
            Uri parentTreeUri = new Uri.Builder()
                    .scheme(activity.savedUri.getScheme())
                    .authority(activity.savedUri.getAuthority())
                    .path(documentId)
                    .fragment(activity.savedUri.getFragment())
                    .build();
            activity.savedUri = DocumentsContract.createDocument(activity.getApplicationContext().getContentResolver(), parentTreeUri, "application/octet-stream", name);
            activity.writeExportFile(activity.savedUri);
        } catch (Exception e) {
            // A delete or create the provider refuses (a missing file, revoked access) ends in the
            // write error instead of leaving onClick.
            activity.showErrorDialog(2);
        }
    }
}
