package ObnoRix.XML;

import ObnoRix.Base.EObnoRixError;

/**
 * Error of the XML module: malformed XML, an unexpected element.
 */
public class EElXMLError extends EObnoRixError
{
	public EElXMLError(String Message)
	{
		super(Message);
	}
}
