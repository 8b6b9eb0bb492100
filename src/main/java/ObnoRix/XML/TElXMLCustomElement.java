package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/**
 * Base of the objects that read themselves from an XML element and write themselves into a
 * document. FXMLElement is the element last loaded from or saved to.
 */
public abstract class TElXMLCustomElement extends TObject
{
	public TElXMLDOMElement FXMLElement;

	/**
	 * Forgets the element; subclasses reset their own values and call this.
	 */
	public void clear()
	{
		FXMLElement = null;
	}

	public TElXMLDOMElement getXMLElement()
	{
		TElXMLDOMElement result = null;
		result = FXMLElement;
		return result;
	}

	public abstract void loadFromXML(TElXMLDOMElement Element);

	/**
	 * Builds the element in Document (not attached to it) without a formatter.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document)
	{
		TElXMLDOMElement result = null;
		result = saveToXML(Document, null);
		return result;
	}

	/**
	 * Builds the element in Document (not attached to it); a non-null Formatter appends the
	 * children.
	 */
	public abstract TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter);
}
