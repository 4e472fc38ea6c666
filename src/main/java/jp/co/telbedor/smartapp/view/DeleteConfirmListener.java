/*
 * Dialog click handler that deletes the step at its stored position from the ElpdFile singleton,
 * then re-enables the owning fragment's step-add button, which the fragment disables at 20 steps.
 * Finally it has the fragment resize its step list and refresh the adapter, so the screen follows
 * the deletion.
 */
package jp.co.telbedor.smartapp.view;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final SewingPolygonFragment owner;
    final int position;

    DeleteConfirmListener(SewingPolygonFragment owner, int position) {
        this.owner = owner;
        this.position = position;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.info(SewingPolygonFragment.TAG, "position:" + position);
        ElpdFile.getInstance().removeStep(position);
        // 追加ボタンが非活性化しているので…
        View view = owner.getView();
        if(view != null) {
            RelativeLayout addbtn = (RelativeLayout) view.findViewById(R.id.rlBtnStepAdd);
            if(addbtn != null) {
                addbtn.setEnabled(true);
            }
        }

        // The height is recomputed by measuring each adapter row again, so it reflects the list
        // after removeStep.
        owner.updateListHeight();
        owner.stepAdapter.notifyDataSetChanged();
    }
}
