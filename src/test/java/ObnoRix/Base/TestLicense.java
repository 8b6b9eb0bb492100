package ObnoRix.Base;

/**
 * The tests' licence: the only place that grants ltOffice, for the test run. The library itself
 * accepts no licence key, so without this every gated call throws EElLicenseError.
 */
public final class TestLicense
{
	public static void grant()
	{
		SBUtils.GrantedLicenses.add(TSBLicenseType.ltOffice);
	}

	/** Takes the grant back; true when it had been granted. */
	static boolean revoke()
	{
		return SBUtils.GrantedLicenses.remove(TSBLicenseType.ltOffice);
	}
}
