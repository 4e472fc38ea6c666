/*
 * Edits four multilayer stitch values held in the shared ElpdFile. On creation, each field shows
 * the current value and its allowed range, which comes from the sewing pattern named by the
 * "shape" Intent extra. Pressing Back validates all four inputs. Any invalid field raises an alert
 * that lists the problems, values identical to the stored ones finish with RESULT_CANCELED, and
 * changed values are written back with the current date before finishing with RESULT_OK.
 */
package jp.co.telbedor.smartapp.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;

/**
 * 多層の針数設定画面クラス
 */
public class StitchesMutltilayerActivity extends BaseActivity {

    private static final String TAG = StitchesMutltilayerActivity.class.getSimpleName();

    /**
     * Name of the sewing pattern from the "shape" extra; populateFields looks the pattern up by
     * this name, so it must be set before that call.
     */
    private String shape;

    /**
     * Holds the validation alert created in onBackPressed.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stitches_mutltilayer);
        // Read before populateFields runs, because that method needs the pattern name.
        shape = getIntent().getStringExtra("shape");
        setTitleIcon(R.mipmap.img122_01);
        setTitleIconVisibility(View.VISIBLE);
        setBackTitle(getString(R.string.L0040));
        populateFields();
    }

    /**
     * Replaces the default Back handling without calling super. The activity finishes only from
     * the two final branches, so with invalid input the user stays on the screen behind the alert.
     */
    @Override
    public void onBackPressed() {
        ElpdFile elpdFile = ElpdFile.getInstance();

        String stitchesA = ((EditText) findViewById(R.id.etStitchesA)).getText().toString().trim();
        short valueA;
        // Text that is not a number, or that lies outside -32768 to 32767, falls back to
        // Short.MIN_VALUE, which the checks below treat as invalid. So a typed "-32768" is
        // rejected too, while "12" parses to 12.
        try {
            valueA = Short.parseShort(stitchesA);
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            valueA = Short.MIN_VALUE;
        }
        String stitchesB = ((EditText) findViewById(R.id.etStitchesB)).getText().toString().trim();
        short valueB;
        try {
            valueB = Short.parseShort(stitchesB);
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            valueB = Short.MIN_VALUE;
        }
        String stitchesC = ((EditText) findViewById(R.id.etStitchesC)).getText().toString().trim();
        short valueC;
        try {
            valueC = Short.parseShort(stitchesC);
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            valueC = Short.MIN_VALUE;
        }
        String stitches = ((EditText) findViewById(R.id.etStitches)).getText().toString().trim();
        short valueD;
        try {
            valueD = Short.parseShort(stitches);
        } catch (NumberFormatException e) {
            Logger.logException(TAG, e);
            valueD = Short.MIN_VALUE;
        }
        // Collects one message per invalid field, each ending in a newline; an empty buffer means
        // all four inputs passed.
        StringBuffer sb = new StringBuffer();
        // A field fails if it is blank, unparseable, or rejected by ElpdFile's validator; for
        // example, "abc" becomes Short.MIN_VALUE and adds message M0009.
        if (TextUtils.isEmpty(stitchesA) || valueA == Short.MIN_VALUE || !elpdFile.validateRows(valueA)) {
            sb.append(getString(R.string.M0009)).append('\n');
        }
        if (TextUtils.isEmpty(stitchesB) || valueB == Short.MIN_VALUE || !elpdFile.validateColumns(valueB)) {
            sb.append(getString(R.string.M0010)).append('\n');
        }
        if (TextUtils.isEmpty(stitchesC) || valueC == Short.MIN_VALUE || !elpdFile.validateRadius(valueC)) {
            sb.append(getString(R.string.M0011)).append('\n');
        }
        if (TextUtils.isEmpty(stitches) || valueD == Short.MIN_VALUE || !elpdFile.validateStitches(valueD)) {
            sb.append(getString(R.string.M0012)).append('\n');
        }
        if (!TextUtils.isEmpty(new String(sb))) {
            // A blank line separates the field messages from the closing M0013 line.
            sb.append('\n').append(getString(R.string.M0013));
            String message = new String(sb);
            // The negative button delegates to StitchesCancelListener. The positive button has no
            // listener, so it only closes the alert and leaves the user on the screen to correct
            // the input.
            dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(message)
                    .setNegativeButton(R.string.C0019, new StitchesCancelListener(this))
                    .setPositiveButton(R.string.C0020, null)
                    .create();
            // Touching outside the alert does not dismiss it, so the user must choose one of its
            // two buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else if (elpdFile.getRows() == valueA && elpdFile.getColumns() == valueB
                && elpdFile.getRadius() == valueC && elpdFile.getStitches() == valueD) {
            // All four inputs match what ElpdFile already holds, so nothing is written and the
            // caller gets RESULT_CANCELED.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else {
            // The date is updated together with the four values, so it changes only when at least
            // one value differs.
            elpdFile.setDate(Calendar.getInstance());
            elpdFile.setRows(valueA);
            elpdFile.setColumns(valueB);
            elpdFile.setRadius(valueC);
            elpdFile.setStitches(valueD);
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * For each field, writes the current ElpdFile value, puts the cursor after the last character
     * (for example, index 2 for "15"), and shows the low and high range of the matching pattern
     * parameter. The pairs are etStitchesA with SP021, etStitchesB with SP022, etStitchesC with
     * SP026 and etStitches with SP002.
     */
    private void populateFields() {
        ElpdFile elpdFile = ElpdFile.getInstance();
        {
            EditText editText = (EditText) findViewById(R.id.etStitchesA);
            String text = String.valueOf(elpdFile.getRows());
            editText.setText(text);
            editText.setSelection(text.length());
            SwitchParameter param = SewingPatternManager.getInstance().getPatternByName(shape).findParam("SP021");
            ((TextView) findViewById(R.id.tvStitchesARangeL)).setText(param.getRangeLow());
            ((TextView) findViewById(R.id.tvStitchesARangeH)).setText(param.getRangeHigh());
        }
        {
            EditText editText = (EditText) findViewById(R.id.etStitchesB);
            String text = String.valueOf(elpdFile.getColumns());
            editText.setText(text);
            editText.setSelection(text.length());
            SwitchParameter param = SewingPatternManager.getInstance().getPatternByName(shape).findParam("SP022");
            ((TextView) findViewById(R.id.tvStitchesBRangeL)).setText(param.getRangeLow());
            ((TextView) findViewById(R.id.tvStitchesBRangeH)).setText(param.getRangeHigh());
        }
        {
            EditText editText = (EditText) findViewById(R.id.etStitchesC);
            String text = String.valueOf(elpdFile.getRadius());
            editText.setText(text);
            editText.setSelection(text.length());
            SwitchParameter param = SewingPatternManager.getInstance().getPatternByName(shape).findParam("SP026");
            ((TextView) findViewById(R.id.tvStitchesCRangeL)).setText(param.getRangeLow());
            ((TextView) findViewById(R.id.tvStitchesCRangeH)).setText(param.getRangeHigh());
        }
        {
            EditText editText = (EditText) findViewById(R.id.etStitches);
            String text = String.valueOf(elpdFile.getStitches());
            editText.setText(text);
            editText.setSelection(text.length());
            SwitchParameter param = SewingPatternManager.getInstance().getPatternByName(shape).findParam("SP002");
            ((TextView) findViewById(R.id.tvStitchesRangeL)).setText(param.getRangeLow());
            ((TextView) findViewById(R.id.tvStitchesRangeH)).setText(param.getRangeHigh());
        }
    }
}
