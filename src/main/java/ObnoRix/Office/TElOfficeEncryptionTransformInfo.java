/*
 * Reads and writes a transform description: a UTF-8 encryption name, a 32-bit block size, a 32-bit
 * cipher mode, and a reserved word that must be 4. Saving writes the fields in the same order and
 * always emits 4 for the reserved word, so a loaded record saves back in the same layout.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionTransformInfo extends TElOfficeBinaryObject {


  String FEncryptionName = "";
  int FEncryptionBlockSize = 0;
  int FCipherMode = 0;

  static {
    fpc_init_typed_consts_helper();
  }

  public void Destroy() {
    String[] tmpFEncryptionName = new String[1];
    system.fpc_initialize_array_unicodestring(tmpFEncryptionName, 0);
    tmpFEncryptionName[0] = FEncryptionName;
    SBUtils.releaseString(tmpFEncryptionName);
    FEncryptionName = tmpFEncryptionName[0];
    super.Destroy();
  }

  public  void loadFromStream(TElStream Stream) {
    int Reserved = 0;
    int i = 0;
    if (Stream != null) {
      FEncryptionName = readUTF8String(Stream);
      // Block size and cipher mode are taken as read, with no range check; only the last word is
      // validated.
      Reserved = readUInt32(Stream);
      FEncryptionBlockSize = Reserved;
      Reserved = readUInt32(Stream);
      FCipherMode = Reserved;
      Reserved = readUInt32(Stream);
      // Any value other than 4 fails the load after the name, block size and mode have already
      // been overwritten.
      if (Reserved != 4) 
        throw new EElOfficeReadError("Invalid reserved value");
    }
    else
      throw new EElOfficeReadError("No Stream Available");
  }

  public  void saveToStream(TElStream Stream) {
    if (Stream != null) {
      writeUTF8String(Stream, FEncryptionName);
      getBytes32(Stream, FEncryptionBlockSize);
      getBytes32(Stream, FCipherMode);
      getBytes32(Stream, 0x00000004);
    }
    else
      throw new EElOfficeWriteError("No Stream Available");
  }


  public String getEncryptionName() {
    String result = "";
    result = FEncryptionName;
    return result;
  }

  public void setEncryptionName( String value) {
    FEncryptionName = value;
  }

  public int getEncryptionBlockSize() {
    int result = 0;
    result = FEncryptionBlockSize;
    return result;
  }

  public void setEncryptionBlockSize(int value) {
    FEncryptionBlockSize = value;
  }

  /**
   * Returns the raw 32-bit mode value as read or set; no mapping to named modes is done here.
   */
  public int getCipherMode() {
    int result = 0;
    result = FCipherMode;
    return result;
  }

  public void setCipherMode(int value) {
    FCipherMode = value;
  }

  public static void fpc_init_typed_consts_helper() {}

}
