/*
 * Wraps a handler that receives a sender and an XML signer and returns nothing. invoke puts both
 * arguments into an array in declared order and calls invokeObjectFunc, ignoring any result.
 */
package ObnoRix.Office;

import ObnoRix.XMLSecurity.TElXMLSigner;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * TSBOfficeXMLSignEvent
 */
public final class TSBOfficeXMLSignEvent extends FpcBaseProcVarType
{

  public interface Callback
  {

    void tsbOfficeXMLSignEventCallback(TObject sender, TElXMLSigner signer);

  }

  public TSBOfficeXMLSignEvent(Object _methodObject, String _methodName,
    Class[] _argTypes)
  {
    super(_methodObject, _methodName, _argTypes);
  }

  public TSBOfficeXMLSignEvent(TMethod _method)
  {
    super(_method);
  }

  public void invoke(TObject Sender, TElXMLSigner Signer)
  {
    final Object[] _arr = new Object[2];

    _arr[0] = Sender;
    _arr[1] = Signer;
    invokeObjectFunc(_arr);
  }

  public TSBOfficeXMLSignEvent(Callback _callback)
  {
    // The registered name and parameter types must match the Callback interface method.
    super(_callback, "tsbOfficeXMLSignEventCallback",
      new Class[]{TObject.class, TElXMLSigner.class});
  }

  public TSBOfficeXMLSignEvent()
  {
  }

}
