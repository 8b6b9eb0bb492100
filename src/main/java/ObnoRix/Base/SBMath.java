package ObnoRix.Base;

/**
 * Numeric helpers.
 */
public final class SBMath
{
	/**
	 * Value of one hexadecimal digit ('0'..'9', 'a'..'f', 'A'..'F'). Any other character throws.
	 */
	public static int hexToDecDigit(char c)
	{
		int result;
		if (c >= '0' && c <= '9')
			result = c - '0';
		else if (c >= 'a' && c <= 'f')
			result = c - 'a' + 10;
		else if (c >= 'A' && c <= 'F')
			result = c - 'A' + 10;
		else
			throw new IllegalArgumentException("Invalid hexadecimal digit: " + c);
		return result;
	}
}
