/*
 * Record with a single public TElOfficeZipPackage field, owner, null after construction.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficePackageNestedVars154 extends FpcBaseRecordType
{
    public TElOfficeZipPackage owner;

    public OfficePackageNestedVars154()
    {
    }
}
