/*
 * Record with one public TElCompoundFileStorageEntry field, self, null after construction.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class CompoundFileNestedVars171 extends FpcBaseRecordType
{
    public TElCompoundFileStorageEntry self;

    public CompoundFileNestedVars171()
    {
    }
}
