package ObnoRix.ZIP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Asked by TElZipWriter for the data of an entry that has no input stream. The handler returns
 * the stream to compress (read from its position to its end), or null to leave the entry out.
 */
public final class TSBZipCompressionStreamNeededEvent extends FpcBaseProcVarType
{
    public TSBZipCompressionStreamNeededEvent(Object _methodObject, String _methodName, Class[] _argTypes)
    {
        super(_methodObject, _methodName, _argTypes);
    }

    public TElStream invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry)
    {
        return (TElStream) invokeObjectFunc(new Object[] {Sender, Entry});
    }
}
