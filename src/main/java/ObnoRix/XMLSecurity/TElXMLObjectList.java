/*
 * Keeps ds:Object entries in the order they were added; Destroy frees each one, so an object added
 * here must not be freed elsewhere.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/**
 * The ds:Object elements of a signature; the list owns them.
 */
public class TElXMLObjectList extends TObject
{
	private final java.util.ArrayList<TElXMLObject> FObjects = new java.util.ArrayList<TElXMLObject>();

	public void add(TElXMLObject Obj)
	{
		FObjects.add(Obj);
	}

	public int getCount()
	{
		int result = FObjects.size();
		return result;
	}

	public TElXMLObject getObject(int Index)
	{
		TElXMLObject result = FObjects.get(Index);
		return result;
	}

	@Override
	public void Destroy()
	{
		// Each object is freed once here, and clear then drops the references.
		for (TElXMLObject O : FObjects)
			O.Free();
		FObjects.clear();
		super.Destroy();
	}
}
