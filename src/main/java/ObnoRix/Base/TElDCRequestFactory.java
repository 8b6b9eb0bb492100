package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Builds the states that carry signing requests to a remote signing service.
 */
public class TElDCRequestFactory extends TObject
{
  /**
   * A state holding one pending PKCS#1 v1.5 signing request.
   *
   * @param OperationId name of the operation; the response carries the same name.
   * @param Hash the digest to sign (or its DER DigestInfo, see HashIsDigestInfo).
   * @param HashAlgorithm digest algorithm of Hash (SBConstants.SB_ALGORITHM_DGST_*).
   * @param HashIsDigestInfo false: Hash is the bare digest and the service wraps it in the
   *        DigestInfo of HashAlgorithm before padding; true: Hash already is that DigestInfo.
   */
  public TElDCAsyncState createPKCS1SignRequest(String OperationId, byte[] Hash, int HashAlgorithm, boolean HashIsDigestInfo)
  {
    TElDCAsyncState result;
    result = new TElDCAsyncState();
    result.addMessage(new TElDCOperationRequestMessage(OperationId, Hash, HashAlgorithm, HashIsDigestInfo));
    return result;
  }
}
