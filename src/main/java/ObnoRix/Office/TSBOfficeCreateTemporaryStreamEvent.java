/*
 * Wraps a handler that takes a sender, an expected size and a params object, and returns nothing.
 * invoke packs the three values, in that order, into an array for invokeObjectFunc. The params
 * object goes to the handler by reference, so the handler sees the caller's own instance.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * TSBOfficeCreateTemporaryStreamEvent
 */
public final class TSBOfficeCreateTemporaryStreamEvent extends FpcBaseProcVarType
{

  public interface Callback
  {

    void tsbOfficeCreateTemporaryStreamEventCallback(TObject sender, long expectedSize,
      TElOfficeCreateTemporaryStreamEventParams params);

  }

  public TSBOfficeCreateTemporaryStreamEvent(Object _methodObject, String _methodName,
    Class[] _argTypes)
  {
    super(_methodObject, _methodName, _argTypes);
  }

  public TSBOfficeCreateTemporaryStreamEvent(TMethod _method)
  {
    super(_method);
  }

  public void invoke(TObject Sender, long ExpectedSize,
    final TElOfficeCreateTemporaryStreamEventParams Params)
  {
    final Object[] _arr = new Object[3];

    _arr[0] = Sender;
    // ExpectedSize is boxed to Long here, while the Callback constructor registers the parameter
    // type as long.class.
    _arr[1] = ExpectedSize;
    _arr[2] = Params;
    invokeObjectFunc(_arr);
  }

  public TSBOfficeCreateTemporaryStreamEvent(Callback _callback)
  {
    super(_callback, "tsbOfficeCreateTemporaryStreamEventCallback",
      new Class[]{TObject.class, long.class, TElOfficeCreateTemporaryStreamEventParams.class});
  }

  public TSBOfficeCreateTemporaryStreamEvent()
  {
  }

}
