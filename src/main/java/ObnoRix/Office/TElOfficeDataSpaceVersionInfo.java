/*
 * Reads and writes the version header of the data spaces storage: a feature identifier string
 * followed by three version records. Loading accepts only the identifier the field starts with and
 * a first version of exactly 1.0, and keeps none of the versions. Saving writes the current
 * identifier and 1.0 three times, so a changed identifier is written out but rejected when it is
 * loaded again.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeDataSpaceVersionInfo extends TElOfficeBinaryObject {
	String FFeatureIdentifier = "Microsoft.Container.DataSpaces";
	
	public TElOfficeDataSpaceVersionInfo() {
	}
	
	@Override
	public void Destroy() {
		String [] strs = new String[1];
		system.fpc_initialize_array_unicodestring(strs, 0);
		String [] strRef = strs;
		strRef[0] = FFeatureIdentifier;
		SBUtils.releaseString(strRef);
		FFeatureIdentifier = strRef[0];
		
		super.Destroy();
	}
	
	@Override
	public void loadFromStream(TElStream  Stream){
		TSBOfficeVersion  Version = new TSBOfficeVersion();
	if (Stream != null)
	{
		FFeatureIdentifier = readUnicodeString(Stream);
		if (system.fpc_unicodestr_compare_equal(FFeatureIdentifier, "Microsoft.Container.DataSpaces") == 0)
		{
			Version = readVersion(Stream);
			// Major and minor are masked to 16 bits, so only the unsigned pair 1.0 passes.
			if ((Version.Major & 0xFFFF) != 1 || (Version.Minor & 0xFFFF) != 0)
			throw new EElOfficeReadError("Invalid DataSpaces reader version");
			// The second and third versions are read only to advance the stream and are not
			// checked.
			Version = readVersion(Stream);
			Version = readVersion(Stream);
		}
	else
		throw new EElOfficeReadError("Invalid DataSpaces feature identifier");
	}
	else
	throw new EElOfficeReadError("No Stream Available");

	}

	@Override
	public void saveToStream(TElStream Stream){
		TSBOfficeVersion Version = new TSBOfficeVersion();
		
		if (Stream != null) {
			writeUnicodeString(Stream, FFeatureIdentifier);
			Version.Major = 1;
			Version.Minor = 0;
			writeVersion(Stream, Version);
			writeVersion(Stream, Version);
			writeVersion(Stream, Version);			
		} else {
			throw new EElOfficeWriteError("No Stream Available");
		}
	}	

	public String getFeatureIdentifier(){
	String result = "";
		result = FFeatureIdentifier;
		return result;
	}

	public void setFeatureIdentifier(String  value){
		FFeatureIdentifier = value;
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper() {
	}	
}
