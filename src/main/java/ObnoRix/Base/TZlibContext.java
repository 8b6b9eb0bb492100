package ObnoRix.Base;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * State of one compression or decompression run of SBZlib's *Ex functions.
 */
public final class TZlibContext
{
    Deflater FDeflater;
    Inflater FInflater;
}
