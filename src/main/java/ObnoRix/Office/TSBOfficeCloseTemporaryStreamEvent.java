/*
 * Wraps a no-result handler that receives a sender and a stream, with the same construction
 * options as the other event wrappers. invoke boxes its two arguments into an array in parameter
 * order and hands it to invokeObjectFunc, ignoring whatever comes back.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * TSBOfficeCloseTemporaryStreamEvent
 */
public final class TSBOfficeCloseTemporaryStreamEvent extends FpcBaseProcVarType
{

  public interface Callback
  {

    void tsbOfficeCloseTemporaryStreamEventCallback(TObject sender, TElStream stream);

  }

  public TSBOfficeCloseTemporaryStreamEvent(Object _methodObject, String _methodName,
    Class[] _argTypes)
  {
    super(_methodObject, _methodName, _argTypes);
  }

  public TSBOfficeCloseTemporaryStreamEvent(TMethod _method)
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

  public TSBOfficeCloseTemporaryStreamEvent(Callback _callback)
  {
    // This method name and these types must stay in step with the Callback interface declared
    // above.
    super(_callback, "tsbOfficeCloseTemporaryStreamEventCallback",
      new Class[]{TObject.class, TElStream.class});
  }

  public TSBOfficeCloseTemporaryStreamEvent()
  {
  }

}
