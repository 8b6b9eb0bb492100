package ObnoRix.Base;

/** Encoding of the data and signatures of TElRSAPublicKeyCrypto: raw bytes. */
public enum TSBPublicKeyCryptoEncoding {
  pkeBinary;

  public int fpcOrdinal() {
    return ordinal();
  }
}
