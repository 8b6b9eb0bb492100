/*
 * Reads and writes one reference component: a 32-bit type value followed by a Unicode string. Both
 * directions use the same order, so a saved component loads back unchanged, and Destroy releases
 * the string before the base class cleanup runs.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeDataSpaceReferenceComponent extends TElOfficeBinaryObject {
	int FReferenceComponentType = 0;
	String FReferenceComponent = "";
	
	@Override
	public void Destroy() {
		String[] strs =new String[1];
		system.fpc_initialize_array_unicodestring(strs, 0);
		String[] strRef = strs;
		strRef[0] = FReferenceComponent;
		SBUtils.releaseString(strRef);
		FReferenceComponent = strRef[0];
		
		super.Destroy();
	}	
	
	@Override
	public void loadFromStream(TElStream  Stream) {
		if (Stream != null) {
			// This field order must stay in step with saveToStream.
			FReferenceComponentType = readUInt32(Stream);
			FReferenceComponent = readUnicodeString(Stream);
		} else {
			throw new EElOfficeReadError("No Stream Available");
		}
	}	
	
	@Override
	public void saveToStream(TElStream Stream) {
		if (Stream != null) {
			// The type is written as a 32-bit value; readUInt32 reads it back into an int field,
			// so values above Integer.MAX_VALUE come back negative.
			getBytes32(Stream, FReferenceComponentType);
			writeUnicodeString(Stream, FReferenceComponent);
		} else {
			throw new EElOfficeWriteError("No Stream Available");
		}
	}	
	
	public int getReferenceComponentType() {
		int result = 0;
		result = FReferenceComponentType;
		return result;
	}

	public void setReferenceComponentType(int value){
		FReferenceComponentType = value;
	}

	public String getReferenceComponent() {
		String result = "";
		result = FReferenceComponent;
		return result;
	}

	public void setReferenceComponent(String value) {
		FReferenceComponent = value;
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper() {
	}

}
