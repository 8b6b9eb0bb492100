/*
 * Record pairing a TElXMLCustomFormatter with a TElXMLDOMDocument in public fields, both null
 * after construction.
 */
package ObnoRix.Office;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficeXMLCoreNestedVars206 extends FpcBaseRecordType
{
    public TElXMLCustomFormatter Formatter;
    public TElXMLDOMDocument Document;

    public OfficeXMLCoreNestedVars206()
    {
    }
}
