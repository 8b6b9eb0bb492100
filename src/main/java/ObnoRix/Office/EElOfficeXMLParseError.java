package ObnoRix.Office;

/**
 Office XML parsing exception.
 */
public class EElOfficeXMLParseError extends EElOfficeError
{
    /**
     * Constructors pass their arguments unchanged to EElOfficeError; the type alone tells this
     * error apart in a catch clause.
     */
    public EElOfficeXMLParseError(String AMessage)
    {
        super(AMessage);
    }

    public EElOfficeXMLParseError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
}
