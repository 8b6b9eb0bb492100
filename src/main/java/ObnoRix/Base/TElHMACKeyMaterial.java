package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** The key of an HMAC computed by TElHashFunction. */
public class TElHMACKeyMaterial extends TObject {
  byte[] FKey = new byte[0];

  public TElHMACKeyMaterial(Object Provider) {
  }

  public TElHMACKeyMaterial(TElCustomCryptoProviderManager Manager, Object Provider) {
  }

  public void setKey(byte[] Value) {
    FKey = (Value == null) ? new byte[0] : Value.clone();
  }
}
