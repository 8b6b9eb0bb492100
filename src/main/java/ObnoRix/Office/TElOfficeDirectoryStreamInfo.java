/*
 * Records one file stream opened for a directory package: its path, the stream, and whether it was
 * opened read-only. The record owns the stream, and Destroy frees the stream and releases the
 * path, so the package frees records instead of freeing streams directly.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

class TElOfficeDirectoryStreamInfo extends TObject{
	TElStream FStream = null;
	String FPath = SBStrUtils.EmptyString;
	/**
	 * True when the file was opened with "r"; getStream reopens it read-write on the first write
	 * request.
	 */
	boolean FIsReadOnly = false;
	
	public TElOfficeDirectoryStreamInfo() {
	}
	
	@Override
	public void Destroy() {
		Object [] holder = new Object[1];
		holder[0] = FStream;
		SBUtils.freeAndNil(holder);
		FStream = (TElStream)holder[0];
		String [] strs = new String[1];
		system.fpc_initialize_array_unicodestring(strs, 0);
		String [] strRef = strs;
		strRef[0] = FPath;
		SBUtils.releaseString(strRef);
		FPath = strRef[0];
		super.Destroy();
	}
	
	public TElStream getStream() {
		TElStream result = null;
		result = FStream;
		return result;
	}

	public void setStream(TElStream value) {
		FStream = value;
	}

	public String getPath() {
		String result = "";
		result = FPath;
		return result;
	}

	public void setPath(String value) {
		FPath = value;
	}

	public boolean getIsReadOnly() {
		boolean result = false;
		result = FIsReadOnly;
		return result;
	}

	public void setIsReadOnly(boolean  value) {
		FIsReadOnly = value;
	}


static {
	fpc_init_typed_consts_helper();
}

public static void fpc_init_typed_consts_helper() {
	}
}
