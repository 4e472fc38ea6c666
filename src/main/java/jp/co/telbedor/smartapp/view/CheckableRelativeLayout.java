/*
 * Makes a RelativeLayout checkable so that drawable selectors on it can react to state_checked,
 * for example as a list row. The checked flag lives only in this view: setChecked and toggle
 * change it and trigger a drawable-state refresh, and onCreateDrawableState appends the checked
 * state while the flag is set.
 */
package jp.co.telbedor.smartapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/*  Description: RelativeLayoutにCheckable機能を追加するカスタムビュー
 *
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private boolean checked = false;

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public CheckableRelativeLayout(Context context) {
        this(context, null);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshing only on an actual change avoids redundant drawable updates when the same
        // value is set twice.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
