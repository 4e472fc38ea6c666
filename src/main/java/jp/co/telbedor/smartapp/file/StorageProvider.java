package jp.co.telbedor.smartapp.file;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.PriorityQueue;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;

/**
 * Manages documents and exposes them to the Android system for sharing.
 */
public class StorageProvider extends DocumentsProvider {
  public static final String TAG = StorageProvider.class.getSimpleName();

  // Use these as the default columns to return information about a root if no specific
  // columns are requested in a query.
  private final static String[] DEFAULT_ROOT_PROJECTION = new String[] {
      Root.COLUMN_ROOT_ID,
      Root.COLUMN_MIME_TYPES,
      Root.COLUMN_FLAGS,
      Root.COLUMN_ICON,
      Root.COLUMN_TITLE,
      Root.COLUMN_SUMMARY,
      Root.COLUMN_DOCUMENT_ID,
      Root.COLUMN_AVAILABLE_BYTES,
  };

  // Use these as the default columns to return information about a document if no specific
  // columns are requested in a query.
  private final static String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
      Document.COLUMN_DOCUMENT_ID,
      Document.COLUMN_MIME_TYPE,
      Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_LAST_MODIFIED,
      Document.COLUMN_FLAGS,
      Document.COLUMN_SIZE,
  };

  private static String getMimeType(File file) {
    final String fileName = file.getName();

    if (file.isDirectory()) {
      return Document.MIME_TYPE_DIR;
    }

    return getMimeTypeFromName(fileName);
  }
  private static String getMimeTypeFromName(final String fileName) {

    // The extension check ignores case. These three machine file types are always reported as
    // binary, whatever MimeTypeMap returns.
    if (fileName.toUpperCase().endsWith(".EPD") ||
        fileName.toUpperCase().endsWith(".ERD") ||
        fileName.toUpperCase().endsWith(".MSW")) {

      return "application/octet-stream";

    } else {
      // Only the text after the last dot counts, so "a.b.txt" uses "txt". A name with no dot, or
      // an extension MimeTypeMap does not know, falls back to octet-stream.
      int lastDot = fileName.lastIndexOf('.');
      if (lastDot >= 0) {
        final String extension = fileName.substring(lastDot + 1);
        final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime != null) {
          return mime;
        }
      }

      return "application/octet-stream";
    }
  }

  /**
   * A null or empty projection means the default columns.
   */
  private static String[] rootProjection(String[] projection) {
    return projection == null || projection.length == 0 ? DEFAULT_ROOT_PROJECTION : projection;
  }
  private static String[] documentProjection(String[] projection) {
    return projection == null || projection.length == 0 ? DEFAULT_DOCUMENT_PROJECTION : projection;
  }
  private static String[] childDocumentProjection(String[] projection) {
    return projection == null || projection.length == 0 ? DEFAULT_DOCUMENT_PROJECTION : projection;
  }

  /**
   * Sends a new .EPD, .MSW or .ERD file into its category subdirectory; other names stay in the
   * parent. If the parent ID contains the subdirectory name anywhere, it is used unchanged,
   * because this is a substring match and not a path-segment match.
   */
  private final String resolveSubdir(String parentDocumentId, String displayName) {
    String jukiMainDir = getContext().getString(R.string.dir_juki);

    String resolvePath;

    if (displayName.toUpperCase().endsWith(".EPD")) {
      String subDir = getContext().getString(R.string.dir_sewing_pattern);
      if (parentDocumentId.lastIndexOf(subDir) == -1) {
        if (parentDocumentId.length() > jukiMainDir.length()) {
          int jukiMainIndex = parentDocumentId.indexOf(jukiMainDir);
          // Keeps everything up to the main directory name plus one more character, then appends
          // '/' and subDir. If the main directory name does not occur, indexOf is -1, so only the
          // first jukiMainDir.length() characters are kept.
          String subStr = parentDocumentId.substring(0, (jukiMainIndex + jukiMainDir.length()) + 1);
          resolvePath = new StringBuffer(subStr).append('/').append(subDir).toString();
        } else {
          // A parent no longer than the main directory name gets the subdirectory appended
          // directly.
          resolvePath = new StringBuffer(parentDocumentId).append
              ('/').append(subDir).toString();
        }
      } else {
        resolvePath = parentDocumentId;
      }

    } else if (displayName.toUpperCase().endsWith(".MSW")) {
      String subDir = getContext().getString(R.string.dir_memory_switch);
      if (parentDocumentId.lastIndexOf(subDir) == -1) {
        if (parentDocumentId.length() > jukiMainDir.length()) {
          int jukiMainIndex = parentDocumentId.indexOf(jukiMainDir);
          String subStr = parentDocumentId.substring(0, (jukiMainIndex + jukiMainDir.length()) + 1);
          resolvePath = new StringBuffer(subStr).append('/').append(subDir).toString();
        } else {
          resolvePath = new StringBuffer(parentDocumentId).append
              ('/').append(subDir).toString();
        }
      } else {
        resolvePath = parentDocumentId;
      }

    } else if (displayName.toUpperCase().endsWith(".ERD")) {
      String subDir = getContext().getString(R.string.dir_maintenance);
      if (parentDocumentId.lastIndexOf(subDir) == -1) {
        if (parentDocumentId.length() > jukiMainDir.length()) {
          int jukiMainIndex = parentDocumentId.indexOf(jukiMainDir);
          String subStr = parentDocumentId.substring(0, (jukiMainIndex + jukiMainDir.length()) + 1);
          resolvePath = new StringBuffer(subStr).append('/').append(subDir).toString();
        } else {
          resolvePath = new StringBuffer(parentDocumentId).append
              ('/').append(subDir).toString();
        }
      } else {
        resolvePath = parentDocumentId;
      }

    } else {
      resolvePath = parentDocumentId;
    }

    return resolvePath;
  }


  /**
   * The document IDs used here are paths relative to external storage, such as "<dir_juki>/x.EPD",
   * not the "root:" form. An ID outside rootDir is rejected before any row is added.
   */
  private void addFileRow(MatrixCursor result, String documentId)  {

    String path = String.valueOf(Environment.getExternalStorageDirectory()) + "/" + documentId;
    File file = new File(path);
    if (!isUnderRoot(file)) {
      throw new IllegalArgumentException("Invalid document id " + documentId);
    }

    Logger.info(TAG, path);
    Logger.info(TAG, "isDirectory:" + String.valueOf(file.isDirectory()));
    Logger.info(TAG, "isFile:" + String.valueOf(file.isFile()));
    Logger.info(TAG, "isHiden" + String.valueOf(file.isHidden()));

    final MatrixCursor.RowBuilder row = result.newRow();

    row.add(Document.COLUMN_DOCUMENT_ID, documentId);
    if (file.isDirectory()) {
      row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
      // Directories advertise create only, not delete.
      int flags = Document.FLAG_DIR_SUPPORTS_CREATE;
      row.add(Document.COLUMN_FLAGS, flags);
      row.add(Document.COLUMN_SIZE, 0);

    } else if (file.getName().toUpperCase().endsWith(".EPD") ||
        file.getName().toUpperCase().endsWith(".ERD") ||
        file.getName().toUpperCase().endsWith(".MSW")) {
      row.add(Document.COLUMN_MIME_TYPE, "application/octet-stream");
      int flags = 0;
      // Machine files advertise write only, not delete.
      flags |= Document.FLAG_SUPPORTS_WRITE;
      row.add(Document.COLUMN_FLAGS, flags);
      row.add(Document.COLUMN_SIZE, file.length());

    } else if (file.getName().toUpperCase().endsWith(".XML")) {
      String extension = MimeTypeMap.getFileExtensionFromUrl(path);
      // MimeTypeMap may return null for the extension, and null is then stored as the MIME type.
      row.add(Document.COLUMN_MIME_TYPE,
          MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
      int flags = 0;
      flags = Document.FLAG_SUPPORTS_WRITE;
      row.add(Document.COLUMN_FLAGS, flags);
      row.add(Document.COLUMN_SIZE, file.length());
    } else {
      // Other files get their MIME type from the name and no flags.
      row.add(Document.COLUMN_MIME_TYPE, getMimeType(file));
      row.add(Document.COLUMN_FLAGS, 0);
      row.add(Document.COLUMN_SIZE, file.length());
    }


    // Set after the branches so that every row has a name and a modification time.
    row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
    row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
  }
  /**
   * Add a representation of a file to a cursor.
   *
   * @param result the cursor to modify
   * @param documentId the document ID representing the desired file (may be null if given file)
   * @param file the File object representing the desired file (may be null if given docID)
   * @throws FileNotFoundException
   */
  private void addDocumentRow(final MatrixCursor result, String documentId, File file)
      throws FileNotFoundException {
    // When both arguments are given, documentId wins and file is resolved again from it. A null
    // documentId produces the storage-relative form that addFileRow and deleteDocument read.
    if (documentId == null) {
      documentId = getDocumentId(file);
    } else {
      file = resolveDocumentFile(documentId);
    }

    int flags = 0;
    // Writable directories accept new children. Writable files can be written and deleted.
    if (file.isDirectory()) {
      if (file.isDirectory() && file.canWrite())
        flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
    } else {
      if (file.canWrite()) flags |= Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
    }

    String displayName = file.getName();

    final String mimeType = getMimeType(file);
    if (mimeType.startsWith("image/")) {
      flags |= Document.FLAG_SUPPORTS_THUMBNAIL;
    }

    final MatrixCursor.RowBuilder row = result.newRow();
    row.add(Document.COLUMN_DOCUMENT_ID, documentId);
    row.add(Document.COLUMN_DISPLAY_NAME, displayName);
    row.add(Document.COLUMN_SIZE, file.length());
    row.add(Document.COLUMN_MIME_TYPE, mimeType);
    row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    row.add(Document.COLUMN_FLAGS, flags);
  }

  // A file object at the root of the file hierarchy.
  private File rootDir;

  /**
   * A directory MIME type makes a directory, any other an empty regular file. It returns the
   * storage-relative ID "<resolved parent>/<displayName>".
   */
  @Override
  public String createDocument(
      String parentDocumentId, String mimeType, String displayName) {

    Logger.info(TAG, "parentDocumentId:" + parentDocumentId + " displayName:" + displayName +
        " MIME:" + mimeType);

    String resolvePath = resolveSubdir(parentDocumentId, displayName);

    String path = String.valueOf(Environment.getExternalStorageDirectory()) + "/" + resolvePath
        + "/" + displayName;

    Logger.info(TAG, "parentDocumentId:" + resolvePath + " displayName:" + displayName
        + " MIME:" + mimeType);

    if (mimeType.equals(Document.MIME_TYPE_DIR)) {
      Logger.info(TAG, "make dir");
    }
    try{
      File newFile = new File(path);
      if (!isUnderRoot(newFile)) {
        Logger.info(TAG, "Failed to make new file");
        // Rejects names or parents that resolve outside rootDir, for example through "..".
        throw new RuntimeException("Failed to make new file");
      }
      // mkdir and createNewFile return false when the name already exists, so creating a
      // duplicate name throws.
      if(mimeType.equals(Document.MIME_TYPE_DIR) ? !newFile.mkdir() : !newFile.createNewFile()) {
        Logger.info(TAG, "Failed to make new file");
        throw new RuntimeException("Failed to make new file");
      }
    } catch(IOException e) {
      // IOException is rethrown unchecked.
      throw new RuntimeException(e);
    }
    return resolvePath + "/" + displayName;
  }
  @Override
  public void deleteDocument(String documentId) {
    // ファイル削除
    String path = String.valueOf(Environment.getExternalStorageDirectory()) + "/" + documentId;
    // The ID is storage-relative, as in addFileRow.
    File file = new File(path);
    if (!isUnderRoot(file)) {
      throw new IllegalArgumentException("Invalid document id " + documentId);
    }
    // A failed delete, such as on a missing file or a non-empty directory, is logged and thrown,
    // so the caller sees the failure.
    if (!file.delete()) {
      Logger.debug(TAG,"DELETE FAILED");
      throw new IllegalStateException("Failed to delete document with id " + documentId);
    }
  }

  /**
   * The exposed root is dir_juki directly under external storage. mkdir creates only that one
   * level, and onCreate returns false if it cannot exist as a path.
   */
  @Override
  public boolean onCreate() {
    // コンテキストからシステム提供としてではなく、自分たちが公開したい場所を設定しておく
    rootDir = new File(Environment.getExternalStorageDirectory(),
        getContext().getString(R.string.dir_juki));

    boolean succeed = false;

    // ディレクトリが存在しない場合は作成

    if (rootDir.exists() || rootDir.mkdir()) {
      // ルートに提供したいディレクトリ
      if (rootDir.isDirectory()) {

      }
      succeed = true;
    }

    return succeed;
  }

  @Override
  public ParcelFileDescriptor openDocument(String documentId, String mode,
      CancellationSignal signal) throws FileNotFoundException {

    String rootPrefix = getContext().getString(R.string.dir_juki) + "/";
    String fixedDocumentId;

    // "root:" IDs, the form getDocumentId once gave, are rewritten to "<dir_juki>/" so that both ID
    // forms map to the same path. replace changes every occurrence, not only the leading one.
    if (documentId.indexOf("root:") != -1) {
      fixedDocumentId = documentId.replace("root:", rootPrefix);
    } else {
      fixedDocumentId = documentId;
    }


    String path = String.valueOf(Environment.getExternalStorageDirectory()) + "/"
        + fixedDocumentId;
    File file = new File(path);
    if (!isUnderRoot(file)) {
      throw new FileNotFoundException("Failed to open document with id " + fixedDocumentId);
    }

    // Any mode containing 'w' ("w", "rw", "wt") opens for writing as ParcelFileDescriptor reads the
    // mode, with "w" taken as "wt": "w" and "wt" truncate the file, "rw" keeps it.
    final boolean isWrite = (mode.indexOf('w') != -1);
    if (isWrite) {
      try {
        // Write descriptors get a close callback on the main looper, which receives the
        // storage-relative ID.
        return ParcelFileDescriptor.open(file,
            ParcelFileDescriptor.parseMode(mode.equals("w") ? "wt" : mode),
            new Handler(getContext().getMainLooper()), new FileCloseListener(this, fixedDocumentId));
      } catch (IOException e) {
        throw new FileNotFoundException("Failed to open document with id " + fixedDocumentId +
            " and mode " + mode);
      }
    } else {
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
  }
  @Override
  public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
      String sortOrder) {
    MatrixCursor result = new MatrixCursor(childDocumentProjection(projection));
    String parentDocumentPath = String.valueOf(Environment.getExternalStorageDirectory()) + "/"
        + parentDocumentId;
    File parent = new File(parentDocumentPath);
    if (!isUnderRoot(parent)) {
      throw new IllegalArgumentException("Invalid document id " + parentDocumentId);
    }
    Logger.info(TAG, "parentDocumentPath:" + parentDocumentPath);
    Logger.info(TAG, "isDirectory:" + String.valueOf(parent.isDirectory()));

    // listFiles returns null for a non-directory or an unreadable directory, which yields an empty
    // cursor. Child IDs extend the parent ID with "/name", keeping the storage-relative form.
    File[] files = parent.listFiles();
    if (files != null) {
      for (File file: files) {
        String documentId = parentDocumentId + "/" + file.getName();
        Logger.info(TAG, "documentId:" + documentId);
        // Adds the file's display name, MIME type, size, and so on.
        addFileRow(result, documentId);
      }
    }
    return result;
  }

  @Override
  public Cursor queryDocument(String documentId, String[] projection) {
    MatrixCursor result = new MatrixCursor(documentProjection(projection));

    // Adds the file's display name, MIME type, size, and so on.
    addFileRow(result, documentId);
    return result;
  }

  @Override
  public Cursor queryRecentDocuments(String rootId, String[] projection)
      throws FileNotFoundException {
    final MatrixCursor result = new MatrixCursor(childDocumentProjection(projection));

    // Create a queue to store the documents, which orders by last modified, newest first.
    PriorityQueue<File> lastModifiedFiles = new PriorityQueue<File>(5, new Comparator<File>() {
      public int compare(File i, File j) {
        return Long.compare(j.lastModified(), i.lastModified());
      }
    });

    // Iterate through all files and directories in the file structure under the root and
    // add every file to the queue.
    final File pending = resolveDocumentFile(getContext().getString(R.string.dir_juki));

    // this pending list is essentially a queue of files to check.  New folders go to the back
    // of the queue.
    LinkedList<File> pendingFiles = new LinkedList<File>();
    pendingFiles.add(pending);

    // Iterate through all files in the pending queue.  If it is a directory, add all its
    // children to the list of files to check.
    while (!pendingFiles.isEmpty()) {
      final File file = pendingFiles.removeFirst();
      if (file.isDirectory()) {
        // Loop through all the files in the directory and 'check' them.
        Collections.addAll(pendingFiles, file.listFiles());
      } else {
        lastModifiedFiles.add(file);
      }
    }

    // Add up to six files from the queue to the cursor, in queue order.
    for (int i = 0; i < 6 && !lastModifiedFiles.isEmpty(); i++) {
      final File file = lastModifiedFiles.remove();
      addDocumentRow(result, null, file);
    }

    return result;
  }
  /* 基本的に最上位ルートのみが表示される。
   * ユーザーは最上位ルートから移動しないので、他のフォルダを作らずともよい。
   * 最上位Rootの作成のみでよいと思う。
   *
   * Rootは、ストレージのガワ・入れ物の一覧表示に使う。
   * Documentは、ドキュメントの一覧表示に使う。
   * 　Documentカラムの追加は、addFileRowかaddDocumentRowにおいて行う。
   */
  @Override
  public Cursor queryRoots(String[] projection) {
    final MatrixCursor result = new MatrixCursor(rootProjection(projection));

    // It's possible to have multiple roots (e.g. for multiple accounts in the
    // same app) -- just add multiple cursor rows for each root.
    final MatrixCursor.RowBuilder row = result.newRow();
    // The root ID is the class name plus "." plus dir_juki. The document ID is the bare dir_juki
    // name, which both resolveDocumentFile and the storage-relative paths treat as rootDir.
    row.add(Root.COLUMN_ROOT_ID, StorageProvider.class.getName() + "." +
        getContext().getString(R.string.dir_juki));
    row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE
        | Root.FLAG_LOCAL_ONLY
        | Root.FLAG_SUPPORTS_SEARCH
        | Root.FLAG_SUPPORTS_RECENTS);
    row.add(Root.COLUMN_TITLE, getContext().getString(R.string.dir_juki));
    row.add(Root.COLUMN_DOCUMENT_ID, getContext().getString(R.string.dir_juki));
    row.add(Root.COLUMN_MIME_TYPES, "*/*");

    return result;
  }
  @Override
  public Cursor querySearchDocuments(String rootId, String query, String[] projection)
      throws FileNotFoundException {
    final MatrixCursor result = new MatrixCursor(childDocumentProjection(projection));

    // Iterate through all files in the file structure under the root until we reach the
    // desired number of matches.
    final File parent = resolveDocumentFile
        (getContext().getString(R.string.dir_juki));

    // Create a list for filesToCheck that, at the start, contains the root directory.
    LinkedList<File> filesToCheck = new LinkedList<File>();
    filesToCheck.add(parent);

    // Continue to iterate through the files, adding folders and checking found against the query.
    while (!filesToCheck.isEmpty() && result.getCount() < 20) {
      final File file = filesToCheck.removeFirst();
      if (file.isDirectory()) {
        // Iterate through all files in a folder.
        Collections.addAll(filesToCheck, file.listFiles());
      } else {
        // Add the name of the file to the cursor if it matches our search query
        if (file.getName().toLowerCase().contains(query.toLowerCase())) {
          addDocumentRow(result, null, file);
        }
      }
    }

    return result;
  }

  // Resolves a document ID to a file under the root directory.
  private File resolveDocumentFile(String documentId) throws FileNotFoundException {
    File file = rootDir;
    // Other IDs need a ':' at index 1 or later. The text after the first colon is relative to
    // rootDir, so "root:a/b.EPD" resolves to rootDir/a/b.EPD, which must exist.
    if (documentId.equals(getContext().getString(R.string.dir_juki))) {
      Logger.info(TAG,"====JUKI====");
    } else {
      final int splitIndex = documentId.indexOf(':', 1);
      if (splitIndex < 0) {
        throw new FileNotFoundException("Missing root for " + documentId);
      } else {
        final String path = documentId.substring(splitIndex + 1);
        file = new File(file, path);
        if (!isUnderRoot(file)) {
          throw new FileNotFoundException("Missing file for " + documentId);
        }
        if (!file.exists()) {
          throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
      }
    }
    return file;
  }

  // Checks that the given file is the root directory or lies below it.
  private boolean isUnderRoot(File file) {
    try {
      // Canonical paths resolve ".." and symbolic links. The added separator stops a sibling such
      // as "<root>X" from passing the prefix test. An I/O error counts as outside the root.
      final String base = rootDir.getCanonicalPath();
      final String target = file.getCanonicalPath();
      return target.equals(base) || target.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  // Get the document ID given a File, built from its path relative to the root directory.
  private String getDocumentId(File file) {

    // The file path must start with the root path. With root "/s/J", the file "/s/J/a/b" gives
    // "J/a/b", and the root itself gives "J/".
    final String rootPath = rootDir.getPath();
    final String filePath = file.getAbsolutePath();

    // Start at first char of path under root
    final String relPath;
    if (rootPath.equals(filePath)) {
      relPath = "";
    } else if (rootPath.endsWith("/")) {
      relPath = filePath.substring(rootPath.length());
    } else {
      relPath = filePath.substring(rootPath.length() + 1);
    }
    return getContext().getString(R.string.dir_juki) + '/' + relPath;
  }

}
