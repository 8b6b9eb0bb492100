/*
 * Converts one persist directory entry to and from bytes: a 32-bit word that packs a 20-bit
 * persist id with an offset count, followed by that many 32-bit offsets. loadFromStream unpacks
 * the word, sizes the offset array from the count and fills it from exactly count×4 bytes.
 * saveToStream packs the current id and array length back into the word and writes the array's
 * bytes. Both work on FPersistOffsets, which the accessors expose, and Destroy passes that array
 * to SBUtils.releaseArray.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficePowerPointPersistDirectoryEntry extends TElOfficeBinaryObject {
    int FPersistId;

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * Stores whatever SBUtils.cloneArray returns for Value instead of assigning Value directly.
     */
    public final void setPersistOffsets(int[] Value) { FPersistOffsets = SBUtils.cloneArray(Value, false); }

    int[] FPersistOffsets = new int[0];

    public TElOfficePowerPointPersistDirectoryEntry() {
        FPersistId = 0;
    }

    @Override
	public void Destroy() {
        // The field goes into a one-slot array so releaseArray can replace the reference, and the
        // slot is written back so the field holds whatever releaseArray left there.
        int[][] Offsets = new int[1][];
        system.fpc_initialize_array_dynarr(Offsets, 0);
        Offsets[0] = FPersistOffsets;
        SBUtils.releaseArray(Offsets, 0);
        FPersistOffsets = Offsets[0];
        super.Destroy();
    }

    @Override
	public void loadFromStream(TElStream Stream) {
        int PersistCount = 0;
        byte[] Buf = new byte[0];
        if (Stream != null) {
            FPersistId = readUInt32(Stream);
            // upper bits hold the number of offsets, lower 20 bits the persist id
            PersistCount = (FPersistId >>> 20) & 0xFFFF;
            FPersistId &= 0xFFFFF;

            // For a word of 0x00300005 the count is 3 and the id 5, so the array gets 3 slots and
            // the buffer 12 bytes; a zero count gives empty arrays.
            FPersistOffsets = (int[]) system.fpc_setlength_dynarr_generic(FPersistOffsets, new int[PersistCount], false, true);
            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[FPersistOffsets.length << 2], false, true);
            try {
                // On a short read the offsets array is already resized but unfilled when
                // EElOfficeReadError is raised; the finally block still releases the buffer.
                if (Buf.length != Stream.read(Buf, 0, Buf.length ))
                    throw new EElOfficeReadError("Failed to read value");
                // Buf.length is count×4, exactly the byte size of the resized offset array.
                SBUtils.sbMove(Buf, 0, FPersistOffsets, 0, Buf.length);
            } finally {
                byte[][] Bufs = new byte[1][];
                system.fpc_initialize_array_dynarr(Bufs, 0);
                Bufs[0] = Buf;
                SBUtils.releaseArray(Bufs);
                Buf = Bufs[0];
            }
        } else
            throw new EElOfficeReadError("No Stream Available");
    }

    @Override
	public void saveToStream(TElStream Stream) {
        byte[] Buf = new byte[0];
        if (Stream != null) {
            // A null offsets array is saved as a count of 0 with no trailing bytes.
            int PersistCount = FPersistOffsets != null ? FPersistOffsets.length : 0;
            // Example: id 5 with 3 offsets packs to 0x00300005.
            getBytes32(Stream, FPersistId | (PersistCount << 20));
            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[PersistCount << 2], false, true);
            try {
                SBUtils.sbMove(FPersistOffsets, 0, Buf, 0, Buf.length);
                Stream.write(Buf, 0, Buf.length );
            } finally {
                byte[][] Bufs = new byte[1][];
                system.fpc_initialize_array_dynarr(Bufs, 0);
                Bufs[0] = Buf;
                SBUtils.releaseArray(Bufs);
                Buf = Bufs[0];
            }
        } else
            throw new EElOfficeWriteError("No Stream Available");
    }

	public int getPersistId() { return FPersistId; }
	public void setPersistId(int __fpc_newval__ ) { FPersistId = __fpc_newval__; }

	public int[] getPersistOffsets() { return FPersistOffsets; }

    public static void fpc_init_typed_consts_helper() {}
}
