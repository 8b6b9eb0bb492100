/*
 * Reads and writes a composite block in a fixed order. The order is the FIBBase header, a
 * count-prefixed array of 16-bit units, a count-prefixed array of 32-bit units, the FcLcb block,
 * and a second count-prefixed array of 16-bit units. The two nested objects are created once with
 * the instance and are handed out by the getters. The three arrays are held as raw bytes.
 * saveToStream writes the parts in the same order as loadFromStream reads them. It turns each
 * array's byte length back into a unit count, so a loaded block saves back part for part.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeWordFIB extends TElOfficeBinaryObject 
{
	TElOfficeWordFIBBase FFIBBase = new TElOfficeWordFIBBase();
	
	/**
	 * Raw bytes of the first 16-bit array; after a load its length is twice the count read from
	 * the stream.
	 */
	byte[] FFIBRgW;
	
	/**
	 * Raw bytes of the 32-bit array; after a load its length is four times the count read from the
	 * stream.
	 */
	byte[] FFIBRgLw;
	
	TElOfficeWordFIBRgFcLcb FFIBRgFcLcb = new TElOfficeWordFIBRgFcLcb();
	
	/**
	 * Raw bytes of the trailing 16-bit array, sized like FFIBRgW.
	 */
	byte[] FFIBRgCswNew;
	
	public  TElOfficeWordFIB()
	{
		super();
		FFIBRgW = new byte[0];
		FFIBRgLw = new byte[0];
		FFIBRgCswNew = new byte[0];
	}
	
	/**
	 * Frees both nested objects and releases the three arrays before handing over to the parent's
	 * Destroy.
	 */
	public  void Destroy()
	{
		Object[] objectRef = new Object[1];
		objectRef[0] = FFIBBase;
		SBUtils.freeAndNil(objectRef);
		FFIBBase = ((TElOfficeWordFIBBase)objectRef[0]);
		
		objectRef = new Object[1];
		objectRef[0] = FFIBRgFcLcb;
		SBUtils.freeAndNil(objectRef);
		FFIBRgFcLcb = ((TElOfficeWordFIBRgFcLcb)objectRef[0]);
		
		byte[][] arrayRef = new byte[1][];
		system.fpc_initialize_array_dynarr(arrayRef, 0);
		arrayRef[0] = FFIBRgW;
		SBUtils.releaseArray(arrayRef);
		FFIBRgW = arrayRef[0];
		
		arrayRef = new byte[1][];
		system.fpc_initialize_array_dynarr(arrayRef, 0);
		arrayRef[0] = FFIBRgLw;
		SBUtils.releaseArray(arrayRef);
		FFIBRgLw = arrayRef[0];
		
		arrayRef = new byte[1][];
		system.fpc_initialize_array_dynarr(arrayRef, 0);
		arrayRef[0] = FFIBRgCswNew;
		SBUtils.releaseArray(arrayRef);
		FFIBRgCswNew = arrayRef[0];
		
		super.Destroy();
	}
	
	/**
	 * The parts must be read in this exact order because each count sits directly before its own
	 * data. A short read of any array throws EElOfficeReadError, leaving this object partly
	 * filled.
	 */
	public  void loadFromStream(TElStream Stream)
	{
		int I = 0;
		
		if (Stream != null) {
			FFIBBase.loadFromStream(Stream);
			
			// Masking makes the count unsigned (0 to 65535). For example, a count of 3 allocates 6
			// bytes, and a count of 0 gives an empty array with nothing read.
			I = readUInt16(Stream) & 0xFFFF;
			FFIBRgW = ((byte[])system.fpc_setlength_dynarr_generic(FFIBRgW, new byte[I << 1], false, true));
			if ((FFIBRgW != null ? FFIBRgW.length : 0) != Stream.read(FFIBRgW, 0, FFIBRgW != null ? FFIBRgW.length : 0)) {
				throw new EElOfficeReadError("Failed to read value");
			}
			
			I = readUInt16(Stream) & 0xFFFF;
			FFIBRgLw = ((byte[])system.fpc_setlength_dynarr_generic(FFIBRgLw, new byte[I << 2], false, true));
			if ((FFIBRgLw != null ? FFIBRgLw.length : 0) != Stream.read(FFIBRgLw, 0, FFIBRgLw != null ? FFIBRgLw.length : 0)) {
				throw new EElOfficeReadError("Failed to read value");
			}
			
			FFIBRgFcLcb.loadFromStream(Stream);
			
			I = readUInt16(Stream) & 0xFFFF;
			FFIBRgCswNew = ((byte[])system.fpc_setlength_dynarr_generic(FFIBRgCswNew, new byte[I << 1], false, true));
			if ((FFIBRgCswNew != null ? FFIBRgCswNew.length : 0) != Stream.read(FFIBRgCswNew, 0, FFIBRgCswNew != null ? FFIBRgCswNew.length : 0)){
				throw new EElOfficeReadError("Failed to read value");
			}

		} else {
			throw new EElOfficeReadError("No Stream Available");
		}
	}
	
	/**
	 * Mirrors loadFromStream. Each prefix is the byte length divided by the unit size, so a
	 * 12-byte FFIBRgLw writes a count of 3.
	 */
	public  void saveToStream(TElStream Stream)
	{
		if (Stream != null) {
			FFIBBase.saveToStream(Stream);
			
			getBytes16(Stream, (short)((FFIBRgW != null ? FFIBRgW.length : 0) >>> 1 & 0xFFFF));
			Stream.write(FFIBRgW, 0, FFIBRgW != null ? FFIBRgW.length : 0);
			
			getBytes16(Stream, (short)((FFIBRgLw != null ? FFIBRgLw.length : 0) >>> 2 & 0xFFFF));
			Stream.write(FFIBRgLw, 0, FFIBRgLw != null ? FFIBRgLw.length : 0);
			
			FFIBRgFcLcb.saveToStream(Stream);
			
			getBytes16(Stream, (short)((FFIBRgCswNew != null ? FFIBRgCswNew.length : 0) >>> 1 & 0xFFFF));
			Stream.write(FFIBRgCswNew, 0, FFIBRgCswNew != null ? FFIBRgCswNew.length : 0);
		} else {
			throw new EElOfficeWriteError("No Stream Available");
			
		}
	}
	
	/**
	 * Returns the held FIBBase object itself, so changes made through it show up in the next
	 * saveToStream.
	 */
	public TElOfficeWordFIBBase getFIBBase()
	{
		TElOfficeWordFIBBase result = null;
		
		result = FFIBBase;
		
		return result;
	}
	
	public TElOfficeWordFIBRgFcLcb getFIBRgFcLcb()
	{
		TElOfficeWordFIBRgFcLcb result = null;
		
		result = FFIBRgFcLcb;
		
		return result;
	}
	
	public static void fpc_init_typed_consts_helper() 
	{
		
	}
	
	static 
	{
		TElOfficeWordFIB.fpc_init_typed_consts_helper();
	}
	
}
