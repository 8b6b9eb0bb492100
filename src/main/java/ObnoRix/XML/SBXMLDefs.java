package ObnoRix.XML;

public class SBXMLDefs
{
	/**
	 * The value of an XML string that holds nothing.
	 */
	public static String EmptyXMLString = "";
}
