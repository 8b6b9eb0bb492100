/*
 * Reads and writes a record made of a 32-bit flags value, a header and a trailing Unicode string,
 * in the same order in both directions. The header here is loaded without a size argument and
 * saved without any length patch. The header object is owned and freed in Destroy, and the string
 * is released there too.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionInfoV3 extends TElOfficeBinaryObject {



  TElOfficeEncryptionHeader FEncryptionHeader = new TElOfficeEncryptionHeader();
  String FEncryptionInfo = "";
  int FEncryptionHeaderFlags = 0;

  static {
    fpc_init_typed_consts_helper();
  }

  public void Destroy() {
    Object[] tmpFObjects = new Object[1];
    tmpFObjects[0] = FEncryptionHeader;
    SBUtils.freeAndNil(tmpFObjects);
    FEncryptionHeader = (TElOfficeEncryptionHeader) tmpFObjects[0];
    String[] tmpFEncryptionInfo = new String[1];
    system.fpc_initialize_array_unicodestring(tmpFEncryptionInfo, 0);
    tmpFEncryptionInfo[0] = FEncryptionInfo;
    SBUtils.releaseString(tmpFEncryptionInfo);
    FEncryptionInfo = tmpFEncryptionInfo[0];
    super.Destroy();
  }
  public  void loadFromStream(TElStream Stream) {
    if (Stream != null) {
      FEncryptionHeaderFlags = readUInt32(Stream);
      FEncryptionHeader.loadFromStream(Stream);
      // The string comes last, so it is read only after the header loader has consumed its bytes.
      FEncryptionInfo = readUnicodeString(Stream);
    }
    else
      throw new EElOfficeReadError("No Stream Available");
  }

  public  void saveToStream(TElStream Stream) {
    if (Stream != null) {
      getBytes32(Stream, FEncryptionHeaderFlags);
      FEncryptionHeader.saveToStream(Stream);
      writeUnicodeString(Stream, FEncryptionInfo);
    }
    else
      throw new EElOfficeWriteError("No Stream Available");
  }

  public int getEncryptionHeaderFlags() {
    int result = 0;
    result = FEncryptionHeaderFlags;
    return result;
  }

  public void setEncryptionHeaderFlags(int value) {
    FEncryptionHeaderFlags = value;
  }

  /**
   * Returns the owned header object itself, so editing it changes what the next saveToStream
   * writes.
   */
  public TElOfficeEncryptionHeader getEncryptionHeader() {
    TElOfficeEncryptionHeader result = null;
    result = FEncryptionHeader;
    return result;
  }

  public void setEncryptionHeader(TElOfficeEncryptionHeader value) {
    FEncryptionHeader = value;
  }

  public String getEncryptionInfo() {
    String result = "";
    result = FEncryptionInfo;
    return result;
  }

  public void setEncryptionInfo( String value) {
    FEncryptionInfo = value;
  }

  public static void fpc_init_typed_consts_helper() {}

}
