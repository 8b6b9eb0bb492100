package ObnoRix.Base;

/**
 * Origin of a stream seek.
 */
public enum TSBSeekOrigin
{
	soFromBeginning,
	soFromCurrent,
	soFromEnd;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
