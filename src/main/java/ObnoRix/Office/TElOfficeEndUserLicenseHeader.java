/*
 * Reads and writes a record holding a single UTF-8 ID string, with no other fields or checks;
 * Destroy releases the string through SBUtils.releaseString.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEndUserLicenseHeader extends TElOfficeBinaryObject {



  String FID_String = "";

  static {
    fpc_init_typed_consts_helper();
  }

  /**
   * The string goes through a one-element array so releaseString can replace it, and the slot is
   * then copied back into the field.
   */
  public void Destroy() {
    String[] tmpFID_String = new String[1];
    system.fpc_initialize_array_unicodestring(tmpFID_String, 0);
    tmpFID_String[0] = FID_String;
    SBUtils.releaseString(tmpFID_String);
    FID_String = tmpFID_String[0];
    super.Destroy();
  }

  public  void loadFromStream(TElStream Stream) {
    // With a null Stream nothing is read, the ID is left unchanged, and EElOfficeReadError is
    // raised.
    if (Stream != null)
      FID_String = readUTF8String(Stream);
    else
      throw new EElOfficeReadError("No Stream Available");
  }

  public  void saveToStream(TElStream Stream) {
    if (Stream != null)
      writeUTF8String(Stream, FID_String);
    else
      throw new EElOfficeWriteError("No Stream Available");
  }


  public String getID_String() {
    String result = "";
    result = FID_String;
    return result;
  }

  public void setID_String( String value) {
    FID_String = value;
  }

  public static void fpc_init_typed_consts_helper() {}

}
