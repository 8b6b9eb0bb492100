package ObnoRix.Base;

/** The RC4 stream cipher (SB_ALGORITHM_CNT_RC4); the mode and padding do not apply. */
public class TElRC4SymmetricCrypto extends TElSymmetricCrypto {
  public TElRC4SymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode, TElCustomCryptoProviderManager Manager, Object Provider) {
    super(Algorithm, Mode);
    if (Algorithm != SBConstants.SB_ALGORITHM_CNT_RC4)
      throw new EObnoRixError("Unsupported algorithm (" + Algorithm + ")");
  }
}
