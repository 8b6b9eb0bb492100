package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * Receives the output of SBZlib.decompressEx: Size bytes of Buffer and the caller's Param.
 * Returning false stops the decompression of the current input.
 */
public final class TSBZLibOutputFunc extends FpcBaseProcVarType
{
    public TSBZLibOutputFunc(Object _methodObject, String _methodName, Class[] _argTypes)
    {
        super(_methodObject, _methodName, _argTypes);
    }

    public boolean invoke(byte[] Buffer, int Size, TObject Param)
    {
        return (Boolean) invokeObjectFunc(new Object[] {Buffer, Size, Param});
    }
}
