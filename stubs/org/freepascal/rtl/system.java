package org.freepascal.rtl;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Small replacement of the Pascal runtime for the translated code: the compiler helpers that the
 * translated files call (dynamic arrays, typed constants, Unicode strings, Val, FillChar).
 * Pascal strings have no null: a null String counts as the empty string.
 */
public class system
{
	/** FillChar: sets the first count bytes of dest to value. */
	public static void fillchar(byte[] dest, int count, byte value)
	{
		Arrays.fill(dest, 0, count, value);
	}

	/** Copies count elements from index start of src to the same index of dest; -1, -1 copies the whole array. */
	public static void fpc_copy_shallow_array(Object src, Object dest, int start, int count)
	{
		int from = start < 0 ? 0 : start;
		System.arraycopy(src, from, dest, from, count < 0 ? java.lang.reflect.Array.getLength(src) - from : count);
	}

	/** Assigns a set: dest gets exactly the elements of src. */
	@SuppressWarnings("unchecked")
	public static void fpc_enumset_copy(EnumSet src, EnumSet dest)
	{
		dest.clear();
		dest.addAll(src);
	}

	/** Sets the elements of arr from index start on to empty dynamic arrays. */
	public static void fpc_initialize_array_dynarr(byte[][] arr, int start)
	{
		Arrays.fill(arr, start, arr.length, new byte[0]);
	}

	public static void fpc_initialize_array_dynarr(int[][] arr, int start)
	{
		Arrays.fill(arr, start, arr.length, new int[0]);
	}

	public static void fpc_initialize_array_dynarr(String[][] arr, int start)
	{
		Arrays.fill(arr, start, arr.length, new String[0]);
	}

	/** Sets the elements of arr from index start on to empty strings. */
	public static void fpc_initialize_array_unicodestring(String[] arr, int start)
	{
		Arrays.fill(arr, start, arr.length, "");
	}

	/**
	 * SetLength of a dynamic array: newArr is the array of the new length; when copy is set the
	 * contents of old (null = empty) are copied into it as far as both reach. Elements are copied
	 * by reference (deepCopy is never set by the translated code). Returns newArr.
	 */
	public static Object fpc_setlength_dynarr_generic(Object old, Object newArr, boolean deepCopy, boolean copy)
	{
		if (copy && old != null)
			System.arraycopy(old, 0, newArr, 0, Math.min(java.lang.reflect.Array.getLength(old), java.lang.reflect.Array.getLength(newArr)));
		return newArr;
	}

	/**
	 * Fills count bytes of dest, from index start, from a typed constant stored in s: each char
	 * holds two bytes, high byte first.
	 */
	public static void fpc_tcon_byte_array_from_string(String s, byte[] dest, int start, int count)
	{
		for (int i = 0; i < count && (i >> 1) < s.length(); i++)
			dest[start + i] = (byte) (s.charAt(i >> 1) >> ((i & 1) == 0 ? 8 : 0));
	}

	/**
	 * Fills count longints of dest, from index start, from a typed constant stored in s: each
	 * longint takes two chars, high char first.
	 */
	public static void fpc_tcon_longint_array_from_string(String s, int[] dest, int start, int count)
	{
		for (int i = 0; i < count && 2 * i + 1 < s.length(); i++)
			dest[start + i] = (s.charAt(2 * i) << 16) | s.charAt(2 * i + 1);
	}

	public static String fpc_uchar_to_unicodestr(char c)
	{
		return String.valueOf(c);
	}

	/** Returns 0 when both strings are equal, non-zero otherwise. */
	public static int fpc_unicodestr_compare_equal(String a, String b)
	{
		return str(a).equals(str(b)) ? 0 : 1;
	}

	/** dest[0] := a + b */
	public static void fpc_unicodestr_concat(String[] dest, String a, String b)
	{
		dest[0] = str(a) + str(b);
	}

	/** dest[0] := parts[0] + parts[1] + ... */
	public static void fpc_unicodestr_concat_multi(String[] dest, String[] parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String p : parts)
			sb.append(str(p));
		dest[0] = sb.toString();
	}

	/** s[index] := c, index counted from 1; returns the new string. */
	public static String fpc_unicodestr_setchar(String s, int index, char c)
	{
		char[] chars = s.toCharArray();
		chars[index - 1] = c;
		return new String(chars);
	}

	/** Val(s, result, code) for a real: code[0] is 0 on success, non-zero (and the result 0) when s is no number. */
	public static double fpc_val_real_unicodestr(String s, int[] code)
	{
		try
		{
			double result = Double.parseDouble(str(s));
			code[0] = 0;
			return result;
		}
		catch (NumberFormatException e)
		{
			code[0] = 1;
			return 0;
		}
	}

	private static String str(String s)
	{
		return s == null ? "" : s;
	}
}
