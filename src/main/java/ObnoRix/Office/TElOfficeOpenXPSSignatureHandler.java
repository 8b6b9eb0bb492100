/*
 * Builds and checks the set of package parts that an XPS document signature must cover. The three
 * collect methods share one list of part URIs and one list of signed relationship entries, and
 * they fill both lists top-down. The root relationships come first, then the fixed document
 * sequence, then each fixed document it references, then each page of those documents, recording
 * which relationship types are covered at each level. addDocument moves the collected results into
 * the handler's signed parts, and isDocumentSigned rebuilds the same lists to compare them with
 * what is already signed. Attaching to an XPS signature definition derives the signature id and
 * signature part name from its spot ID.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XMLSecurity.TElXMLObjectList;
import ObnoRix.XMLSecurity.TElXMLReferenceList;

import java.util.UUID;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeOpenXPSSignatureHandler extends TElOfficeOpenXMLBaseSignatureHandler
{
	/**
	 * Runs the empty typed-constants helper once, when the class is loaded.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}
	/**
	 * Adds the page part and its related resources to Parts, and finds or creates the page's
	 * relationship entry in RelParts. If the page URI does not resolve to a part in the package,
	 * the method adds nothing and returns silently.
	 */
	final void collectFixedDocumentPagesParts(String URI, TElStringList Parts, ArrayList RelParts)
	{
		String partUri = "";
		TElOfficePackagePart Part = null;
		TElOfficePackagePart TmpPart = null;
		TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
		int lastRelationship = 0;
		int index = 0;
		Part = super.FPackage.getPart(URI);
		if (Part != null)
		{
			// Pages can be reached more than once during collection, so a URI is added only if it
			// is not already in the list.
			if (Parts.indexOf(URI) < 0)
			{
				Parts.add(URI);
			}
			SignedRelPart = null;
			// The loop walks indices 0 to last. For example, a count of 3 gives last 2, and index
			// takes the values 0, 1 and 2, stopping once last <= index. A count of 0 gives last
			// -1, so the body is skipped.
			lastRelationship = RelParts.getCount() - 1;
			index = 0;
			if (lastRelationship >= index)
			{
				index--;
				do
				{
					index++;
					if (SBOfficeXMLCore.comparePartURI(((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(index)).getURI(), URI) == 0)
					{
						SignedRelPart = (TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(index);
						break;
					}
				}
				while(!(lastRelationship <= index));
			}
			// When no existing entry compares equal to URI, a new relationship entry is created
			// for the page's relationship part and appended, and RelParts takes ownership of it.
			if (SignedRelPart == null)
			{
				SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(null,SBOfficeXMLCore.getRelationshipURI(Part.getURI()),"application/vnd.openxmlformats-package.relationships+xml",Part.getURI());
				RelParts.add(SignedRelPart);
			}
			// Records which relationship types of the page's relationship part the signature
			// covers: the thumbnail, story fragment and required resource types.
			SignedRelPart.addSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
			SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/storyfragments");
			SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/required-resource");
			TmpPart = super.FPackage.getRelatedPartByType(Part,"http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
			if (TmpPart != null && Parts.indexOf(TmpPart.getURI()) < 0)
			{
				Parts.add(TmpPart.getURI());
			}
			// Follows only the required-resource and story-fragment relationships. Each target is
			// resolved against the page's folder path, and targets that name no existing part are
			// skipped.
			lastRelationship = Part.getRelationships().getCount() - 1;
			index = 0;
			if (lastRelationship >= index)
			{
				index--;
				do
				{
					index++;
					if (system.fpc_unicodestr_compare_equal(Part.getRelationships().getRelationship(index).getRelationshipType(),"http://schemas.microsoft.com/xps/2005/06/required-resource") == 0 || system.fpc_unicodestr_compare_equal(Part.getRelationships().getRelationship(index).getRelationshipType(),"http://schemas.microsoft.com/xps/2005/06/storyfragments") == 0)
					{
						partUri = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()),SBOfficeXMLCore.convertPartIRIToURI(Part.getRelationships().getRelationship(index).getTarget()));
						if (super.FPackage.getPart(partUri) != null && Parts.indexOf(partUri) < 0)
						{
							Parts.add(partUri);
						}
					}
				}
				while(!(lastRelationship <= index));
			}
			{
				// releaseString takes a one-element array so that it can replace the reference.
				// The local variable is then read back from the array.
				String[] holder = new String[]{partUri};
				SBUtils.releaseString(holder);
				partUri = holder[0];
			}
		}
	}
	/**
	 * Does the same as the page method, one level up, for a fixed document part. It also adds the
	 * document's thumbnail, signature-definitions part and document-structure part when present.
	 * It then parses the fixed document XML and collects every page it lists.
	 */
	final void collectFixedDocumentParts(String URI, TElStringList Parts, ArrayList RelParts)
	{
		String partUri = "";
		TElStream Stream = null;
		TElXMLDOMDocument Doc = null;
		TElOfficeXMLFixedDocument FixDoc = null;
		TElOfficePackagePart Part = null;
		TElOfficePackagePart TmpPart = null;
		TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
		int lastFixDocIndex = 0;
		int index = 0;
		Part = super.FPackage.getPart(URI);
		if (Part != null)
		{
			if (Parts.indexOf(URI) < 0)
			{
				Parts.add(URI);
			}
			SignedRelPart = null;
			// Reuses lastFixDocIndex as the bound of the RelParts search. The variable is
			// reassigned later, before the page loop.
			lastFixDocIndex = RelParts.getCount() - 1;
			index = 0;
			if (lastFixDocIndex >= index)
			{
				index--;
				do
				{
					index++;
					if (SBOfficeXMLCore.comparePartURI(((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(index)).getURI(), URI) == 0)
					{
						SignedRelPart = (TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(index);
						break;
					}
				}
				while(!(lastFixDocIndex <= index));
			}
			if (SignedRelPart == null)
			{
				SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(null,SBOfficeXMLCore.getRelationshipURI(Part.getURI()),"application/vnd.openxmlformats-package.relationships+xml",Part.getURI());
				RelParts.add(SignedRelPart);
			}
			// A fixed document's relationship part covers a different set of types than a page's:
			// thumbnail, signature definitions, restricted font and document structure.
			SignedRelPart.addSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
			SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/signature-definitions");
			SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/restricted-font");
			SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/documentstructure");
			TmpPart = super.FPackage.getRelatedPartByType(Part,"http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
			if (TmpPart != null && Parts.indexOf(TmpPart.getURI()) < 0)
			{
				Parts.add(TmpPart.getURI());
			}
			TmpPart = super.FPackage.getRelatedPartByType(Part,"http://schemas.microsoft.com/xps/2005/06/signature-definitions");
			if (TmpPart != null && Parts.indexOf(TmpPart.getURI()) < 0)
			{
				Parts.add(TmpPart.getURI());
			}
			TmpPart = super.FPackage.getRelatedPartByType(Part,"http://schemas.microsoft.com/xps/2005/06/documentstructure");
			if (TmpPart != null && Parts.indexOf(TmpPart.getURI()) < 0)
			{
				Parts.add(TmpPart.getURI());
			}
			// The part stream may already have been read, so it is rewound before parsing. Then
			// closeStream in the outer finally runs even when loading or parsing throws.
			Stream = Part.getStream();
			try
			{
				Stream.setPosition(0L);
				Doc = new TElXMLDOMDocument();
				try
				{
					FixDoc = new TElOfficeXMLFixedDocument();
					try
					{
						Doc.loadFromStream(Stream);
						FixDoc.loadFromXML(Doc.getDocumentElement());
						// Each page content source is resolved relative to the fixed document's
						// folder and then handed to the page collector, which shares the same two
						// lists.
						lastFixDocIndex = FixDoc.getCount() - 1;
						index = 0;
						if (lastFixDocIndex >= index)
						{
							index--;
							do
							{
								index++;
								partUri = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()),SBOfficeXMLCore.convertPartIRIToURI(FixDoc.getPageContent(index).getSource()));
								collectFixedDocumentPagesParts(partUri,Parts,RelParts);
							}
							while(!(lastFixDocIndex <= index));
						}
					}
					finally
					{
						{
							// The parsed fixed document is released before the DOM document, in
							// the reverse order of their creation.
							Object[] holder = new Object[]{FixDoc};
							SBUtils.freeAndNil(holder);
							FixDoc = (TElOfficeXMLFixedDocument)holder[0];
						}
					}
				}
				finally
				{
					{
						Object[] holder = new Object[]{Doc};
						SBUtils.freeAndNil(holder);
						Doc = (TElXMLDOMDocument)holder[0];
					}
				}
			}
			finally
			{
				Part.closeStream();
				{
					String[] holder = new String[]{partUri};
					SBUtils.releaseString(holder);
					partUri = holder[0];
				}
			}
		}
	}
	/**
	 * Entry point of the collection. It starts from the package's root relationships and descends
	 * into the fixed document sequence. It throws if no package is attached.
	 */
	final void collectXPSDocumentParts(TElStringList Parts, ArrayList RelParts)
	{
		String partUri = "";
		TElOfficePackagePart Part = null;
		TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
		TElOfficePackagePart ThumbPart = null;
		TElOfficePackagePart TmpPart = null;
		TElStream Stream = null;
		TElXMLDOMDocument Doc = null;
		TElOfficeXMLFixedDocumentSequence FixDocSeq = null;
		int lastFixDocSeqIndex = 0;
		int index = 0;
		if (super.FPackage == null)
		{
			throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		}
		// The root thumbnail is added without a duplicate check, because this is the first part
		// added to the list in both callers.
		TmpPart = super.FPackage.getPackageRelatedPartByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
		if (TmpPart != null)
		{
			Parts.add(TmpPart.getURI());
		}
		// The root relationship entry covers the thumbnail and fixed-representation types. It is
		// appended even when the package has no fixed-representation part.
		SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(null,"/_rels/.rels","application/vnd.openxmlformats-package.relationships+xml","/");
		SignedRelPart.addSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
		SignedRelPart.addSourceType("http://schemas.microsoft.com/xps/2005/06/fixedrepresentation");
		RelParts.add(SignedRelPart);
		Part = super.FPackage.getPackageRelatedPartByType("http://schemas.microsoft.com/xps/2005/06/fixedrepresentation");
		if (Part != null)
		{
			Parts.add(Part.getURI());
			ThumbPart = super.FPackage.getRelatedPartByType(Part,"http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
			if (ThumbPart != null && Parts.indexOf(ThumbPart.getURI()) < 0)
			{
				Parts.add(ThumbPart.getURI());
			}
			// The sequence's own relationship part covers only its thumbnail relationship.
			SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(null,SBOfficeXMLCore.getRelationshipURI(Part.getURI()),"application/vnd.openxmlformats-package.relationships+xml",Part.getURI());
			SignedRelPart.addSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/thumbnail");
			RelParts.add(SignedRelPart);
			Stream = Part.getStream();
			try
			{
				Stream.setPosition(0L);
				Doc = new TElXMLDOMDocument();
				try
				{
					FixDocSeq = new TElOfficeXMLFixedDocumentSequence();
					try
					{
						Doc.loadFromStream(Stream);
						FixDocSeq.loadFromXML(Doc.getDocumentElement());
						// Each document reference in the sequence is resolved against the sequence
						// part's folder, and its fixed document is collected, which in turn
						// collects that document's pages.
						lastFixDocSeqIndex = FixDocSeq.getCount() - 1;
						index = 0;
						if (lastFixDocSeqIndex >= index)
						{
							index--;
							do
							{
								index++;
								partUri = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()),SBOfficeXMLCore.convertPartIRIToURI(FixDocSeq.getDocumentReference(index)));
								collectFixedDocumentParts(partUri,Parts,RelParts);
							}
							while(!(lastFixDocSeqIndex <= index));
						}
					}
					finally
					{
						{
							Object[] holder = new Object[]{FixDocSeq};
							SBUtils.freeAndNil(holder);
							FixDocSeq = (TElOfficeXMLFixedDocumentSequence)holder[0];
						}
					}
				}
				finally
				{
					{
						Object[] holder = new Object[]{Doc};
						SBUtils.freeAndNil(holder);
						Doc = (TElXMLDOMDocument)holder[0];
					}
				}
			}
			finally
			{
				Part.closeStream();
				{
					String[] holder = new String[]{partUri};
					SBUtils.releaseString(holder);
					partUri = holder[0];
				}
			}
		}
	}
	/**
	 * Returns null when no view is attached, and also when the attached view is another kind of
	 * signature view.
	 */
	public final TElOfficeOpenXPSSignatureDefinition getSignatureDefinition()
	{
		TElOfficeOpenXPSSignatureDefinition result;
		if (!(super.FSignatureView instanceof TElOfficeOpenXPSSignatureDefinition))
			result = null;
		else
			result = (TElOfficeOpenXPSSignatureDefinition)super.FSignatureView;
		return result;
	}
	/**
	 * Accepts any reference list. The three hooks that follow add, create and load nothing for
	 * this format.
	 */
	protected boolean checkCustomReferences(TElXMLReferenceList Refs)
	{
		boolean Result = false;
		Result = true;
		return Result;
	}
	protected void createCustomObjects(TElXMLObjectList Objects, String Target, TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
	}
	protected void createCustomReferences(TElXMLReferenceList Refs)
	{
	}
	protected void loadCustomObjects(TElXMLObjectList Objects)
	{
	}
	/**
	 * For an XPS signature definition, the signature id is the spot ID encoded as an XML name. The
	 * part name is the lowercased string form of the spot ID's GUID bytes with ".sig" appended. If
	 * reading or converting the GUID throws, the name is left empty and the view is still
	 * attached. Every other kind of view is passed to the base class.
	 */
	protected void attachToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
	{
		UUID aGUID = null;
		if (!(ASignatureView instanceof TElOfficeOpenXPSSignatureDefinition))
			super.attachToSignatureView(ASignatureView);
		else
		{
			super.FSignatureId = SBOfficeXMLCore.encodeXMLNameSimple(((TElOfficeOpenXPSSignatureDefinition)ASignatureView).getSpotID());
			try
			{
				aGUID = ((TElOfficeOpenXPSSignatureDefinition)ASignatureView).getSpotIdGUID();
				super.FSignatureName = SBStrUtils.lowerCase(SBUtils.binaryToString(SBUtils.guidToByteArray(aGUID))) + ".sig";
			}
			catch (Throwable __exception0)
			{
				super.FSignatureName = "";
			}
			super.FSignatureView = ASignatureView;
		}
	}
	/**
	 * For an XPS definition, this restores the fixed id "idSignature1" and drops the view.
	 * FSignatureName is left unchanged.
	 */
	protected void detachFromSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
	{
		if (!(ASignatureView instanceof TElOfficeOpenXPSSignatureDefinition))
			super.detachFromSignatureView(ASignatureView);
		else
		{
			super.FSignatureId = "idSignature1";
			super.FSignatureView = null;
		}
	}
	/**
	 * Returns true only for an XPS signature definition whose spot ID equals the decoded current
	 * signature id. For any other view kind it returns false without asking the base class.
	 */
	protected boolean isAttachedToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
	{
		boolean result = false;
		if (!(ASignatureView instanceof TElOfficeOpenXPSSignatureDefinition))
			result = false;
		else
			if (system.fpc_unicodestr_compare_equal(SBOfficeXMLCore.decodeXMLName(super.FSignatureId),((TElOfficeOpenXPSSignatureDefinition)ASignatureView).getSpotID()) != 0)
		result = false;
		else
			result = true;
		return result;
	}
	/**
	 * True only when the format's ordinal is 3 and RelType is exactly the digital-signature
	 * relationship type. Both conditions must hold.
	 */
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(java.lang.Class __fpcvirtualclassmethodtype, String RelType, ObnoRix.Office.TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		if (DocumentFormat.fpcOrdinal() != 3 || system.fpc_unicodestr_compare_equal(RelType,"http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature") != 0)
			result = false;
		else
			result = true;
		return result;
	}
	public TElOfficeOpenXPSSignatureHandler(TObject Owner)
	{
		super(Owner);
		// Handlers of this type default to putting the signing certificate in its own certificate
		// part.
		super.FEmbedCertificateDefault = ObnoRix.Office.TSBOfficeOpenXMLEmbedCertificate.ecInCertificatePart;
	}
	public TElOfficeOpenXPSSignatureHandler()
	{
		super();
		super.FEmbedCertificateDefault = ObnoRix.Office.TSBOfficeOpenXMLEmbedCertificate.ecInCertificatePart;
	}
	public static java.lang.String getName__fpcvirtualclassmethod__(java.lang.Class __fpcvirtualclassmethodtype)
	{
		String result = "";
		result = "Open XPS Digital Signature";
		return result;
	}
	/**
	 * Adds the core properties part when the package has one. Whether or not it exists, it always
	 * registers the core-properties type on the root "/" relationship entry. The calculated-state
	 * check comes before the package check.
	 */
	public void addCoreProperties()
	{
		TElOfficePackagePart Part = null;
		if (!getIsCalculated())
		{
			if (super.FPackage != null)
			{
				Part = super.FPackage.getPackageRelatedPartByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
				if (Part != null)
				{
					this.addPart(Part);
				}
				this.addPartRelationshipSourceType("/","http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
			}
			else
				throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		}
		else
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
	}
	/**
	 * Collects the full XPS part tree and registers it as signed. Part URIs go through addPart,
	 * and the relationship entries move into FSignedParts with their handler set to this instance.
	 */
	public void addDocument()
	{
		TElStringList Parts = null;
		ArrayList RelParts = null;
		int lastPart = 0;
		int index = 0;
		if (!getIsCalculated())
		{
			if (super.FPackage != null)
			{
				Parts = new TElStringList();
				try
				{
					RelParts = new ArrayList();
					try
					{
						collectXPSDocumentParts(Parts,RelParts);
						lastPart = Parts.getCount() - 1;
						index = 0;
						if (lastPart >= index)
						{
							index--;
							do
							{
								index++;
								this.addPart(Parts.getString(index));
							}
							while(!(lastPart <= index));
						}
						lastPart = RelParts.getCount() - 1;
						index = 0;
						if (lastPart >= index)
						{
							index--;
							do
							{
								index++;
								((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(index)).FHandler = this;
								super.FSignedParts.add(RelParts.getItem(index));
							}
							while(!(lastPart <= index));
						}
						// After the transfer, FSignedParts owns the entries. Clearing the list
						// means the cleanup in finally frees nothing on success. It frees the
						// collected entries only when an exception interrupts the method before
						// this line.
						RelParts.clear();
					}
					finally
					{
						// Frees each entry still held and nulls its slot before the list itself is
						// released.
						lastPart = RelParts.getCount() - 1;
						index = 0;
						if (lastPart >= index)
						{
							index--;
							do
							{
								index++;
								((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(index)).Free();
								RelParts.setItem(index,null);
							}
							while(!(lastPart <= index));
						}
						{
							Object[] holder = new Object[]{RelParts};
							SBUtils.freeAndNil(holder);
							RelParts = (ArrayList)holder[0];
						}
					}
				}
				finally
				{
					{
						Object[] holder = new Object[]{Parts};
						SBUtils.freeAndNil(holder);
						Parts = (TElStringList)holder[0];
					}
				}
			}
			else
				throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		}
		else
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
	}
	/**
	 * Marks the signature relationship type as covered in the origin part's relationship part.
	 * This requires an origin part, and the method throws if there is none.
	 */
	public final void addSignatureOrigin()
	{
		if (!getIsCalculated())
		{
			if (super.FPackage != null)
			{
				if (super.FOriginPart != null)
				{
					this.addPartRelationshipSourceType(super.FOriginPart.getURI(),"http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature");
				}
				else
					throw new EElOfficeSecurityError("Digital Signature Origin part not found");
			}
			else
				throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		}
		else
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
	}
	/**
	 * True when the root relationship entry covers the core-properties type and the
	 * core-properties part, if the package has one, is itself signed. If the package has no such
	 * part, only the relationship check decides.
	 */
	public boolean isCorePropertiesSigned()
	{
		boolean result = false;
		TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
		TElOfficePackagePart Part = null;
		if (super.FPackage != null)
		{
			SignedRelPart = this.getSignedRelationshipPartByPartURI("/");
			if (SignedRelPart == null)
				result = false;
			else
			{
				result = SignedRelPart.hasSourceType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
				if (result)
				{
					Part = super.FPackage.getPackageRelatedPartByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
					if (Part != null)
					{
						result = this.isPartSigned(Part);
					}
				}
			}
		}
		else
			throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		return result;
	}
	/**
	 * Rebuilds the expected part lists the way addDocument does and runs three checks: every
	 * expected part is signed; every other signed part is allowed; and every expected relationship
	 * entry is signed with at least the expected types.
	 */
	public boolean isDocumentSigned()
	{
		boolean result = false;
		TElStringList Parts = null;
		ArrayList RelParts = null;
		TElOfficePackagePart Part = null;
		TElOfficeOpenXMLSignedPart SignedPart = null;
		TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
		TElOfficeOpenXMLSignedRelationshipPart SignedRelPart2 = null;
		int lastPart = 0;
		int index = 0;
		int lastRelPart = 0;
		int lastSourceType = 0;
		int subIndex = 0;
		if (super.FPackage != null)
		{
			// Starts from true, and any failed check returns false at once. The finally blocks
			// still run on those returns, so the temporary lists are always freed.
			result = true;
			Parts = new TElStringList();
			try
			{
				RelParts = new ArrayList();
				try
				{
					collectXPSDocumentParts(Parts,RelParts);
					lastPart = Parts.getCount() - 1;
					index = 0;
					if (lastPart >= index)
					{
						index--;
						do
						{
							index++;
							// An expected part that is not signed fails the check unless its
							// content type is optional. An expected URI with no part in the
							// package fails as well.
							if (this.getSignedPartByURI(Parts.getString(index)) == null)
							{
								Part = super.FPackage.getPart(Parts.getString(index));
								if (Part != null)
								{
									if (!isOptionalContentType(Part.getContentType()))
									{
										result = false;
										return result;
									}
								}
								else
								{
									result = false;
									return result;
								}
							}
						}
						while(!(lastPart <= index));
					}
					// Signed parts outside the expected set are allowed only if they still exist
					// and have an optional content type. Relationship parts are skipped here and
					// checked in the next loop.
					lastPart = super.FSignedParts.getCount() - 1;
					index = 0;
					if (lastPart >= index)
					{
						index--;
						do
						{
							index++;
							SignedPart = (TElOfficeOpenXMLSignedPart)super.FSignedParts.getItem(index);
							if (!SignedPart.getIsRelationshipPart())
							{
								if (Parts.indexOf(SignedPart.getURI()) < 0)
								{
									Part = super.FPackage.getPart(SignedPart.getURI());
									if (Part != null)
									{
										if (!isOptionalContentType(Part.getContentType()))
										{
											result = false;
											return result;
										}
									}
									else
									{
										result = false;
										return result;
									}
								}
							}
						}
						while(!(lastPart <= index));
					}
					lastRelPart = RelParts.getCount() - 1;
					index = 0;
					if (lastRelPart >= index)
					{
						index--;
						do
						{
							index++;
							// Every expected relationship entry must match a signed part by URI,
							// and that signed part must itself be a relationship part.
							SignedPart = this.getSignedPartByURI(((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(index)).getURI());
							if (SignedPart == null || !SignedPart.getIsRelationshipPart())
							{
								result = false;
								return result;
							}
							else
							{
								SignedRelPart = (TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(index);
								SignedRelPart2 = (TElOfficeOpenXMLSignedRelationshipPart)SignedPart;
								lastSourceType = SignedRelPart.getSourceTypeCount() - 1;
								subIndex = 0;
								if (lastSourceType >= subIndex)
								{
									subIndex--;
									do
									{
										subIndex++;
										// This is a subset check. For example, expected types
										// {thumbnail, storyfragments} against signed types
										// {thumbnail, storyfragments, required-resource} pass,
										// because extra signed types are allowed. Signed types
										// {thumbnail} alone fail, because storyfragments is
										// missing.
										if (SignedRelPart2.FSourceTypes.indexOf(SignedRelPart.getSourceType(subIndex)) < 0)
										{
											result = false;
											return result;
										}
									}
									while(!(lastSourceType <= subIndex));
								}
							}
						}
						while(!(lastRelPart <= index));
					}
				}
				finally
				{
					lastRelPart = RelParts.getCount() - 1;
					index = 0;
					if (lastRelPart >= index)
					{
						index--;
						do
						{
							index++;
							((TElOfficeOpenXMLSignedRelationshipPart)RelParts.getItem(index)).Free();
							RelParts.setItem(index,null);
						}
						while(!(lastRelPart <= index));
					}
					{
						Object[] holder = new Object[]{RelParts};
						SBUtils.freeAndNil(holder);
						RelParts = (ArrayList)holder[0];
					}
				}
			}
			finally
			{
				{
					Object[] holder = new Object[]{Parts};
					SBUtils.freeAndNil(holder);
					Parts = (TElStringList)holder[0];
				}
			}
		}
		else
			throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		return result;
	}
	// Content types of parts that may be left unsigned without invalidating the document signature
	private final static boolean isOptionalContentType(String ContentType)
	{
		boolean Result = false;
		// The match is exact against the five listed types. Any other string, including an empty
		// one, counts as not optional.
		if (system.fpc_unicodestr_compare_equal(ContentType,"application/vnd.ms-printing.printticket+xml") != 0 && system.fpc_unicodestr_compare_equal(ContentType,"application/vnd.ms-package.xps-discard-control+xml") != 0 && system.fpc_unicodestr_compare_equal(ContentType,"application/vnd.openxmlformats-package.core-properties+xml") != 0 && system.fpc_unicodestr_compare_equal(ContentType,"application/vnd.openxmlformats-package.digital-signature-origin") != 0 && system.fpc_unicodestr_compare_equal(ContentType,"application/vnd.openxmlformats-package.digital-signature-certificate") != 0)
			Result = false;
		else
			Result = true;
		return Result;
	}
	/**
	 * Returns true when the origin part's relationship entry is signed and covers the signature
	 * relationship type. It throws when there is no package or no origin part.
	 */
	public final boolean isSignatureOriginSigned()
	{
		boolean result = false;
		TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
		if (super.FPackage != null)
		{
			if (super.FOriginPart != null)
			{
				SignedRelPart = this.getSignedRelationshipPartByPartURI(super.FOriginPart.getURI());
				if (SignedRelPart == null)
					result = false;
				else
					result = SignedRelPart.hasSourceType("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature");
			}
			else
				throw new EElOfficeSecurityError("Digital Signature Origin part not found");
		}
		else
			throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		return result;
	}
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(java.lang.Class __fpcvirtualclassmethodtype, ObnoRix.Office.TSBOfficeVersion Version, ObnoRix.Office.TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		// Passes the same class argument through to the base implementation unchanged.
		result = TElOfficeOpenXMLBaseSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(__fpcvirtualclassmethodtype,Version,DocumentFormat);
		return result;
	}
	protected static boolean isSignatureTypeSupported(java.lang.Class __fpcvirtualclassmethodtype, String RelType, ObnoRix.Office.TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		// Delegates to the base class's isSignatureTypeSupported with the same arguments.
		result = TElOfficeOpenXMLBaseSignatureHandler.isSignatureTypeSupported(__fpcvirtualclassmethodtype,RelType,DocumentFormat);
		return result;
	}
	public static TElOfficeOpenXPSSignatureHandler create__fpcvirtualclassmethod__(java.lang.Class __fpcvirtualclassmethodtype)
	{
		TElOfficeOpenXPSSignatureHandler Result = null;
		// Ignores the class argument and always builds this handler with the no-argument
		// constructor.
		Result = new TElOfficeOpenXPSSignatureHandler();
		return Result;
	}
	public static java.lang.String getName(java.lang.Class __fpcvirtualclassmethodtype)
	{
		String result = "";
		// Delegates to the base class's getName with the same class argument.
		result = TElOfficeOpenXMLBaseSignatureHandler.getName(__fpcvirtualclassmethodtype);
		return result;
	}
	protected static boolean isEncryptionVersionSupported(java.lang.Class __fpcvirtualclassmethodtype, ObnoRix.Office.TSBOfficeVersion Version, ObnoRix.Office.TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLBaseSignatureHandler.isEncryptionVersionSupported(__fpcvirtualclassmethodtype,Version,DocumentFormat);
		return result;
	}
	public static TElOfficeOpenXPSSignatureHandler create(java.lang.Class c)
	{
		VirtualClassMethodProcVar temp_class = null;
		TElOfficeOpenXPSSignatureHandler result = null;
		// Looks up the static method create__fpcvirtualclassmethod__ on the given class, with a
		// Class parameter type, and invokes it through the wrapper below. The result is cast to
		// this handler type.
		temp_class = new VirtualClassMethodProcVar(c,"create__fpcvirtualclassmethod__",new Class[]{java.lang.Class.class});
		result = temp_class.invoke();
		return result;
	}
	/**
	 * A thin wrapper over the base procedure-variable type whose only addition is invoke, which
	 * calls the bound function with an empty argument array and casts its result.
	 */
	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst,methodName,argTypes);
		}
		public VirtualClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}
		public VirtualClassMethodProcVar()
		{
			super();
		}
		public final TElOfficeOpenXPSSignatureHandler invoke()
		{
			TElOfficeOpenXPSSignatureHandler Result = null;
			Object[] args = new Object[]{ };
			Result = (TElOfficeOpenXPSSignatureHandler)invokeObjectFunc(args);
			return Result;
		}
	}
	/**
	 * Has an empty body, so the static initializer that calls it does nothing else when the class
	 * loads.
	 */
	public static void fpc_init_typed_consts_helper()
	{
		
	}
}
