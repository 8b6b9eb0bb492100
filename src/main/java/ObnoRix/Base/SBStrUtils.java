package ObnoRix.Base;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * String helpers. Positions are 1-based, as in the Pascal code the callers come from:
 * stringSubstring(s, 1, 2) gives the first two characters, stringIndexOf returns 1 for a match at
 * the start and 0 for none. Paths use "/" as their separator; "\" is accepted on input.
 */
public final class SBStrUtils
{
	public static final String EmptyString = "";

	/**
	 * Formats a Pascal-style pattern: %d (integer), %s (text), %g (general float, 15 significant
	 * digits) take their arguments in order; %% is a literal "%".
	 */
	public static String format(String Pattern, Object[] Args)
	{
		StringBuilder result = new StringBuilder();
		int argIndex = 0;
		int len = (Pattern == null) ? 0 : Pattern.length();
		for (int i = 0; i < len; i++)
		{
			char c = Pattern.charAt(i);
			if (c != '%')
			{
				result.append(c);
				continue;
			}
			if (++i >= len)
				throw new IllegalArgumentException("Invalid format string: " + Pattern);
			char spec = Character.toLowerCase(Pattern.charAt(i));
			if (spec == '%')
			{
				result.append('%');
				continue;
			}
			if (Args == null || argIndex >= Args.length)
				throw new IllegalArgumentException("Missing argument for format string: " + Pattern);
			Object arg = Args[argIndex++];
			switch (spec)
			{
				case 'd':
					result.append(((Number) arg).longValue());
					break;
				case 's':
					result.append(arg == null ? "" : arg.toString());
					break;
				case 'g':
					result.append(formatGeneral(((Number) arg).doubleValue()));
					break;
				default:
					throw new IllegalArgumentException("Invalid format string: " + Pattern);
			}
		}
		return result.toString();
	}

	/** Fixed notation for exponents -5..14, else "1.5E20" style; trailing zeros dropped. */
	static String formatGeneral(double Value)
	{
		String result;
		if (Double.isNaN(Value) || Double.isInfinite(Value))
			return Double.toString(Value);
		if (Value == 0)
			return "0";
		BigDecimal bd = new BigDecimal(Value).round(new MathContext(15)).stripTrailingZeros();
		int exp = bd.precision() - bd.scale() - 1;
		if (exp >= -5 && exp < 15)
			result = bd.toPlainString();
		else
		{
			String digits = bd.unscaledValue().abs().toString();
			result = (bd.signum() < 0 ? "-" : "") + digits.charAt(0)
				+ (digits.length() > 1 ? "." + digits.substring(1) : "") + "E" + exp;
		}
		return result;
	}

	public static String intToStr(long Value)
	{
		return Long.toString(Value);
	}

	public static String lowerCase(String S)
	{
		return (S == null) ? "" : S.toLowerCase(Locale.ROOT);
	}

	public static String stringToLower(String S)
	{
		return lowerCase(S);
	}

	public static String stringTrim(String S)
	{
		return (S == null) ? "" : S.trim();
	}

	/** Joins two "/" paths with exactly one separator; an empty side gives the other one. */
	public static String pathConcatenate(String Path1, String Path2)
	{
		String result;
		String a = pathNormalizeSlashes(Path1);
		String b = pathNormalizeSlashes(Path2);
		if (a.isEmpty())
			result = b;
		else if (b.isEmpty())
			result = a;
		else
		{
			if (a.endsWith("/"))
				a = a.substring(0, a.length() - 1);
			if (b.startsWith("/"))
				b = b.substring(1);
			result = a + "/" + b;
		}
		return result;
	}

	/** The path without its last component: "word/document.xml" gives "word", "a.xml" gives "". */
	public static String pathCutLastComponent(String Path)
	{
		String p = stripTrailingSeparator(pathNormalizeSlashes(Path));
		int pos = p.lastIndexOf('/');
		return (pos < 0) ? "" : p.substring(0, pos);
	}

	/** The last component of a path: "word/document.xml" and "word/document.xml/" give "document.xml". */
	public static String pathLastComponent(String Path)
	{
		String p = stripTrailingSeparator(pathNormalizeSlashes(Path));
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** Turns every "\" into "/". */
	public static String pathNormalizeSlashes(String Path)
	{
		return (Path == null) ? "" : Path.replace('\\', '/');
	}

	/** The form of a path stored in ZIP archives and OpenDocument manifests: "/" separators. */
	public static String zipPathReverseSlashes(String Path)
	{
		return pathNormalizeSlashes(Path);
	}

	static String stripTrailingSeparator(String Path)
	{
		return (Path.length() > 1 && Path.endsWith("/")) ? Path.substring(0, Path.length() - 1) : Path;
	}

	/** Replaces every occurrence of OldPattern (case-sensitive). */
	public static String replaceStr(String S, String OldPattern, String NewPattern)
	{
		if (S == null)
			return "";
		if (OldPattern == null || OldPattern.isEmpty())
			return S;
		return S.replace(OldPattern, (NewPattern == null) ? "" : NewPattern);
	}

	/** 1-based position of the first occurrence of SubStr in S, or 0. */
	public static int stringIndexOf(String S, String SubStr)
	{
		if (S == null || SubStr == null)
			return 0;
		return S.indexOf(SubStr) + 1;
	}

	/** Deletes Count characters starting at 1-based Index; out-of-range parts are ignored. */
	public static String stringRemove(String S, int Index, int Count)
	{
		if (S == null)
			return "";
		if (Index < 1 || Index > S.length() || Count <= 0)
			return S;
		int end = (int) Math.min((long) Index - 1 + Count, S.length());
		return S.substring(0, Index - 1) + S.substring(end);
	}

	public static boolean stringStartsWith(String S, String SubStr)
	{
		return (S == null ? "" : S).startsWith(SubStr == null ? "" : SubStr);
	}

	/** The characters from 1-based Index to the end. */
	public static String stringSubstring(String S, int Index)
	{
		return stringSubstring(S, Index, Integer.MAX_VALUE);
	}

	/** Count characters from 1-based Index, clipped to the string like Pascal's Copy. */
	public static String stringSubstring(String S, int Index, int Count)
	{
		if (S == null)
			return "";
		if (Index < 1)
			Index = 1;
		if (Index > S.length() || Count <= 0)
			return "";
		int end = (int) Math.min((long) Index - 1 + Count, S.length());
		return S.substring(Index - 1, end);
	}

	/** Decimal, "$hex" or "0xhex" with an optional sign; anything else throws NumberFormatException. */
	public static int strToInt(String S)
	{
		String s = (S == null) ? "" : S;
		boolean negative = false;
		int pos = 0;
		if (s.startsWith("-") || s.startsWith("+"))
		{
			negative = s.charAt(0) == '-';
			pos = 1;
		}
		long value;
		if (s.startsWith("$", pos) || s.startsWith("0x", pos) || s.startsWith("0X", pos))
		{
			String digits = s.substring(pos + (s.charAt(pos) == '$' ? 1 : 2));
			if (digits.isEmpty() || digits.length() > 8 || digits.charAt(0) == '+' || digits.charAt(0) == '-')
				throw new NumberFormatException("Invalid integer value: " + S);
			// Eight hex digits cover the whole 32-bit range; $FFFFFFFF is -1.
			value = (int) Long.parseLong(digits, 16);
		}
		else
		{
			String digits = s.substring(pos);
			if (digits.isEmpty() || digits.charAt(0) == '+' || digits.charAt(0) == '-')
				throw new NumberFormatException("Invalid integer value: " + S);
			value = Long.parseLong(digits);
		}
		if (negative)
			value = -value;
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new NumberFormatException("Integer value out of range: " + S);
		return (int) value;
	}

	public static int strToIntDef(String S, int Default)
	{
		int result;
		try
		{
			result = strToInt(S);
		}
		catch (NumberFormatException e)
		{
			result = Default;
		}
		return result;
	}

	public static byte[] strToUTF8(String S)
	{
		return SBUtils.getBytesUTF8Str(S);
	}

	public static String utf8ToStr(byte[] Bytes)
	{
		return (Bytes == null) ? "" : new String(Bytes, StandardCharsets.UTF_8);
	}
}
