package ObnoRix.Base;

/**
 * Licensed component groups.
 */
public enum TSBLicenseType
{
	ltOffice
}
