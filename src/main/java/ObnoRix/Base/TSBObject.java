package ObnoRix.Base;

import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A by-reference holder of one object: a callee may replace value, and the caller reads it back.
 */
public class TSBObject extends FpcBaseRecordType
{
	public Object value;

	public static TSBObject assign(TElXMLDOMNode node)
	{
		TSBObject result = new TSBObject();
		result.value = node;
		return result;
	}

	public void fpcDeepCopy(TSBObject dest)
	{
		dest.value = value;
	}
}
