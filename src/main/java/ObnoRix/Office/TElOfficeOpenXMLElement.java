/*
 * Abstract XML element base that adds a modified flag, which callers can read and set, on top of
 * the base element.
 */
package ObnoRix.Office;

import ObnoRix.XML.TElXMLCustomElement;

public abstract class TElOfficeOpenXMLElement extends TElXMLCustomElement
{
    protected boolean FModified;

    public boolean getIsModified()
        {
            boolean Result = false;
            Result = FModified;
            return Result;
        }

    public void setIsModified(boolean Value)
        {
            FModified = Value;
        }

    public void clear()
        {
            super.clear();
            // An emptied element counts as unmodified, so the flag is reset along with the base
            // content.
            FModified = false;
        }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
        }

}
