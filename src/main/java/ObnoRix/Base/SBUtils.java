package ObnoRix.Base;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import org.freepascal.rtl.TObject;

/**
 * General helpers: licence state, byte order, byte array and string conversions, GUIDs, dates
 * and files. "var" parameters are one-element arrays whose slot is replaced.
 */
public final class SBUtils
{
	/** Library version 1.0.0, packed as major << 16 | minor << 8 | release. */
	static final long LIBRARY_VERSION = (1L << 16) | (0L << 8) | 0L;

	/**
	 * Licence types granted by a valid licence key. No key is accepted, so the set stays empty
	 * and every gated call ends in EElLicenseError.
	 */
	static final EnumSet<TSBLicenseType> GrantedLicenses = EnumSet.noneOf(TSBLicenseType.class);

	/** Milliseconds from 1601-01-01 (FILETIME epoch) to 1970-01-01. */
	static final long FILETIME_EPOCH_OFFSET_MS = 11644473600000L;
	/** Milliseconds from 1899-12-30 (OLE date 0) to 1970-01-01. */
	static final long OADATE_EPOCH_OFFSET_MS = 2209161600000L;
	static final long MS_PER_DAY = 86400000L;

	static final byte[] EMPTY_BYTES = new byte[0];

	// ---- licence

	/**
	 * Checks the licence key. The library accepts no key (none exists), so this grants nothing;
	 * callers then test getLicense() and refuse the gated operation.
	 */
	public static void checkLicenseKey()
	{
		// Nothing to verify: no licence key can be set, and an unset key grants no licence type.
	}

	/** A copy of the granted licence types; changing it grants nothing. */
	public static EnumSet<TSBLicenseType> getLicense()
	{
		EnumSet<TSBLicenseType> result = EnumSet.copyOf(GrantedLicenses);
		return result;
	}

	public static long getVersion()
	{
		return LIBRARY_VERSION;
	}

	/** Licensee user name from the licence key; empty, as no key is accepted. */
	public static String getUserName()
	{
		return "";
	}

	/** Licensee company name from the licence key; empty, as no key is accepted. */
	public static String getCompanyName()
	{
		return "";
	}

	// ---- objects and arrays

	/** Frees Ref[0] when it is a TObject and clears the slot. */
	public static void freeAndNil(Object[] Ref)
	{
		Object obj = Ref[0];
		Ref[0] = null;
		if (obj instanceof TObject)
			((TObject) obj).Free();
	}

	public static byte[] emptyArray()
	{
		return EMPTY_BYTES;
	}

	public static byte[] emptyByteArray()
	{
		return EMPTY_BYTES;
	}

	public static byte[] cloneArray(byte[] Source)
	{
		return (Source == null) ? EMPTY_BYTES : Source.clone();
	}

	/** Copy of an integer array; the flag of the original overload does not change the copy. */
	public static int[] cloneArray(int[] Source, boolean Unused)
	{
		return (Source == null) ? new int[0] : Source.clone();
	}

	public static byte[] sbConcatArrays(byte[] A, byte[] B)
	{
		byte[] a = (A == null) ? EMPTY_BYTES : A;
		byte[] b = (B == null) ? EMPTY_BYTES : B;
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** The ObnoRix byte array for a Java byte array: the same bytes. */
	public static byte[] jByteArrayToByteArray(byte[] Source)
	{
		return (Source == null) ? EMPTY_BYTES : Source;
	}

	public static void releaseArray(byte[][] Arr)
	{
		Arr[0] = EMPTY_BYTES;
	}

	/** Empties the slot; with Wipe the old contents are zeroed first (key material). */
	public static void releaseArray(byte[][] Arr, boolean Wipe)
	{
		if (Wipe && Arr[0] != null)
			Arrays.fill(Arr[0], (byte) 0);
		Arr[0] = EMPTY_BYTES;
	}

	/** Empties the slot; a nonzero Wipe zeroes the old contents first. */
	public static void releaseArray(int[][] Arr, int Wipe)
	{
		if (Wipe != 0 && Arr[0] != null)
			Arrays.fill(Arr[0], 0);
		Arr[0] = new int[0];
	}

	public static void releaseArray(boolean[][] Arr)
	{
		Arr[0] = new boolean[0];
	}

	public static void releaseArray(String[][] Arr)
	{
		Arr[0] = new String[0];
	}

	public static void releaseString(String[] S)
	{
		S[0] = "";
	}

	/** Java strings cannot be wiped; the slot is emptied either way. */
	public static void releaseString(String[] S, boolean Wipe)
	{
		S[0] = "";
	}

	public static boolean compareMem(byte[] A, byte[] B)
	{
		return Arrays.equals((A == null) ? EMPTY_BYTES : A, (B == null) ? EMPTY_BYTES : B);
	}

	/** True when Count bytes at the two offsets are equal; false when either range is out of bounds. */
	public static boolean compareMem(byte[] A, int OffsetA, byte[] B, int OffsetB, int Count)
	{
		byte[] a = (A == null) ? EMPTY_BYTES : A;
		byte[] b = (B == null) ? EMPTY_BYTES : B;
		if (Count < 0 || OffsetA < 0 || OffsetB < 0 || OffsetA + Count > a.length || OffsetB + Count > b.length)
			return false;
		return Arrays.equals(a, OffsetA, OffsetA + Count, b, OffsetB, OffsetB + Count);
	}

	/** Fills Count bytes of Dest from Offset with Value. */
	public static void fillChar(byte[] Dest, int Count, byte Value, int Offset)
	{
		if (Count > 0)
			Arrays.fill(Dest, Offset, Offset + Count, Value);
	}

	/** Copies Count bytes. */
	public static void sbMove(byte[] Source, int SourceOffset, byte[] Dest, int DestOffset, int Count)
	{
		if (Count > 0)
			System.arraycopy(Source, SourceOffset, Dest, DestOffset, Count);
	}

	/**
	 * Copies Count bytes into an integer array laid out little-endian in memory; DestIndex is an
	 * element index.
	 */
	public static void sbMove(byte[] Source, int SourceOffset, int[] Dest, int DestIndex, int Count)
	{
		for (int i = 0; i < Count; i++)
		{
			int e = DestIndex + (i >> 2);
			int shift = (i & 3) << 3;
			Dest[e] = (Dest[e] & ~(0xFF << shift)) | ((Source[SourceOffset + i] & 0xFF) << shift);
		}
	}

	/** Copies Count bytes of an integer array (little-endian in memory) from element SourceIndex. */
	public static void sbMove(int[] Source, int SourceIndex, byte[] Dest, int DestOffset, int Count)
	{
		for (int i = 0; i < Count; i++)
			Dest[DestOffset + i] = (byte) (Source[SourceIndex + (i >> 2)] >>> ((i & 3) << 3));
	}

	/** Copies Count bytes between integer arrays; the ranges may overlap. */
	public static void sbMove(int[] Source, int SourceIndex, int[] Dest, int DestIndex, int Count)
	{
		if (Count <= 0)
			return;
		if ((Count & 3) == 0)
			System.arraycopy(Source, SourceIndex, Dest, DestIndex, Count >> 2);
		else
		{
			byte[] tmp = new byte[Count];
			sbMove(Source, SourceIndex, tmp, 0, Count);
			sbMove(tmp, 0, Dest, DestIndex, Count);
		}
	}

	public static int min(int A, long B)
	{
		return (int) Math.min(A, B);
	}

	public static long min(long A, long B)
	{
		return Math.min(A, B);
	}

	// ---- byte order

	public static int getWordLEFromByteArray(byte[] Buffer, int Offset)
	{
		return (Buffer[Offset] & 0xFF) | ((Buffer[Offset + 1] & 0xFF) << 8);
	}

	public static int getDWordLEFromByteArray(byte[] Buffer, int Offset)
	{
		return (Buffer[Offset] & 0xFF) | ((Buffer[Offset + 1] & 0xFF) << 8)
			| ((Buffer[Offset + 2] & 0xFF) << 16) | ((Buffer[Offset + 3] & 0xFF) << 24);
	}

	public static long getInt64LEFromByteArray(byte[] Buffer, int Offset)
	{
		return (getDWordLEFromByteArray(Buffer, Offset) & 0xFFFFFFFFL)
			| ((long) getDWordLEFromByteArray(Buffer, Offset + 4) << 32);
	}

	public static void getByteArrayFromWordLE(short Value, byte[] Dest, int Offset)
	{
		Dest[Offset] = (byte) Value;
		Dest[Offset + 1] = (byte) (Value >>> 8);
	}

	public static void getByteArrayFromDWordLE(int Value, byte[] Dest, int Offset)
	{
		Dest[Offset] = (byte) Value;
		Dest[Offset + 1] = (byte) (Value >>> 8);
		Dest[Offset + 2] = (byte) (Value >>> 16);
		Dest[Offset + 3] = (byte) (Value >>> 24);
	}

	public static void getByteArrayFromDWordBE(int Value, byte[] Dest, int Offset)
	{
		Dest[Offset] = (byte) (Value >>> 24);
		Dest[Offset + 1] = (byte) (Value >>> 16);
		Dest[Offset + 2] = (byte) (Value >>> 8);
		Dest[Offset + 3] = (byte) Value;
	}

	public static void getByteArrayFromInt64LE(long Value, byte[] Dest, int Offset)
	{
		getByteArrayFromDWordLE((int) Value, Dest, Offset);
		getByteArrayFromDWordLE((int) (Value >>> 32), Dest, Offset + 4);
	}

	/** Writes Value little-endian at Offset of Buffer[0]. */
	public static void placeIntToByteArray(byte[][] Buffer, int Offset, int Value)
	{
		getByteArrayFromDWordLE(Value, Buffer[0], Offset);
	}

	// ---- strings and bytes

	/** UTF-16LE code units of S, two bytes per char. */
	public static byte[] getBytesUTF16LEStr(String S)
	{
		int len = (S == null) ? 0 : S.length();
		byte[] result = new byte[len << 1];
		strCopyTo(S, 1, result, 0, len);
		return result;
	}

	/** Decodes Count bytes of UTF-16LE code units starting at Offset. */
	public static String getStringUTF16LE(byte[] Buffer, int Offset, int Count)
	{
		char[] chars = new char[Count >> 1];
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) getWordLEFromByteArray(Buffer, Offset + (i << 1));
		return new String(chars);
	}

	public static byte[] getBytesUTF8Str(String S)
	{
		return (S == null) ? EMPTY_BYTES : S.getBytes(StandardCharsets.UTF_8);
	}

	public static String getStringUTF8(byte[] Buffer, int Offset, int Count)
	{
		return new String(Buffer, Offset, Count, StandardCharsets.UTF_8);
	}

	/**
	 * Writes Count chars of S, from 1-based Index, as UTF-16LE into Dest at byte offset
	 * DestOffset.
	 */
	public static void strCopyTo(String S, int Index, byte[] Dest, int DestOffset, int Count)
	{
		for (int i = 0; i < Count; i++)
			getByteArrayFromWordLE((short) S.charAt(Index - 1 + i), Dest, DestOffset + (i << 1));
	}

	/** One byte per char (the low eight bits), as for octet strings held in a String. */
	public static byte[] bytesOfString(String S)
	{
		int len = (S == null) ? 0 : S.length();
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = (byte) S.charAt(i);
		return result;
	}

	/** One char (0..255) per byte. */
	public static String stringOfBytes(byte[] Bytes)
	{
		return (Bytes == null) ? "" : new String(Bytes, StandardCharsets.ISO_8859_1);
	}

	/** Uppercase hexadecimal digits, two per byte. */
	public static String binaryToString(byte[] Buffer)
	{
		return (Buffer == null) ? "" : HexFormat.of().withUpperCase().formatHex(Buffer);
	}

	/** Uppercase hexadecimal of Value (as unsigned 32 bits), zero-padded to at least Digits. */
	public static String intToHex(int Value, int Digits)
	{
		String result = Integer.toHexString(Value).toUpperCase(Locale.ROOT);
		while (result.length() < Digits)
			result = "0" + result;
		return result;
	}

	/** Ordinal, case-sensitive comparison: negative, 0 or positive. */
	public static int compareStr(String S1, String S2)
	{
		return ((S1 == null) ? "" : S1).compareTo((S2 == null) ? "" : S2);
	}

	// ---- GUIDs

	/**
	 * The 16 bytes of a GUID in the Microsoft layout: Data1 (4 bytes), Data2 and Data3 (2 bytes
	 * each) little-endian, then Data4 (8 bytes) as is. Null gives the all-zero GUID.
	 */
	public static byte[] guidToByteArray(UUID Guid)
	{
		byte[] result = new byte[16];
		if (Guid != null)
		{
			long msb = Guid.getMostSignificantBits();
			long lsb = Guid.getLeastSignificantBits();
			getByteArrayFromDWordLE((int) (msb >>> 32), result, 0);
			getByteArrayFromWordLE((short) (msb >>> 16), result, 4);
			getByteArrayFromWordLE((short) msb, result, 6);
			for (int i = 0; i < 8; i++)
				result[8 + i] = (byte) (lsb >>> (56 - (i << 3)));
		}
		return result;
	}

	/** Reads the first 16 bytes of Buffer in the layout of guidToByteArray. */
	public static UUID bytesToGUID(byte[] Buffer)
	{
		long msb = ((getDWordLEFromByteArray(Buffer, 0) & 0xFFFFFFFFL) << 32)
			| ((long) getWordLEFromByteArray(Buffer, 4) << 16) | getWordLEFromByteArray(Buffer, 6);
		long lsb = 0;
		for (int i = 0; i < 8; i++)
			lsb = (lsb << 8) | (Buffer[8 + i] & 0xFF);
		return new UUID(msb, lsb);
	}

	// ---- dates

	public static Date utcNow()
	{
		return new Date();
	}

	/** The zero date value: OLE date 0, 1899-12-30 00:00 UTC. */
	public static Date emptyDateTime()
	{
		return new Date(-OADATE_EPOCH_OFFSET_MS);
	}

	public static boolean dateTimeEquals(Date A, Date B)
	{
		if (A == null || B == null)
			return A == B;
		return A.getTime() == B.getTime();
	}

	/**
	 * OLE automation date: days since 1899-12-30 UTC; the fraction is the time of day, counted
	 * forward also for negative dates (-1.25 is 1899-12-29 06:00).
	 */
	public static Date dateTimeFromOADate(double OADate)
	{
		double days = (OADate < 0) ? Math.ceil(OADate) : Math.floor(OADate);
		double fraction = Math.abs(OADate - days);
		long ms = (long) days * MS_PER_DAY + Math.round(fraction * MS_PER_DAY);
		return new Date(ms - OADATE_EPOCH_OFFSET_MS);
	}

	/** FILETIME: 100-nanosecond intervals since 1601-01-01 UTC. */
	public static Date fileTimeToDateTime(long FileTime)
	{
		return new Date(Math.floorDiv(FileTime, 10000L) - FILETIME_EPOCH_OFFSET_MS);
	}

	public static long dateTimeToFileTime(Date Value)
	{
		return (Value.getTime() + FILETIME_EPOCH_OFFSET_MS) * 10000L;
	}

	// ---- files

	/** True for an existing regular file (not a directory). */
	public static boolean fileExists(String FileName)
	{
		return new File(FileName).isFile();
	}

	public static boolean directoryExists(String DirName)
	{
		return new File(DirName).isDirectory();
	}

	/** Deletes the file; a missing file is not an error. */
	public static void deleteFile(String FileName)
	{
		new File(FileName).delete();
	}

	// ---- algorithms

	/** Digest size in bits of an SB_ALGORITHM_DGST_* algorithm, -1 for any other value. */
	public static int getDigestSizeBits(int Algorithm)
	{
		int result;
		switch (Algorithm)
		{
			case SBConstants.SB_ALGORITHM_DGST_MD4:
			case SBConstants.SB_ALGORITHM_DGST_MD5:
				result = 128;
				break;
			case SBConstants.SB_ALGORITHM_DGST_SHA1:
			case SBConstants.SB_ALGORITHM_DGST_RIPEMD160:
				result = 160;
				break;
			case SBConstants.SB_ALGORITHM_DGST_SHA256:
				result = 256;
				break;
			case SBConstants.SB_ALGORITHM_DGST_SHA384:
				result = 384;
				break;
			case SBConstants.SB_ALGORITHM_DGST_SHA512:
				result = 512;
				break;
			default:
				result = -1;
		}
		return result;
	}
}
