package ObnoRix.ZIP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Told by TElZipWriter when an entry's data has been compressed and written.
 */
public final class TSBZipCompressionFinishedEvent extends FpcBaseProcVarType
{
    public TSBZipCompressionFinishedEvent(Object _methodObject, String _methodName, Class[] _argTypes)
    {
        super(_methodObject, _methodName, _argTypes);
    }

    public void invoke(TObject Sender, TElZipArchiveDirectoryEntry Entry)
    {
        invokeObjectFunc(new Object[] {Sender, Entry});
    }
}
