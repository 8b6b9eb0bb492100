package ObnoRix.Base;

/**
 * Chaining mode of a block cipher. The order is fixed: the Office code compares ordinals
 * (2 = CBC, 4 = CFB8); cmCTR fills ordinal 3.
 */
public enum TSBSymmetricCryptoMode {
  cmDefault, cmECB, cmCBC, cmCTR, cmCFB8;

  public int fpcOrdinal() {
    return ordinal();
  }
}
