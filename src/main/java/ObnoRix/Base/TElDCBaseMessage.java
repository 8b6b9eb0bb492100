package ObnoRix.Base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.freepascal.rtl.TObject;

/**
 * A message of an asynchronous signing state, bound to one named operation.
 */
public abstract class TElDCBaseMessage extends TObject
{
  protected String FOperationId = "";

  public String getOperationId()
  {
    String result;
    result = FOperationId;
    return result;
  }

  /** Writes the fields after the type tag that TElDCAsyncState writes. */
  void write(DataOutputStream Out) throws IOException
  {
    Out.writeUTF(FOperationId);
  }

  void read(DataInputStream In) throws IOException
  {
    FOperationId = In.readUTF();
  }

  static void writeBytes(DataOutputStream Out, byte[] Value) throws IOException
  {
    Out.writeInt(Value == null ? 0 : Value.length);
    if (Value != null)
      Out.write(Value);
  }

  static byte[] readBytes(DataInputStream In) throws IOException
  {
    byte[] result;
    int Len = In.readInt();
    if (Len < 0)
      throw new IOException("negative length");
    result = new byte[Len];
    In.readFully(result);
    return result;
  }
}
