package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Chooses crypto providers. The crypto classes run on the JDK's own providers. */
public class TElCustomCryptoProviderManager extends TObject {
}
