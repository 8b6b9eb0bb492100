package ObnoRix.Base;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Arrays;
import org.freepascal.rtl.TObject;

/**
 * RSA PKCS#1 v1.5 signatures over a digest computed by the caller (InputIsHash). With
 * UseAlgorithmPrefix the digest is wrapped in a DigestInfo of HashAlgorithm before it is signed.
 * The key material is the KeyPair of TElX509Certificate.getKeyMaterial: its private key signs,
 * its public key verifies.
 */
public class TElRSAPublicKeyCrypto extends TObject {
  private KeyPair FKeyMaterial;
  private int FHashAlgorithm = SBConstants.SB_ALGORITHM_DGST_SHA1;
  private boolean FInputIsHash;
  private boolean FUseAlgorithmPrefix;

  public TElRSAPublicKeyCrypto(int Algorithm, TElCustomCryptoProviderManager Manager, Object Provider) {
    if (Algorithm != SBConstants.SB_ALGORITHM_PK_RSA)
      throw new EObnoRixError("Unsupported public key algorithm (" + Algorithm + ")");
  }

  public TElRSAPublicKeyCrypto(byte[] OID, TElCustomCryptoProviderManager Manager, Object Provider) {
    if (!Arrays.equals(OID, SBConstants.SB_OID_RSAENCRYPTION))
      throw new EObnoRixError("Unsupported public key algorithm");
  }

  public void setKeyMaterial(Object Value) {
    FKeyMaterial = (KeyPair) Value;
  }

  public void setHashAlgorithm(int Value) {
    FHashAlgorithm = Value;
  }

  public void setInputIsHash(boolean Value) {
    FInputIsHash = Value;
  }

  public void setUseAlgorithmPrefix(boolean Value) {
    FUseAlgorithmPrefix = Value;
  }

  /** PKCS#1 v1.5 is the only type. */
  public void setCryptoType(TSBRSAPublicKeyCryptoType Value) {
  }

  /** Raw bytes are the only encoding. */
  public void setInputEncoding(TSBPublicKeyCryptoEncoding Value) {
  }

  /** Raw bytes are the only encoding. */
  public void setOutputEncoding(TSBPublicKeyCryptoEncoding Value) {
  }

  /** The bytes that PKCS#1 signs: the digest, in a DigestInfo when the prefix is on. */
  private byte[] signedData(byte[] Buffer, int Offset, int Count) {
    if (!FInputIsHash)
      throw new EObnoRixError("Only precomputed hashes can be signed");
    byte[] Hash = Arrays.copyOfRange(Buffer, Offset, Offset + Count);
    if (!FUseAlgorithmPrefix)
      return Hash;
    byte[] Oid;
    switch (FHashAlgorithm) {
      case SBConstants.SB_ALGORITHM_DGST_MD5: Oid = new byte[] {0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x02, 0x05}; break;
      case SBConstants.SB_ALGORITHM_DGST_SHA1: Oid = new byte[] {0x2B, 0x0E, 0x03, 0x02, 0x1A}; break;
      case SBConstants.SB_ALGORITHM_DGST_SHA256: Oid = new byte[] {0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01}; break;
      case SBConstants.SB_ALGORITHM_DGST_SHA384: Oid = new byte[] {0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02}; break;
      case SBConstants.SB_ALGORITHM_DGST_SHA512: Oid = new byte[] {0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03}; break;
      default: throw new EObnoRixError("Unsupported hash algorithm (" + FHashAlgorithm + ")");
    }
    // DigestInfo ::= SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING }
    int AlgIdLen = 2 + Oid.length + 2;
    byte[] result = new byte[2 + 2 + AlgIdLen + 2 + Hash.length];
    int i = 0;
    result[i++] = 0x30; result[i++] = (byte)(result.length - 2);
    result[i++] = 0x30; result[i++] = (byte)AlgIdLen;
    result[i++] = 0x06; result[i++] = (byte)Oid.length;
    System.arraycopy(Oid, 0, result, i, Oid.length); i += Oid.length;
    result[i++] = 0x05; result[i++] = 0x00;
    result[i++] = 0x04; result[i++] = (byte)Hash.length;
    System.arraycopy(Hash, 0, result, i, Hash.length);
    return result;
  }

  /**
   * Signs the hash into Signature at SigOffset. When SigSize is smaller than the signature,
   * nothing is written and the needed size is returned; otherwise the size written.
   */
  public int signDetached(byte[] Buffer, int Offset, int Count, byte[] Sig, int SigOffset, int SigSize) {
    if (FKeyMaterial == null || FKeyMaterial.getPrivate() == null)
      throw new EObnoRixError("No private key to sign with");
    int result = (((java.security.interfaces.RSAKey) FKeyMaterial.getPublic()).getModulus().bitLength() + 7) >>> 3;
    if (SigSize < result)
      return result;
    try {
      Signature Signer = Signature.getInstance("NONEwithRSA");
      Signer.initSign(FKeyMaterial.getPrivate());
      Signer.update(signedData(Buffer, Offset, Count));
      byte[] Value = Signer.sign();
      System.arraycopy(Value, 0, Sig, SigOffset, Value.length);
      result = Value.length;
    } catch (GeneralSecurityException e) {
      throw new EObnoRixError("RSA signing failed: " + e.getMessage(), e);
    }
    return result;
  }

  public TSBPublicKeyVerificationResult verifyDetached(byte[] Buffer, int Offset, int Count, byte[] Sig, int SigOffset, int SigSize) {
    TSBPublicKeyVerificationResult result;
    if (FKeyMaterial == null || FKeyMaterial.getPublic() == null)
      return TSBPublicKeyVerificationResult.pkvrKeyNotFound;
    try {
      Signature Verifier = Signature.getInstance("NONEwithRSA");
      Verifier.initVerify(FKeyMaterial.getPublic());
      Verifier.update(signedData(Buffer, Offset, Count));
      result = Verifier.verify(Sig, SigOffset, SigSize) ? TSBPublicKeyVerificationResult.pkvrSuccess
          : TSBPublicKeyVerificationResult.pkvrInvalidSignature;
    } catch (GeneralSecurityException e) {
      result = TSBPublicKeyVerificationResult.pkvrInvalidSignature;
    }
    return result;
  }
}
