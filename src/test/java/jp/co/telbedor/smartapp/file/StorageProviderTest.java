/*
 * Calls StorageProvider through a ContentResolver on a SmartApp folder that setUp builds under
 * external storage. That folder holds one file in each of three type folders, each with its own
 * size and modified time. Tests cover the one root, child listings with their columns, typed
 * create, open for read and write, delete, newest-first recent documents and case-insensitive
 * search. Document ids are paths from SmartApp down, so the same id works as a URI for query, open
 * and delete.
 */
package jp.co.telbedor.smartapp.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The document provider's jobs, called through a ContentResolver as the system picker calls them.
 * Queries pass a Bundle: Robolectric sends the older five-argument query on to DocumentsProvider's
 * pre-O query, which throws.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageProviderTest {
  /**
   * This is the provider authority that MainMenuTest also uses to build picked URIs.
   */
  private static final String AUTHORITY = "jp.co.telbedor.smartapp.documents";
  /**
   * The root id is the provider's class name followed by ".SmartApp".
   */
  private static final String ROOT_ID = StorageProvider.class.getName() + ".SmartApp";

  private ContentResolver resolver;
  private File root;

  @Before
  public void setUp() throws IOException {
    resolver = RuntimeEnvironment.getApplication().getContentResolver();
    root = new File(Environment.getExternalStorageDirectory(), "SmartApp");
    for (String dir : new String[] {"SewingPattern", "MemorySwitch", "Maintenance"}) {
      // mkdirs returns false when a folder already exists, so each test needs empty external
      // storage.
      assertTrue(new File(root, dir).mkdirs());
    }
    // Modified times of 3000, 1000 and 2000 ms make the recent order Pattern1, record, switch. The
    // sizes of 10, 20 and 30 bytes make each file tell apart.
    write("SewingPattern/Pattern1.EPD", 10, 3000L);
    write("MemorySwitch/switch.MSW", 20, 1000L);
    write("Maintenance/record.ERD", 30, 2000L);
  }

  private void write(String path, int size, long modified) throws IOException {
    File file = new File(root, path);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[size]);
    }
    // The order checks depend on these times, so a failed set stops setUp.
    assertTrue(file.setLastModified(modified));
  }

  /**
   * Reads every remaining row and then closes the cursor, so a cursor passed here cannot be used
   * again.
   */
  private static List<String> column(Cursor cursor, String name) {
    List<String> values = new ArrayList<>();
    while (cursor.moveToNext()) {
      values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
    }
    cursor.close();
    return values;
  }

  @Test
  public void rootsIsTheAppFolder() {
    // There is exactly one root. Its document id is the folder name, which the child ids are built
    // on.
    Cursor cursor = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
    assertEquals(1, cursor.getCount());
    cursor.moveToFirst();
    assertEquals(ROOT_ID, cursor.getString(cursor.getColumnIndexOrThrow(Root.COLUMN_ROOT_ID)));
    assertEquals("SmartApp", cursor.getString(cursor.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID)));
    cursor.close();
  }

  @Test
  public void childDocumentsHaveNameSizeAndType() {
    Cursor cursor = resolver.query(
        DocumentsContract.buildChildDocumentsUri(AUTHORITY, "SmartApp/MemorySwitch"), null, (Bundle) null, null);
    assertTrue(cursor.moveToFirst());
    assertEquals(1, cursor.getCount());
    assertEquals("SmartApp/MemorySwitch/switch.MSW",
        cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID)));
    assertEquals("switch.MSW", cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)));
    assertEquals(20, cursor.getLong(cursor.getColumnIndexOrThrow(Document.COLUMN_SIZE)));
    assertEquals("application/octet-stream",
        cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
    cursor.close();
    // Listing SmartApp gives its three type folders.
    assertEquals(3, column(resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "SmartApp"),
        null, (Bundle) null, null), Document.COLUMN_DISPLAY_NAME).size());
  }

  @Test
  public void createPutsEachTypeInItsFolderAndRefusesAnExistingName() throws Exception {
    Uri parent = DocumentsContract.buildDocumentUri(AUTHORITY, "SmartApp");
    // Created under the root, an .ERD name goes to Maintenance because of its extension.
    Uri created = DocumentsContract.createDocument(resolver, parent, "application/octet-stream", "New.ERD");
    assertEquals("SmartApp/Maintenance/New.ERD", DocumentsContract.getDocumentId(created));
    assertTrue(new File(root, "Maintenance/New.ERD").isFile());
    // Pattern1.EPD already exists in SewingPattern, so the create fails, and the provider's
    // message comes back in a RuntimeException.
    RuntimeException refused = assertThrows(RuntimeException.class, () ->
        DocumentsContract.createDocument(resolver, parent, "application/octet-stream", "Pattern1.EPD"));
    assertEquals("Failed to make new file", refused.getMessage());
  }

  @Test
  public void openReadsAndWritesAndDeleteRemoves() throws Exception {
    Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY, "SmartApp/SewingPattern/Pattern1.EPD");
    // Mode "w" truncates the file, so the 10-byte file becomes 3 bytes long.
    try (OutputStream out = resolver.openOutputStream(uri, "w")) {
      out.write(new byte[] {1, 2, 3});
    }
    assertEquals(3, new File(root, "SewingPattern/Pattern1.EPD").length());
    byte[] read = new byte[3];
    try (InputStream in = resolver.openInputStream(uri)) {
      assertEquals(3, in.read(read));
    }
    assertArrayEquals(new byte[] {1, 2, 3}, read);
    // Delete returns true and removes the file from disk.
    assertTrue(DocumentsContract.deleteDocument(resolver, uri));
    assertFalse(new File(root, "SewingPattern/Pattern1.EPD").exists());
  }

  @Test
  public void recentDocumentsAreTheNewestFirst() {
    List<String> names = column(resolver.query(DocumentsContract.buildRecentDocumentsUri(AUTHORITY, ROOT_ID),
        null, (Bundle) null, null), Document.COLUMN_DISPLAY_NAME);
    // The names come back newest first by modified time: 3000, 2000, 1000.
    assertEquals(Arrays.asList("Pattern1.EPD", "record.ERD", "switch.MSW"), names);
  }

  @Test
  public void aRecentDocumentCanBeQueriedAndDeleted() throws Exception {
    List<String> ids = column(resolver.query(DocumentsContract.buildRecentDocumentsUri(AUTHORITY, ROOT_ID),
        null, (Bundle) null, null), Document.COLUMN_DOCUMENT_ID);
    // A recent row's id works as an ordinary document URI.
    Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY, ids.get(0));
    assertEquals(Arrays.asList("Pattern1.EPD"),
        column(resolver.query(uri, null, (Bundle) null, null), Document.COLUMN_DISPLAY_NAME));
    assertTrue(DocumentsContract.deleteDocument(resolver, uri));
    assertFalse(new File(root, "SewingPattern/Pattern1.EPD").exists());
  }

  @Test
  public void searchIgnoresCase() {
    Bundle query = new Bundle();
    // The display-name argument goes in the Bundle. "PATTERN" matches only Pattern1.EPD, across
    // all three folders.
    query.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, "PATTERN");
    List<String> names = column(resolver.query(DocumentsContract.buildSearchDocumentsUri(AUTHORITY,
        ROOT_ID, "PATTERN"), null, query, null), Document.COLUMN_DISPLAY_NAME);
    assertEquals(1, names.size());
    assertEquals("Pattern1.EPD", names.get(0));
  }
}
