/*
 * Keeps a blob made of 8-byte entries, stored on disk as a 16-bit entry count followed by the
 * entries. loadFromStream reads the count and then count times 8 bytes. saveToStream writes the
 * length divided by 8 and then the bytes. changeOffsets adds a shift to chosen 32-bit values
 * inside the blob, and its skip table fixes which positions are touched.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeWordFIBRgFcLcb extends TElOfficeBinaryObject 
{
	byte[] FBlob = new byte[0];
	
	public final void setBlob(byte[] Value)
	{
		FBlob = SBUtils.cloneArray(Value);
	}
	
	public  void Destroy()
	{
		byte[][] arrayRef = new byte[1][];
		system.fpc_initialize_array_dynarr(arrayRef, 0);
		arrayRef[0] = FBlob;
		SBUtils.releaseArray(arrayRef);
		FBlob = arrayRef[0];
		
		super.Destroy();
	}
	
	public  void loadFromStream(TElStream Stream)
	{
		int I = 0;
		
		if (Stream != null) {
			I = readUInt16(Stream) & 0xFFFF;
			// The count is unsigned. For example, a count of 93 reads 744 bytes, the minimum that
			// changeOffsets acts on.
			FBlob = ((byte[])system.fpc_setlength_dynarr_generic(FBlob, new byte[I << 3], false, true));
			if ((FBlob != null ? FBlob.length : 0) != Stream.read(FBlob, 0, FBlob != null ? FBlob.length : 0)) {
				throw new EElOfficeReadError("Failed to read value");
			}
		} else {
			throw new EElOfficeReadError("No Stream Available");
		}
	}
	
	public  void saveToStream(TElStream Stream)
	{
		if (Stream != null) {
			getBytes16(Stream, (short)((FBlob != null ? FBlob.length : 0) >>> 3 & 0xFFFF));
			Stream.write(FBlob, 0, FBlob != null ? FBlob.length : 0);
		} else {
			throw new EElOfficeWriteError("No Stream Available");
		}
	}
	
	/**
	 * Does nothing for blobs under 744 bytes. The value at byte 8 is always shifted. From byte 16
	 * on, only positive values are shifted, so zero and negative entries stay as they are.
	 */
	public final void changeOffsets(int Shift)
	{
		int K = 0;
		int O = 0;
		if ((FBlob != null ? FBlob.length : 0) >= 744) {
			O = SBOfficeBinaryCore.bufferToInt32(FBlob, 8);
			O += Shift;
			byte[][] blobRef = new byte[1][];
			system.fpc_initialize_array_dynarr(blobRef, 0);
			blobRef[0] = FBlob;
			SBOfficeBinaryCore.int32ToBuffer(blobRef, 8, O);
			FBlob = blobRef[0];
			K = 16;
			do {
				// Stops before reading past the blob. For a 744-byte blob the loop breaks at
				// K=736, so the last value shifted starts at byte 728.
				if ((getBlob() != null ? getBlob().length : 0) - 8 <= K)
					break;
				O = SBOfficeBinaryCore.bufferToInt32(FBlob, K);
				if (O > 0) {
					O += Shift;
					blobRef = new byte[1][];
					system.fpc_initialize_array_dynarr(blobRef, 0);
					blobRef[0] = FBlob;
					SBOfficeBinaryCore.int32ToBuffer(blobRef, K, O);
					FBlob = blobRef[0];
				}
				// Worked step: after byte 48 is handled, K becomes 56, the first switch raises it
				// to 64, and byte 56 is never read. Similarly, 192 becomes 200 and then 216, which
				// skips 200 and 208.
				K += 8;
				// skip the reserved entries that follow these positions
				switch (K) {
				case 56: 
				case 112: 
				case 160: 
				case 360: 
				case 392: 
				case 552: 
				case 696: 
				case 864: 
				case 1048: 
				case 1160: 
					K += 8;
					// continue in a do-while jumps to the K < 1312 test, so the second switch is
					// not applied to the raised K.
					continue;
				}
				switch (K) {
				case 200: 
				case 272: 
				case 304: 
					K += 16;
					continue;
				}
			} while (K < 1312);
		}
	}
		
	/**
	 * Returns the field itself, so changeOffsets and saveToStream see any changes made to the
	 * returned array.
	 */
	public byte[] getBlob()
	{
		byte[] result = new byte[0];
		
		result = FBlob;
		
		return result;
	}
	
	public static void fpc_init_typed_consts_helper() 
	{
		
	}
	
	static 
	{
		TElOfficeWordFIBRgFcLcb.fpc_init_typed_consts_helper();
	}
	
}
