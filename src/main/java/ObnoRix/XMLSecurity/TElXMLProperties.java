/*
 * Reads an element's Id and its ds:SignatureProperty children into TElXMLProperty entries that the
 * list owns. Writing is left to subclasses, which read the protected FID and FProperties directly.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

/**
 * A list of signature properties; the list owns them.
 */
public class TElXMLProperties extends TObject
{
	protected String FID = "";
	protected final java.util.ArrayList<TElXMLProperty> FProperties = new java.util.ArrayList<TElXMLProperty>();

	public void add(TElXMLProperty Property)
	{
		FProperties.add(Property);
	}

	public int getCount()
	{
		int result = FProperties.size();
		return result;
	}

	public TElXMLProperty getPropery(int Index)
	{
		TElXMLProperty result = FProperties.get(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		for (TElXMLProperty P : FProperties)
			P.Free();
		FProperties.clear();
		super.Destroy();
	}

	void loadFromXML(Element El)
	{
		// DOM getAttribute returns "" when Id is absent, which keeps FID non-null for the isEmpty
		// check on save.
		FID = El.getAttribute("Id");
		// Loaded properties follow any added earlier, in document order.
		for (Element Child : SBXMLSec.childElements(El, SBXMLSec.DSIG_NS, "SignatureProperty"))
		{
			TElXMLProperty P = new TElXMLProperty();
			P.loadFromXML(Child);
			FProperties.add(P);
		}
	}
}
