/*
 * List adapter that renders each SwitchParameter as a row: its key, a title and a description
 * found as string resources by name, and its current value. The value is read from the ParamFile
 * singleton, and only when SwitchManager has a parameter keyed "MP" plus the number. Select
 * parameters (select 2) show the value as an image chosen by index. Others show text, either the
 * raw integer or the integer scaled by the cut factor.
 */
package jp.co.telbedor.smartapp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ParamFile;
import jp.co.telbedor.smartapp.file.info.SwitchManager;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;

public class MswParamAdapter extends ArrayAdapter {
	private static final String TAG = MswParamAdapter.class.getSimpleName();
	LayoutInflater inflater = null;
	Context context = null;

	public MswParamAdapter(Context context, int layoutId, List items) {
		super(context, layoutId, items);
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Rounds half up at scale decimal places, working from the value's decimal string: 1.25 at
	 * scale 1 gives 1.3.
	 */
	private double round(double value, int scale) {
		BigDecimal x = new BigDecimal(String.valueOf(value));
		BigDecimal y = x.setScale(scale, RoundingMode.HALF_UP);
		return y.doubleValue();
	}

	/**
	 * Counts decimal places in the value's decimal string: 0.1 gives 1, 0.05 gives 2, 1.0 gives 1.
	 */
	private int scale(double dval) {
		BigDecimal x = new BigDecimal(String.valueOf(dval));
		return x.scale();
	}

	/**
	 * Returns the stored value as decimal text, or an empty string when the number is below 1 or
	 * SwitchManager has no MP entry for it; paramNo must parse as an int.
	 */
	private final String getParamValueText(String paramNo) {
		String ret = "";
		int dataNo = Integer.parseInt(paramNo);
		if(dataNo < 1){
			ret = "";
		}
		else{
			ParamFile fileObj = ParamFile.getInstance();
			if (SwitchManager.getInstance().findParameter("MP"+ paramNo) == null) {
				Logger.warn(TAG,"no ParaInfo:MP" + paramNo);
			}
			else{
				// Parameter numbers start at 1 while ParamFile indexes from 0, so MP5 reads
				// getParam(4).
				ret = String.valueOf(fileObj.getParam(dataNo -1));
			}
		}
		return ret;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SwitchParameter info = null;
		// 特定の行
		if (view == null) {
			// Only a null convertView inflates a row; recycled rows keep their old views, so every
			// field and visibility below is set again.
			view = inflater.inflate(R.layout.row_parameter, parent, false);
		}
		info = (SwitchParameter) getItem(position);

		String pkg = context.getPackageName();
		TextView tvParamNo = (TextView) view.findViewById(R.id.tvParamNumber);
		tvParamNo.setText(info.getKey());

		Logger.info(TAG, "name:" + info.getName());
		int no = context.getResources().getIdentifier(info.getName(), "string", pkg);
		TextView tvParamTitle = (TextView) view.findViewById(R.id.tvParamTitle);
		tvParamTitle.setText(no);

		Logger.info(TAG, "description:" + info.getDescription());
		int des = context.getResources().getIdentifier(info.getDescription(), "string", pkg);
		TextView tvParamDescription = (TextView) view.findViewById(R.id.tvParamDescription);
		tvParamDescription.setText(des);

		ImageView ivParamValue = (ImageView) view.findViewById(R.id.ivParamValue);
		TextView tvParamValue = (TextView) view.findViewById(R.id.tvParamValue);

		// A value of -1 marks text that is empty or not an int; the empty string from
		// getParamValueText reaches it through the NumberFormatException.
		if (info.getSelect() == 2) {
			String valueText = getParamValueText(info.getNo());

			int param = -1;
			try {
				param = Integer.parseInt(valueText);
			} catch (NumberFormatException e) {
				Logger.logException(TAG, e);
			}

			// A non-negative value is passed to getSelectImage as an index, and the result is
			// looked up by name as a mipmap resource.
			if (param >= 0) {
				ivParamValue.setImageResource(context.getResources().getIdentifier(info.getSelectImage(param), "mipmap", pkg));
				ivParamValue.setVisibility(View.VISIBLE);
				tvParamValue.setVisibility(View.INVISIBLE);
			} else {
				Logger.warn(TAG, "invalud select index:" + valueText);
				// With no usable index, both the image and the text are hidden, leaving the value
				// area blank.
				ivParamValue.setVisibility(View.INVISIBLE);
				tvParamValue.setVisibility(View.INVISIBLE);
			}
		} else {
			String param = getParamValueText(info.getNo());

			// Data type 0 and missing values are shown as the text unchanged.
			if (info.getDataType() == 0 || param.isEmpty()) {
				tvParamValue.setText(param);
			} else {
				// 小数型の処理
				double divisor = Double.parseDouble(info.getCut());
				// The value is cut times the stored integer: cut "0.1" and 123 give 12.3.
				double fParam = divisor * Double.parseDouble(param);
				// Decimal places shown match those of cut: cut 0.05 and stored 7 give
				// 0.35000000000000003, rounded and printed as 0.35.
				int cutOff = scale(divisor);
				fParam = round(fParam, cutOff);
				// Formatted with ByteCodec.US_LOCALE instead of the device default, so the
				// separator does not follow the device locale.
				tvParamValue.setText(String.format(ByteCodec.US_LOCALE, "%." + cutOff + "f", fParam));
			}
			// Text rows hide the image view, since a recycled row may have shown an image before.
			tvParamValue.setVisibility(View.VISIBLE);
			ivParamValue.setVisibility(View.INVISIBLE);
		}

		return view;
	}

}
