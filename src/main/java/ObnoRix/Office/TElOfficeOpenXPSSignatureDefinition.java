/*
 * Holds the fields of an XPS signature definition as plain strings and doubles, on top of a
 * signature view bound to a package. The fields are spot id, intent, page URI, sign-by time,
 * signing location, signer name and the start coordinates. Sign-by time and spot id also have
 * typed accessors that convert between the stored string and a Date or UUID on every call, so the
 * string field is the only state behind both forms. Destroy releases each string before the base
 * class cleans up.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TSBXMLDateTimeFormat;

import java.util.Date;
import java.util.UUID;

import org.freepascal.rtl.system;

public class TElOfficeOpenXPSSignatureDefinition extends TElOfficeOpenXMLSignatureView 
{

	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	String FSpotID;
	String FIntent;
	String FPageURI;
	String FSignBy;
	String FSigningLocation;
	String FSignerName;
	double FStartX;
	double FStartY;

	@Override
	public void Destroy()
	{
		String[] __arr_FSpotID_0 = new String[1];
		system.fpc_initialize_array_unicodestring(__arr_FSpotID_0, 0);
		__arr_FSpotID_0[0] = FSpotID;
		SBUtils.releaseString(__arr_FSpotID_0);
		FSpotID = __arr_FSpotID_0[0];
		String[] __arr_FIntent_1 = new String[1];
		system.fpc_initialize_array_unicodestring(__arr_FIntent_1, 0);
		__arr_FIntent_1[0] = FIntent;
		SBUtils.releaseString(__arr_FIntent_1);
		FIntent = __arr_FIntent_1[0];
		String[] __arr_FPageURI_2 = new String[1];
		system.fpc_initialize_array_unicodestring(__arr_FPageURI_2, 0);
		__arr_FPageURI_2[0] = FPageURI;
		SBUtils.releaseString(__arr_FPageURI_2);
		FPageURI = __arr_FPageURI_2[0];
		String[] __arr_FSignBy_3 = new String[1];
		system.fpc_initialize_array_unicodestring(__arr_FSignBy_3, 0);
		__arr_FSignBy_3[0] = FSignBy;
		SBUtils.releaseString(__arr_FSignBy_3);
		FSignBy = __arr_FSignBy_3[0];
		String[] __arr_FSigningLocation_4 = new String[1];
		system.fpc_initialize_array_unicodestring(__arr_FSigningLocation_4, 0);
		__arr_FSigningLocation_4[0] = FSigningLocation;
		SBUtils.releaseString(__arr_FSigningLocation_4);
		FSigningLocation = __arr_FSigningLocation_4[0];
		String[] __arr_FSignerName_5 = new String[1];
		system.fpc_initialize_array_unicodestring(__arr_FSignerName_5, 0);
		__arr_FSignerName_5[0] = FSignerName;
		SBUtils.releaseString(__arr_FSignerName_5);
		FSignerName = __arr_FSignerName_5[0];
		super.Destroy();
	}
	
	public final Date getSignByUTC()
	{
		Date result;
		// Nothing is cached: the stored string is parsed anew on each call, so the result follows
		// the latest setSignByUTC.
		result = SBXMLUtils.xmlStringToDateTime(FSignBy);
		return result;
	}
	
	public final void setSignByUTC(Date Value)
	{
		// Stored as XML date-time text that includes fractional seconds.
		FSignBy = SBXMLUtils.dateTimeToXMLString(Value, TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction);
	}
	
	public final UUID getSpotIdGUID()
	{
		UUID result;
		// UUID.fromString throws IllegalArgumentException when the stored text, for example text
		// set through setSpotID, is not in the hyphenated 8-4-4-4-12 hex form.
		result = UUID.fromString(FSpotID);
		return result;
	}
	
	public final void setSpotIdGUID(UUID Value)
	{
		// Stored as lowercase hyphenated text, for example 0f8fad5b-d9cb-469f-a165-70867728950e,
		// so ids set through this setter share one case.
		FSpotID = Value.toString().toLowerCase();
	}
	
	/**
	 * The package goes to the signature view base; every string starts empty and both coordinates
	 * start at zero.
	 */
	public TElOfficeOpenXPSSignatureDefinition(TElOfficeOpenXMLPackage APackage)
	{
		super(APackage);
		FSpotID = "";
		FIntent = "";
		FPageURI = "";
		FSignBy = "";
		FSigningLocation = "";
		FSignerName = "";
		FStartX = 0;
		FStartY = 0;
	}
	
	public final void setSpotID(String Value)
	{
		// Stored as given, with no format check; getSpotIdGUID parses it later.
		FSpotID = Value;
	}
	
	public final void setIntent(String Value)
	{
		FIntent = Value;
	}
	
	public final void setPageURI(String Value)
	{
		FPageURI = Value;
	}
	
	public final void setSigningLocation(String Value)
	{
		FSigningLocation = Value;
	}
	
	public final void setSignerName(String Value)
	{
		FSignerName = Value;
	}
	
	public final void setStartX(double Value)
	{
		// Coordinates are stored unchanged, with no unit conversion or range check.
		FStartX = Value;
	}
	
	public final void setStartY(double Value)
	{
		FStartY = Value;
	}
	
	public String getIntent()
	{
		String result = "";
		result = FIntent;
		return result;
	}
	
	public String getPageURI()
	{
		String result = "";
		result = FPageURI;
		return result;
	}
	
	public String getSignBy()
	{
		String result = "";
		result = FSignBy;
		return result;
	}
	
	public String getSigningLocation()
	{
		String result = "";
		result = FSigningLocation;
		return result;
	}
	
	public String getSignerName()
	{
		String result = "";
		result = FSignerName;
		return result;
	}
	
	public String getSpotID()
	{
		String result = "";
		result = FSpotID;
		return result;
	}
	
	public double getStartX()
	{
		double result = 0;
		result = FStartX;
		return result;
	}
	
	public double getStartY()
	{
		double result = 0;
		result = FStartY;
		return result;
	}
	
	public static void fpc_init_typed_consts_helper() {
	}

	// Dummy constructor
	public TElOfficeOpenXPSSignatureDefinition()
	{
	}
}
