/*
 * List adapter that shows each SwitchGroup item as one row, titled with the string resource whose
 * resource name equals the group's name.
 */
package jp.co.telbedor.smartapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.info.SwitchGroup;

public class MswGroupAdapter extends ArrayAdapter {
	private static String TAG = MswGroupAdapter.class.getSimpleName();
	LayoutInflater inflater = null;
	Context context = null;

	public MswGroupAdapter(Context context, int layoutId, List items) {
		super(context, layoutId, items);
		this.context = context;
		inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// 特定の行
		if (view == null) {
			// Only a null convertView inflates a new row; a recycled row is reused and its title
			// overwritten.
			view = inflater.inflate(R.layout.row_msw_group, parent, false);
		}

		SwitchGroup info = (SwitchGroup) getItem(position);

		// getIdentifier searches this package's string resources by name and returns 0 when no
		// resource has that name.
		int no = context.getResources().getIdentifier(info.getName(), "string", context.getPackageName());

		TextView tvMswGroupTitle = (TextView) view
				.findViewById(R.id.tvMswGroupTitle);
		tvMswGroupTitle.setText(no);

		return view;
	}

}
