/*
 * Shows an agreement dialog until the user accepts it. show first reloads the stored flag from
 * default shared preferences, and only when the flag is false and an activity is set does it build
 * the alert. AgreeListener stores true under the same key through saveAgreed, and DisagreeListener
 * finishes the activity. The message comes from two string resources and is built once in the
 * constructor, so activity must be set before buildMessage runs.
 */
package jp.co.telbedor.smartapp.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.telbedor.smartapp.R;

public class EulaDialog {

  Activity activity = null;
  private boolean agreed = false;
  private String text = "";
  private String message = "";

  public EulaDialog(Activity activity, String eulaText) {
    super();
    this.activity = activity;
    this.text = eulaText;
    this.buildMessage();
  }

  /**
   * commit writes synchronously before returning; a null context or null preferences leaves the
   * stored flag unchanged.
   */
  final void saveAgreed(Context context, boolean agreed) {
    if (context != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.eula_is_agreed_key), agreed);
        editor.commit();
      }
    }
  }

  /**
   * A null context keeps the current agreed value; a key never written reads as false.
   */
  public void loadAgreed(Context context) {
    if (context != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (prefs != null) {
        this.setAgreed(prefs.getBoolean(context.getString(R.string.eula_is_agreed_key), false));
      }
    }
  }

  public void setAgreed(boolean agreed) {
    this.agreed = agreed;
  }

  public boolean isAgreed() {
    return this.agreed;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * A formatting or resource failure is swallowed, so message keeps its previous value.
   */
  public void buildMessage() {
    if (this.activity == null) {
      this.message = "";
    } else {
      try{
        this.message = String.format(this.activity.getString(R.string.eula_message),
            this.activity.getString(R.string.eula_text));
      } catch (Exception e) {
        // 握りつぶし
      }
    }
  }

  public void show() {
    // Reloading here lets an agreement saved earlier by AgreeListener suppress the dialog.
    this.loadAgreed(this.activity);
    if (this.activity != null && !this.isAgreed()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
      
      /*
       * AlertDialogのタイトルを設定する
       */
      builder.setTitle(this.activity.getString(R.string.eula_title));
      builder.setMessage(getMessage());
      // Back and outside taps cannot dismiss it, so the user must press agree or disagree.
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.eula_agree, new AgreeListener(this));
      builder.setNegativeButton(R.string.eula_disagree, new DisagreeListener(this));
      builder.create();
      builder.show();
    }
  }
}
