package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A list of strings. indexOf ignores case, as part names and the like are compared without case.
 */
public class TElStringList extends TObject
{
	private final java.util.ArrayList<String> FStrings = new java.util.ArrayList<String>();

	/** Appends s and returns its index. */
	public int add(String s)
	{
		FStrings.add(s);
		return FStrings.size() - 1;
	}

	public void insert(int index, String s)
	{
		FStrings.add(index, s);
	}

	public void clear()
	{
		FStrings.clear();
	}

	public int getCount()
	{
		return FStrings.size();
	}

	public String getString(int index)
	{
		return FStrings.get(index);
	}

	/** Index of the first string equal to s ignoring case, or -1. */
	public int indexOf(String s)
	{
		for (int i = 0; i < FStrings.size(); i++)
			if (FStrings.get(i).equalsIgnoreCase(s))
				return i;
		return -1;
	}

	public void removeAt(int index)
	{
		FStrings.remove(index);
	}
}
