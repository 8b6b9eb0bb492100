package ObnoRix.Base;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

/**
 * A list of object references. Items are compared by identity (indexOf, remove); the list does not
 * own its items.
 */
public class ArrayList extends TObject
{
	private final java.util.ArrayList<Object> FItems = new java.util.ArrayList<Object>();

	/** Appends item and returns its index. */
	public int add(Object item)
	{
		FItems.add(item);
		return FItems.size() - 1;
	}

	public void insert(int index, Object item)
	{
		FItems.add(index, item);
	}

	public void clear()
	{
		FItems.clear();
	}

	public int getCount()
	{
		return FItems.size();
	}

	public Object getItem(int index)
	{
		return FItems.get(index);
	}

	public void setItem(int index, Object item)
	{
		FItems.set(index, item);
	}

	/** Index of the first reference to item, or -1. */
	public int indexOf(Object item)
	{
		for (int i = 0; i < FItems.size(); i++)
			if (FItems.get(i) == item)
				return i;
		return -1;
	}

	/** Removes the first reference to item, if any. */
	public void remove(Object item)
	{
		int i = indexOf(item);
		if (i >= 0)
			FItems.remove(i);
	}

	public void removeAt(int index)
	{
		FItems.remove(index);
	}

	/** Sorts the items with comparer (a Comparator of the item type). */
	@SuppressWarnings("unchecked")
	public void sort(Comparator comparer)
	{
		FItems.sort(comparer);
	}
}
