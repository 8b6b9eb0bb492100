package ObnoRix.XML;

/**
 * A transform could not be applied. The message may hold {0}, {1}... which are replaced by the
 * parameters in order.
 */
public class EElXMLTransformError extends EElXMLError
{
	public EElXMLTransformError(String Message, Object[] Params)
	{
		super(formatMessage(Message, Params));
	}

	private static String formatMessage(String Message, Object[] Params)
	{
		String result = Message;
		for (int i = 0; (Params != null) && (i < Params.length); i++)
			result = result.replace("{" + i + "}", String.valueOf(Params[i]));
		return result;
	}
}
