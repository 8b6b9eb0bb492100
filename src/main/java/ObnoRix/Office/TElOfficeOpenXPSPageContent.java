/*
 * Holds one page's resolved source URI, height and width. The fixed-document reader in this
 * package fills these values by writing the fields directly, and the getters only read them.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeOpenXPSPageContent extends TObject 
{

	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	// Dummy constructor
	public TElOfficeOpenXPSPageContent()
	{
	}
	
	TElOfficeOpenXMLPackage FPackage;
	String FSource;
	int FHeight;
	int FWidth;
	
	/**
	 * Source starts empty and both sizes start at zero until the owning fixed document assigns
	 * them.
	 */
	public TElOfficeOpenXPSPageContent(TElOfficeOpenXMLPackage APackage)
	{
		FPackage = APackage;
		FSource = SBStrUtils.EmptyString;
		FHeight = 0;
		FWidth = 0;
	}
	
	@Override
	public void Destroy()
	{
		String[] __arr_FSource_0 = new String[1];
		system.fpc_initialize_array_unicodestring(__arr_FSource_0, 0);
		__arr_FSource_0[0] = FSource;
		SBUtils.releaseString(__arr_FSource_0);
		FSource = __arr_FSource_0[0];
		// The package is only dropped here, not freed, since this object never created it.
		FPackage = null;
		super.Destroy();
	}
	
	public TElOfficeOpenXMLPackage getPackage()
	{
		TElOfficeOpenXMLPackage result = null;
		result = FPackage;
		return result;
	}
	
	public String getSource()
	{
		String result = "";
		result = FSource;
		return result;
	}
	
	public int getWidth()
	{
		int result = 0;
		result = FWidth;
		return result;
	}
	
	public int getHeight()
	{
		int result = 0;
		result = FHeight;
		return result;
	}
	
	public static void fpc_init_typed_consts_helper() {
	}

}
