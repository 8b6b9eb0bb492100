/*
 * Represents one package part covered by an Open Office signature: its path, digest method and
 * digest value, plus the XML reference it was read from and the result of its last check.
 * loadFromReference copies these values from a parsed reference, and createReference builds a new
 * reference from them. calculateDigest fills in the digest from the part's stream. validate
 * recomputes the digest and compares it with the stored one. The stream comes from the owning
 * handler's package and the crypto providers from that handler, so both digest operations need
 * FHandler set; the setters refuse changes once the handler reports its signature as calculated.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.XMLSecurity.TElXMLReference;

import org.freepascal.rtl.TObject;

public class TElOpenOfficeSignedEntry extends TObject
{
	protected TElOpenOfficeCustomSignatureHandler FHandler;
    protected TElXMLReference FReference;
	protected String FPath;
	protected byte[] FDigestValue;
	/**
	 * Defaults to 1 in both constructors that take a handler.
	 */
	protected short FDigestMethod;
	protected TSBOpenOfficeEntryValidationStatus FValidationStatus;
	
	protected final TElXMLReference createReference()
	
	{
		TElXMLReference result = null;
		result = new TElXMLReference();
		// The path is normalized and then made relative to the package root "/" before it becomes
		// the reference URI.
		result.setURI(SBOfficeXMLCore.getRelativePartURI(SBOfficeXMLCore.normalizePartURI(FPath), "/"));
		result.setDigestMethod(FDigestMethod);
		result.setDigestValue(FDigestValue);
		return result;
	}
	
	protected final void loadFromReference(TElXMLReference Ref, String APath)
	{
		// The reference is kept for validate, and the digest value is taken from it as returned,
		// without a copy.
		FReference = Ref;
		FPath = APath;
		FDigestMethod = Ref.getDigestMethod();
		FDigestValue = Ref.getDigestValue();
	}

	protected final void calculateDigest(TElXMLReference Ref)
	
	{
		TElStream Stream = null;
		if (FHandler != null)
		{
			// A null stream means the package has no part at this path, which is reported as an
			// error.
			Stream = (FHandler.getPackage()).getStream(getPath(), true);
			if (Stream != null)
			{
				Ref.setURIStream(Stream);
				try
				{
					// The handler is cast to TElOfficeCustomSecurityHandler to reach its crypto
					// provider manager, so it must be an instance of that type.
					Ref.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(), null);
					FDigestValue = Ref.getDigestValue();
				}
				finally
				{
					// Detaching and closing in finally keeps the reference from holding a closed
					// stream and keeps the package stream from staying open when hashing throws.
					Ref.setURIStream(null);
					(FHandler.getPackage()).closeStream(Stream);
				}
			}
			else
				throw new EElOfficeSecurityError("Package entry not found (%s)", new Object[] { getPath() });
		}
		else
			throw new EElOfficeSecurityError("The signed part is not attached to a signature handler");
	}

	/**
	 * Needs FReference set, as loadFromReference does; without it the call fails with a
	 * NullPointerException after the stream is opened.
	 */
	protected final TSBOpenOfficeEntryValidationStatus validate()
	
	{
		TSBOpenOfficeEntryValidationStatus result = TSBOpenOfficeEntryValidationStatus.oevsUnknown;
		TElStream Stream = null;
		if (FHandler != null)
		{
			Stream = (FHandler.getPackage()).getStream(getPath(), true);
			if (Stream != null)
			{
				FReference.setURIStream(Stream);
				try
				{
					FReference.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(), null);
					// The digest recomputed into FReference is compared with the stored
					// FDigestValue; a mismatch yields oevsInvalidDigest.
					if (!SBUtils.compareMem(FDigestValue, FReference.getDigestValue()))
						result = TSBOpenOfficeEntryValidationStatus.oevsInvalidDigest;
					else
						result = TSBOpenOfficeEntryValidationStatus.oevsValid;
					// The status is stored only after the comparison succeeds, so if hashing
					// throws, FValidationStatus keeps its previous value.
					FValidationStatus = result;
				}
				finally
				{
					FReference.setURIStream(null);
					(FHandler.getPackage()).closeStream(Stream);
				}
			}
			else
			{
				// Here a missing part is a result and not an error, unlike in calculateDigest.
				result = TSBOpenOfficeEntryValidationStatus.oevsEntryIsMissing;
				FValidationStatus = result;
			}
		}
		else
			throw new EElOfficeSecurityError("The signed part is not attached to a signature handler");
		
		return result;
	}

	public final void setDigestMethod(short Value)
	{
		if ((FHandler == null) || (!FHandler.getIsCalculated()))
			FDigestMethod = Value;
		else
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
	}

	public final void setDigestValue(byte[] Value)
	{
		if ((FHandler == null) || (!FHandler.getIsCalculated()))
			FDigestValue = SBUtils.cloneArray(Value);
		else
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
	}
	
	public TElOpenOfficeSignedEntry(TElOpenOfficeCustomSignatureHandler Handler)
	{
		super();
		FHandler = Handler;
		FDigestMethod = 1;
		FDigestValue = new byte[0];
		FPath = "";
		FReference = null;
		FValidationStatus = TSBOpenOfficeEntryValidationStatus.oevsUnknown;
	}
	

	public TElOpenOfficeSignedEntry(TElOpenOfficeCustomSignatureHandler Handler, String APath)
	{
		super();
		FHandler = Handler;
		FDigestMethod = 1;
		FDigestValue = new byte[0];
		FPath = APath;
		FReference = null;
		FValidationStatus = TSBOpenOfficeEntryValidationStatus.oevsUnknown;
	}

	@Override
    public void Destroy()
	{
		byte[][] bs = new byte[][] { FDigestValue };
		SBUtils.releaseArray(bs);
		FDigestValue = bs[0];
		String[] ss = new String[] { FPath };
		SBUtils.releaseString(ss);
		FPath = ss[0];
		FHandler = null;
		FReference = null;
		super.Destroy();
	}

	public short getDigestMethod() { short result = 0; result = FDigestMethod; return result; }
	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getDigestValue() { byte[] result = new byte[0]; result = FDigestValue; return result; }
	public String getPath() { String result = ""; result = FPath; return result; }
	public TSBOpenOfficeEntryValidationStatus getValidationStatus() { TSBOpenOfficeEntryValidationStatus result = TSBOpenOfficeEntryValidationStatus.oevsUnknown; result = FValidationStatus; return result; }

	/**
	 * Leaves all fields at Java defaults, so the path, handler, reference and status are null.
	 */
	public TElOpenOfficeSignedEntry()
	{
	}

    public static void fpc_init_typed_consts_helper()
    {
    }

    static
    {
    	fpc_init_typed_consts_helper();
    }	

}
