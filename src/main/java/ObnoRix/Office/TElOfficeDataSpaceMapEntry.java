/*
 * Holds one data space map entry: a list of reference components plus a data space name, read from
 * and written to a binary stream as a length-prefixed record. The entry owns the components in its
 * list, and clear, delete and Destroy free them. loadFromStream appends what it reads to any
 * components already in the list. saveToStream writes a placeholder length, then the body, then
 * seeks back to fill in the real length, and loadFromStream checks that this length matches the
 * bytes it consumed.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeDataSpaceMapEntry extends TElOfficeBinaryObject{
	/**
	 * Owned components in stream order; getReferenceComponent casts each item back, and add and
	 * insert accept only that type.
	 */
	ArrayList FReferenceComponents = new ArrayList();
	String FDataSpaceName = "";
	
    public final int getCount() {
    	int i = 0;
		int result = FReferenceComponents.getCount();
    	return result;
    }
    
    public final TElOfficeDataSpaceReferenceComponent getReferenceComponent(int Index) {
    	TElOfficeDataSpaceReferenceComponent result= null;
    	// Valid indexes run from 0 to getCount()-1, so with 3 components both index 3 and index -1
    	// throw.
    	if (Index < 0 || getCount() <= Index) {
    		Object[] os = new Object[1];
    		os[0] = Index;
    		throw new EElOfficeError(SBStrUtils.format("Index out of bounds (%d)", os));
    	}
    	result = (TElOfficeDataSpaceReferenceComponent)(FReferenceComponents.getItem(Index));
        return result;
    }    
    
	@Override
	public void Destroy() {
		// The components are freed while the list still exists; the list and the name are released
		// afterwards.
		clear();
		Object [] holder = new Object[1];
		holder[0] = FReferenceComponents;
		SBUtils.freeAndNil(holder);
		FReferenceComponents = (ArrayList)holder[0];
		String [] strs = new String[1];
		system.fpc_initialize_array_unicodestring(strs, 0);
		String [] strRef = strs;
		strRef[0] = FDataSpaceName;
		SBUtils.releaseString(strRef);
		FDataSpaceName = strRef[0];
		
		super.Destroy();
	}
	
	@Override
	public void loadFromStream(TElStream  Stream) {
		long unusedLong = 0;
		long Pos = 0;
		int i = 0;
		int ReferenceComponentCount = 0;
		TElOfficeDataSpaceReferenceComponent ReferenceComponent = null;
		if (Stream != null) {
			// The record length is counted from the start of its own length field, so a length of
			// 40 read at position 100 means the record must end at 140.
			Pos = Stream.getPosition();
			ReferenceComponentCount = readUInt32(Stream);
			Pos = Pos + (ReferenceComponentCount & 0xFFFFFFFFl);
			ReferenceComponentCount = readUInt32(Stream);
			// loop while the unsigned count is non-zero
			while ( (ReferenceComponentCount ^ 0x80000000) > Integer.MIN_VALUE) {
				ReferenceComponentCount--;
				ReferenceComponent = new TElOfficeDataSpaceReferenceComponent();
				try {
					// Until add succeeds the component is not in the list, so the catch frees it
					// before rethrowing; once it is added, the entry owns it.
					ReferenceComponent.loadFromStream(Stream);
					add(ReferenceComponent);
				}
				catch (Throwable lo) {
					Object [] objs = new Object[1];
					objs[0] = ReferenceComponent;
					SBUtils.freeAndNil(objs);
					ReferenceComponent = (TElOfficeDataSpaceReferenceComponent) objs[0];
					throw lo;
				}												
			}			
			FDataSpaceName = readUnicodeString(Stream);
			// A mismatch means the declared length disagrees with the components and the name that
			// were actually parsed.
			if (Stream.getPosition() != Pos)
			throw new EElOfficeReadError("Invalid DataSpacesMapEntry length");
		}
		else
		throw new EElOfficeReadError("No Stream Available");
	}
	
	@Override
	public void saveToStream(TElStream  Stream) {
		long unusedLong = 0;
		long Pos = 0;
		int Size = 0;
		int i = 0;
		if (Stream != null) {
			Pos = Stream.getPosition();
			// Reserves the length slot with 0; it is overwritten below once the size is known.
			getBytes32(Stream , 0);
			getBytes32(Stream , getCount());
			i = 0;
			while (i < getCount()) {
				getReferenceComponent(i).saveToStream(Stream);
				i++;
			}			
			writeUnicodeString(Stream, FDataSpaceName);		
			// Size includes the 4-byte length slot itself, which matches what loadFromStream adds
			// to its start position.
			Size = (int)(Stream.getPosition() - Pos);
			Stream.setPosition(Pos);
			getBytes32(Stream , Size);
			// Returns to the end of the record so that later writes follow the entry instead of
			// overwriting it.
			Stream.setPosition(Pos + (Size & 0xFFFFFFFFl));
		}
		else

		throw new EElOfficeWriteError("No Stream Available");
	}

	public final void clear() {
		int i = 0;
		i = 0;
		while (i < getCount()) {
			// Each component is freed and its slot nulled before the list is emptied.
			getReferenceComponent(i).Free();
			FReferenceComponents.setItem(i, null);
			i++;
		}
		FReferenceComponents.clear();
	}

	public final int add(TElOfficeDataSpaceReferenceComponent  ARef) {
		int result = 0;
		result = 0;
		// Null is rejected with -1 instead of an index; otherwise the result is the index of the
		// new item.
		if (ARef == null) {
			result = -1;
		}
		else
		{
			result = FReferenceComponents.add(ARef);
		}
 		return result;
	}
 	public final void insert(int Index, TElOfficeDataSpaceReferenceComponent ARef){
		// A null component is ignored without an error, and the index is passed to the list
		// unchecked.
		if (ARef != null) {
			FReferenceComponents.insert(Index, ARef);
		}
 	}

	public final void delete(int Index){
		if (Index < 0 || getCount() <= Index) {
			Object []objs = new Object[1];
			objs[0] = Index;
			throw new EElOfficeError(SBStrUtils.format("Index out of bounds (%d)", objs));
		}
		// The component is freed before it is removed, so callers must not keep using it after
		// delete.
		getReferenceComponent(Index).Free();
		FReferenceComponents.removeAt(Index);
	}

	public String getDataSpaceName(){
		String result = "";
		result = FDataSpaceName;
		return result;
	}

	public void setDataSpaceName(String  value) {
		FDataSpaceName = value;
	}

	static {
		fpc_init_typed_consts_helper();
	}
	public static void fpc_init_typed_consts_helper() {
}

}
