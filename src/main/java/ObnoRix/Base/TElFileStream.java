/*
 * Wraps a RandomAccessFile as a TElStream and turns every IOException into an EObnoRixError that
 * keeps the cause. Position and length map directly to the file pointer and the file length, and
 * Destroy closes the file before the base class's Destroy runs.
 */
package ObnoRix.Base;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A stream over a file. mode is that of RandomAccessFile: "r" opens for reading, "rw" for reading
 * and writing (creating the file if it does not exist); create also empties an existing file.
 */
public class TElFileStream extends TElStream
{
	private final RandomAccessFile FFile;

	public TElFileStream(String fileName, String mode, boolean create)
	{
		try
		{
			FFile = new RandomAccessFile(fileName, mode);
			// Truncation happens after opening, so create needs a writable mode; setLength on a
			// file opened "r" throws and is reported as "Cannot open file".
			if (create)
				FFile.setLength(0);
		}
		catch (IOException e)
		{
			throw new EObnoRixError("Cannot open file " + fileName, e);
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int count)
	{
		try
		{
			// A zero count skips the call, and the -1 that RandomAccessFile returns at end of file
			// becomes 0, so callers get 0 in both cases.
			int result = count == 0 ? 0 : FFile.read(buffer, offset, count);
			return result < 0 ? 0 : result;
		}
		catch (IOException e)
		{
			throw new EObnoRixError("File read error", e);
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int count)
	{
		try
		{
			FFile.write(buffer, offset, count);
		}
		catch (IOException e)
		{
			throw new EObnoRixError("File write error", e);
		}
	}

	@Override
	public long getPosition()
	{
		try
		{
			return FFile.getFilePointer();
		}
		catch (IOException e)
		{
			throw new EObnoRixError("File error", e);
		}
	}

	@Override
	public void setPosition(long position)
	{
		try
		{
			// Seeking past the end does not change the length; the file grows only when data is
			// written there.
			FFile.seek(position);
		}
		catch (IOException e)
		{
			throw new EObnoRixError("File seek error", e);
		}
	}

	@Override
	public long getLength()
	{
		try
		{
			return FFile.length();
		}
		catch (IOException e)
		{
			throw new EObnoRixError("File error", e);
		}
	}

	@Override
	public void setLength(long length)
	{
		try
		{
			FFile.setLength(length);
		}
		catch (IOException e)
		{
			throw new EObnoRixError("File write error", e);
		}
	}

	@Override
	public void Destroy()
	{
		try
		{
			// If close throws, super.Destroy is not reached.
			FFile.close();
		}
		catch (IOException e)
		{
			throw new EObnoRixError("File close error", e);
		}
		super.Destroy();
	}
}
