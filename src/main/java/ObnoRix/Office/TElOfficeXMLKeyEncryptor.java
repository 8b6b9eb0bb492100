package ObnoRix.Office;

import ObnoRix.XML.TElXMLCustomElement;

/**
 * A keyEncryptor element of the Agile encryption descriptor. FURI names its kind (the uri
 * attribute); subclasses read and write the kind-specific content.
 */
public abstract class TElOfficeXMLKeyEncryptor extends TElXMLCustomElement
{
	protected String FURI = "";
}
