/*
 * Record with a single public TElOpenOfficePackage field, owner, initially null.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficePackageNestedVars208 extends FpcBaseRecordType
{
    public TElOpenOfficePackage owner;

    public OfficePackageNestedVars208()
    {
    }
}
