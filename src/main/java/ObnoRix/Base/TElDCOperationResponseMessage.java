/*
 * Carries a signing service's result bytes together with a TElDCKeys list of OID and value pairs.
 * After the operation id, write stores the result as a length-prefixed block, then the number of
 * keys, then each OID and its value as length-prefixed blocks. read consumes the same items in the
 * same order.
 */
package ObnoRix.Base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A signing service's answer to one request: the signature and the keys it returns with it
 * (e.g. its certificate under SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE).
 */
public class TElDCOperationResponseMessage extends TElDCBaseMessage
{
  protected byte[] FOperationResult;
  /**
   * getKeysRDN returns this object itself, so callers add keys to it directly; read appends to it
   * rather than clearing it.
   */
  protected final TElDCKeys FKeysRDN = new TElDCKeys();

  TElDCOperationResponseMessage()
  {
    FOperationResult = new byte[0];
  }

  public TElDCOperationResponseMessage(String OperationId, byte[] OperationResult)
  {
    FOperationId = OperationId == null ? "" : OperationId;
    FOperationResult = OperationResult == null ? new byte[0] : OperationResult.clone();
  }

  public byte[] getOperationResult()
  {
    byte[] result;
    result = FOperationResult.clone();
    return result;
  }

  public TElDCKeys getKeysRDN()
  {
    TElDCKeys result;
    result = FKeysRDN;
    return result;
  }

  @Override
  void write(DataOutputStream Out) throws IOException
  {
    super.write(Out);
    writeBytes(Out, FOperationResult);
    Out.writeInt(FKeysRDN.getCount());
    for (int i = 0; i < FKeysRDN.getCount(); i++)
    {
      writeBytes(Out, FKeysRDN.getOID(i));
      writeBytes(Out, FKeysRDN.getValue(i));
    }
  }

  @Override
  void read(DataInputStream In) throws IOException
  {
    super.read(In);
    FOperationResult = readBytes(In);
    int Count = In.readInt();
    for (int i = 0; i < Count; i++)
    {
      // The OID is read into its own variable first, so its block is consumed before the value's,
      // matching the order in write.
      byte[] OID = readBytes(In);
      FKeysRDN.add(OID, readBytes(In));
    }
  }
}
