/*
 * Reads and writes compound-file directory entries as fixed 128-byte records. It converts between
 * those bytes and TSBCompoundFileDirectoryEntry, and moves them through the inherited
 * virtual-stream read and write.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

public class TElCompoundFileDirectoryStream extends TElCompoundFileVirtualStream 
{
  public final int read(TSBCompoundFileDirectoryEntry Value)  
  {
    int result = 0;
 
    byte[] Buf = new byte[0];
    Buf = new byte[128];
    
    result = read(Buf, 0, Buf != null ? Buf.length : 0);
    // Value is filled only when all 128 bytes arrive, so a short read leaves it unchanged. The
    // returned count is the only sign of whether Value was filled.
    if ((Buf != null ? Buf.length : 0) == result)
      SBCompoundFileBase.getCompoundFileDirectoryEntryFromByteArray(Buf, 0, Value);
    
    byte[][] bufHolder = new byte[1][];
    bufHolder[0] = Buf;
    SBUtils.releaseArray(bufHolder);
    Buf = bufHolder[0];
   
    return result;
  }

  public final int write(TSBCompoundFileDirectoryEntry Value)  
  {
    int result = 0;
    byte[] Buf = new byte[0];
    Buf = new byte[128];
    byte[][] bufHolder = new byte[1][];
    bufHolder[0] = Buf;
    SBCompoundFileBase.getByteArrayFromCompoundFileDirectoryEntry(Value, bufHolder, 0);
    Buf = bufHolder[0];
    // The length written comes from the buffer after serialisation, and the method returns the
    // count reported by the inherited write.
    result = write(Buf, Buf != null ? Buf.length : 0);
    byte[][] releaseHolder = new byte[1][];
    releaseHolder[0] = Buf;
    SBUtils.releaseArray(releaseHolder);
    Buf = releaseHolder[0];
    
    return result;
  }

  public TElCompoundFileDirectoryStream(TElCompoundFileStorage Storage) 
  {
    super(Storage);
  }

  public TElCompoundFileDirectoryStream(TElCompoundFileStorage Storage, TElCompoundFileStreamEntry StreamEntry) 
  {
    super(Storage, StreamEntry);
  }

  public TElCompoundFileDirectoryStream()  
  {
    super();
  }

  static 
  {
    fpc_init_typed_consts_helper();
  }

  public static void fpc_init_typed_consts_helper() 
  {
  }

}
