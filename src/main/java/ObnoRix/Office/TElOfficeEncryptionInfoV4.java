/*
 * Holds an XML encryption descriptor as raw bytes behind a fixed 32-bit reserved word 0x40.
 * loadFromStream rejects any other reserved value and takes every byte left in the stream as the
 * descriptor. saveToStream writes 0x40 and then the bytes back.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeEncryptionInfoV4 extends TElOfficeBinaryObject {



  byte[] FXmlEncryptionDescriptor = new byte[0];

  static {
    fpc_init_typed_consts_helper();
  }


  public final void setXmlEncryptionDescriptor(byte[] Value) {
    FXmlEncryptionDescriptor = SBUtils.cloneArray(Value);
  }

  public void Destroy() {
    byte[][] tmpFXmlEncryptionDescriptor = new byte[1][];
    system.fpc_initialize_array_dynarr(tmpFXmlEncryptionDescriptor, 0);
    tmpFXmlEncryptionDescriptor[0] = FXmlEncryptionDescriptor;
    SBUtils.releaseArray(tmpFXmlEncryptionDescriptor);
    FXmlEncryptionDescriptor = tmpFXmlEncryptionDescriptor[0];
    super.Destroy();
  }

  public  void loadFromStream(TElStream Stream) {
    long Position = 0;
    long Size = 0;
    int i = 0;
    if (Stream != null) {
      int Reserved = readUInt32(Stream);
      if (Reserved == 0x40) {
        // the descriptor takes the rest of the stream
        Position = Stream.getPosition();
        // Example: a 1000-byte stream at position 4 after the reserved word yields a 996-byte
        // descriptor; the long length is cast to int for the buffer.
        Size = Stream.getLength() - Position;
        FXmlEncryptionDescriptor = (byte []) system.fpc_setlength_dynarr_generic(FXmlEncryptionDescriptor, new byte[((int) Size)], false, true);
        // A read that returns fewer bytes than the computed size raises EElOfficeReadError.
        if (Stream.read(FXmlEncryptionDescriptor, 0, (int) Size)!= Size) 
          throw new EElOfficeReadError("Failed to read value");
      }
      else
        throw new EElOfficeReadError("Invalid reserved value");
    }
    else
      throw new EElOfficeReadError("No Stream Available");
  }

  public  void saveToStream(TElStream Stream) {
    if (Stream != null) {
      getBytes32(Stream, 0x00000040);
      // A null descriptor writes zero bytes, so the output is then just the reserved word.
      Stream.write(FXmlEncryptionDescriptor, 0,  (FXmlEncryptionDescriptor != null)? FXmlEncryptionDescriptor.length:0);
    }
    else
      throw new EElOfficeWriteError("No Stream Available");
  }




  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getXmlEncryptionDescriptor() {
    byte[] result = new byte[0];
    result = FXmlEncryptionDescriptor;
    return result;
  }

  public static void fpc_init_typed_consts_helper() {}

}
