package ObnoRix.Base;

/** Padding of the last block of a block cipher. */
public enum TSBSymmetricCipherPadding {
  cpNone, cpPKCS5;

  public int fpcOrdinal() {
    return ordinal();
  }
}
