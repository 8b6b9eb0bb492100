/*
 * Serializes a fixed run of fields: a 28-byte core of ids, version bytes, offsets and view values,
 * plus an optional trailing 32-bit encryption session reference. Reading takes a record size and
 * reads the extra field only when that size is at least 32, while writing takes a flag that
 * decides whether the extra field is emitted. The one-argument overloads fix these choices, load
 * passing a size of 28 and save passing true, so the default save writes 32 bytes while the
 * default load reads 28. Load and save use the same field order and widths.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficePowerPointUserEditAtom extends TElOfficeBinaryObject {
    int FLastSlideIdRef;
    short FVersion;
    byte FMinorVersion;
    byte FMajorVersion;
    int FOffsetLastEdit;
    int FOffsetPersistDirectory;
    int FDocPersistIdRef;
    int FPersistIdSeed;
    short FLastView;
    /**
     * Read and written with the other fields but has no accessor, so it passes unchanged through a
     * load followed by a save.
     */
    short FUnused;
    /**
     * Only loadFromStream with a size of at least 32 sets this; otherwise it keeps its earlier
     * value.
     */
    int FEncryptSessionPersistIdRef;

    static {
        fpc_init_typed_consts_helper();
    }

    @Override
    public void loadFromStream(TElStream Stream) {
        // A size of 28 passes the first check but not the second, so this overload never reads the
        // encryption session reference.
        loadFromStream(Stream, 28);
    }

    /**
     * RecordSize only selects how much is read: 28 or 32 bytes are consumed, and anything beyond
     * is left in the stream, so a size of 30 reads 28 bytes and 36 reads 32. As an unsigned value,
     * a negative int counts as a very large size and passes both checks.
     */
    public final void loadFromStream(TElStream Stream, int RecordSize) {
        if (Stream != null) {
            // record sizes are compared as unsigned values
            if (Integer.compareUnsigned(RecordSize, 28) >= 0) {
                // The core sums to 28 bytes, 4 + 2 + 1 + 1 + 4 + 4 + 4 + 4 + 2 + 2, matching the
                // minimum size checked above.
                FLastSlideIdRef = readUInt32(Stream);
                FVersion = (short) (readUInt16(Stream) & 0xFFFF);
                FMinorVersion = (byte) (readUInt8(Stream) & 0xFF);
                FMajorVersion = (byte) (readUInt8(Stream) & 0xFF);
                FOffsetLastEdit = readUInt32(Stream);
                FOffsetPersistDirectory = readUInt32(Stream);
                FDocPersistIdRef = readUInt32(Stream);
                FPersistIdSeed = readUInt32(Stream);
                FLastView = (short) (readUInt16(Stream) & 0xFFFF);
                FUnused = (short) (readUInt16(Stream) & 0xFFFF);
                // Only a size of at least 32 leaves room for the 4-byte field after the core.
                if (Integer.compareUnsigned(RecordSize, 32) >= 0) {
                    FEncryptSessionPersistIdRef = readUInt32(Stream);
                }
            } else
                throw new EElOfficeReadError("Invalid record size");
        } else
            throw new EElOfficeReadError("No Stream Available");
    }

    @Override
    public void saveToStream(TElStream Stream) {
        // Always writes the 32-byte form, so FEncryptSessionPersistIdRef is emitted with whatever
        // value it last held, even if no load set it.
        saveToStream(Stream, true);
    }

    /**
     * Writes fields in the order and widths loadFromStream reads them; passing false gives the
     * 28-byte form and true the 32-byte form.
     */
    public final void saveToStream(TElStream Stream, boolean IncludeEncryptSession) {
        if (Stream != null) {
            getBytes32(Stream, FLastSlideIdRef);
            getBytes16(Stream, (short) (FVersion & 0xFFFF));
            getBytes8(Stream, (byte) (FMinorVersion & 0xFF));
            getBytes8(Stream, (byte) (FMajorVersion & 0xFF));
            getBytes32(Stream, FOffsetLastEdit);
            getBytes32(Stream, FOffsetPersistDirectory);
            getBytes32(Stream, FDocPersistIdRef);
            getBytes32(Stream, FPersistIdSeed);
            getBytes16(Stream, (short) (FLastView & 0xFFFF));
            getBytes16(Stream, (short) (FUnused & 0xFFFF));
            if (IncludeEncryptSession) {
                getBytes32(Stream, FEncryptSessionPersistIdRef);
            }
        } else
            throw new EElOfficeWriteError("No Stream Available");
    }

    public int getLastSlideIdRef() {
        int result = 0;
        result = FLastSlideIdRef;
        return result;
    }

    public void setLastSlideIdRef(int __fpc_newval__) {
        FLastSlideIdRef = __fpc_newval__;
    }

    public short getVersion() {
        short result = 0;
        result = (short) (FVersion & 0xFFFF);
        return result;
    }

    public void setVersion(short __fpc_newval__) {
        FVersion = (short) (__fpc_newval__ & 0xFFFF);
    }

    public byte getMinorVersion() {
        byte result = 0;
        result = (byte) (FMinorVersion & 0xFF);
        return result;
    }

    public void setMinorVersion(byte __fpc_newval__) {
        FMinorVersion = (byte) (__fpc_newval__ & 0xFF);
    }

    public byte getMajorVersion() {
        byte result = 0;
        result = (byte) (FMajorVersion & 0xFF);
        return result;
    }

    public void setMajorVersion(byte __fpc_newval__) {
        FMajorVersion = (byte) (__fpc_newval__ & 0xFF);
    }

    public int getOffsetLastEdit() {
        int result = 0;
        result = FOffsetLastEdit;
        return result;
    }

    public void setOffsetLastEdit(int __fpc_newval__) {
        FOffsetLastEdit = __fpc_newval__;
    }

    public int getOffsetPersistDirectory() {
        int result = 0;
        result = FOffsetPersistDirectory;
        return result;
    }

    public void setOffsetPersistDirectory(int __fpc_newval__) {
        FOffsetPersistDirectory = __fpc_newval__;
    }

    public int getDocPersistIdRef() {
        int result = 0;
        result = FDocPersistIdRef;
        return result;
    }

    public void setDocPersistIdRef(int __fpc_newval__) {
        FDocPersistIdRef = __fpc_newval__;
    }

    public int getPersistIdSeed() {
        int result = 0;
        result = FPersistIdSeed;
        return result;
    }

    public void setPersistIdSeed(int __fpc_newval__) {
        FPersistIdSeed = __fpc_newval__;
    }

    public short getLastView() {
        short result = 0;
        result = (short) (FLastView & 0xFFFF);
        return result;
    }

    public void setLastView(short __fpc_newval__) {
        FLastView = (short) (__fpc_newval__ & 0xFFFF);
    }

    public int getEncryptSessionPersistIdRef() {
        int result = 0;
        result = FEncryptSessionPersistIdRef;
        return result;
    }

    public void setEncryptSessionPersistIdRef(int __fpc_newval__) {
        FEncryptSessionPersistIdRef = __fpc_newval__;
    }

    public static void fpc_init_typed_consts_helper() {}
}
