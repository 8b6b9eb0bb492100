package ObnoRix.XMLSecurity;

/**
 * Properties of a transform. tpC14NCommutative: applying the transform before or after
 * canonicalization gives the same result.
 */
public enum $SBXMLTransform$$InternEnum$1
{
	tpC14NCommutative;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
