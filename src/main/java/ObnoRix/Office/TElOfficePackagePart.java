/*
 * Represents one part of a package: its path, URI, content type, piece count for interleaved
 * storage, and a lazily opened stream and relationships collection. Streams and relationship data
 * come from the owning package and are addressed by the part's path. The part caches one open
 * stream and must close it through the package, which Destroy does first. Relationship edits stay
 * in memory until getRelationshipsStream writes them to the package or deletes them there.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficePackagePart extends TObject 
{

	static 
	{
		fpc_init_typed_consts_helper();
	}
	
	TElOfficePackage FPackage;
	String FContentType;
	String FURI;
	TElStream FStream;
	int FPieceCount;
	boolean FIsInterleavedPart;
	/**
	 * Records whether the cached stream was last handed out read-only, so a later writable request
	 * reopens it.
	 */
	boolean FIsStreamReadOnly;
	protected TElOfficeOpenXMLRelationships FRelationships;
	protected String FPath;
	
	public final TElOfficeOpenXMLRelationships getRelationships()
	{
		TElOfficeOpenXMLRelationships result = null;
		// Built on the first call only. The package is read only when the relationships content
		// type is registered for this part's relationship URI; otherwise the collection stays
		// empty.
		if (FRelationships == null)
		{
			FRelationships = new TElOfficeOpenXMLRelationships();
			if (system.fpc_unicodestr_compare_equal(FPackage.getContentType(SBOfficeXMLCore.getRelationshipURI(getURI())), "application/vnd.openxmlformats-package.relationships+xml") == 0)
			{
				FPackage.readRelationships(FPath, FRelationships);
			}
		}
		result = FRelationships;
		return result;
	}
	
	protected TElOfficePackagePart(TElOfficePackage APackage, String APath, String AURI, String AContentType, int NumberOfPieces)
	{
		FPackage = APackage;
		FPath = APath;
		FURI = AURI;
		FContentType = AContentType;
		// A count of zero or below marks a non-interleaved part with count 0; a count of 3 gives
		// an interleaved part with count 3.
		if (NumberOfPieces <= 0)
		{
			FIsInterleavedPart = false;
			FPieceCount = 0;
		}
		else
		{
			FIsInterleavedPart = true;
			FPieceCount = NumberOfPieces;
		}
	}
	
	@Override
	public void Destroy()
	{
		// The stream is closed through the package before the relationships are freed.
		closeStream();
		Object[] __arr_FRelationships_0 = new Object[] {FRelationships};
		SBUtils.freeAndNil(__arr_FRelationships_0);
		FRelationships = (TElOfficeOpenXMLRelationships)__arr_FRelationships_0[0];
		super.Destroy();
	}
	
	public final TElStream getStream()
	{
		TElStream result = null;
		if (FStream == null)
		{
			FStream = FPackage.getStream(FPath);
		}
		result = FStream;
		// The no-argument form marks the stream read-only even when it reuses a stream opened
		// writable earlier.
		FIsStreamReadOnly = true;
		return result;
	}
	
	public final TElStream getStream(boolean ReadOnly)
	{
		TElStream result = null;
		// Reopens when nothing is cached, or when a read-only stream is cached and a writable one
		// is requested; a cached writable stream is reused for read-only requests.
		if (this.FStream == null || this.FIsStreamReadOnly && !ReadOnly)
		{
			FStream = FPackage.getStream(FPath, ReadOnly);
		}
		result = FStream;
		FIsStreamReadOnly = ReadOnly;
		return result;
	}
	
	public final void closeStream()
	{
		if (FStream != null)
		{
			FPackage.closeStream(FStream);
			FStream = null;
		}
	}
	
	public final TElStream getRelationshipsStream()
	{
		TElStream result = null;
		String s;
		s = "";
		// Only a modified collection is written back: an empty one deletes the relationships
		// stream, and a non-empty one is flushed and its content type registered.
		if (FRelationships != null && FRelationships.getIsModified())
		{
			s = FPackage.getRelationshipsPath(FPath);
			if (FRelationships.getCount() <= 0)
			{
				FPackage.deleteStream(s);
			}
			else
			{
				FPackage.flushXMLElement(FRelationships, s);
				FPackage.setContentType(SBOfficeXMLCore.getRelationshipURI(getURI()), "application/vnd.openxmlformats-package.relationships+xml");
			}
			String[] __arr_s_0 = new String[1];
			system.fpc_initialize_array_unicodestring(__arr_s_0, 0);
			__arr_s_0[0] = s;
			SBUtils.releaseString(__arr_s_0);
			s = __arr_s_0[0];
			FRelationships.setIsModified(false);
		}
		// The stream is read back from the package only when the relationships content type is
		// registered for this part; otherwise the result is null.
		if (system.fpc_unicodestr_compare_equal(FPackage.getContentType(SBOfficeXMLCore.getRelationshipURI(getURI())), "application/vnd.openxmlformats-package.relationships+xml") != 0)
		{
			result = null;
		}
		else
		{
			result = FPackage.getStream(FPackage.getRelationshipsPath(FPath));
		}
		return result;
	}
	
	public final void closeRelationshipsStream()
	{
		// Closed by path, separately from this part's cached stream.
		FPackage.closeStream(FPackage.getRelationshipsPath(FPath));
	}
	
	public TElOfficePackage getPackage()
	{
		TElOfficePackage result = null;
		result = FPackage;
		return result;
	}
	
	public String getContentType()
	{
		String result = "";
		result = FContentType;
		return result;
	}
	
	public String getURI()
	{
		String result = "";
		result = FURI;
		return result;
	}
	
	public static void fpc_init_typed_consts_helper() {
	}

	// Dummy constructor
	public TElOfficePackagePart()
	{
	}

	public boolean getIsInterleavedPart() {
		boolean result = false;
		result = FIsInterleavedPart;
		return result;
	}

	public int getPieceCount() {
		int result = 0;
		result = FPieceCount;
		return result;
	}
}
