/*
 * Holds an owned, ordered list of transform reference strings and reads or writes it in a binary
 * layout. The layout is a 32-bit header length that must be 8, a 32-bit count, then one Unicode
 * string per reference.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;

public class TElOfficeDataSpaceDefinition extends TElOfficeBinaryObject
{
	TElStringList FTransformReferences = new TElStringList();

	static
	{
		fpc_init_typed_consts_helper();
	}

	public final int getCount()
	{
		int result = 0;
		result = FTransformReferences.getCount();
		return result;
	}

	public final String getTransformReference(final int index)
	{
		String result = "";
		result = FTransformReferences.getString(index);
		return result;
	}

	public void Destroy()
	{
		// Empties the list before freeAndNil. The one-element array lets freeAndNil null the
		// reference, which is copied back into the field before the base destructor runs.
		clear();
		final Object[] args = new Object[1];
		args[0] = FTransformReferences;
		SBUtils.freeAndNil(args);
		FTransformReferences = (TElStringList)args[0];
		super.Destroy();
	}

	public void loadFromStream(final TElStream stream)
	{
		String TransformReference = "";
		int HeaderLength = 0;
		int TransformReferenceCount = 0;
		if (stream != null)
		{
			HeaderLength = readUInt32(stream);
			// Any other header length, such as 12, throws EElOfficeReadError before the count is
			// read.
			if (HeaderLength == 8)
			{
				TransformReferenceCount = readUInt32(stream);
				// the count is unsigned, so loop until it reaches zero
				while ((TransformReferenceCount) != 0)
				{
					TransformReferenceCount--;
					TransformReference = readUnicodeString(stream);
					// Loading appends, since clear is never called first; a count of 2 adds two
					// strings after any existing ones.
					add(TransformReference);
				}
			}
			else
			{
				throw new EElOfficeReadError("Invalid DataSpacesDefinition header length");
			}
		}
		else
		{
			throw new EElOfficeReadError("No Stream Available");
		}
	}

	public void saveToStream(final TElStream stream)
	{
		int i = 0;
		if (stream != null)
		{
			// The value 8 and the count mirror the two 32-bit values loadFromStream reads, so
			// saved output loads back with the same references in the same order.
			getBytes32(stream, 8);
			getBytes32(stream, FTransformReferences.getCount());
			for(i = 0; i <= FTransformReferences.getCount() - 1; i++)
				writeUnicodeString(stream, getTransformReference(i));
		}
		else
		{
			throw new EElOfficeWriteError("No Stream Available");
		}
	}

	public final void clear()
	{
		FTransformReferences.clear();
	}

	public final int add(final String ARef)
	{
		int result = 0;
		result = FTransformReferences.add(ARef);
		return result;
	}

	public final void insert(final int index, final String ARef)
	{
		FTransformReferences.insert(index,ARef);
	}

	public final void delete(final int index)
	{
		FTransformReferences.removeAt(index);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
