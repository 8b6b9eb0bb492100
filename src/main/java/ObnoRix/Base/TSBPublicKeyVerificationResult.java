package ObnoRix.Base;

/** Result of a signature check; the Office code reads ordinal 0 as valid and 2 as "no key". */
public enum TSBPublicKeyVerificationResult {
  pkvrSuccess, pkvrInvalidSignature, pkvrKeyNotFound;

  public int fpcOrdinal() {
    return ordinal();
  }
}
