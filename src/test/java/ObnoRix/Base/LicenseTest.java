package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ObnoRix.Office.TElCompoundFileStorage;
import org.junit.jupiter.api.Test;

class LicenseTest
{
	static final String MESSAGE = "Your ObnoRix license key doesn't enable the requested functionality. "
		+ "Please check if you have a license for the components that you are trying to use.";

	@Test
	void gatedCallIsRefusedWithoutLicence()
	{
		// Other test classes may have granted the licence already: take it away for this test and
		// give it back afterwards.
		boolean wasGranted = TestLicense.revoke();
		try
		{
			SBUtils.checkLicenseKey();
			// The set handed out is a copy: adding to it grants nothing.
			SBUtils.getLicense().add(TSBLicenseType.ltOffice);
			TElCompoundFileStorage storage = new TElCompoundFileStorage();
			EElLicenseError e = assertThrows(EElLicenseError.class, () -> storage.createNew(new TElMemoryStream(), 3));
			assertEquals(MESSAGE, e.getMessage());
			e = assertThrows(EElLicenseError.class, () -> storage.open(new TElMemoryStream()));
			assertEquals(MESSAGE, e.getMessage());
		}
		finally
		{
			if (wasGranted)
				TestLicense.grant();
		}
	}
}
