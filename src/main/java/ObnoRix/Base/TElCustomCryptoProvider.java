package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** A crypto provider. The crypto classes run on the JDK's own providers. */
public class TElCustomCryptoProvider extends TObject {
}
