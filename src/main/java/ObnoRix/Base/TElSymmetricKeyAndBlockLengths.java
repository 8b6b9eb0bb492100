package ObnoRix.Base;

/** Key and block length in bytes of a symmetric algorithm. */
public class TElSymmetricKeyAndBlockLengths {
  public int KeyLen;
  public int BlockLen;
}
