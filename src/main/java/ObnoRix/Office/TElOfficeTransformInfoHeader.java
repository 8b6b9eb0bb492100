/*
 * Converts a header to and from a stream: a 32-bit length, a 32-bit transform type, an ID string,
 * a name string and three versions in reader, updater, writer order. loadFromStream skips the
 * stored length and copies each version read into the matching field. saveToStream writes a zero
 * placeholder for the length and seeks back after the ID to fill in the span it covers, so the
 * stream must support getPosition and setPosition. The version accessors copy through fpcDeepCopy
 * in both directions, and Destroy passes the two strings to SBUtils.releaseString.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeTransformInfoHeader extends TElOfficeBinaryObject {
    String FTransformID;
    String FTransformName;
    int FTransformType;
    TSBOfficeVersion FWriterVersion = new TSBOfficeVersion();
    TSBOfficeVersion FUpdaterVersion = new TSBOfficeVersion();
    TSBOfficeVersion FReaderVersion = new TSBOfficeVersion();

    static {
        fpc_init_typed_consts_helper();
    }

    public TElOfficeTransformInfoHeader() {
        FTransformID = "";
        FTransformName = "";
        FTransformType = 0;
    }

    @Override
	public void Destroy() {
        // Each string goes into a one-slot array so releaseString can replace it, and the slot is
        // then written back into the field.
        String[] IDs = new String[1];
        system.fpc_initialize_array_unicodestring(IDs, 0);
        IDs[0] = FTransformID;
        SBUtils.releaseString(IDs);
        FTransformID = IDs[0];
        String[] Names = new String[1];
        system.fpc_initialize_array_unicodestring(Names, 0);
        Names[0] = FTransformName;
        SBUtils.releaseString(Names);
        FTransformName = Names[0];
        super.Destroy();
    }

    @Override
	public void loadFromStream(TElStream Stream) {
        if (Stream != null) {
            // length field; its value is not used
            readUInt32(Stream);
            FTransformType = readUInt32(Stream);
            FTransformID = readUnicodeString(Stream);
            FTransformName = readUnicodeString(Stream);
            // The objects returned by readVersion are copied into the existing fields rather than
            // stored, and the order matches the one saveToStream writes.
            readVersion(Stream).fpcDeepCopy(FReaderVersion);
            readVersion(Stream).fpcDeepCopy(FUpdaterVersion);
            readVersion(Stream).fpcDeepCopy(FWriterVersion);
        } else
            throw new EElOfficeReadError("No Stream Available");
    }

    @Override
	public void saveToStream(TElStream Stream) {
        long pos = 0;
        long LastPos = 0;
        if (Stream != null) {
            // pos marks where the length field starts so it can be patched once the ID is written.
            pos = Stream.getPosition();
            getBytes32(Stream, 0);
            getBytes32(Stream, FTransformType);
            writeUnicodeString(Stream, FTransformID);
            LastPos = Stream.getPosition();
            // go back and fill in the length placeholder
            Stream.setPosition(pos);
            // The length runs from the start of the length field to the end of the ID. It includes
            // its own 4 bytes and the type but not the name or versions, so if the ID takes 20
            // bytes the value is 4 + 4 + 20 = 28.
            getBytes32(Stream, (int) (LastPos - pos));
            // Without this seek the name would be written over the type and ID, just after the
            // patched length.
            Stream.setPosition(LastPos);
            writeUnicodeString(Stream, FTransformName);
            writeVersion(Stream, FReaderVersion);
            writeVersion(Stream, FUpdaterVersion);
            writeVersion(Stream, FWriterVersion);
        } else
            throw new EElOfficeWriteError("No Stream Available");
    }

	public String getTransformID() { return FTransformID; }
	public void setTransformID(String __fpc_newval__ ) { FTransformID = __fpc_newval__; }

	public String getTransformName() { return FTransformName; }
	public void setTransformName(String __fpc_newval__ ) { FTransformName = __fpc_newval__; }

	public int getTransformType() { return FTransformType; }
	public void setTransformType(int __fpc_newval__ ) { FTransformType = __fpc_newval__; }

	/**
	 * The caller gets a new object filled by fpcDeepCopy, never the field itself; the updater and
	 * writer getters work the same way.
	 */
	public TSBOfficeVersion getReaderVersion() { TSBOfficeVersion result = new TSBOfficeVersion();FReaderVersion.fpcDeepCopy(result); return result; }
	/**
	 * fpcDeepCopy fills the existing field from the argument, so the field object is never
	 * replaced; a null argument fails with NullPointerException.
	 */
	public void setReaderVersion(TSBOfficeVersion __fpc_newval__ ) { __fpc_newval__.fpcDeepCopy(FReaderVersion); }

	public TSBOfficeVersion getUpdaterVersion() { TSBOfficeVersion result = new TSBOfficeVersion(); FUpdaterVersion.fpcDeepCopy(result); return result; }
	public void setUpdaterVersion(TSBOfficeVersion __fpc_newval__ ) { __fpc_newval__.fpcDeepCopy(FUpdaterVersion); }

	public TSBOfficeVersion getWriterVersion() { TSBOfficeVersion result = new TSBOfficeVersion(); FWriterVersion.fpcDeepCopy(result); return result; }
	public void setWriterVersion(TSBOfficeVersion __fpc_newval__ ) { __fpc_newval__.fpcDeepCopy(FWriterVersion); }

    public static void fpc_init_typed_consts_helper() {}
}
