package ObnoRix.Office;

/**
 * Orders relationships (TElOfficeOpenXMLRelationship) by Id, comparing the Id strings ordinally,
 * as the relationship transform of package signatures requires.
 */
public class TRelationshipSortById implements java.util.Comparator<Object>
{
	public int compare(Object A, Object B)
	{
		int result = 0;
		result = ((TElOfficeOpenXMLRelationship)A).getID().compareTo(((TElOfficeOpenXMLRelationship)B).getID());
		return result;
	}
}
