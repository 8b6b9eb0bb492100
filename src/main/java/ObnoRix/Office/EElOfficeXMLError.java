package ObnoRix.Office;

/**
 Office XML exception.
 */
public class EElOfficeXMLError extends EElOfficeError
{
    /**
     * Constructors pass their arguments unchanged to EElOfficeError; the type alone tells this
     * error apart in a catch clause.
     */
    public EElOfficeXMLError(String AMessage)
    {
        super(AMessage);
    }

    public EElOfficeXMLError(String Message, Object[] Params)
    {
        super(Message, Params);
    }
}
