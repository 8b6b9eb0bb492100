package ObnoRix.Base;

/** The RSA scheme of TElRSAPublicKeyCrypto: PKCS#1 v1.5. */
public enum TSBRSAPublicKeyCryptoType {
  rsapktPKCS1;

  public int fpcOrdinal() {
    return ordinal();
  }
}
