package ObnoRix.XML;

/**
 * Layouts of the W3C date-time profile that SBXMLUtils writes: the year alone, date and time to
 * the second, and date and time with a fraction of a second.
 */
public enum TSBXMLDateTimeFormat
{
	xdfYear,
	xdfDateTimeWithSeconds,
	xdfDateTimeWithSecondFraction;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
