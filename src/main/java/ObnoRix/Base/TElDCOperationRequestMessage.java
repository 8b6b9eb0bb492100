/*
 * Holds one signing request: the operation id from the base class, the bytes to sign, the
 * identifier of their digest algorithm, and whether those bytes already form a DigestInfo. write
 * and read handle the fields after the operation id in the same order, so the two must change
 * together.
 */
package ObnoRix.Base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A pending PKCS#1 v1.5 signing request (see TElDCRequestFactory.createPKCS1SignRequest).
 */
public class TElDCOperationRequestMessage extends TElDCBaseMessage
{
  protected byte[] FHash;
  protected int FHashAlgorithm;
  protected boolean FHashIsDigestInfo;

  /**
   * loadFromStream creates the message with this constructor and then calls read; the empty hash
   * keeps getHash from failing before that.
   */
  TElDCOperationRequestMessage()
  {
    FHash = new byte[0];
  }

  TElDCOperationRequestMessage(String OperationId, byte[] Hash, int HashAlgorithm, boolean HashIsDigestInfo)
  {
    FOperationId = OperationId == null ? "" : OperationId;
    FHash = Hash == null ? new byte[0] : Hash.clone();
    FHashAlgorithm = HashAlgorithm;
    FHashIsDigestInfo = HashIsDigestInfo;
  }

  public byte[] getHash()
  {
    byte[] result;
    result = FHash.clone();
    return result;
  }

  public int getHashAlgorithm()
  {
    int result;
    result = FHashAlgorithm;
    return result;
  }

  public boolean getHashIsDigestInfo()
  {
    boolean result;
    result = FHashIsDigestInfo;
    return result;
  }

  @Override
  void write(DataOutputStream Out) throws IOException
  {
    super.write(Out);
    // writeBytes stores an int length and then the bytes, and readBytes expects exactly that.
    writeBytes(Out, FHash);
    Out.writeInt(FHashAlgorithm);
    Out.writeBoolean(FHashIsDigestInfo);
  }

  @Override
  void read(DataInputStream In) throws IOException
  {
    super.read(In);
    FHash = readBytes(In);
    FHashAlgorithm = In.readInt();
    FHashIsDigestInfo = In.readBoolean();
  }
}
