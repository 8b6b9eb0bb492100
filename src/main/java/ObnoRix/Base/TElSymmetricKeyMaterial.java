package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Key and IV of a symmetric cipher; the cipher reads them when it is initialized. */
public class TElSymmetricKeyMaterial extends TObject {
  byte[] FKey = new byte[0];
  byte[] FIV = new byte[0];

  public TElSymmetricKeyMaterial(TElCustomCryptoProviderManager Manager, Object Provider) {
  }

  public byte[] getKey() {
    byte[] result = FKey;
    return result;
  }

  public void setKey(byte[] Value) {
    FKey = (Value == null) ? new byte[0] : Value.clone();
  }

  public void setIV(byte[] Value) {
    FIV = (Value == null) ? new byte[0] : Value.clone();
  }
}
