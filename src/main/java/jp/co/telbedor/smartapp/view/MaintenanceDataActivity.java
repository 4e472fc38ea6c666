/*
 * Shows the details of one PatternRecord passed in the intent by ErrorHistryActivity. onCreate
 * reads the extras, then showErrorDetails fills each label. Title, description and troubleshooting
 * text are looked up as string resources named by keys from the record, and the remaining fields
 * are printed from the record's values. A record whose index is 999 switches the stitches caption
 * and value to a four-part RVL text and dashes. With no record, the detail fields are blanked and
 * the date shows a dashed placeholder.
 */
package jp.co.telbedor.smartapp.view;

import android.os.Bundle;
import android.widget.TextView;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.PatternRecord;

/**
 * エラー詳細画面
 */
public class MaintenanceDataActivity extends BaseActivity {

    private final static String TAG = MaintenanceDataActivity.class.getSimpleName();

    //受け取ったデータ
    private String positionText;
    /**
     * Null when the intent carries no errordata extra, which showErrorDetails handles by blanking
     * the screen.
     */
    private PatternRecord errorRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_data);

        positionText = getIntent().getStringExtra("position");
        errorRecord = (PatternRecord) getIntent().getSerializableExtra("errordata");

        setBackTitle(getString(R.string.L0073));

        showErrorDetails();
    }

    private void showErrorDetails() {
        int resId; String text;
        //エラーNo

        if (errorRecord != null) {
            // With a record, only the number is set here. The other labels are filled after the
            // if, which the null branch skips by returning.
            String errNumber = errorRecord.getErrorNumber();

            TextView tvErrNo = (TextView) findViewById(R.id.tvErrorNumber);
            tvErrNo.setText(errNumber);

            Logger.info(TAG, "ErrorNumber:" + errNumber);
        } else {
            Logger.info(TAG, "ErrorNumberTitle:" + "");

            // Without a record, the title, description, troubleshooting and numeric labels get
            // empty text and the date a placeholder of the same shape. The number label keeps its
            // layout text.
            TextView tvTitle = (TextView) findViewById(R.id.tvErrorNumberTitle);
            tvTitle.setText("");

            Logger.info(TAG, "ErrorDescription:" + "");

            TextView tvDescription = (TextView) findViewById(R.id.tvErrorDescription);
            tvDescription.setText("");

            TextView tvTroubleshooting = (TextView) findViewById(R.id.tvErrorTroubleshooting);
            tvTroubleshooting.setText("");

            Logger.info(TAG, "ErrorDateTime:" + "----.--.-- --:--:--");

            TextView tvErrorDateTime = (TextView) findViewById(R.id.tvErrorDateTime);
            tvErrorDateTime.setText("----.--.-- --:--:--");

            Logger.info(TAG, "ErrorAccumulatedStitches:" + "");

            TextView tvErrorAccumulatedStitches = (TextView) findViewById(R.id.tvErrorAccumulatedStitches);
            tvErrorAccumulatedStitches.setText("");

            Logger.info(TAG, "ErrorAccumulatedTime:" + "");

            TextView tvErrorAccumulatedTime = (TextView) findViewById(R.id.tvErrorAccumulatedTime);
            tvErrorAccumulatedTime.setText("");

            Logger.info(TAG, "ErrorPatternNo:" + "");

            TextView tvErrorPatternNo = (TextView) findViewById(R.id.tvErrorPatternNo);
            tvErrorPatternNo.setText("");

            Logger.info(TAG, "ErrorStartStitches:" + "");

            TextView tvErrorStartStitches = (TextView) findViewById(R.id.tvErrorStartStitches);
            tvErrorStartStitches.setText("");
            // Returning here keeps the code below from dereferencing the null record.
            return;
        }

        //エラータイトル（エラー番号をキーに文字列リソースを検索）
        String errTitle = "";
        String errTitleKey = errorRecord.getErrorNumber();
        // getIdentifier returns 0 when no string resource has this name, so a missing key leaves
        // an empty title. The error number text itself is used as the resource name.
        resId = getResources().getIdentifier(errTitleKey, "string", getPackageName());

        if (resId > 0) {
            text = getString(resId);
            errTitle = text == null? "" : text;
        }

        Logger.info(TAG, "ErrorNumberTitle:" + errTitle);

        TextView tvTitle = (TextView) findViewById(R.id.tvErrorNumberTitle);
        tvTitle.setText(errTitle);

        //エラー説明
        String errDescription = "";
        // Description and troubleshooting use the same lookup with their own keys from the record,
        // and a missing resource leaves the label empty.
        String errDescriptionKey = errorRecord.getDescriptionKey();
        resId = getResources().getIdentifier(errDescriptionKey, "string", getPackageName());

        if (resId > 0) {
            text = getString(resId);
            errDescription = text == null? "" : text;
        }

        Logger.info(TAG, "ErrorDescription:" + errDescription);

        TextView tvDescription = (TextView) findViewById(R.id.tvErrorDescription);
        tvDescription.setText(errDescription);

        //エラー対応
        String errTroubleshooting = "";
        String errTroubleshootingKey = errorRecord.getTroubleshootingKey();
        resId = getResources().getIdentifier(errTroubleshootingKey, "string", getPackageName());

        if (resId > 0) {
            text = getString(resId);
            errTroubleshooting = text == null? "" : text;
        }

        Logger.info(TAG, "ErrorTroubleshooting:" + errTroubleshooting);

        TextView tvErrorTroubleshooting = (TextView) findViewById(R.id.tvErrorTroubleshooting);
        tvErrorTroubleshooting.setText(errTroubleshooting);

        //発生日時
        String errDateTime = errorRecord.getDateText();
        // A null date becomes empty text, not the placeholder used when there is no record.
        errDateTime = errDateTime == null? "" : errDateTime;
        Logger.info(TAG, "ErrorDateTime:" + errDateTime);

        TextView tvErrorDateTime = (TextView) findViewById(R.id.tvErrorDateTime);
        tvErrorDateTime.setText(errDateTime);

        //累計段数
        String errorAccumulatedStitches = String.valueOf(errorRecord.getAccumulatedStitches());
        // Numeric fields are printed as plain decimals through String.valueOf.
        Logger.info(TAG, "ErrorAccumulatedStitches:" + errorAccumulatedStitches);

        TextView tvErrorAccumulatedStitches = (TextView) findViewById(R.id.tvErrorAccumulatedStitches);
        tvErrorAccumulatedStitches.setText(errorAccumulatedStitches);

        //累計時間
        String errorAccumulatedTime = String.valueOf(errorRecord.getAccumulatedTime());
        Logger.info(TAG, "ErrorAccumulatedTime:" + errorAccumulatedTime);

        TextView tvErrorAccumulatedTime = (TextView) findViewById(R.id.tvErrorAccumulatedTime);
        tvErrorAccumulatedTime.setText(errorAccumulatedTime);

        //パターン番号
        String errorPatternNo = String.valueOf(errorRecord.getPatternNo());
        Logger.info(TAG, "ErrorPatternNo:" + errorPatternNo);

        TextView tvErrorPatternNo = (TextView) findViewById(R.id.tvErrorPatternNo);
        tvErrorPatternNo.setText(errorPatternNo);

        //スタート段数
        String errorStartStitches = String.valueOf(errorRecord.getStartStitches());
        Logger.info(TAG, "ErrorStartStitches:" + errorStartStitches);

        TextView tvErrorStartStitches = (TextView) findViewById(R.id.tvErrorStartStitches);
        tvErrorStartStitches.setText(errorStartStitches);

        // RVL
        if (errorRecord.getIndex() == 999) {
            // タイトル表示切替
            TextView tvErrorAccumulatedStitchesTitle = (TextView) findViewById(R.id.tvErrorAccumulatedStitchesTitle);
            // Index 999 changes the stitches caption and reuses the stitches value field for the
            // RVL text, while the pattern and start labels become "-".
            tvErrorAccumulatedStitchesTitle.setText(getString(R.string.L0064));

            byte[] data = errorRecord.getData();
            // Needs at least four bytes from getData(). Each byte is printed as a signed decimal
            // at least two digits wide, so {1, 2, 3, 4} gives "RVL 01.02.03_04" and 100 prints as
            // "100".
            StringBuffer sbBuffer = new StringBuffer().append("RVL").append(' ')
                    .append(String.format(ByteCodec.US_LOCALE, "%02d", data[0]))
                    .append('.')
                    .append(String.format(ByteCodec.US_LOCALE, "%02d", data[1]))
                    .append('.')
                    .append(String.format(ByteCodec.US_LOCALE, "%02d", data[2]))
                    .append('_')
                    .append(String.format(ByteCodec.US_LOCALE, "%02d", data[3]));

            Logger.info(TAG, "ErrorAccumulatedStitches:" + sbBuffer.toString());

            // The same views are looked up again, and their texts overwrite the values set above.
            tvErrorAccumulatedStitches = (TextView) findViewById(R.id.tvErrorAccumulatedStitches);
            tvErrorAccumulatedStitches.setText(sbBuffer.toString());

            tvErrorPatternNo = (TextView) findViewById(R.id.tvErrorPatternNo);
            tvErrorPatternNo.setText("-");

            tvErrorStartStitches = (TextView) findViewById(R.id.tvErrorStartStitches);
            tvErrorStartStitches.setText("-");
        }
    }
}
