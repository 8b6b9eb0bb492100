/*
 * Wraps a handler that takes a sender and a stream and returns nothing. The wrapper is built from
 * a Callback, a TMethod, or an object with a method name and argument types. invoke puts its two
 * arguments into an array in the handler's declared order and passes it to invokeObjectFunc,
 * ignoring any result.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * TSBOfficeCloseDataStreamEvent
 */
public final class TSBOfficeCloseDataStreamEvent extends FpcBaseProcVarType
{

  public interface Callback
  {

    void tsbOfficeCloseDataStreamEventCallback(TObject sender, TElStream stream);

  }

  public TSBOfficeCloseDataStreamEvent(Object _methodObject, String _methodName,
    Class[] _argTypes)
  {
    super(_methodObject, _methodName, _argTypes);
  }

  public TSBOfficeCloseDataStreamEvent(TMethod _method)
  {
    super(_method);
  }

  public void invoke(TObject Sender, TElStream Stream)
  {
    final Object[] _arr = new Object[2];

    _arr[0] = Sender;
    _arr[1] = Stream;
    invokeObjectFunc(_arr);
  }

  public TSBOfficeCloseDataStreamEvent(Callback _callback)
  {
    // The name string and the Class array must match Callback's method name and parameter types.
    super(_callback, "tsbOfficeCloseDataStreamEventCallback",
      new Class[]{TObject.class, TElStream.class});
  }

  public TSBOfficeCloseDataStreamEvent()
  {
  }

}
