package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Parameters handed to a crypto provider. The JDK providers need none. */
public class TElCPParameters extends TObject {
}
