/*
 * Chooses the cipher class for an algorithm identifier: RC4 and identifiers from AES128 to AES256
 * get their own subclasses, which receive the provider manager, and all other identifiers get the
 * base TElSymmetricCrypto, whose constructor throws for unsupported ones.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Creates the cipher object for a symmetric algorithm identifier. */
public class TElSymmetricCryptoFactory extends TObject {
  private TElCustomCryptoProviderManager FCryptoProviderManager;

  public void setCryptoProviderManager(TElCustomCryptoProviderManager Value) {
    FCryptoProviderManager = Value;
  }

  public TElSymmetricCrypto createInstance(int Algorithm, TSBSymmetricCryptoMode Mode) {
    TElSymmetricCrypto result;
    if (Algorithm == SBConstants.SB_ALGORITHM_CNT_RC4)
      result = new TElRC4SymmetricCrypto(Algorithm, Mode, FCryptoProviderManager, null);
    else if (Algorithm >= SBConstants.SB_ALGORITHM_CNT_AES128 && Algorithm <= SBConstants.SB_ALGORITHM_CNT_AES256)
      result = new TElAESSymmetricCrypto(Algorithm, Mode, FCryptoProviderManager, null);
    else
      result = new TElSymmetricCrypto(Algorithm, Mode);
    return result;
  }

  public void getDefaultKeyAndBlockLengths(int Algorithm, TElSymmetricKeyAndBlockLengths Lengths) {
    // Throws EObnoRixError for an unknown identifier before Lengths is touched; AES192 gives
    // KeyLen 24 and BlockLen 16.
    int[] Lens = TElSymmetricCrypto.lengths(Algorithm);
    Lengths.KeyLen = Lens[0];
    Lengths.BlockLen = Lens[1];
  }
}
