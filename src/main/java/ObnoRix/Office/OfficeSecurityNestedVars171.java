/*
 * Record that groups a zlib context with a hash function, byte counters, an output buffer and
 * size, a manifest file entry, a destination stream and an encryption handler reference. Most
 * values appear as hidden-prefixed and plain pairs.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.FpcBaseRecordType;

final class OfficeSecurityNestedVars171 extends FpcBaseRecordType
{
    /**
     * This is the only field created along with the record; every other field starts as null or
     * zero.
     */
    public TZlibContext ZlibCtx = new TZlibContext();
    public TElHashFunction hiddenHashFunc;
    public long hiddenBytesLeft;
    public long BytesLeft;
    public long hiddenBytesToHashLeft;
    public long BytesToHashLeft;
    public int hiddenOutSize;
    public int OutSize;
    public byte[] hiddenOutBuffer;
    public byte[] OutBuffer;
    public TElOpenOfficeXMLManifestFileEntry FileEntry;
    public TElHashFunction HashFunc;
    public TElStream Dest;
    public TElOpenOfficeEncryptionHandler $self;

    public OfficeSecurityNestedVars171()
    {
    }
}
