package ObnoRix.Base;

import java.security.SecureRandom;

/** Random data from the JDK's SecureRandom. */
public class SBRandom {
  private static final SecureRandom FRandom = new SecureRandom();

  /** Fills the first Count bytes of Buffer. */
  public static void sbRndGenerate(byte[] Buffer, int Count) {
    byte[] Tmp = new byte[Count];
    FRandom.nextBytes(Tmp);
    System.arraycopy(Tmp, 0, Buffer, 0, Count);
  }

  /** A random number from 0 to UpperBound - 1. */
  public static int sbRndGenerate(int UpperBound) {
    int result = FRandom.nextInt(UpperBound);
    return result;
  }
}
