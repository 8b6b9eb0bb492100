package ObnoRix.Base;

/**
 * Raised when the licence does not enable the requested functionality.
 */
public class EElLicenseError extends EObnoRixError
{
	public EElLicenseError(String AMessage)
	{
		super(AMessage);
	}
}
