package ObnoRix.Base;

/**
 * Byte array constants (OIDs and the like, kept as byte[] constants in SBConstants...).
 */
public class TByteArrayConst
{
	/**
	 * Returns a copy of the constant, so the caller may change the result without changing the
	 * constant.
	 */
	public static byte[] assign(byte[] value)
	{
		byte[] result = value == null ? new byte[0] : value.clone();
		return result;
	}
}
