/*
 * Record with no fields; its constructor only runs the superclass constructor.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficeNestedVars689 extends FpcBaseRecordType
{
    public OfficeNestedVars689()
    {
    }
}
