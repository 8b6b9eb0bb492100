/*
 * Record holding two public int offsets, hiddenFilePassOfs and FilePassOfs, both zero after
 * construction.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficeNestedVars526 extends FpcBaseRecordType
{
    public int hiddenFilePassOfs;
    public int FilePassOfs;

    public OfficeNestedVars526()
    {
    }
}
