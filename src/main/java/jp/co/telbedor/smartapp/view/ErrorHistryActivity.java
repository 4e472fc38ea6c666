/*
 * Lists the records held by the SewingDataFile singleton and opens a detail screen for the tapped
 * row. onCreate hands the entries to ErrorListAdapter. onItemClick reads the row's displayed error
 * number, uses its last three digits as the request code, and passes the row position and
 * PatternRecord to MaintenanceDataActivity.
 */
package jp.co.telbedor.smartapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.PatternRecord;
import jp.co.telbedor.smartapp.file.SewingDataFile;

/**
 * エラー履歴画面
 */
public class ErrorHistryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = ErrorHistryActivity.class.getSimpleName();

    private ListView listView = null;
    private ErrorListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_histry);

        setBackTitle(getString(R.string.L0072));

        //リスト
        listView = (ListView) findViewById(R.id.lvErrorInfos);
        //アダプタ
        SewingDataFile sewingDataFile = SewingDataFile.getInstance();
        // The adapter gets its own ArrayList built from the entries, not the singleton's
        // collection itself.
        ArrayList<PatternRecord> list = new ArrayList<PatternRecord>(sewingDataFile.getEntries());
        adapter = new ErrorListAdapter(ErrorHistryActivity.this, R.layout.row_error, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        //エラー番号の末尾3桁をリクエストコードにする
        TextView number = (TextView) view.findViewById(R.id.tvErrorNumber);
        // Takes the last three characters of the shown number, so the text must have at least
        // three. For a number ending in "045", the request code becomes 45.
        String numberBuf = number.getText().toString().substring(number.getText().toString().length() - 3);
        Logger.info(TAG, "SELECT:" + numberBuf);

        int requestCode = -1;
        try {
            requestCode = Integer.parseInt(numberBuf);
        } catch (NumberFormatException ex) {
            Logger.logException(TAG, ex);
        }

        // A failed parse leaves the initial -1 in place, so that value marks a non-numeric ending
        // and the tap is ignored.
        if (requestCode == -1) {
            //数値でないエラー番号
            Logger.warn(TAG, "ERROR: number " + numberBuf);
            return;
        }

        //移行先の画面
        Intent newIntent = new Intent(ErrorHistryActivity.this, MaintenanceDataActivity.class);

        // Position travels as a String and the record as a Serializable, and
        // MaintenanceDataActivity reads them back with getStringExtra and getSerializableExtra
        // under the same keys.
        newIntent.putExtra("position", String.valueOf(position));
        newIntent.putExtra("errordata", (PatternRecord) listView.getItemAtPosition(position));

        //新しい画面を起動する
        startActivityForResult(newIntent, Integer.parseInt(numberBuf));  //onActivityResultが受け取る
    }
}
