/*
 * Lists one parameter group of a named shape and opens ParamEditActivity for the row tapped.
 * onCreate reads shape and group from the intent and fills the list from SewingPatternManager.
 * onItemClick turns the row's number text into an "SP" key and a request code. A RESULT_OK return
 * only redraws the list, and going back always reports RESULT_OK.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.pattern.SewingPatternManager;
import jp.co.telbedor.smartapp.common.Logger;

/**
 * 
 * パラメーター変更画面
 *
 */
public class ParametersActivity extends BaseActivity implements OnItemClickListener {
	private static final String TAG = ParametersActivity.class.getSimpleName();

	private ListView listView = null;
	private ParamAdapter adapter = null;

	/** 形状名 */
	private String shape;
	/** グループ */
	private String group;

	/** リクエストコード */
	private int requestCode;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			String param = data.getStringExtra("param");
			String result = data.getStringExtra("result");
			Logger.info(TAG, "Edit Result " + param + ":" + result);
			// The list objects are redrawn in place; param and result are only logged.
			adapter.notifyDataSetChanged();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// RESULT_OK is returned whether or not anything was edited.
		setResult(Activity.RESULT_OK);
		finish();	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_parameters);

		Intent intent = getIntent();
		requestCode = intent.getIntExtra("request", 101);
		shape = intent.getStringExtra("shape");
		group = intent.getStringExtra("group");
		
		this.setBackTitle(getString(R.string.L0033));

		listView = (ListView) findViewById(R.id.lvParameters);

		// The group's map values are copied in the map's iteration order, which sets the row
		// order.
		ArrayList params = new ArrayList<>(SewingPatternManager.getInstance().getPatternByName(shape)
				.getParamMap(group).values());

		adapter = new ParamAdapter(this, R.layout.row_parameter, params);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
	}

	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		String number = ((TextView) view.findViewById(R.id.tvParamNumber)).getText().toString();
		// Only the last three characters are used. For example, "No.012" gives "012", so param is
		// "SP012" and the request code is 12.
		number = number.substring(number.length() - 3);
		String param = "SP" + number;
		Logger.info(TAG, "SELECT:" + param);
		int no;
		try {
			no = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			Logger.logException(TAG, e);
			// -1 marks a failed parse, so no edit screen is opened for that row.
			no = -1;
		}
		if (no == -1) {
			Logger.warn(TAG, "ERROR: number " + number);
		} else {
			Intent intent = new Intent(this, ParamEditActivity.class);
			intent.putExtra("shape", String.valueOf(shape));
			intent.putExtra("group", group);
			intent.putExtra("param", param);
			// The parsed number doubles as the request code; onActivityResult above does not look
			// at it.
			startActivityForResult(intent, no);
		}
	}
}
