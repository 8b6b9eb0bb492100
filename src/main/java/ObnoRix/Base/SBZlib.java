package ObnoRix.Base;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Chunked deflate and inflate on a TZlibContext. Compression writes raw deflate data (no zlib
 * header), as OpenDocument stores encrypted entries; decompression reads raw data or, when
 * asked, zlib-wrapped data.
 */
public final class SBZlib
{
    private SBZlib()
    {
    }

    /** Starts raw deflate compression at Level (0..9). */
    public static void initializeCompressionEx(TZlibContext Context, int Level)
    {
        Context.FDeflater = new Deflater(Level, true);
    }

    /**
     * Compresses Size bytes of Input. All their output is flushed to OutBuffer[0] (grown when
     * needed); OutSize[0] gets its length. The output of one call stays close to its input.
     */
    public static void compressEx(TZlibContext Context, byte[] Input, int Size, byte[][] OutBuffer, int[] OutSize)
    {
        Context.FDeflater.setInput(Input, 0, Size);
        OutSize[0] = drain(Context.FDeflater, OutBuffer, Deflater.SYNC_FLUSH);
    }

    /** Ends the compressed data; its last bytes go to OutBuffer[0] as in compressEx. */
    public static void finalizeCompressionEx(TZlibContext Context, byte[][] OutBuffer, int[] OutSize)
    {
        try
        {
            Context.FDeflater.finish();
            OutSize[0] = drain(Context.FDeflater, OutBuffer, Deflater.NO_FLUSH);
        }
        finally
        {
            Context.FDeflater.end();
            Context.FDeflater = null;
        }
    }

    /** Starts decompression of raw deflate data, or of zlib-wrapped data when ZlibHeader is set. */
    public static void initializeDecompressionEx(TZlibContext Context, boolean ZlibHeader)
    {
        Context.FInflater = new Inflater(!ZlibHeader);
    }

    /**
     * Decompresses Size bytes of Input, the next piece of the compressed data, handing every
     * piece of output to OutputFunc with Param.
     */
    public static void decompressEx(TZlibContext Context, byte[] Input, int Size, TSBZLibOutputFunc OutputFunc, TElStream Param)
    {
        byte[] buf;
        int k;
        Context.FInflater.setInput(Input, 0, Size);
        buf = new byte[65536];
        try
        {
            while (!Context.FInflater.finished())
            {
                k = Context.FInflater.inflate(buf);
                if (k == 0)
                {
                    if (Context.FInflater.needsDictionary())
                        throw new EObnoRixError("Invalid compressed data (preset dictionary)");
                    if (Context.FInflater.needsInput())
                        break;
                }
                else if (!OutputFunc.invoke(buf, k, Param))
                    break;
            }
        }
        catch (DataFormatException e)
        {
            throw new EObnoRixError("Invalid compressed data");
        }
    }

    public static void finalizeDecompressionEx(TZlibContext Context)
    {
        Context.FInflater.end();
        Context.FInflater = null;
    }

    /** Takes all pending output of the deflater into Buffer[0]; returns its length. */
    static int drain(Deflater Deflater, byte[][] Buffer, int Flush)
    {
        int result;
        byte[] out;
        out = Buffer[0] == null ? new byte[0] : Buffer[0];
        result = 0;
        while (true)
        {
            if (result == out.length)
                out = Arrays.copyOf(out, out.length * 2 + 1024);
            result += Deflater.deflate(out, result, out.length - result, Flush);
            // Output stops short of the free space only when nothing is pending.
            if (result < out.length && (Flush != Deflater.NO_FLUSH || Deflater.finished()))
                break;
        }
        Buffer[0] = out;
        return result;
    }
}
