package ObnoRix.Base;

/**
 * Algorithm identifiers shared by the crypto classes and the Office handlers. The values are the
 * ones the Office code passes literally (e.g. 28929 for SHA-1, 28673 for RC4).
 */
public class SBConstants {
  // symmetric ciphers
  public static final int SB_ALGORITHM_CNT_RC4 = 0x7001;         // 28673
  public static final int SB_ALGORITHM_CNT_DES = 0x7002;         // 28674
  public static final int SB_ALGORITHM_CNT_3DES = 0x7003;        // 28675
  public static final int SB_ALGORITHM_CNT_RC2 = 0x7004;         // 28676
  public static final int SB_ALGORITHM_CNT_AES128 = 0x7005;      // 28677
  public static final int SB_ALGORITHM_CNT_AES192 = 0x7006;      // 28678
  public static final int SB_ALGORITHM_CNT_AES256 = 0x7007;      // 28679
  public static final int SB_ALGORITHM_CNT_BLOWFISH = 0x7010;    // 28688

  // digests
  public static final int SB_ALGORITHM_DGST_SHA1 = 0x7101;       // 28929
  public static final int SB_ALGORITHM_DGST_MD5 = 0x7102;        // 28930
  public static final int SB_ALGORITHM_DGST_SHA256 = 0x7104;     // 28932
  public static final int SB_ALGORITHM_DGST_SHA384 = 0x7105;     // 28933
  public static final int SB_ALGORITHM_DGST_SHA512 = 0x7106;     // 28934
  public static final int SB_ALGORITHM_DGST_MD4 = 0x7108;        // 28936
  public static final int SB_ALGORITHM_DGST_RIPEMD160 = 0x7109;  // 28937

  // public key algorithm of TElRSAPublicKeyCrypto(int, ...)
  public static final int SB_ALGORITHM_PK_RSA = 2;

  // public key algorithm of a certificate (TElX509Certificate.getPublicKeyAlgorithm)
  public static final int SB_CERT_ALGORITHM_ID_RSA_ENCRYPTION = 0;
  public static final int SB_CERT_ALGORITHM_ID_DSA = 4;
  public static final int SB_CERT_ALGORITHM_ID_RSAPSS = 11;
  public static final int SB_CERT_ALGORITHM_UNKNOWN = 0xFFFF;

  /** Contents octets of the rsaEncryption OID 1.2.840.113549.1.1.1. */
  public static final byte[] SB_OID_RSAENCRYPTION = {0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x01};

  /** The HMAC identifier built on the given digest: 0x7300 plus the digest's low byte (SHA-1: 0x7301). */
  public static int getHMACAlgorithmByHashAlgorithm(int Algorithm) {
    int result;
    switch (Algorithm) {
      case SB_ALGORITHM_DGST_SHA1:
      case SB_ALGORITHM_DGST_MD5:
      case SB_ALGORITHM_DGST_SHA256:
      case SB_ALGORITHM_DGST_SHA384:
      case SB_ALGORITHM_DGST_SHA512:
      case SB_ALGORITHM_DGST_RIPEMD160:
        result = 0x7300 | (Algorithm & 0xFF);
        break;
      default:
        throw new EObnoRixError("Unsupported hash algorithm (" + Algorithm + ")");
    }
    return result;
  }
}
