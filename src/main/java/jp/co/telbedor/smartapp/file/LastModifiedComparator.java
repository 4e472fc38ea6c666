/*
 * A raw Comparator that casts both arguments to File and orders them by last-modified time,
 * ascending, so sorting with it puts the oldest file first.
 */
package jp.co.telbedor.smartapp.file;

import java.io.File;
import java.util.Comparator;

/** Orders files by last-modified time, oldest first. */
class LastModifiedComparator implements Comparator {

    final StorageProvider provider;

    LastModifiedComparator(StorageProvider provider) {
        this.provider = provider;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Any argument that is not a File makes the cast throw ClassCastException.
        return compareLastModified((File)o1, (File)o2);
    }

    public int compareLastModified(File f1, File f2) {
        return Long.compare(f1.lastModified(), f2.lastModified());
    }
}
