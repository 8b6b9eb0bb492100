/*
 * Reads and writes a record made of a 32-bit flags value, a header prefixed by its byte size, and
 * a verifier, in that order. saveToStream writes a zero size, writes the header, then seeks back
 * to patch in the measured size. The header and verifier objects are owned here and released in
 * Destroy.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

public class TElOfficeEncryptionInfoV2 extends TElOfficeBinaryObject {



  TElOfficeEncryptionHeader FEncryptionHeader = new TElOfficeEncryptionHeader();
  TElOfficeEncryptionVerifier FEncryptionVerifier = new TElOfficeEncryptionVerifier();
  int FEncryptionHeaderFlags = 0;

  static {
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Each owned object goes to freeAndNil through a one-element array whose slot the helper can
   * replace; the slot is then copied back into the field before the base class runs.
   */
  public void Destroy() {
    Object[] tmpFObjects = new Object[1];
    tmpFObjects[0] = FEncryptionHeader;
    SBUtils.freeAndNil(tmpFObjects);
    FEncryptionHeader = (TElOfficeEncryptionHeader) tmpFObjects[0];
    tmpFObjects = new Object[1];
    tmpFObjects[0] = FEncryptionVerifier;
    SBUtils.freeAndNil(tmpFObjects);
    FEncryptionVerifier = (TElOfficeEncryptionVerifier) tmpFObjects[0];
    super.Destroy();
  }
  public  void loadFromStream(TElStream Stream) {
    if (Stream != null) {
      FEncryptionHeaderFlags = readUInt32(Stream);
      // The size word is read as the argument, before the header's own loader runs.
      FEncryptionHeader.loadFromStream(Stream, readUInt32(Stream));
      FEncryptionVerifier.loadFromStream(Stream);
    }
    else
      throw new EElOfficeReadError("No Stream Available");
  }

  public  void saveToStream(TElStream Stream) {
    long Pos = 0;
    int Size = 0;
    if (Stream != null) {
      getBytes32(Stream, FEncryptionHeaderFlags);
      // placeholder for the header size, patched after the header is written
      getBytes32(Stream, 0);
      Pos = Stream.getPosition();
      FEncryptionHeader.saveToStream(Stream);
      Size = (int) (Stream.getPosition() - Pos);
      // Example: a header that starts at Pos 8 and ends at 40 gives Size 32; the size word at
      // bytes 4 to 7 is overwritten, which leaves the stream at 8, and the next seek to 8 + 32
      // resumes at 40 for the verifier.
      Stream.setPosition(Pos - 4);
      getBytes32(Stream, Size);
      Stream.setPosition((Size & 0xFFFFFFFFL) + Stream.getPosition());
      FEncryptionVerifier.saveToStream(Stream);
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

  public TElOfficeEncryptionHeader getEncryptionHeader() {
    TElOfficeEncryptionHeader result = null;
    result = FEncryptionHeader;
    return result;
  }

  public void setEncryptionHeader(TElOfficeEncryptionHeader value) {
    FEncryptionHeader = value;
  }

  public TElOfficeEncryptionVerifier getEncryptionVerifier() {
    TElOfficeEncryptionVerifier result = null;
    result = FEncryptionVerifier;
    return result;
  }

  public void setEncryptionVerifier(TElOfficeEncryptionVerifier value) {
    FEncryptionVerifier = value;
  }

  public static void fpc_init_typed_consts_helper() {}

}
