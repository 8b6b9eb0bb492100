package ObnoRix.Office;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * A PageContent entry of an OpenXPS FixedDocument: the page part it names (Source, as written,
 * relative to the FixedDocument part) and the optional page size, truncated to whole units.
 */
public class TElOfficeXMLPageContent extends TObject
{
	String FSource = "";
	int FWidth;
	int FHeight;

	public void loadFromXML(TElXMLDOMElement Element)
	{
		FSource = "";
		FWidth = 0;
		FHeight = 0;
		if (Element == null)
			throw new EElOfficeXMLParseError("No XML element available");
		if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "PageContent") != 0 || !SBOfficeXMLCore.oxpsNamespace.isEqual(Element.getNamespaceURI()))
			throw new EElOfficeXMLParseError("Invalid XML element");
		FSource = Element.getAttribStrings("Source");
		if (FSource == null || FSource.length() == 0)
			throw new EElOfficeXMLParseError("PageContent without Source");
		FWidth = parseSize(Element.getAttribStrings("Width"));
		FHeight = parseSize(Element.getAttribStrings("Height"));
	}

	/** Width and Height are XML doubles (e.g. "816" or "793.7"); absent gives 0. */
	static int parseSize(String Value)
	{
		int result = 0;
		if (Value != null && Value.trim().length() > 0)
		{
			try
			{
				result = (int) Double.parseDouble(Value.trim());
			}
			catch (NumberFormatException e)
			{
				throw new EElOfficeXMLParseError("Invalid page size (%s)", new Object[] {Value});
			}
		}
		return result;
	}

	public String getSource()
	{
		String result;
		result = FSource;
		return result;
	}

	public int getWidth()
	{
		int result;
		result = FWidth;
		return result;
	}

	public int getHeight()
	{
		int result;
		result = FHeight;
		return result;
	}
}
