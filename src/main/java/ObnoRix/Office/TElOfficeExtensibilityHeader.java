/*
 * Reads and writes a single 32-bit length word, with no check on its value and nothing read or
 * written after it.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficeExtensibilityHeader extends TElOfficeBinaryObject {



  /**
   * Holds the raw word; Java's default leaves it 0 until it is set or loaded.
   */
  int FLength;

  static {
    fpc_init_typed_consts_helper();
  }

  public  void loadFromStream(TElStream Stream) {
    if (Stream != null)
      FLength = readUInt32(Stream);
    else
      throw new EElOfficeReadError("No Stream Available");
  }

  public  void saveToStream(TElStream Stream) {
    if (Stream != null)
      getBytes32(Stream, FLength);
    else
      throw new EElOfficeWriteError("No Stream Available");
  }

  public int getLength() {
    int result = 0;
    result = FLength;
    return result;
  }

  public void setLength(int value) {
    FLength = value;
  }

  public static void fpc_init_typed_consts_helper() {}


}
