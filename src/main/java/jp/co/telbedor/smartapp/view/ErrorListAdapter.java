/*
 * Binds each PatternRecord in the list to a row_error row. Each row shows the error number, a
 * title and a description, and the record's date. The title and description are string resources
 * found by name, using the record's error number and description key. A key with no matching
 * string resource shows as empty text. A description with three or more line breaks is cut before
 * the third and marked with "...". Rows are recycled through convertView.
 */
package jp.co.telbedor.smartapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.PatternRecord;
import jp.co.telbedor.smartapp.common.Logger;

public class ErrorListAdapter extends ArrayAdapter {

    private static String TAG = ErrorListAdapter.class.getSimpleName();

    Context context = null;
    LayoutInflater inflater = null;

    public ErrorListAdapter(Context context, int textViewResourceId, ArrayList list) {
        super(context, textViewResourceId, list);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate a new row only when the list offers no recycled one; a reused row keeps its old
        // texts until they are overwritten below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_error, parent, false);
        }

        PatternRecord patternRecord = (PatternRecord) getItem(position);
        // The texts are filled only when a context with a package name exists; otherwise the row
        // is returned as inflated or recycled.
        if (context != null && context.getPackageName() != null) {

            String errorNumber = patternRecord.getErrorNumber();
            TextView tvErrorNumber = (TextView) convertView.findViewById(R.id.tvErrorNumber);
            tvErrorNumber.setText(errorNumber);
            Logger.info(TAG, "errorcode:" + errorNumber);

            Resources res = context.getResources();

            //エラーメッセージの取得
            String fieldName = patternRecord.getErrorNumber();

            String packageName = context.getPackageName();
            // getIdentifier returns 0 when no string resource has this name, so the error number
            // itself serves as the resource name for the title.
            int resID = context.getResources().getIdentifier(fieldName, "string", packageName);
            String errorName;
            if (resID > 0) {
                errorName = res.getString(resID);
            } else {
                errorName = "";
            }
            Logger.info(TAG, "errorname:" + errorName);

            //エラーメッセージの表示
            TextView tvErrorTitle = (TextView) convertView.findViewById(R.id.tvErrorTitle);
            tvErrorTitle.setText(errorName);

            //エラー説明の取得
            fieldName = patternRecord.getDescriptionKey();

            resID = context.getResources().getIdentifier(fieldName, "string",packageName);
            String errorDescription;
            if( resID > 0 ) {
                errorDescription = res.getString(resID);

                //改行２個前まで表示する
                String errorDescriptionTmp = res.getString(resID);
                // Scans for line breaks from the start; at the third one the text is cut just
                // before it and "..." appended. Example: "a\nb\nc\nd" has breaks at 1, 3 and 5, so
                // it shows "a\nb\nc...". With fewer than three breaks the full text stays, and a
                // break at index 0 ends the scan, since only positive positions count.
                int  from = 0;
                int count = 0;
                int posCR;
                do {
                    posCR = errorDescriptionTmp.indexOf("\n", from);
                    if(posCR > 0) {//改行コードがあった
                        if(count == 2) {//３個目の改行コードがあった
                            errorDescription = errorDescriptionTmp.substring(0, posCR);
                            errorDescription += "...";//後ろに"..."を追加
                            break;
                        }
                        from=posCR+1;//次をチェックするために移動
                        ++count;
                    }
                }while(posCR > 0);
            } else {
                errorDescription = "";
            }

            //エラー説明を表示する
            TextView tvErrorDescription = (TextView) convertView.findViewById(R.id.tvErrorDescription);
            tvErrorDescription.setText(errorDescription);
            Logger.info(TAG,"errordescription:"+errorDescription);

            String errorDate = patternRecord.getDateText();
            // An empty date is replaced by a dashed placeholder with the same layout of digits and
            // separators.
            if (errorDate.isEmpty()) {
                errorDate = "----.--.-- --:--:--";
            }

            TextView tvErrorDate = (TextView) convertView.findViewById(R.id.tvErrorDate);
            tvErrorDate.setText(errorDate);
            Logger.info(TAG,"errordate:"+errorDate);
        }

        return convertView;
    }
}
