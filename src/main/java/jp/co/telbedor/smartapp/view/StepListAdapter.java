/*
 * Binds each SettingValues in the list to a row_step row. The row shows a 1-based number, a
 * thread-trimming marker and the stitch count, and has a delete button. The delete button's clicks
 * go to the given SewingPolygonFragment. Rows are recycled through convertView.
 */
package jp.co.telbedor.smartapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.SettingValues;

/**
 * 送り設定リスト
 */
public class StepListAdapter extends ArrayAdapter {

    private static String TAG = StepListAdapter.class.getSimpleName();
    LayoutInflater inflater = null;
    /**
     * Receives clicks from every row's delete button.
     */
    SewingPolygonFragment listener = null;
    Context context;

    public StepListAdapter(Context context, int textViewResourceId, List objects,
                            SewingPolygonFragment listener) {
        super(context, textViewResourceId, objects);
        this.listener = listener;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_step, parent, false);
        }

        SettingValues settingValues = (SettingValues) getItem(position);

        // No.
        int no = position + 1;
        TextView tvNo = (TextView) convertView.findViewById(R.id.tvStepNo);
        tvNo.setText(String.valueOf(no));

        // 糸切り
        TextView tvThreadTrimming = (TextView) convertView.findViewById(R.id.tvThreadTrimming);
        // The trimming marker is visible only when the stop position is 2; INVISIBLE keeps its
        // space so the row layout does not shift.
        if (settingValues.getStopPosition() == 2) {
            tvThreadTrimming.setVisibility(View.VISIBLE);
        } else {
            tvThreadTrimming.setVisibility(View.INVISIBLE);
        }

        // 送り量
        TextView tvStitches = (TextView) convertView.findViewById(R.id.tvStitches);
        tvStitches.setText(String.valueOf(settingValues.getStitches()));

        // 削除ボタン
        RelativeLayout rlDeleteButton = (RelativeLayout) convertView.findViewById(R.id.rlDeleteButton);
        rlDeleteButton.setOnClickListener(listener);
        // The tag carries the row's position so the shared listener can tell which row to delete;
        // it is set on every bind, since recycled rows move between positions.
        rlDeleteButton.setTag(position);

        return convertView;
    }
}
