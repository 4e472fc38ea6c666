/*
 * Serializable holder for one pattern entry. The constructor stores its arguments as given and
 * derives an error number and two keys from index. The getters only read fields, and nothing
 * changes them after construction.
 */
package jp.co.telbedor.smartapp.file;

import java.io.Serializable;

import jp.co.telbedor.smartapp.common.ByteCodec;

public class PatternRecord implements Serializable {
  private String dateText;
  private short index;
  private int accumulatedStitches;
  private byte[] data;
  private short patternNo;
  private short startStitches;
  private int accumulatedTime;
  
  private String errorNumber = "";

  private String conId = "";

  private String descriptionKey = "";

  private String troubleshootingKey = "";

  public PatternRecord(short index, short patternNo, int accumulatedStitches, byte[] data,
      String dateText, short startStitches, int accumulatedTime) {
    this.dateText = dateText;
    this.index = index;
    this.accumulatedStitches = accumulatedStitches;
    this.data = data;
    this.patternNo = patternNo;
    this.startStitches = startStitches;
    this.accumulatedTime = accumulatedTime;

    // US locale keeps the digits ASCII; %03d zero-pads to three places, so index 7 gives "E007",
    // 1234 gives "E1234" and -5 gives "E-05".
    this.errorNumber = "E" + String.format(ByteCodec.US_LOCALE, "%03d", this.index);
    // With index 7 the keys are "E007_con" and "E007_trbl".
    this.descriptionKey = errorNumber + "_con";
    this.troubleshootingKey = errorNumber + "_trbl";
  }

  public final String getDateText() {
    return dateText;
  }

  public short getIndex() {
    return index;
  }

  public int getAccumulatedStitches() {
    return accumulatedStitches;
  }

  /**
   * Returns the stored array itself, so writes through it change this record.
   */
  public byte[] getData() {
    return data;
  }

  public short getPatternNo() {
    return patternNo;
  }

  public short getStartStitches() {
    return startStitches;
  }

  public int getAccumulatedTime() {
    return accumulatedTime;
  }

  public String getErrorNumber() {
    return errorNumber;
  }

  public String getDescriptionKey() {
    return descriptionKey;
  }

  public String getTroubleshootingKey() {
    return troubleshootingKey;
  }
}
