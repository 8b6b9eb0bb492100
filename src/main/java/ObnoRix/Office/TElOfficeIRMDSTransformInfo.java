/*
 * Reads and writes a composite record: a transform info header, an extensibility header and a
 * UTF-8 XrML license string, handled in that order by the two header objects and the base string
 * helpers. Both headers are created in the constructor, owned here, and freed in Destroy. No
 * setters replace them, so callers change them through the getters.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeIRMDSTransformInfo extends TElOfficeBinaryObject {



  TElOfficeTransformInfoHeader FTransformInfoHeader;
  TElOfficeExtensibilityHeader FExtensibilityHeader;

  static {
    fpc_init_typed_consts_helper();
  }

  public TElOfficeIRMDSTransformInfo() {
    super();
    FTransformInfoHeader = new TElOfficeTransformInfoHeader();
    FExtensibilityHeader = new TElOfficeExtensibilityHeader();
    // The license field is declared below the constructor and has no initializer, so this
    // assignment is what makes it empty rather than null.
    FXrMLLicense = "";
  }

  String FXrMLLicense; 

  public void Destroy() {
    Object[] tmpFObjects = new Object[1];
    tmpFObjects[0] = FTransformInfoHeader;
    SBUtils.freeAndNil(tmpFObjects);
    FTransformInfoHeader = (TElOfficeTransformInfoHeader) tmpFObjects[0];
    tmpFObjects = new Object[1];
    tmpFObjects[0] = FExtensibilityHeader;
    SBUtils.freeAndNil(tmpFObjects);
    FExtensibilityHeader = (TElOfficeExtensibilityHeader) tmpFObjects[0];
    String[] tmpFXrMLLicense = new String[1];
    system.fpc_initialize_array_unicodestring(tmpFXrMLLicense, 0);
    tmpFXrMLLicense[0] = FXrMLLicense;
    SBUtils.releaseString(tmpFXrMLLicense);
    FXrMLLicense = tmpFXrMLLicense[0];
    super.Destroy();
  }

  public  void loadFromStream(TElStream Stream) {
    if (Stream != null) {
      FTransformInfoHeader.loadFromStream(Stream);
      FExtensibilityHeader.loadFromStream(Stream);
      // The license is read only after both headers, so each header loader must consume exactly
      // its own bytes.
      FXrMLLicense = readUTF8String(Stream);
    }
    else
      throw new EElOfficeReadError("No Stream Available");
  }

  public  void saveToStream(TElStream Stream) {
    if (Stream != null) {
      FTransformInfoHeader.saveToStream(Stream);
      FExtensibilityHeader.saveToStream(Stream);
      writeUTF8String(Stream, FXrMLLicense);
    }
    else
      throw new EElOfficeWriteError("No Stream Available");
  }


  /**
   * Returns the owned header object itself, not a copy.
   */
  public TElOfficeTransformInfoHeader getTransformInfoHeader() {
    TElOfficeTransformInfoHeader result = null;
    result = FTransformInfoHeader;
    return result;
  }

  public TElOfficeExtensibilityHeader getExtensibilityHeader() {
    TElOfficeExtensibilityHeader result = null;
    result = FExtensibilityHeader;
    return result;
  }

  public String getXrMLLicense() {
    String result = "";
    result = FXrMLLicense;
    return result;
  }

  public void setXrMLLicense( String value) {
    FXrMLLicense = value;
  }

  public static void fpc_init_typed_consts_helper() {}

}
