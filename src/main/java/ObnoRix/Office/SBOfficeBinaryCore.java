/*
 * Converts between byte arrays and 32- and 64-bit integers in little-endian order, reverses byte
 * arrays, swaps the two 32-bit halves of a long, and holds named integer constants for flags,
 * record types and header sizes. The readers take an array and an offset and return the value,
 * while the writers take a one-element array holder and store bytes into its first element in
 * place. Every reader and writer checks that the whole field fits from the offset and throws
 * EElOfficeError otherwise, before touching any byte.
 */
package ObnoRix.Office;

import org.freepascal.rtl.system;

public final class SBOfficeBinaryCore
{

    /**
     * Reads four bytes at Offset, lowest byte first; a null Buffer counts as length 0 and fails
     * the size check for any non-negative Offset.
     */
    public static final int bufferToInt32(byte[] Buffer, int Offset)
    {
        int Result = 0;
        if ((Buffer != null ? Buffer.length : 0) >= Offset + 4)
        {
            // Each byte is masked with 0xFF to drop sign extension before shifting; bytes 78 56 34
            // 12 (hex) give 0x12345678, and a top byte of 0x80 or more yields a negative int.
            Result = ((((Buffer[Offset + 1] & 0xFF) << 8) | (Buffer[Offset] & 0xFF)) | ((Buffer[Offset + 2] & 0xFF) << 16)) | ((Buffer[Offset + 3] & 0xFF) << 24);
        }
        else
        {
            throw new EElOfficeError("Output buffer too small");
        }
        return Result;
    }

    public static final long bufferToInt64(byte[] Buffer, int Offset)
    {
        long Result = 0;
        if ((Buffer != null ? Buffer.length : 0) >= Offset + 8)
        {
            // The (long) casts come before each shift because an int shift by 32 or more wraps
            // modulo 32 and would corrupt the upper bytes; the uncast first byte widens without
            // sign extension since & 0xFF leaves it non-negative.
            Result = ((((((((long)(Buffer[Offset + 1] & 0xFF) << 8) | (Buffer[Offset] & 0xFF)) | ((long)(Buffer[Offset + 2] & 0xFF) << 16)) | ((long)(Buffer[Offset + 3] & 0xFF) << 24)) | ((long)(Buffer[Offset + 4] & 0xFF) << 32)) | ((long)(Buffer[Offset + 5] & 0xFF) << 40)) | ((long)(Buffer[Offset + 6] & 0xFF) << 48)) | ((long)(Buffer[Offset + 7] & 0xFF) << 56);
        }
        else
        {
            throw new EElOfficeError("Output buffer too small");
        }
        return Result;
    }

    /**
     * Buffer is an in/out holder: bytes go into Buffer[0], which must already be long enough, and
     * Buffer itself must be non-null because Buffer[0] is read before the check.
     */
    public static final void int32ToBuffer(byte[][] Buffer, int Offset, int Value)
    {
        if (Offset + 4 <= (Buffer[0] != null ? Buffer[0].length : 0))
        {
            // Stores the least significant byte first, so 0x12345678 becomes 78 56 34 12.
            Buffer[0][Offset] = (byte)(Value & 0xFF);
            Buffer[0][Offset + 1] = (byte)((Value >>> 8) & 0xFF);
            Buffer[0][Offset + 2] = (byte)((Value >>> 16) & 0xFF);
            Buffer[0][Offset + 3] = (byte)((Value >>> 24) & 0xFF);
        }
        else
        {
            throw new EElOfficeError("Output buffer too small");
        }
    }

    /**
     * Writes the same bytes as int32ToBuffer; a Java int carries the 32 bits unchanged whether the
     * caller treats them as signed or unsigned.
     */
    public static final void uInt32ToBuffer(byte[][] Buffer, int Offset, int Value)
    {
        if (Offset + 4 <= (Buffer[0] != null ? Buffer[0].length : 0))
        {
            Buffer[0][Offset] = (byte)(Value & 0xFF);
            Buffer[0][Offset + 1] = (byte)((Value >>> 8) & 0xFF);
            Buffer[0][Offset + 2] = (byte)((Value >>> 16) & 0xFF);
            Buffer[0][Offset + 3] = (byte)((Value >>> 24) & 0xFF);
        }
        else
        {
            throw new EElOfficeError("Output buffer too small");
        }
    }

    public static final void int64ToBuffer(byte[][] Buffer, int Offset, long Value)
    {
        if (Offset + 8 <= (Buffer[0] != null ? Buffer[0].length : 0))
        {
            Buffer[0][Offset] = (byte)(Value & 0xFF);
            // Each shifted long is narrowed to int and masked, keeping exactly the eight bits of
            // Value that belong at this position.
            Buffer[0][Offset + 1] = (byte)(((int)(Value >>> 8)) & 0xFF);
            Buffer[0][Offset + 2] = (byte)(((int)(Value >>> 16)) & 0xFF);
            Buffer[0][Offset + 3] = (byte)(((int)(Value >>> 24)) & 0xFF);
            Buffer[0][Offset + 4] = (byte)(((int)(Value >>> 32)) & 0xFF);
            Buffer[0][Offset + 5] = (byte)(((int)(Value >>> 40)) & 0xFF);
            Buffer[0][Offset + 6] = (byte)(((int)(Value >>> 48)) & 0xFF);
            Buffer[0][Offset + 7] = (byte)(((int)(Value >>> 56)) & 0xFF);
        }
        else
        {
            throw new EElOfficeError("Output buffer too small");
        }
    }

    /**
     * Exchanges the high and low 32-bit halves, e.g. 0x0000000100000002 becomes
     * 0x0000000200000001; applying it twice returns the original value.
     */
    public static final long swapTimeEncoding(long Value)
    {
        long Result = 0;
        Result = (((Value & 0xFFFFFFFFL) << 32) | ((Value >>> 32) & 0xFFFFFFFFL));
        return Result;
    }

    /**
     * Returns a new array with Buffer's bytes in reverse order, e.g. 01 02 03 becomes 03 02 01; a
     * null or empty Buffer yields an empty array.
     */
    static final byte[] reverseBuffer(byte[] Buffer)
    {
        byte[] Result = new byte[0];
        int i = 0;
        // i starts at the input length and is decremented before each read, so it walks the source
        // from its last index down to 0 while i_ fills the result upward.
        i = (Buffer != null ? Buffer.length : 0);
        Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[i], false, true);
        for (int i_ = 0, end_ = ((Buffer != null ? Buffer.length : 0)); i_ < end_; i_++)
        {
            i = i - 1;
            Result[i_] = (byte)(Buffer[i] & 0xFF);
        }
        return Result;
    }

    /**
     * Single-bit values (bits 2 through 5) that can be combined with OR and tested with AND.
     */
    public static final int SB_OFFICE_ENCRYPTION_HEADER_FLAG_CRYPTOAPI = 0x0004;

    public static final int SB_OFFICE_ENCRYPTION_HEADER_FLAG_DOC_PROPS = 0x0008;

    public static final int SB_OFFICE_ENCRYPTION_HEADER_FLAG_EXTERNAL = 0x0010;

    public static final int SB_OFFICE_ENCRYPTION_HEADER_FLAG_AES = 0x0020;

    /**
     * Evaluates to 0x24; being a compile-time constant that fits in a byte, it needs no cast.
     */
    public static final byte SB_OFFICE_ENCRYPTION_HEADER_FLAGS_CRYPTOAPI_AES = SB_OFFICE_ENCRYPTION_HEADER_FLAG_CRYPTOAPI | SB_OFFICE_ENCRYPTION_HEADER_FLAG_AES;

    /**
     * Evaluates to 0x2C, i.e. 0x04 | 0x08 | 0x20.
     */
    public static final byte SB_OFFICE_ENCRYPTION_HEADER_FLAGS_CRYPTOAPI_DOCPROPS_AES = ((byte)(SB_OFFICE_ENCRYPTION_HEADER_FLAG_CRYPTOAPI | SB_OFFICE_ENCRYPTION_HEADER_FLAG_DOC_PROPS)) | SB_OFFICE_ENCRYPTION_HEADER_FLAG_AES;

    public static final byte SB_OFFICE_ENCRYPTED_STREAM_DESCRIPTOR_FLAG_STREAM = (byte)0x0001;

    public static final short SB_OFFICE_WORD_DOCUMENT_FIB_BASE_FLAG_ENCRYPTED = (short)0x0100;

    /**
     * As a short this is -32768, so widening it to int sign-extends to 0xFFFF8000; mask with
     * 0xFFFF before comparing against an unsigned 16-bit value.
     */
    public static final short SB_OFFICE_WORD_DOCUMENT_FIB_BASE_FLAG_OBFUSCATED = (short)0x8000;

    public static final short SB_OFFICE_WORD_DOCUMENT_FIB_BASE_FLAG_WHICH_TABLE_STREAM = (short)0x0200;

    public static final byte SB_OFFICE_WORKBOOK_RECORD_INFO_SIZE = 4;

    public static final short SB_OFFICE_WORKBOOK_RECORD_TYPE_BOF = 0x809;

    /**
     * Cast to byte this is -123; compare it with a type read as unsigned only after masking with
     * 0xFF, and the same holds for the other byte-cast types above 0x7F here.
     */
    public static final byte SB_OFFICE_WORKBOOK_RECORD_TYPE_BOUND_SHEET8 = (byte)0x85;

    public static final byte SB_OFFICE_WORKBOOK_RECORD_TYPE_EOF = 0x0a;

    public static final byte SB_OFFICE_WORKBOOK_RECORD_TYPE_EXT_SST = (byte)0xff;

    public static final short SB_OFFICE_WORKBOOK_RECORD_TYPE_FILE_LOCK = 0x0195;

    public static final byte SB_OFFICE_WORKBOOK_RECORD_TYPE_FILE_PASS = 0x2f;

    public static final short SB_OFFICE_WORKBOOK_RECORD_TYPE_INDEX = 0x020b;

    public static final byte SB_OFFICE_WORKBOOK_RECORD_TYPE_INTERFACE_HDR = (byte)0xe1;

    public static final short SB_OFFICE_WORKBOOK_RECORD_TYPE_RRD_HEAD = 0x0138;

    public static final short SB_OFFICE_WORKBOOK_RECORD_TYPE_RRD_INFO = 0x0196;

    public static final short SB_OFFICE_WORKBOOK_RECORD_TYPE_USR_EXCL = 0x0194;

    public static final byte SB_OFFICE_WORKBOOK_RECORD_TYPE_WRITE_ACCESS = 0x5c;

    public static final byte SB_OFFICE_WORKBOOK_RECORD_TYPE_WRITE_PROTECT = (byte)0x86;

    public static final byte SB_OFFICE_WORKBOOK_ENCRYPTION_TYPE_XOR_OBFUSCATION = (byte)0x00;

    public static final byte SB_OFFICE_WORKBOOK_ENCRYPTION_TYPE_RC4 = (byte)0x01;

    public static final byte SB_OFFICE_POWERPOINT_RECORD_HEADER_SIZE = 8;

    public static final byte SB_OFFICE_ART_RECORD_HEADER_SIZE = 8;

    public static final short SB_OFFICE_POWERPOINT_RECORD_TYPE_USER_EDIT_ATOM = (short)0x0ff5;

    public static final short SB_OFFICE_POWERPOINT_RECORD_TYPE_PERSIST_DIRECTORY_ATOM = (short)0x1772;

    /**
     * 0x2f14 is below 0x8000, so it fits in a short without a cast.
     */
    public static final short SB_OFFICE_POWERPOINT_RECORD_TYPE_CRYPT_SESSION10_CONTAINER = 0x2f14;
}
