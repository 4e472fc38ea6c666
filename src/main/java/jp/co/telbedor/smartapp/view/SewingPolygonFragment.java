/*
 * Fragment that shows and edits the sewing steps held by the ElpdFile singleton, along with its
 * memo, model, update date and part fields. onCreateView fills the views from ElpdFile and binds a
 * StepListAdapter over the step list. Adding or editing a step opens StepActivity for a result,
 * and onActivityResult writes that reply back into ElpdFile, refreshes the list and restamps the
 * update date. Deleting goes through a confirmation dialog and DeleteConfirmListener. The step-add
 * button is disabled once 20 steps exist, and updateListHeight sizes the ListView to the total
 * height of its rows.
 */
package jp.co.telbedor.smartapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;
import jp.co.telbedor.smartapp.file.SettingValues;

public class SewingPolygonFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * DeleteConfirmListener also logs under this tag.
     */
    static String TAG = SewingPolygonFragment.class.getSimpleName();

    // ---------------------------------------------------------------------------------------------
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private SewingPolygonFragmentListener listener;
    /**
     * Assigned in onCreateView, so the click and result handlers below depend on the view having
     * been created; it supplies the Intent context, the message display and the shape extra.
     */
    private SewingActivity activity;


    private ListView stepList;
    /**
     * Left package-visible so that DeleteConfirmListener can call notifyDataSetChanged after a
     * removal.
     */
    StepListAdapter stepAdapter;

    private AlertDialog dialog;

    public SewingPolygonFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sewing_polygon, container, false);
        activity = (SewingActivity)getActivity();


        // When ElpdFile has no memo, null is passed so the activity shows the top message with no
        // memo text.
        if(ElpdFile.getInstance().hasMemo()) {
            String memo = ElpdFile.getInstance().getMemo();
            activity.showTopMessage(view, memo);
        } else {
            activity.showTopMessage(view, null);
        }

        String modelInfo = ElpdFile.getInstance().getModelInfo();
        activity.showModelMessage(view, modelInfo);

        String update = ElpdFile.getInstance().getDateText();
        activity.showUpdateMessage(view, update);


        String partNumber = ElpdFile.getInstance().getPartNumber();
        EditText etPartNumber = (EditText)view.findViewById(R.id.etPartNumber);
        etPartNumber.setText(partNumber);

        String process = ElpdFile.getInstance().getProcess();
        EditText etProcess = (EditText)view.findViewById(R.id.etProcess);
        etProcess.setText(process);

        String partComment = ElpdFile.getInstance().getComment();
        EditText etPartComment = (EditText)view.findViewById(R.id.etPartComment);
        etPartComment.setText(partComment);

        etPartNumber = (EditText)view.findViewById(R.id.etPartNumber);
        etPartNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etProcess = (EditText)view.findViewById(R.id.etProcess);
        etProcess.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etPartComment = (EditText)view.findViewById(R.id.etPartComment);
        etPartComment.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // These four buttons send their clicks to the hosting activity, while the step-add button
        // is handled by this fragment's onClick.
        RelativeLayout btnPattern = (RelativeLayout)view.findViewById(R.id.rlBtnPattern);
        btnPattern.setOnClickListener(activity);
        RelativeLayout btnFeedBegin = (RelativeLayout)view.findViewById(R.id.rlBtnFeedBegin);
        btnFeedBegin.setOnClickListener(activity);
        RelativeLayout btnFeedEnd = (RelativeLayout)view.findViewById(R.id.rlBtnFeedEnd);
        btnFeedEnd.setOnClickListener(activity);
        RelativeLayout btnOther = (RelativeLayout)view.findViewById(R.id.rlBtnOther);
        btnOther.setOnClickListener(activity);
        RelativeLayout btnStepAdd = (RelativeLayout)view.findViewById(R.id.rlBtnStepAdd);
        btnStepAdd.setOnClickListener(this);

        stepList = (ListView)view.findViewById(R.id.lvStep);

        ArrayList<SettingValues> steps = ElpdFile.getInstance().getSteps();

        // The button is enabled or disabled from the current step count: with 19 steps it stays
        // enabled, and with 20 or more it is disabled.
        if(view != null) {
            RelativeLayout addbtn = (RelativeLayout) view.findViewById(R.id.rlBtnStepAdd);
            if(addbtn != null) {
                if (steps.size() >= 20) {
                    addbtn.setEnabled(false);
                } else {
                    addbtn.setEnabled(true);
                }
            }
        }

        // The fragment itself is handed to the adapter, and onClick handles the row delete-button
        // id as well as the add button.
        stepAdapter = new StepListAdapter(activity.getApplicationContext(), R.layout.row_step, steps, this);
        stepList.setAdapter(stepAdapter);
		stepList.setOnItemClickListener(this);
		
		// This must run after setAdapter, because the height is summed from the adapter's rows.
		updateListHeight();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Codes 34 and 35 match the startActivityForResult calls
        // for adding and for editing a step.
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 34:
                    handleAddResult(data);
                    break;
                case 35:
                    handleEditResult(data);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SewingPolygonFragmentListener, or attaching throws.
        if (context instanceof SewingPolygonFragmentListener) {
            listener = (SewingPolygonFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.rlBtnStepAdd:
                onAddStepClick(v);
                break;

            // ListView 内の Widget へのリスナの設定
            case R.id.rlDeleteButton:
                onDeleteStepClick(v);
                break;

            default:
                break;
        }

    }

    /**
     * The request extra is 301 here and 302 in onItemClick, so StepActivity receives a different
     * value for adding than for editing.
     */
    private void onAddStepClick(View v) {
        ArrayList<SettingValues> list = ElpdFile.getInstance().getSteps();
        // The new step's position is the current size, so it is appended at the end. If the step
        // defaults cannot be read, nothing is opened.
        if (list.size() < 20) {
            Intent intent = new Intent(activity, StepActivity.class);
            intent.putExtra("request", 301);
            intent.putExtra("position", ElpdFile.getInstance().getSteps().size());
            SettingValues recent = ElpdFile.getInstance().loadStepDefaults();
            if (recent != null) {
                intent.putExtra("step", recent);
                intent.putExtra("shape", activity.shape);
                startActivityForResult(intent, 34);
                return;
            }
        }
    }

    private void onDeleteStepClick(View ev) {
        // The delete button's tag must hold the row position as an Integer; a missing tag fails on
        // unboxing.
        int position = (Integer)ev.getTag();
        Logger.info(TAG, "STEP " + position);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        // The step is deleted only from the C0019 button; the C0020 button has no listener and
        // just dismisses the dialog.
        dialog = alertDialogBuilder.setMessage(R.string.M0014)
                .setNegativeButton(R.string.C0019, new DeleteConfirmListener(this, position))
                .setPositiveButton(R.string.C0020, null)
                .show();
	}
	
	/**
	 * The list's height is the top and bottom padding, plus each row's measured height, plus one
	 * divider between each pair of rows. For example, 3 rows of 100 px with 10 px padding on each
	 * side and 2 px dividers give 20 + 300 + 2×2 = 324. An empty list is just its padding, because
	 * Math.max keeps the divider count at 0. Each row view is built fresh, with no view to reuse,
	 * on every call.
	 */
	final void updateListHeight() {
		// リストを表示している ListView の高さを調整する -------------------------------------------
		int total = stepList.getPaddingTop() + stepList.getPaddingBottom();
		for(int i = 0; i < stepAdapter.getCount(); i++) {
		    View view = stepAdapter.getView(i, null, stepList);
			if (view instanceof ViewGroup) {
			    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		    // measure(0, 0) uses an UNSPECIFIED spec for both axes, so each row reports its
		    // natural height.
		    view.measure(0, 0);
		    total += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = stepList.getLayoutParams();
		params.height = total + (stepList.getDividerHeight() * Math.max(0, stepAdapter.getCount() - 1));
		stepList.setLayoutParams(params);
    }
	
	/**
     * 項目をクリックした場合
     */
    @Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Logger.info(TAG, "STEP " + position);
        Intent intent = new Intent(activity, StepActivity.class);
        intent.putExtra("request", 302);
        intent.putExtra("position", position);
        intent.putExtra("step", (Serializable) ElpdFile.getInstance().getSteps().get(position));
        intent.putExtra("shape", activity.shape);
        startActivityForResult(intent, 35);
	}

    // Result of adding a step
    private void handleAddResult(Intent data) {
        // A result without a position reads as -1 and is ignored.
        int position = data.getIntExtra("position", -1);
        if(position >= 0) {
            SettingValues step = (SettingValues)data.getSerializableExtra("step");
            // On success the list grows by one, so the height is recomputed and the add-button
            // limit is checked again. On failure only a log line is written, with a 1-based,
            // zero-padded number: position 4 logs "Failed STEP05 INSERT".
            boolean result = ElpdFile.getInstance().insertStep(position, step);
            if (result) {
                updateListHeight();

                View view = null;
                try {
                    // If the view cannot be obtained it stays null, and then the button update and
                    // the date message are both skipped.
                    view = getView();
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
                // 20ステップ登録された場合は、[STEP追加]ボタンを非活性にする
                if (ElpdFile.getInstance().getSteps().size() >= 20) {
                    if(view != null) {
                        RelativeLayout btnStepAdd = (RelativeLayout) view.findViewById(R.id.rlBtnStepAdd);
                        if(btnStepAdd != null) {
                            btnStepAdd.setEnabled(false);
                        }
                    }
                }

                stepAdapter.notifyDataSetChanged();

                // Only a successful change stamps the file with the current time, and the
                // formatted date is then shown again.
                ElpdFile.getInstance().setDate(Calendar.getInstance());
                String date = ElpdFile.getInstance().getDateText();
                if(view != null) {
                    activity.showUpdateMessage(view, date);
                }

            } else {
                Logger.info(TAG, String.format(ByteCodec.US_LOCALE, "Failed STEP%02d INSERT", position + 1));
            }
        }
    }

    // Result of editing a step
    private void handleEditResult(Intent data) {
        // An edit replaces the step in place through setStep, so the step count does not change;
        // for that reason this path neither resizes the list nor touches the add button.
        int position = data.getIntExtra("position", -1);
        if(position >= 0) {
            SettingValues step = (SettingValues)data.getSerializableExtra("step");
            boolean result = ElpdFile.getInstance().setStep(position, step);
            if(result) {
                stepAdapter.notifyDataSetChanged();

                ElpdFile.getInstance().setDate(Calendar.getInstance());
                String date = ElpdFile.getInstance().getDateText();
                activity.showUpdateMessage(getView(), date);
            } else {
                Logger.info(TAG, String.format(ByteCodec.US_LOCALE, "Failed STEP%02d INSERT", position + 1));
            }
        }
    }

}
