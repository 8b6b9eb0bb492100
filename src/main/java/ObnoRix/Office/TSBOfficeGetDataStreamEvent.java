/*
 * Wraps a handler that takes a sender and a path string and returns a stream. invoke packs both
 * arguments into an array for invokeObjectFunc and passes the handler's result back to its caller
 * as a TElStream.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * TSBOfficeGetDataStreamEvent
 */
public final class TSBOfficeGetDataStreamEvent extends FpcBaseProcVarType
{

  public interface Callback
  {

    TElStream tsbOfficeGetDataStreamEventCallback(TObject sender, String path);

  }

  public TSBOfficeGetDataStreamEvent(Object _methodObject, String _methodName,
    Class[] _argTypes)
  {
    super(_methodObject, _methodName, _argTypes);
  }

  public TSBOfficeGetDataStreamEvent(TMethod _method)
  {
    super(_method);
  }

  public TElStream invoke(TObject Sender, String Path)
  {
    final Object[] _arr = new Object[2];
    TElStream _del;

    _arr[0] = Sender;
    _arr[1] = Path;
    // The cast accepts a null result, so a handler that returns null makes invoke return null.
    _del = (TElStream)invokeObjectFunc(_arr);
    return _del;
  }

  public TSBOfficeGetDataStreamEvent(Callback _callback)
  {
    super(_callback, "tsbOfficeGetDataStreamEventCallback",
      new Class[]{TObject.class, String.class});
  }

  public TSBOfficeGetDataStreamEvent()
  {
  }

}
