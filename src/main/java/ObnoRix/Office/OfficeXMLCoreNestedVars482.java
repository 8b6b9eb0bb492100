/*
 * Empty record type whose constructor does nothing beyond the superclass constructor.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficeXMLCoreNestedVars482 extends FpcBaseRecordType
{
    public OfficeXMLCoreNestedVars482()
    {
    }
}
