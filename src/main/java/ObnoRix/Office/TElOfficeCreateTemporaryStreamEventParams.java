/*
 * Carries a stream and a FreeOnClose flag as two public fields, with no behaviour of its own.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

public class TElOfficeCreateTemporaryStreamEventParams extends TObject 
{

    public TElStream Stream;

    public boolean FreeOnClose;
    static
    {
        fpc_init_typed_consts_helper();
    }


    public static void fpc_init_typed_consts_helper()
    {
    }

}
