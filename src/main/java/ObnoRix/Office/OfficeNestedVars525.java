/*
 * Record holding two public int offsets, hiddenFilePassOfs and FilePassOfs, both starting at zero.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficeNestedVars525 extends FpcBaseRecordType
{
    public int hiddenFilePassOfs;
    public int FilePassOfs;

    public OfficeNestedVars525()
    {
    }
}
