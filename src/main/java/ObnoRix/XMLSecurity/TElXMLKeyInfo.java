/*
 * Parses a ds:KeyInfo element into one X509Data entry per ds:X509Data child, created by the list
 * and freed by Destroy. Other KeyInfo children are not read.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

/**
 * The key data read from a ds:KeyInfo element (X509Data items); the list owns them.
 */
public class TElXMLKeyInfo extends TObject
{
	private final java.util.ArrayList<TElXMLKeyInfoData> FItems = new java.util.ArrayList<TElXMLKeyInfoData>();

	public int getCount()
	{
		int result = FItems.size();
		return result;
	}

	public TElXMLKeyInfoData getItem(int Index)
	{
		TElXMLKeyInfoData result = FItems.get(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		for (TElXMLKeyInfoData D : FItems)
			D.Free();
		FItems.clear();
		super.Destroy();
	}

	void loadFromXML(Element KeyInfo)
	{
		// Only X509Data children in the ds namespace are read; a second call appends to the
		// entries already held.
		for (Element Child : SBXMLSec.childElements(KeyInfo, SBXMLSec.DSIG_NS, "X509Data"))
		{
			TElXMLKeyInfoX509Data D = new TElXMLKeyInfoX509Data(true, null, null);
			D.loadFromXML(Child);
			FItems.add(D);
		}
	}
}
