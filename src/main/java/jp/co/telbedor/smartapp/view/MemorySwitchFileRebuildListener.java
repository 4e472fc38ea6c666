package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.DocumentsContract;

import jp.co.telbedor.smartapp.file.ParamFile;

/**
 * Deletes fileUri, recreates it empty under the same name, then hands the new Uri to
 * saveToUri.
 */
class MemorySwitchFileRebuildListener implements DialogInterface.OnClickListener {

    final MemorySwitchActivity activity;

    MemorySwitchFileRebuildListener(MemorySwitchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            DocumentsContract.deleteDocument(activity.getContentResolver(), activity.fileUri);
            String documentId = ParamFile.getParentPath(activity.fileUri.getPath());
            String name = ParamFile.getFileName(activity.fileUri.getPath());
            Uri parentTreeUri = new Uri.Builder()
                    .scheme(activity.fileUri.getScheme())
                    .authority(activity.fileUri.getAuthority())
                    .path(documentId)
                    .fragment(activity.fileUri.getFragment())
                    .build();
            activity.fileUri = DocumentsContract.createDocument(activity.getApplicationContext().getContentResolver(), parentTreeUri, "application/octet-stream", name);
            activity.saveToUri(activity.fileUri);
        } catch (Exception e) {
            // A delete or create the provider refuses (a missing file, revoked access) ends in the
            // write error instead of leaving onClick.
            activity.showErrorMessage(2);
        }
    }
}
