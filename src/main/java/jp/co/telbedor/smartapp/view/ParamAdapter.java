/*
 * Adapter that builds one list row per SwitchParameter item. Each row shows the item's key, a
 * title and description looked up by resource name, and the current value read from the ElpdFile
 * singleton. getView asks formatValue for the value of the item's setting number. If the raw value
 * matches the item's common value, the row shows fixed text. Otherwise selection items show an
 * icon picked by index, and other items show text, scaled by the item's cut factor when the data
 * type is not 0. isDualImage can swap in a second icon for settings 11 and 12, and decimalScale
 * with roundTo give a scaled number as many decimals as its factor has.
 */
package jp.co.telbedor.smartapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.common.ByteCodec;
import jp.co.telbedor.smartapp.common.Logger;
import jp.co.telbedor.smartapp.file.ElpdFile;
import jp.co.telbedor.smartapp.file.info.SwitchParameter;

public class ParamAdapter extends ArrayAdapter {
  /**
   * Log tag used by the logging calls in getView and isDualImage.
   */
  private static String TAG = ParamAdapter.class.getSimpleName();

  /**
   * Kept to look up resources, resource ids by name and the package name while building rows.
   */
  Context context;
  /**
   * Obtained from the system service in the constructor and used only to inflate new rows.
   */
  LayoutInflater inflater = null;

  public ParamAdapter(Context context, int resourceId, ArrayList data) {
    super(context, resourceId, data);
    this.context = context;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * 数値丸めメソッド(小数点位置指定)
   *
   * @param pValue 丸める値
   * @param pScale 小数点以下の桁数
   * @return roundvalue 結果の値
   */
  private double roundTo(double pValue, int pScale) {
    // String.valueOf gives the shortest decimal form of the double, so the rounding works on the
    // digits as printed, and HALF_UP rounds 2.25 at scale 1 to 2.3.
    BigDecimal workbig = new BigDecimal(String.valueOf(pValue));
    workbig = workbig.setScale(pScale, RoundingMode.HALF_UP);
    return workbig.doubleValue();
  }

  /**
   * 小数点以下の桁数をチェックするメソッド
   *
   * @param pValue チェックする値
   * @return 小数点以下の桁数
   */
  private int decimalScale(double pValue) {
    // The scale is the count of digits after the point in the printed form: 0.1 gives 1, 0.25
    // gives 2, and 1.0 gives 1 because String.valueOf keeps one trailing zero.
    BigDecimal workbig = new BigDecimal(String.valueOf(pValue));
    return workbig.scale();
  }

  /**
   * ミシンの設定値番号に従い、設定値を整形した文字列に変換
   *
   * @param param    設定値番号を表す文字列
   * @param pRaw     true  : そのまま
   *                 false : 変形して表示する
   * @return 当該ミシン設定値の文字列
   */
  private final String formatValue(String param, boolean pRaw) {
    // A non-numeric setting number throws NumberFormatException here, and numbers with no case
    // below return the empty string.
    int value = Integer.parseInt(param);
    ElpdFile elpdFile = ElpdFile.getInstance();
    Resources resource = this.context.getResources();
    String formatStr = "";
    switch (value) {
      case 1:
        // The shape is shown one lower than stored, so a stored 3 displays as 2.
        formatStr = String.valueOf(elpdFile.getShape() - 1);
        break;
      case 2:
        formatStr = String.valueOf(elpdFile.getStitches());
        break;
      case 3:
        formatStr = String.valueOf(elpdFile.getWidth());
        break;
      case 4:
        formatStr = String.valueOf(elpdFile.getPieces());
        break;
      case 5:
        formatStr = String.valueOf(elpdFile.getHeight());
        break;
      case 11:
        // Settings 11 and 12 pass their stored byte through ByteCodec.halve for display, while
        // isDualImage tests the same raw bytes.
        formatStr = String.valueOf(ByteCodec.halve(elpdFile.getThread()));
        break;
      case 12:
        formatStr = String.valueOf(ByteCodec.halve(elpdFile.getPly()));
        break;
      case 13:
        formatStr = String.valueOf(elpdFile.getNeedle());
        break;
      case 14:
        formatStr = String.valueOf(elpdFile.getWeight());
        break;
      case 21:
        formatStr = String.valueOf(elpdFile.getRows());
        break;
      case 22:
        formatStr = String.valueOf(elpdFile.getColumns());
        break;
      case 23:
        formatStr = String.valueOf(elpdFile.getGap());
        break;
      case 24:
        formatStr = String.valueOf(elpdFile.getBias());
        break;
      case 25:
        formatStr = String.valueOf(elpdFile.getAngle());
        break;
      case 26:
        formatStr = String.valueOf(elpdFile.getRadius());
        break;
      case 27:
        formatStr = String.valueOf(elpdFile.getSpacing());
        break;
      case 28:
        formatStr = String.valueOf(elpdFile.getSpeed());
        break;
      case 29:
        formatStr = String.valueOf(elpdFile.getPad());
        break;
      case 30:
        formatStr = String.valueOf(elpdFile.getPitch());
        break;
      case 41:
        formatStr = String.valueOf(elpdFile.getDirection());
        break;
      case 42:
        formatStr = String.valueOf(elpdFile.getHook());
        break;
      case 43:
        formatStr = String.valueOf(elpdFile.getLoop());
        break;
      case 44:
        formatStr = String.valueOf(elpdFile.getRidge());
        break;
      case 45:
        formatStr = String.valueOf(elpdFile.getBead());
        break;
      case 46:
        formatStr = String.valueOf(elpdFile.getNotch());
        break;
      case 47:
        formatStr = String.valueOf(elpdFile.getLength());
        break;
      case 48:
        formatStr = String.valueOf(elpdFile.getWedge());
        break;
      case 49:
        formatStr = String.valueOf(elpdFile.getTuck());
        break;
      case 50:
        // The raw value is what getView compares with the item's common value, and the value after
        // ByteCodec.subtractFour is what it displays or uses as an icon index; settings 65 and 66
        // follow the same split.
        if (pRaw) {
          formatStr = String.valueOf(elpdFile.getPleat());
        } else {
          formatStr = String.valueOf(ByteCodec.subtractFour(elpdFile.getPleat()));
        }
        break;
      case 51:
        formatStr = String.valueOf(elpdFile.getInset());
        break;
      case 52:
        formatStr = String.valueOf(elpdFile.getTension());
        break;
      case 53:
        formatStr = String.valueOf(elpdFile.getFold());
        break;
      case 61:
        formatStr = String.valueOf(elpdFile.getFeed());
        break;
      case 62:
        short limitSpeed = elpdFile.getLift();
        // A value of 1000 or more shows the C0023 string instead of a number, and getView
        // recognises that string and shows it without scaling.
        if (limitSpeed >= 1000) {
          formatStr = resource.getString(R.string.C0023);
        } else {
          formatStr = String.valueOf(limitSpeed);
        }
        break;
      case 63:
        formatStr = String.valueOf(elpdFile.getTrim());
        break;
      case 64:
        formatStr = String.valueOf(elpdFile.getMode());
        break;
      case 65:
        if (pRaw) {
          formatStr = String.valueOf(elpdFile.getKind());
        } else {
          formatStr = String.valueOf(ByteCodec.subtractFour(elpdFile.getKind()));
        }
        break;
      case 66:
        if (pRaw) {
          formatStr = String.valueOf(elpdFile.getFlags());
        } else {
          formatStr = String.valueOf(ByteCodec.compactIndex(elpdFile.getFlags()));
        }
        break;
      // Unlisted setting numbers fall through with formatStr still empty.
      default:
    }
    return formatStr;
  }

  /**
   * 第2イメージ(_02_)を使用するか判断
   *
   * @param pDisplay 設定値番号を表す文字列
   * @return true:第2イメージ, false:通常イメージ
   */
  private boolean isDualImage(String pDisplay) {
    // Only settings 11 and 12 can use the second image, and they return true when the raw byte is
    // 1, 3, 5 or 7; for example 3 gives true and 4 gives false.
    int display = Integer.parseInt(pDisplay);
    ElpdFile elpdFile = ElpdFile.getInstance();
    switch (display) {
      case 11:
        try {
          byte ad = elpdFile.getThread();
          if (ad == 1 || ad == 3 || ad == 5 || ad == 7) {
            return true;
          }
          return false;
        } catch (NumberFormatException e) {
          Logger.logException(TAG, e);
        }
        break;
      case 12:
        try {
          byte ad = elpdFile.getPly();
          if (ad == 1 || ad == 3 || ad == 5 || ad == 7) {
            return true;
          }
          return false;
        } catch (NumberFormatException e) {
          Logger.logException(TAG, e);
        }
        break;
      default:
        return false;
    }
    return false;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row view is reused as it is, and only a missing one is inflated.
    if (convertView == null) {
      // カスタムレイアウト(row_parameter)をインフレータに渡し
      // ビューオブジェクトを取得 (viewには行のレイアウトが格納されているイメージ)
      convertView = inflater.inflate(R.layout.row_parameter, parent, false);
    }
    // posisiton番目のデータを取得して各ウィジェットにセット
    SwitchParameter data = (SwitchParameter) getItem(position);
    // パッケージ名を取得
    String packageName = this.context.getPackageName();

    /* 設定値番号 */
    TextView paraNumber = (TextView) convertView.findViewById(R.id.tvParamNumber);
    paraNumber.setText(data.getKey());
    /* 設定値名称 */
    TextView paraTitle = (TextView) convertView.findViewById(R.id.tvParamTitle);
    Logger.info(TAG, "name:" + data.getName());
    // Title and description are resolved by the string resource name that the item carries, not by
    // a fixed id.
    int titleId = this.context.getResources().getIdentifier(data.getName(), "string", packageName);
    paraTitle.setText(titleId);
    /* 説明文 */
    TextView paraDescription = (TextView) convertView.findViewById(R.id.tvParamDescription);
    Logger.info(TAG, "description:" + data.getDescription());
    int descriptionId = this.context.getResources().getIdentifier(data.getDescription(), "string", packageName);
    paraDescription.setText(descriptionId);

    /* 設定値表示 */
    ImageView statusImage = (ImageView) convertView.findViewById(R.id.ivParamValue);
    TextView statusText = (TextView) convertView.findViewById(R.id.tvParamValue);
    // 固有値及びコンスタント値のチェック
    boolean match = false;
    String matchValue = data.getCommon();
    // The comparison uses the raw form, so an item whose common value is "0" shows its common text
    // when the stored value is 0, and none of the value branches below run.
    if (matchValue != null && matchValue.equals(formatValue(data.getNo(), true))) {
      statusText.setText(data.getCommonStr());
      statusText.setVisibility(View.VISIBLE);
      statusImage.setVisibility(View.INVISIBLE);
      match = true;
    }
    if (!match) {
      // 表示アイコン・テキスト決定
      if (data.getSelect() == 2) {
        int selectIndex = -1;
        String displayStr = formatValue(data.getNo(), false);
        try {
          // A value that is not an integer is logged and leaves the index at -1, which hides both
          // the icon and the text below.
          selectIndex = Integer.parseInt(displayStr);
        } catch (NumberFormatException e) {
          Logger.logException(TAG, e);
        }
        if (selectIndex >= 0) {
          int resId = this.context.getResources().getIdentifier(data.getSelectImage(selectIndex)
              , "mipmap", packageName);
          // Only items with checkbox text can switch to the second image, whose name is the first
          // image's name with _01_ replaced by _02_.
          if (data.getCheckBoxStr() != null) {
            String drawable = data.getSelectImage(selectIndex);
            if (isDualImage(data.getNo())) {
              String drawable2 = drawable.replace("_01_", "_02_");
              resId = this.context.getResources().getIdentifier(drawable2, "mipmap", packageName);
            }
          }
          statusImage.setImageResource(resId);
          statusImage.setVisibility(View.VISIBLE);
          statusText.setVisibility(View.INVISIBLE);
        } else {
          Logger.warn(TAG, "invalud select index:" + displayStr);
          statusImage.setVisibility(View.INVISIBLE);
          statusText.setVisibility(View.INVISIBLE);
        }
      } else {
        String textString = formatValue(data.getNo(), false);
        // The C0023 text from formatValue is shown as it is, since it cannot be parsed as a number
        // for scaling.
        if (textString.equals(this.context.getResources().getString(R.string.C0023))) {
          statusText.setText(textString);
        } else {
          // Data type 0 shows the formatted value unscaled.
          if (data.getDataType() == 0) {
            statusText.setText(textString);
          } else {
            // The value is multiplied by the cut factor and rounded to the factor's decimals: cut
            // "0.1" and value "3" give 0.30000000000000004, scale 1, rounded 0.3, shown as "0.3".
            double paramVal = Double.parseDouble(data.getCut());
            double step = Double.parseDouble(textString) * paramVal;
            int decimal = this.decimalScale(paramVal);
            step = this.roundTo(step, decimal);
            statusText.setText(String.format(ByteCodec.US_LOCALE, "%." + decimal + "f", step));
          }
        }
        statusText.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.INVISIBLE);
      }
    }
    return convertView;
  }
}
