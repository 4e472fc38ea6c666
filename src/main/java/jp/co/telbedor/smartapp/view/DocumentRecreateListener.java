/*
 * Dialog button handler that overwrites the document at the activity's currentUri. It deletes the
 * document, then creates a new one with the same file name. The new document sits in the parent
 * path under the same scheme, authority and fragment. It then saves the activity's data into it.
 * currentUri is replaced by the URI that createDocument returns, so later saves go to the new
 * document.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.DocumentsContract;

import jp.co.telbedor.smartapp.file.ElpdFile;

class DocumentRecreateListener implements DialogInterface.OnClickListener {
  final SewingActivity activity;

  DocumentRecreateListener(SewingActivity act) {
    activity = act;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    try {
      // 一度削除してから改めて作成する
      DocumentsContract.deleteDocument(activity.getContentResolver(), activity.currentUri);
      String parentPath = ElpdFile.getParentPath(activity.currentUri.getPath());
      String fileName = ElpdFile.getFileName(activity.currentUri.getPath());
      Uri documentUri = new Uri.Builder().scheme(activity.currentUri.getScheme()).authority
          (activity.currentUri.getAuthority()).path(parentPath).fragment
          (activity.currentUri.getFragment()).build();
      activity.currentUri = DocumentsContract.createDocument(activity.getApplicationContext()
          .getContentResolver(), documentUri, "application/octet-stream", fileName);
      activity.saveFile(activity.currentUri);
    } catch (Throwable e) {
      // Any failure, checked or not, leaves onClick unchanged through rethrow.
      throw rethrow(e);
    }
  }

  // 検査例外をそのまま呼び出し元へ送出する
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable is thrown as it is.
    throw (T) thrown;
  }
}
