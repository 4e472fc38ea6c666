/*
 * List adapter that builds one row per selectable option of a SwitchParameter. Each row shows an
 * image and text resolved by resource name from the parameter's entries, the option's initial
 * value, and a second image whose name is derived from the first. setPattern must be called before
 * the list asks for rows, because getCount and getView both read the parameter.
 */
package jp.co.telbedor.smartapp.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;

/**
 * 運針調整画面のリストビューに設定するアダプター
 */
public class TrajectoryAdapter extends BaseAdapter {

	private static String TAG = TrajectoryAdapter.class.getSimpleName();

	/**
	 * Obtained once from the context in the constructor and used to inflate each row.
	 */
	LayoutInflater inflater = null;

	Context context;

	SwitchParameter pattern = null;

	public TrajectoryAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setPattern(SwitchParameter pattern) {
		this.pattern = pattern;
	}

	@Override
	public int getCount() {
		// Row count is the parameter's number of select strings.
		return pattern.getSelectStringCount();
	}

	@Override
	public Object getItem(int position) {
		return pattern.getSelectString(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row layout is inflated on each call in place of the passed convertView.
		convertView = inflater.inflate(R.layout.row_adjustment, parent,false);

		// 縫い模様画像表示
		String path = context.getPackageName();
		String imageName = pattern.getSelectImage(position);
		// Looks up the image name as a mipmap resource in this app's package.
		int resid_image = context.getResources().getIdentifier(imageName,
				"mipmap", path);
		((ImageView) convertView.findViewById(R.id.ivTrajectory))
				.setImageResource(resid_image);

		// 運針調整の縫い模様表示
		int resid_string = context.getResources().getIdentifier(
				pattern.getSelectString(position), "string", path);
		String text = context.getString(resid_string);
		// The text splits at the first newline: "Wide\nThick cloth" gives the title "Wide" and the
		// description "Thick cloth". With no newline, the whole text becomes the title and
		// description stays null.
		int eol = text.indexOf("\n");
		String title;
		String description = null;
		if (eol == -1) {
			title = text;
		} else {
			title = text.substring(0, eol);
			description = text.substring(eol + 1);
		}
		((TextView) convertView.findViewById(R.id.tvTrajectoryTitle))
				.setText(title);
		TextView tvTrajectoryDescription = (TextView) convertView
				.findViewById(R.id.tvTrajectoryDescription);
		// The description view is filled and made visible only when a description exists;
		// otherwise it keeps its layout state.
		if (!TextUtils.isEmpty(description)) {
			tvTrajectoryDescription.setVisibility(View.GONE);
			tvTrajectoryDescription.setText(description);
			tvTrajectoryDescription.setVisibility(View.VISIBLE);
		}

		// 運針調整の初期値表示
		String initialValue = pattern
				.getInitialValue(String.valueOf(position));
		((TextView) convertView.findViewById(R.id.tvTrajectoryHeight))
				.setText(initialValue);

		// 運針調整の画像表示
		imageName = imageName.replace("_01_", "_02_");
		// The operation image name replaces each "_01_" with "_02_"; for example, "x_01_a" becomes
		// "x_02_a", which is then resolved as a mipmap.
		resid_image = context.getResources().getIdentifier(imageName,
				"mipmap", path);
		((ImageView) convertView.findViewById(R.id.ivTrajectoryOperation))
				.setImageResource(resid_image);

		return convertView;
	}

}
