package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A seekable stream of bytes over which the library reads and writes. Length and Size are the same
 * thing; the position may be set past the end, where a write extends the stream.
 */
public abstract class TElStream extends TObject
{
	/** Reads up to count bytes into buffer at offset; returns the number read (0 at the end). */
	public abstract int read(byte[] buffer, int offset, int count);

	/** Writes count bytes of buffer from offset at the position, which moves past them. */
	public abstract void write(byte[] buffer, int offset, int count);

	public abstract long getPosition();

	public abstract void setPosition(long position);

	public abstract long getLength();

	/** Truncates or extends (with zeros) the stream; a position past a new end moves to the end. */
	public abstract void setLength(long length);

	public long getSize()
	{
		return getLength();
	}

	public void setSize(long size)
	{
		setLength(size);
	}
}
