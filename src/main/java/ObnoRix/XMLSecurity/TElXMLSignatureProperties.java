/*
 * Writes a ds:SignatureProperties element under the parent, with an optional Id and each held
 * property in list order.
 */
package ObnoRix.XMLSecurity;

import org.w3c.dom.Element;

/**
 * A ds:SignatureProperties element.
 */
public class TElXMLSignatureProperties extends TElXMLProperties
{
	void saveToXML(Element Parent, String Prefix)
	{
		Element El = SBXMLSec.appendDSElement(Parent, Prefix, "SignatureProperties", null);
		if (!FID.isEmpty())
			El.setAttributeNS(null, "Id", FID);
		for (TElXMLProperty P : FProperties)
			P.saveToXML(El, Prefix);
	}
}
