package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;

/**
 * Little-endian helpers and record signatures of the ZIP format.
 */
public final class SBZipUtils
{
    /** "PK\3\4", the first four bytes of every ZIP archive that starts with an entry. */
    public static final int ZIP_SIGNATURE_LOCAL_FILE_HEADER = 0x04034B50;
    static final int ZIP_SIGNATURE_CENTRAL_FILE_HEADER = 0x02014B50;
    static final int ZIP_SIGNATURE_END_OF_CENTRAL_DIRECTORY = 0x06054B50;

    private SBZipUtils()
    {
    }

    /**
     * Reads four bytes at Offset as a little-endian 32-bit value.
     */
    public static int bufferToUINT32(byte[] Buffer, int Offset)
    {
        int result;
        result = SBUtils.getDWordLEFromByteArray(Buffer, Offset);
        return result;
    }

    /**
     * Writes Value as four little-endian bytes at Offset of Buffer[0].
     */
    public static void uint32ToBuffer(byte[][] Buffer, int Offset, int Value)
    {
        SBUtils.placeIntToByteArray(Buffer, Offset, Value);
    }
}
