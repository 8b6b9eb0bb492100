/*
 * Represents one signed relationships part of an Open XML package. It records which relationship
 * Ids and types the signature covers, turns them into a relationship transform placed first in the
 * reference's transform chain, and reads them back from a loaded reference. The target part URI is
 * either passed to a constructor or derived in loadFromReference from a .rels URI inside a _rels
 * folder. calculateDigest and validate share one path: find the owning part's relationships (or
 * the package's for "/"), digest them through a DOM copy when the relationship transform is
 * present or through the raw relationships stream otherwise, then detach that input. The Id and
 * type lists can change only until the handler reports the signature as calculated.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXMLReference;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLSignedRelationshipPart extends TElOfficeOpenXMLSignedPart
{
	/**
	 * Relationship Ids kept when digesting; addSourceId skips duplicates and empty strings, but
	 * loadFromReference copies entries from the transform as they are.
	 */
	protected TElStringList FSourceIds;
	protected TElStringList FSourceTypes;
	/**
	 * URI of the part whose relationships are signed; "/" selects the package-level relationships,
	 * and null or empty makes the part count as missing.
	 */
	protected String FPartURI;
	
	/**
	 * Builds the base reference, then prepends a relationship transform only when at least one Id
	 * or type filter exists. Index 0 is where loadFromReference, calculateDigest and validate look
	 * for it, so inserting it anywhere else would send them down the raw-stream path.
	 */
	protected TElXMLReference createReference() {
		TElXMLReference result = null;
		TElOfficeOpenXMLRelationshipTransform RelTransform = null;
		int i = 0;
		
		result = super.createReference();
		
		if ((getSourceIdCount() != 0) || (getSourceTypeCount() != 0)) {
			RelTransform = new TElOfficeOpenXMLRelationshipTransform();
			result.getTransformChain().insert(0, RelTransform);
			
			// Copies Ids, then types, in list order; when a list is empty, stop is -1 and its loop
			// runs zero times.
			for (int stop = getSourceIdCount() - 1, i$ = 0; i$ <= stop; i$++) {
				i = i$;
				RelTransform.addSourceId(getSourceId(i));
			}
			
			for (int stop = getSourceTypeCount() - 1, i$ = 0; i$ <= stop; i$++) {
				i = i$;
				RelTransform.addSourceType(getSourceType(i));
			}
		}
		
		return result;
	}

	/**
	 * Clears the Id list, the type list and the part URI before refilling them from AURI and Ref,
	 * so values from an earlier load never carry over.
	 */
	protected void loadFromReference(TElXMLReference Ref, String AURI, String AContentType) {
		String EscapedName = "";
		String ExtName = "";
		String PartPath = "";
		TElOfficeOpenXMLRelationshipTransform RelTransform = null;
		int i = 0;
		
		super.loadFromReference(Ref, AURI, AContentType);
		
		FSourceIds.clear();
		FSourceTypes.clear();
		FPartURI = "";
		
		ExtName = SBOfficeXMLCore.getPartURIExtension(AURI);
		// Only a .rels name inside a _rels folder yields a part URI; for any other AURI, FPartURI
		// stays empty, so calculateDigest later throws and validate reports the part as missing.
		if ("rels".equals(ExtName)) {
			PartPath = SBOfficeXMLCore.getPartURIPath(AURI);
			EscapedName = SBOfficeXMLCore.getPartURIName(PartPath);
			// The helpers split the URI so that, for /word/_rels/document.xml.rels, the folder
			// name is _rels, and the parent folder /word is joined with document.xml (the file
			// name minus its rels extension).
			if ("_rels".equals(EscapedName))
				FPartURI = SBOfficeXMLCore.normalizePartURI(SBOfficeXMLCore.getPartURIPath(PartPath) + "/" + SBOfficeXMLCore.removePartURIExtension(SBOfficeXMLCore.getPartURIName(AURI)));
		}
		
		// Filters are recovered only from a relationship transform at position 0, matching where
		// createReference puts it; a reference without one leaves both lists empty.
		if ((Ref.getTransformChain().getCount() > 0) && (Ref.getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform)) {
			RelTransform = (TElOfficeOpenXMLRelationshipTransform)Ref.getTransformChain().getTransform(0);
			
			for (int stop = RelTransform.getSourceIdCount() - 1, i$ = 0; i$ <= stop; i$++) {
				i = i$;
				FSourceIds.add(RelTransform.getSourceId(i));
			}
			
			for (int stop = RelTransform.getSourceTypeCount() - 1, i$ = 0; i$ <= stop; i$++) {
				i = i$;
				FSourceTypes.add(RelTransform.getSourceType(i));
			}
		}
	}

	/**
	 * Computes and stores FDigestValue for Ref. Unlike validate, a missing handler, an empty part
	 * URI or absent relationships all throw instead of producing a status.
	 */
	protected void calculateDigest(TElXMLReference Ref) {
		TElOfficePackagePart Part = null;
		TElOfficeOpenXMLRelationships Rels = null;
		TElXMLDOMDocument Doc = null;
		
		if (FHandler == null)
			throw new EElOfficeSecurityError("The signed part is not attached to a signature handler");
		
		if ((getPartURI() == null) || (getPartURI().length() == 0))
			throw new EElOfficeSecurityError("Package part not found (%s)", new Object[] { getURI() });
		
		
		try
		{
			// A part URI of "/" means the package's own relationships, so Part stays null, and
			// that null later selects the package-level stream calls.
			if (!getPartURI().equals("/")) {
				Part = FHandler.getPackage().getPart(getPartURI());
				if (Part != null)
					Rels = Part.getRelationships();
				else
					Rels = null;
			}
			else {
				Part = null;
				Rels = FHandler.getPackage().getRelationships();
			}
			
			if (Rels != null)
			{
				// With a relationship transform present, the relationships are serialized into a
				// fresh DOM document so the transform can filter elements; the reference reads
				// that document's root element.
				if ((Ref.getTransformChain().getCount() != 0) && (Ref.getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform))
				{
					
					try
					{
						Doc = new TElXMLDOMDocument();
						((TElXMLDOMNode)Doc).appendChild(((TElXMLCustomElement)Rels).saveToXML(Doc));
						
						Ref.setURINode(Doc.getDocumentElement());
						try
						{
							Ref.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(), null);
							FDigestValue = Ref.getDigestValue();
						}
						finally
						{
							// Detaches the node before the document is freed, so Ref does not keep
							// pointing into the freed tree.
							Ref.setURINode(null);
						}
					}
					finally
					{
						Object[] DocRef = new Object[] { Doc };
						SBUtils.freeAndNil(DocRef);
						Doc = (TElXMLDOMDocument)DocRef[0];
					}
					
				}
				else
				{
					// Without the transform, the stored relationships bytes are digested directly;
					// the stream is detached and closed in finally even if digesting throws.
					if (Part == null)
						Ref.setURIStream(FHandler.getPackage().getPackageRelationshipsStream());
					else
						Ref.setURIStream(Part.getRelationshipsStream());
					try
					{
						Ref.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(), null);
						FDigestValue = Ref.getDigestValue();
					}
					finally
					{
						Ref.setURIStream(null);
						if (Part == null)
							FHandler.getPackage().closePackageRelationshipsStream();
						else
							Part.closeRelationshipsStream();
					}
				}
				
			}
			else
				throw new EElOfficeSecurityError("Package part not found (%s)", new Object[] { getURI() });
			
		}
		finally
		{
			Doc = null;
		}
	}

	/**
	 * Recomputes the digest the same way calculateDigest does, compares it byte by byte with the
	 * stored FDigestValue, and records the outcome in FValidationStatus. A missing part URI or
	 * missing relationships give pvsPartIsMissing instead of an exception, while a missing handler
	 * still throws.
	 */
	protected TSBOfficeOpenXMLPartValidationStatus validate() {
		TSBOfficeOpenXMLPartValidationStatus result = TSBOfficeOpenXMLPartValidationStatus.pvsUnknown;
		TElOfficePackagePart Part = null;
		TElOfficeOpenXMLRelationships Rels = null;
		TElXMLDOMDocument Doc = null;
		
		if (FHandler == null)
			throw new EElOfficeSecurityError("The signed part is not attached to a signature handler");
		
		if ((getPartURI() == null) || (getPartURI().length() == 0)) {
			result = TSBOfficeOpenXMLPartValidationStatus.pvsPartIsMissing;
			FValidationStatus = result;
			return result;
		}
		
		
		try
		{
			if (!getPartURI().equals("/")) {
				Part = FHandler.getPackage().getPart(getPartURI());
				if (Part != null)
					Rels = Part.getRelationships();
				else
					Rels = null;
			}
			else {
				Part = null;
				Rels = FHandler.getPackage().getRelationships();
			}
			
			if (Rels != null)
			{
				if ((FReference.getTransformChain().getCount() != 0) && (FReference.getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform))
				{
					
					try
					{
						Doc = new TElXMLDOMDocument();
						((TElXMLDOMNode)Doc).appendChild(((TElXMLCustomElement)Rels).saveToXML(Doc));
						
						FReference.setURINode(Doc.getDocumentElement());
						try
						{
							FReference.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(), null);
							
							// Any difference from the stored digest means the relationships no
							// longer match what was digested.
							if (!SBUtils.compareMem(FDigestValue, FReference.getDigestValue()))
								result = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidDigest;
							else
								result = TSBOfficeOpenXMLPartValidationStatus.pvsValid;
							FValidationStatus = result;
						}
						finally
						{
							FReference.setURINode(null);
						}
					}
					finally
					{
						Object[] DocRef = new Object[] { Doc };
						SBUtils.freeAndNil(DocRef);
						Doc = (TElXMLDOMDocument)DocRef[0];
					}
					
				}
				else
				{
					if (Part == null)
						FReference.setURIStream(FHandler.getPackage().getPackageRelationshipsStream());
					else
						FReference.setURIStream(Part.getRelationshipsStream());
					try
					{
						FReference.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(), null);
						
						if (!SBUtils.compareMem(FDigestValue, FReference.getDigestValue()))
							result = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidDigest;
						else
							result = TSBOfficeOpenXMLPartValidationStatus.pvsValid;
						FValidationStatus = result;
					}
					finally
					{
						FReference.setURIStream(null);
						if (Part == null)
							FHandler.getPackage().closePackageRelationshipsStream();
						else
							Part.closeRelationshipsStream();
					}
				}
				
			}
			else
			{
				// Reached when the part URI names no part, or when the package has no
				// relationships to check.
				result = TSBOfficeOpenXMLPartValidationStatus.pvsPartIsMissing;
				FValidationStatus = result;
			}
			
		}
		finally
		{
			Doc = null;
		}
		
		return result;
	}

	public final int getSourceIdCount() {
		return FSourceIds.getCount();
	}

	public final int getSourceTypeCount() {
		return FSourceTypes.getCount();
	}

	/**
	 * Accepts only the values 1 and 2, and only while the signature is not yet calculated; any
	 * other value throws and leaves the current method unchanged.
	 */
	public void setCanonicalizationMethod(short Value) {
		if ((FHandler != null) && ((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
		switch (Value)
		{
			case 1:
			case 2:
				FCanonicalizationMethod = Value;
				break;
				default:
					throw new EElOfficeSecurityError("Unsupported canonicalization method");
		}
	}

	/**
	 * No range check here; Index goes straight to the string list and must lie in
	 * 0..getSourceIdCount()-1.
	 */
	public final String getSourceId(int Index) {
		String result = "";
		result = FSourceIds.getString(Index);
		return result;
	}

	public final String getSourceType(int Index) {
		String result = "";
		result = FSourceTypes.getString(Index);
		return result;
	}

	public TElOfficeOpenXMLSignedRelationshipPart(TElOfficeOpenXMLCustomSignatureHandler Handler) {
		super(Handler);
		FSourceIds = new TElStringList();
		FSourceTypes = new TElStringList();
		FCanonicalizationMethod = 1;
	}

	/**
	 * Sets the signed part URI directly instead of deriving it as loadFromReference does; every
	 * constructor defaults the canonicalization method to 1.
	 */
	public TElOfficeOpenXMLSignedRelationshipPart(TElOfficeOpenXMLCustomSignatureHandler Handler, String AURI, String AContentType, String APartURI) {
		super(Handler, AURI, AContentType);
		FPartURI = APartURI;
		FSourceIds = new TElStringList();
		FSourceTypes = new TElStringList();
		FCanonicalizationMethod = 1;
	}

	/**
	 * Frees both filter lists and releases the part URI, taking back the value each helper leaves
	 * in its array slot, before the base cleanup runs.
	 */
	public void Destroy() {
		Object[] SourceTypesRef = new Object[] { FSourceTypes };
		SBUtils.freeAndNil(SourceTypesRef);
		FSourceTypes = (TElStringList)SourceTypesRef[0];
		Object[] SourceIdsRef = new Object[] { FSourceIds };
		SBUtils.freeAndNil(SourceIdsRef);
		FSourceIds = (TElStringList)SourceIdsRef[0];
		String[] PartURIRef = new String[] { FPartURI };
		SBUtils.releaseString(PartURIRef);
		FPartURI = PartURIRef[0];
		super.Destroy();
	}

	/**
	 * Returns the index of SourceId, reusing the existing entry for a duplicate so each Id appears
	 * once, or -1 for null or empty input, which is not stored. Example: adding "rId1" twice to an
	 * empty list returns 0 both times and leaves a single entry.
	 */
	public final int addSourceId(String SourceId) {
		int result = 0;
		
		if ((FHandler != null) && ((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
		if ((SourceId != null) && (SourceId.length() > 0))
		{
			result = FSourceIds.indexOf(SourceId);
			if (result < 0)
				result = FSourceIds.add(SourceId);
		}
		else
			result = -1;
		return result;
	}

	/**
	 * Follows the same rules as addSourceId, applied to the type list.
	 */
	public final int addSourceType(String SourceType) {
		int result = 0;
		
		if ((FHandler != null) && ((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
		if ((SourceType != null) && (SourceType.length() > 0))
		{
			result = FSourceTypes.indexOf(SourceType);
			if (result < 0)
				result = FSourceTypes.add(SourceType);
		}
		else
			result = -1;
		return result;
	}

	/**
	 * Throws once the signature is calculated, because this list feeds the transform that
	 * createReference builds.
	 */
	public final void deleteSourceId(int Index) {
		if ((FHandler != null) && ((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
		FSourceIds.removeAt(Index);
	}

	public final void deleteSourceType(int Index) {
		if ((FHandler != null) && ((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
		FSourceTypes.removeAt(Index);
	}

	/**
	 * True when indexOf finds the value; unlike addSourceId, there is no null or empty check here.
	 */
	public final boolean hasSourceId(String SourceId) {
		boolean result = false;
		
		if (FSourceIds.indexOf(SourceId) < 0)
			result = false;
		else
			result = true;
		
		return result;
	}

	public final boolean hasSourceType(String SourceType) {
		boolean result = false;
		
		if (FSourceTypes.indexOf(SourceType) < 0)
			result = false;
		else
			result = true;
		
		return result;
	}

	/**
	 * May return null when no part URI was given and nothing has been loaded; the methods in this
	 * class treat null the same as an empty string.
	 */
	public String getPartURI() {
		String result = "";
		result = FPartURI;
		return result;
	}

	/**
	 * Passes null as the part URI, so calculateDigest throws until loadFromReference derives one.
	 */
	public TElOfficeOpenXMLSignedRelationshipPart(TElOfficeOpenXMLCustomSignatureHandler Handler, String AURI, String AContentType) {
		this(Handler, AURI, AContentType, null);
	}

	/**
	 * Leaves FPartURI null, so the part counts as missing until loadFromReference sets it.
	 */
	public TElOfficeOpenXMLSignedRelationshipPart() {
		FSourceIds = new TElStringList();
		FSourceTypes = new TElStringList();
		FCanonicalizationMethod = 1;

	}

	static
	{
		fpc_init_typed_consts_helper();
	}


	public static void fpc_init_typed_consts_helper() {

	}
}
