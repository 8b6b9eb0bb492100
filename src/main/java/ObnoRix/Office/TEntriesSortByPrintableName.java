package ObnoRix.Office;

import java.util.Comparator;

/**
 * Orders compound-file entries by their printable names (control characters dropped), comparing
 * UTF-16 units by value, as the CryptoAPI signature digest requires.
 */
public class TEntriesSortByPrintableName implements Comparator<Object>
{
	@Override
	public int compare(Object Left, Object Right)
	{
		int result;
		result = SBOfficeXMLCore.wideCompareStrOrdinal(SBOfficeSecurity.getPrintableName(((TElCompoundFileCustomEntry) Left).getName()), SBOfficeSecurity.getPrintableName(((TElCompoundFileCustomEntry) Right).getName()));
		return result;
	}
}
