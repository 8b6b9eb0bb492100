/*
 * STAND-IN: stands in for a remote signing service (a server that holds the signer's private key
 * and answers asynchronous signing requests). It runs on this machine with a certificate whose
 * private key was loaded from PKCS#12, so that asynchronous signing can be completed here.
 */
package ObnoRix.Base;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads a TElDCAsyncState, signs each pending PKCS#1 request (one without a response of the same
 * operation) with the certificate's private key, adds a TElDCOperationResponseMessage holding the
 * signature and the DER certificate under SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE, and
 * saves the state.
 */
public class TElDCLocalSigningService
{
  private final TElX509Certificate FCertificate;

  /** Certificate must carry its RSA private key (e.g. loaded from a PKCS#12 file). */
  public TElDCLocalSigningService(TElX509Certificate Certificate)
  {
    FCertificate = Certificate;
  }

  public void process(InputStream Request, OutputStream Response)
  {
    TElDCAsyncState State = new TElDCAsyncState();
    State.loadFromStream(Request);
    int Count = State.getCount();
    for (int i = 0; i < Count; i++)
    {
      if (State.getMessage(i) instanceof TElDCOperationRequestMessage && !isAnswered(State, State.getMessage(i).getOperationId()))
      {
        TElDCOperationRequestMessage Req = (TElDCOperationRequestMessage)State.getMessage(i);
        TElDCOperationResponseMessage Resp = new TElDCOperationResponseMessage(Req.getOperationId(), sign(Req));
        Resp.getKeysRDN().add(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE, FCertificate.getCertificateBinary());
        State.addMessage(Resp);
      }
    }
    State.saveToStream(Response);
  }

  private static boolean isAnswered(TElDCAsyncState State, String OperationId)
  {
    for (int i = 0; i < State.getCount(); i++)
      if (State.getMessage(i) instanceof TElDCOperationResponseMessage && State.getMessage(i).getOperationId().equals(OperationId))
        return true;
    return false;
  }

  /** RSASSA-PKCS1-v1_5 over the request's hash, wrapped in its DigestInfo unless it already is one. */
  private byte[] sign(TElDCOperationRequestMessage Req)
  {
    byte[] Hash = Req.getHash();
    TElRSAPublicKeyCrypto Crypto = new TElRSAPublicKeyCrypto(SBConstants.SB_ALGORITHM_PK_RSA, null, null);
    Crypto.setKeyMaterial(FCertificate.getKeyMaterial());
    Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
    Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
    Crypto.setInputIsHash(true);
    Crypto.setHashAlgorithm(Req.getHashAlgorithm());
    Crypto.setUseAlgorithmPrefix(!Req.getHashIsDigestInfo());
    // First call asks for the size, second signs; the buffer is cut to the length written.
    int Size = Crypto.signDetached(Hash, 0, Hash.length, null, 0, 0);
    byte[] Sig = new byte[Size];
    Size = Crypto.signDetached(Hash, 0, Hash.length, Sig, 0, Size);
    return java.util.Arrays.copyOf(Sig, Size);
  }
}
