/*
 * Empty record type that declares no fields and only a no-argument constructor.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficeNestedVars848 extends FpcBaseRecordType
{
    public OfficeNestedVars848()
    {
    }
}
