package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
		for (Node Child = KeyInfo.getFirstChild(); Child != null; Child = Child.getNextSibling())
			if (Child instanceof Element && "X509Data".equals(Child.getLocalName()) && SBXMLSec.DSIG_NS.equals(Child.getNamespaceURI()))
			{
				TElXMLKeyInfoX509Data D = new TElXMLKeyInfoX509Data(true, null, null);
				D.loadFromXML((Element)Child);
				FItems.add(D);
			}
	}
}
