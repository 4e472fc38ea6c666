/*
 * Receives the platform callback fired when a returned file descriptor is closed, and logs the
 * closed file's id under the provider's tag.
 */
package jp.co.telbedor.smartapp.file;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import jp.co.telbedor.smartapp.common.Logger;

/** Listens for the user closing the document we've returned. */
class FileCloseListener implements ParcelFileDescriptor.OnCloseListener {

    final StorageProvider provider;

    final String fileId;

    /**
     * Keeps the provider and the id of the file whose descriptor this listener watches.
     */
    FileCloseListener(StorageProvider provider, String fileId) {
        this.provider = provider;
        this.fileId = fileId;
    }

    @Override
    public void onClose(IOException e) {
        // The exception argument is not inspected, so a failed close is logged the same way as a
        // normal one.
        Logger.debug(StorageProvider.TAG,
                "A file with id " + fileId + " has been closed! Time to " +
                        "update the server.");
    }
}
