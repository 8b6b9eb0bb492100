package ObnoRix.Base;

import java.util.Arrays;

/**
 * Values keyed by object identifier (contents octets), in the order they were added; an OID may
 * occur more than once.
 */
public class TElDCKeys
{
  private final java.util.ArrayList<byte[]> FOIDs = new java.util.ArrayList<byte[]>();
  private final java.util.ArrayList<byte[]> FValues = new java.util.ArrayList<byte[]>();

  public void add(byte[] OID, byte[] Value)
  {
    FOIDs.add(OID.clone());
    FValues.add(Value == null ? new byte[0] : Value.clone());
  }

  /** The first value stored under OID, or an empty array. */
  public byte[] getFirstValueByOID(byte[] OID)
  {
    byte[] result = new byte[0];
    for (int i = 0; i < FOIDs.size(); i++)
      if (Arrays.equals(FOIDs.get(i), OID))
      {
        result = FValues.get(i).clone();
        break;
      }
    return result;
  }

  int getCount()
  {
    return FOIDs.size();
  }

  byte[] getOID(int Index)
  {
    return FOIDs.get(Index);
  }

  byte[] getValue(int Index)
  {
    return FValues.get(Index);
  }
}
