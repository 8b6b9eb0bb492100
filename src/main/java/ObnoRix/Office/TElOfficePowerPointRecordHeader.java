/*
 * Converts an 8-byte header to and from a stream: a 16-bit word holding a 4-bit version and a
 * 12-bit instance, then a 16-bit type, then a 32-bit length, in that order both ways.
 * loadFromStream splits the first word into the two fields and saveToStream rebuilds it from them.
 * As a result, a loaded header saves back to the same first word.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

public class TElOfficePowerPointRecordHeader extends TElOfficeBinaryObject {
    byte FRecordVersion;
    short FRecordInstance;
    short FRecordType;
    int FRecordLength;

    static {
        fpc_init_typed_consts_helper();
    }

    @Override
    public void loadFromStream(TElStream Stream) {
        short v = 0;
        if (Stream != null) {
            // low 4 bits hold the version, the upper 12 bits the instance
            FRecordInstance = (short) (readUInt16(Stream) & 0xFFFF);
            v = (short) (FRecordInstance & 0xFFFF);
            v = (short) (v & 0xF);
            FRecordVersion = (byte) (v & 0xFF);
            // Example: a first word of 0x0F2F gives version 0xF and instance 0x0F2; shifting the
            // value already masked to 16 bits keeps the instance within 12 bits and non-negative.
            FRecordInstance = (short) ((FRecordInstance & 0xFFFF) >>> 4);
            FRecordInstance &= 0xFFFF;
            
            FRecordType = (short) (readUInt16(Stream) & 0xFFFF);

            FRecordLength = readUInt32(Stream);
        } else
            throw new EElOfficeReadError("No Stream Available");
    }

    @Override
    public void saveToStream(TElStream Stream) {
        short v = 0;
        if (Stream != null) {
            v |= FRecordVersion & 0xFF;
            // Only the low 4 bits of the version survive, so a version of 0x12 is saved as 2.
            v = (short) (v & 0xF);

            // The instance is shifted above the version nibble, and any of its bits above the
            // twelfth are lost when the result is masked to 16 bits.
            getBytes16(Stream, (short) ((((FRecordInstance & 0xFFFF) << 4) | v) & 0xFFFF));

            getBytes16(Stream, (short) (FRecordType & 0xFFFF));

            getBytes32(Stream, FRecordLength);
        } else
            throw new EElOfficeWriteError("No Stream Available");
    }

    public byte getRecordVersion() {
        byte result = 0;
        result = (byte) (FRecordVersion & 0xFF);
        return result;
    }

    public void setRecordVersion(byte __fpc_newval__) {
        FRecordVersion = (byte) (__fpc_newval__ & 0xFF);
    }

    public short getRecordInstance() {
        short result = 0;
        result = (short) (FRecordInstance & 0xFFFF);
        return result;
    }

    public void setRecordInstance(short __fpc_newval__) {
        FRecordInstance = (short) (__fpc_newval__ & 0xFFFF);
    }

    public short getRecordType() {
        short result = 0;
        result = (short) (FRecordType & 0xFFFF);
        return result;
    }

    public void setRecordType(short __fpc_newval__) {
        FRecordType = (short) (__fpc_newval__ & 0xFFFF);
    }

    public int getRecordLength() {
        int result = 0;
        result = FRecordLength;
        return result;
    }

    public void setRecordLength(int __fpc_newval__) {
        FRecordLength = __fpc_newval__;
    }

    public static void fpc_init_typed_consts_helper() {}
}
