package ObnoRix.Base;

/**
 * Stream helpers.
 */
public class SBStreams
{
	/**
	 * Copies count bytes of source, starting at offset, to dest at its position (fewer if source
	 * ends first). dest's position moves past the copied bytes. With restorePosition source's
	 * position goes back to where it was; otherwise it is left after the copied bytes.
	 */
	public static void copyStream(TElStream source, TElStream dest, long offset, long count, boolean restorePosition)
	{
		long oldPosition = source.getPosition();
		byte[] buf = new byte[65536];
		source.setPosition(offset);
		while (count > 0)
		{
			int n = source.read(buf, 0, (int) Math.min(buf.length, count));
			if (n <= 0)
				break;
			dest.write(buf, 0, n);
			count -= n;
		}
		if (restorePosition)
			source.setPosition(oldPosition);
	}
}
