package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Element;

/**
 * A ds:Manifest: references whose digests the application computes and checks itself.
 */
public class TElXMLManifest extends TObject
{
	private String FID = "";
	private final TElXMLReferenceList FReferences = new TElXMLReferenceList();

	public void add(TElXMLReference Reference)
	{
		FReferences.add(Reference);
	}

	public int getCount()
	{
		int result = FReferences.getCount();
		return result;
	}

	public TElXMLReference getReference(int Index)
	{
		TElXMLReference result = FReferences.getReference(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		FReferences.Free();
		super.Destroy();
	}

	void loadFromXML(Element El)
	{
		FID = El.getAttribute("Id");
		FReferences.loadFromXML(El);
	}

	/** Appends the ds:Manifest element; the references keep the digests they carry. */
	void saveToXML(Element Parent, String Prefix)
	{
		Element El = SBXMLSec.appendDSElement(Parent, Prefix, "Manifest", null);
		if (!FID.isEmpty())
			El.setAttributeNS(null, "Id", FID);
		for (int i = 0; i < FReferences.getCount(); i++)
			FReferences.getReference(i).saveToXML(El, Prefix);
	}
}
