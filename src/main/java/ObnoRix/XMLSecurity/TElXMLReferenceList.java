package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

/**
 * The references of a SignedInfo or a Manifest; the list owns them.
 */
public class TElXMLReferenceList extends TObject
{
	private final java.util.ArrayList<TElXMLReference> FReferences = new java.util.ArrayList<TElXMLReference>();

	public void add(TElXMLReference Reference)
	{
		FReferences.add(Reference);
	}

	public int getCount()
	{
		int result = FReferences.size();
		return result;
	}

	public TElXMLReference getReference(int Index)
	{
		TElXMLReference result = FReferences.get(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		for (TElXMLReference R : FReferences)
			R.Free();
		FReferences.clear();
		super.Destroy();
	}

	/** Adds a reference for every ds:Reference child of Parent. */
	void loadFromXML(Element Parent)
	{
		for (Element Child : SBXMLSec.childElements(Parent, SBXMLSec.DSIG_NS, "Reference"))
		{
			TElXMLReference R = new TElXMLReference();
			R.loadFromXML(Child);
			FReferences.add(R);
		}
	}
}
