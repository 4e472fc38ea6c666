/*
 * Provides the shared screen frame for the app's activities: onCreate installs a custom action bar
 * with a back button, and protected helpers then fill or hide its title, icon and right-hand
 * save/NFC buttons. Other helpers fill the top message and the bottom model and update lines
 * inside a view the caller passes in. Subclasses call super.onCreate first, so the action bar
 * views exist, and then call their own setContentView before using the message helpers. The hiding
 * helpers use INVISIBLE rather than GONE, so the surrounding layout keeps its space. The activity
 * itself is the click listener attached to the save and NFC buttons.
 */
package jp.co.telbedor.smartapp.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.telbedor.smartapp.R;

/**
 * 全ての画面の親クラス
 */
public class BaseActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    // 上部メッセージの表示
    protected void showTopMessage(View parentView, String msg) {
        LinearLayout llContentTopMsg = (LinearLayout) parentView.findViewById(R.id.ll_content_top_msg_top);
        TextView tvMessage = (TextView) parentView.findViewById(R.id.tvMsgTop);

        // Empty covers both null and "", and the text is cleared as well as hidden, so a later
        // non-empty call starts from a blank view.
        if (TextUtils.isEmpty(msg)) {
            // メッセージ無し
            llContentTopMsg.setVisibility(View.INVISIBLE);
            tvMessage.setText(null);
        } else {
            llContentTopMsg.setVisibility(View.VISIBLE);

            // 長いメッセージは中央を省略する
            if (msg.getBytes().length > 80) {
                tvMessage.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                // Reapplies the current layout params unchanged, so whatever width the layout or
                // an earlier call set stays in place and a new layout pass is requested.
                tvMessage.setLayoutParams(tvMessage.getLayoutParams());
            } else {
                tvMessage.setEllipsize(null);
                // A short message resets the width to WRAP_CONTENT, so the view shrinks to fit its
                // text.
                ViewGroup.LayoutParams params = tvMessage.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                tvMessage.setLayoutParams(params);
            }

            tvMessage.setText(msg);
        }
    }

    protected void setBackTitle(String title) {
        // Looked up on the activity window, so it finds the title inside the custom action bar
        // view set in onCreate.
        TextView tvTitle = ((TextView) findViewById(R.id.toolbar_back_title));

        if (TextUtils.isEmpty(title)) {
            // メッセージ無し
            tvTitle.setVisibility(View.INVISIBLE);
        } else {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }
    }

    protected void setTitleIcon(int id) {
        ImageView ivTitleIcon = getTitleIconView();

        ivTitleIcon.setImageResource(id);
    }

    // 型番の表示
    protected void showModelMessage(View parentView, String msg) {
        // Caption and value are hidden together on empty input, so the caption never shows without
        // a value.
        TextView tvMsgBtmModelTitle = (TextView) parentView.findViewById(R.id.tvMsgBtmModelTitle);
        TextView tvMsgBtmModel = (TextView) parentView.findViewById(R.id.tvMsgBtmModel);

        if (TextUtils.isEmpty(msg)) {
            // メッセージ無し
            tvMsgBtmModelTitle.setVisibility(View.INVISIBLE);
            tvMsgBtmModel.setVisibility(View.INVISIBLE);
            tvMsgBtmModel.setText(null);
        } else {
            tvMsgBtmModelTitle.setVisibility(View.VISIBLE);

            tvMsgBtmModel.setText(msg);
            tvMsgBtmModel.setVisibility(View.VISIBLE);
        }
    }

    protected void setTitleIconVisibility(int toBe) {
        View v = findViewById(R.id.ivTitleIcon);
        v.setVisibility(toBe);
    }

    // 更新日時の表示
    protected void showUpdateMessage(View parentView, String msg) {
        TextView tvMsgBtmUpdTitle = (TextView) parentView.findViewById(R.id.tvMsgBtmUpdTitle);
        TextView tvMsgBtmUpdate = (TextView) parentView.findViewById(R.id.tvMsgBtmUpdate);
        // The separator is shown and hidden together with the update caption and value.
        TextView tvMsgBtmUpdSeparator = (TextView) parentView.findViewById(R.id.tvMsgBtmUpdSeparator);

        if (TextUtils.isEmpty(msg)) {
            // メッセージ無し
            tvMsgBtmUpdTitle.setVisibility(View.INVISIBLE);
            tvMsgBtmUpdate.setVisibility(View.INVISIBLE);
            tvMsgBtmUpdSeparator.setVisibility(View.INVISIBLE);
            tvMsgBtmUpdate.setText(null);
        } else {
            tvMsgBtmUpdTitle.setVisibility(View.VISIBLE);

            tvMsgBtmUpdate.setText(msg);
            tvMsgBtmUpdate.setVisibility(View.VISIBLE);

            tvMsgBtmUpdSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * アクションバー右側のボタン群（保存・NFC送信）の表示切替
     */
    protected void setSaveButtonVisibility(int toBe) {
        // The whole right-hand group follows toBe, and setNfcSendVisibility gets the same value. A
        // caller that wants only the save button must call setNfcSendVisibility afterwards, as
        // MaintenanceActivity does.
        View llActionbarRbuttons = findViewById(R.id.ll_actionbar_rbuttons);
        llActionbarRbuttons.setVisibility(toBe);

        setNfcSendVisibility(toBe);

        Button btnFileSave = (Button) findViewById(R.id.btnFileSave);
        // The listener is attached only while the button is shown and removed otherwise, so save
        // clicks reach onClick only in the visible state.
        if (toBe == View.VISIBLE) {
            btnFileSave.setOnClickListener(this);
        } else {
            btnFileSave.setOnClickListener(null);
        }
    }

    /**
     * NFC送信ボタンの表示切替
     */
    protected void setNfcSendVisibility(int toBe) {
        View sepNFCsend = findViewById(R.id.tvSepNFCsend);
        sepNFCsend.setVisibility(toBe);

        Button btnNFCsend = (Button) findViewById(R.id.btnNFCsend);
        btnNFCsend.setVisibility(toBe);
        if (toBe == View.VISIBLE) {
            btnNFCsend.setOnClickListener(this);
        } else {
            btnNFCsend.setOnClickListener(null);
        }
    }

    protected ImageView getTitleIconView() {
        return (ImageView) findViewById(R.id.ivTitleIcon);
    }

    @Override
    public void onClick(View view) {
        // Subclasses such as MaintenanceActivity override this and call super first, then switch
        // on their own ids.
        switch (view.getId()) {
        case R.id.btnNFCsend:
            break;
        case R.id.btnFileSave:
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is used without a null check, so every subclass needs a theme that provides
        // an action bar.
        android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setCustomView(R.layout.actionbar_back);
        supportActionBar.setDisplayShowCustomEnabled(true);
        // The back button belongs to the custom action bar layout, so this lookup works only after
        // setCustomView above.
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new BackClickListener(this));
    }
}
