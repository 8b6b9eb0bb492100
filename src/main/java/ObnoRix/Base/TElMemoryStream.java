package ObnoRix.Base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A stream held in a growable byte buffer. Created over an InputStream it starts with all of its
 * content; given an OutputStream as well, the final content is written to that stream when the
 * memory stream is freed (so a document opened over an input and an output stream is saved to the
 * output stream when it is closed).
 */
public class TElMemoryStream extends TElStream
{
	private byte[] FData = new byte[0];
	private int FSize;
	private int FPosition;
	private OutputStream FOutput;

	public TElMemoryStream()
	{
	}

	public TElMemoryStream(InputStream input)
	{
		try
		{
			FData = input.readAllBytes();
		}
		catch (IOException e)
		{
			throw new EObnoRixError("Failed to read the input stream", e);
		}
		FSize = FData.length;
	}

	public TElMemoryStream(InputStream input, OutputStream output)
	{
		this(input);
		FOutput = output;
	}

	@Override
	public int read(byte[] buffer, int offset, int count)
	{
		int result = Math.max(0, Math.min(count, FSize - FPosition));
		if (result > 0)
			System.arraycopy(FData, FPosition, buffer, offset, result);
		FPosition += result;
		return result;
	}

	@Override
	public void write(byte[] buffer, int offset, int count)
	{
		if (FPosition + count > FSize)
			setLength(FPosition + count);
		System.arraycopy(buffer, offset, FData, FPosition, count);
		FPosition += count;
	}

	@Override
	public long getPosition()
	{
		return FPosition;
	}

	@Override
	public void setPosition(long position)
	{
		FPosition = (int) position;
	}

	@Override
	public long getLength()
	{
		return FSize;
	}

	@Override
	public void setLength(long length)
	{
		int n = (int) length;
		if (n > FData.length)
			FData = Arrays.copyOf(FData, Math.max(n, FData.length * 2));
		else if (n < FSize)
			Arrays.fill(FData, n, FSize, (byte) 0);
		FSize = n;
		FPosition = Math.min(FPosition, n);
	}

	@Override
	public void Destroy()
	{
		if (FOutput != null)
		{
			try
			{
				FOutput.write(FData, 0, FSize);
				FOutput.flush();
			}
			catch (IOException e)
			{
				throw new EObnoRixError("Failed to write the output stream", e);
			}
			FOutput = null;
		}
		super.Destroy();
	}
}
