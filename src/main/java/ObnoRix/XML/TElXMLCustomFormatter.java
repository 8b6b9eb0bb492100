package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/**
 * Appends children and text while elements save themselves (TElXMLCustomElement.saveToXML). This
 * base appends them as they are, adding no whitespace; a subclass may lay the output out.
 */
public class TElXMLCustomFormatter extends TObject
{
	public void appendElement(TElXMLDOMElement Parent, TElXMLDOMElement Child)
	{
		Parent.appendChild(Child);
	}

	/**
	 * Child saves itself into Document through this formatter; its element is appended to Parent.
	 */
	public void appendElement(TElXMLDOMElement Parent, TElXMLCustomElement Child, TElXMLDOMDocument Document)
	{
		appendElement(Parent, Child.saveToXML(Document, this));
	}

	/**
	 * TextFlags: no flag is defined; callers pass 0 and Text becomes one text node.
	 */
	public void appendText(TElXMLDOMElement Element, String Text, short TextFlags)
	{
		Element.appendChild(Element.getOwnerDocument().createTextNode(Text));
	}

	public void appendElementWithText(TElXMLDOMElement Parent, TElXMLDOMElement Child, String Text, short TextFlags)
	{
		appendText(Child, Text, TextFlags);
		appendElement(Parent, Child);
	}
}
