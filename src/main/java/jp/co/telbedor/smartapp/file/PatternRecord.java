package jp.co.telbedor.smartapp.file;

import java.io.Serializable;

import jp.co.telbedor.smartapp.common.ByteCodec;

/**
 * The data array is stored and returned as given. Callers share it with this record.
 */
public class PatternRecord implements Serializable {
  private String label;
  private short index;
  private int offset;
  private byte[] data;
  private short code;
  private short kind;
  private int length;
  
  private String documentIdPrefix = "";

  private String conId = "";

  private String conDocumentId = "";

  private String trblDocumentId = "";

  public PatternRecord(short index, short code, int offset, byte[] data, String label, short kind, int length) {
    this.label = label;
    this.index = index;
    this.offset = offset;
    this.data = data;
    this.code = code;
    this.kind = kind;
    this.length = length;

    // Uses US locale so the digits stay ASCII on any device. Index 7 gives "E007", "E007_con" and
    // "E007_trbl". Index 1234 gives "E1234", and -1 gives "E-01".
    this.documentIdPrefix = "E" + String.format(ByteCodec.US_LOCALE, "%03d", this.index);
    this.conDocumentId = documentIdPrefix + "_con";
    this.trblDocumentId = documentIdPrefix + "_trbl";
  }

  public final String getLabel() {
    return label;
  }

  public short getIndex() {
    return index;
  }

  public int getOffset() {
    return offset;
  }

  public byte[] getData() {
    return data;
  }

  public short getCode() {
    return code;
  }

  public short getKind() {
    return kind;
  }

  public int getLength() {
    return length;
  }

  public String getDocumentIdPrefix() {
    return documentIdPrefix;
  }

  public String getConDocumentId() {
    return conDocumentId;
  }

  public String getTrblDocumentId() {
    return trblDocumentId;
  }
}
