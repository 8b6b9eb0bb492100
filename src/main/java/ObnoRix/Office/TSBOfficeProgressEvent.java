/*
 * Wraps a handler that takes a sender and an int percent and returns a boolean. invoke packs both
 * arguments into an array for invokeObjectFunc and unboxes the result to a primitive boolean.
 */
package ObnoRix.Office;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * TSBOfficeProgressEvent
 */
public final class TSBOfficeProgressEvent extends FpcBaseProcVarType
{

  public interface Callback
  {

    boolean tsbOfficeProgressEventCallback(TObject sender, int percent);

  }

  public TSBOfficeProgressEvent(Object _methodObject, String _methodName,
    Class[] _argTypes)
  {
    super(_methodObject, _methodName, _argTypes);
  }

  public TSBOfficeProgressEvent(TMethod _method)
  {
    super(_method);
  }

  public boolean invoke(TObject Sender, int Percent)
  {
    final Object[] _arr = new Object[2];
    boolean _del;

    _arr[0] = Sender;
    _arr[1] = Percent;
    // Unboxing a null result from invokeObjectFunc throws NullPointerException here.
    _del = (Boolean)invokeObjectFunc(_arr);
    return _del;
  }

  public TSBOfficeProgressEvent(Callback _callback)
  {
    super(_callback, "tsbOfficeProgressEventCallback", new Class[]{TObject.class, int.class});
  }

  public TSBOfficeProgressEvent()
  {
  }

}
