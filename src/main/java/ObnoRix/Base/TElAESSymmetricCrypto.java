/*
 * Accepts only an algorithm identifier from SB_ALGORITHM_CNT_AES128 through
 * SB_ALGORITHM_CNT_AES256 and passes it, with the mode, to TElSymmetricCrypto.
 */
package ObnoRix.Base;

/** AES with a 128, 192 or 256 bit key (SB_ALGORITHM_CNT_AES128..AES256). */
public class TElAESSymmetricCrypto extends TElSymmetricCrypto {
  public TElAESSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager, Object Provider) {
    super(Algorithm, Mode);
    // The bounds are inclusive, and the check runs after the base constructor, so a rejected value
    // throws only once that has finished.
    if (Algorithm < SBConstants.SB_ALGORITHM_CNT_AES128 || Algorithm > SBConstants.SB_ALGORITHM_CNT_AES256)
      throw new EObnoRixError("Unsupported algorithm (" + Algorithm + ")");
  }
}
