/*
 * Record with a single public TElOfficeBinaryXMLSignatureHandler field, $self, null after
 * construction.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficeSecurityNestedVars450 extends FpcBaseRecordType
{
    public TElOfficeBinaryXMLSignatureHandler $self;

    public OfficeSecurityNestedVars450()
    {
    }
}
