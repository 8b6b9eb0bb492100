/*
 * Exposes the fixed documents and signature definitions of an OpenXPS package and adds new
 * signature definitions to it. When the package is read, extractDocumentInfo loads the fixed
 * document sequence into FFixedDocuments and then calls extractSignatureDefinitions, which needs
 * that list to find each document's signature-definitions part and to pair the base class's
 * signature handlers with the loaded definitions. addSignatureDefinition writes a new definition
 * into the package's XML before adding it to FSignatureDefinitions. close frees every object held
 * in both lists and empties them, so counts drop to zero.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.system;

public class TElOfficeOpenXPSDocument extends TElOfficeOpenXMLPackage 
{
	/**
	 * Zero until the package has been read, and zero again after close empties the list.
	 */
	public final int getFixedDocumentCount()
	{
		int result;
		result = FFixedDocuments.getCount();
		return result;
	}
	
	public final int getSignatureDefinitionCount()
	{
		int result;
		result = FSignatureDefinitions.getCount();
		return result;
	}
	
	public final ObnoRix.Office.TElOfficeOpenXPSFixedDocument getFixedDocument(int Index)
	{
		ObnoRix.Office.TElOfficeOpenXPSFixedDocument result = null;
		// Valid indexes run from 0 to count minus 1; for example, index 3 with three documents
		// throws, and the index is put in the message.
		if (Index < 0 || FFixedDocuments.getCount() <= Index)
		{
			throw new EElOfficeDocumentError(SBStrUtils.format("Index out of bounds (%d)", new Object[] { Index }));
		}
		result = (ObnoRix.Office.TElOfficeOpenXPSFixedDocument)(FFixedDocuments.getItem(Index));
		return result;
	}
	
	public final ObnoRix.Office.TElOfficeOpenXPSSignatureDefinition getSignatureDefinition(int Index)
	{
		ObnoRix.Office.TElOfficeOpenXPSSignatureDefinition result = null;
		if (Index < 0 || FSignatureDefinitions.getCount() <= Index)
		{
			throw new EElOfficeDocumentError(SBStrUtils.format("Index out of bounds (%d)", new Object[] { Index }));
		}
		result = (ObnoRix.Office.TElOfficeOpenXPSSignatureDefinition)(FSignatureDefinitions.getItem(Index));
		return result;
	}
	
	@Override
	protected void extractDocumentInfo()
	{
		ObnoRix.Office.TElOfficePackagePart Part = null;
		ObnoRix.XML.TElXMLDOMDocument Doc = null;
		ObnoRix.Office.TElOfficeXMLFixedDocumentSequence FixDocSeq = null;
		ObnoRix.Office.TElOfficeOpenXPSFixedDocument FixDoc = null;
		ObnoRix.Base.TElStream Stream = null;
		int I = 0;
		// The base class reads its own information first; a missing fixed document sequence part
		// then throws instead of returning an empty document.
		super.extractDocumentInfo();
		Part = getPackageRelatedPartByType("http://schemas.microsoft.com/xps/2005/06/fixedrepresentation");
		if (Part != null)
		{
			Stream = Part.getStream();
			try
			{
				Stream.setPosition(0);
				Doc = new TElXMLDOMDocument();
				try
				{
					FixDocSeq = new TElOfficeXMLFixedDocumentSequence();
					try
					{
						Doc.loadFromStream(Stream);
						FixDocSeq.loadFromXML(Doc.getDocumentElement());
						I = 0;
						for (int stop = (FixDocSeq.getCount() - 1); I <= stop; I++)
						{
							FixDoc = new TElOfficeOpenXPSFixedDocument(this);
							try
							{
								// Each document reference from the sequence is converted to a URI
								// and resolved against the path of the sequence part, so relative
								// references point into the package.
								FixDoc.FURI = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), SBOfficeXMLCore.convertPartIRIToURI(FixDocSeq.getDocumentReference(I)));
								FixDoc.extractPageInfos();
								FFixedDocuments.add(FixDoc);
							}
							catch (Throwable e)
							{
								// A document whose pages fail to load is freed and never reaches
								// FFixedDocuments, then the error moves on.
								ObnoRix.Base.SBUtils.freeAndNil(new Object[] { FixDoc });
								throw e;
							}
						}
					}
					finally
					{
						ObnoRix.Base.SBUtils.freeAndNil(new Object[] { FixDocSeq });
					}
				}
				finally
				{
					ObnoRix.Base.SBUtils.freeAndNil(new Object[] { Doc });
				}
			}
			finally
			{
				Part.closeStream();
			}
			// This runs after the sequence stream is closed, and only once FFixedDocuments is
			// filled, because signature-definition parts are found through the fixed document
			// parts.
			extractSignatureDefinitions();
		}
		else
		{
			throw new EElOfficeDocumentError("Fixed Document Sequence part not found");
		}
	}
	
	protected final void extractSignatureDefinitions()
	{
		ObnoRix.Office.TElOfficePackagePart Part = null;
		ObnoRix.Base.TElStringList Parts = null;
		ObnoRix.Office.TElOfficeOpenXPSSignatureDefinition SigDef = null;
		int I = 0;
		int J = 0;
		Parts = new TElStringList();
		try
		{
			for (I = 0; I <= (FFixedDocuments.getCount() - 1); I++)
			{
				Part = super.FPackage.getPart(((ObnoRix.Office.TElOfficeOpenXPSFixedDocument)(FFixedDocuments.getItem(I))).getURI());
				Part = super.FPackage.getRelatedPartByType(Part, "http://schemas.microsoft.com/xps/2005/06/signature-definitions");
				// Several fixed documents may point at the same signature-definitions part; the
				// URI list makes sure each part is loaded only once, so its definitions are not
				// added twice.
				if (Part != null && Parts.indexOf(Part.getURI()) < 0)
				{
					Parts.add(Part.getURI());
					loadSignatureDefinitions(Part);
				}
			}
		}
		finally
		{
			ObnoRix.Base.SBUtils.freeAndNil(new Object[] { Parts });
		}
		for (I = 0; I <= (super.FSignatureHandlers.getCount() - 1); I++)
		{
			// Each handler is given to the first definition that has no handler yet and that it
			// reports as attached; the break keeps it to one definition per handler, and the null
			// check keeps it to one handler per definition.
			for (J = 0; J <= (FSignatureDefinitions.getCount() - 1); J++)
			{
				SigDef = (ObnoRix.Office.TElOfficeOpenXPSSignatureDefinition)(FSignatureDefinitions.getItem(J));
				if (SigDef.FSignatureHandler == null && ((ObnoRix.Office.TElOfficeOpenXMLCustomSignatureHandler)(super.FSignatureHandlers.getItem(I))).isAttachedToSignatureView(SigDef))
				{
					SigDef.FSignatureHandler = (ObnoRix.Office.TElOfficeOpenXMLCustomSignatureHandler)(super.FSignatureHandlers.getItem(I));
					((ObnoRix.Office.TElOfficeOpenXMLCustomSignatureHandler)(super.FSignatureHandlers.getItem(I))).FSignatureView = SigDef;
					break;
				}
			}
		}
	}
	
	protected final void loadSignatureDefinitions(ObnoRix.Office.TElOfficePackagePart Part)
	{
		ObnoRix.Base.TElStream Stream = null;
		ObnoRix.XML.TElXMLDOMDocument Doc = null;
		ObnoRix.XML.TElXMLDOMElement Element = null;
		ObnoRix.XML.TElXMLDOMNode Node = null;
		ObnoRix.Office.TElOfficeXMLSignatureDefinition XSigDef = null;
		ObnoRix.Office.TElOfficeOpenXPSSignatureDefinition SigDef = null;
		Stream = Part.getStream();
		try
		{
			Stream.setPosition(0);
			Doc = new TElXMLDOMDocument();
			try
			{
				Doc.loadFromStream(Stream);
				Element = Doc.getDocumentElement();
				// The root must be a SignatureDefinitions element in the signature-definitions
				// namespace; a comparison result of 0 means the names match.
				if (Element == null || system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignatureDefinitions") != 0 || !SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual(Element.getNamespaceURI()))
				{
					throw new EElOfficeDocumentError("Invalid Signature Definitions part");
				}
				Node = Element.getFirstChild();
				while (Node != null)
				{
					// node type 1 is an element node
					if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "SignatureDefinition") == 0 && SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual(Node.getNamespaceURI()))
					{
						XSigDef = new TElOfficeXMLSignatureDefinition();
						try
						{
							XSigDef.loadFromXML((ObnoRix.XML.TElXMLDOMElement)(Node));
							SigDef = new TElOfficeOpenXPSSignatureDefinition(this);
							// The new definition is owned by this document and is freed by close;
							// the temporary XML object is freed in the finally block on every loop
							// pass.
							FSignatureDefinitions.add(SigDef);
							SigDef.FSpotID = XSigDef.getSpotID();
							SigDef.FIntent = XSigDef.getIntent();
							SigDef.FPageURI = XSigDef.getSpotLocation().getPageURI();
							SigDef.FSignBy = XSigDef.getSignBy();
							SigDef.FSigningLocation = XSigDef.getSigningLocation();
							SigDef.FSignerName = XSigDef.getSignerName();
							SigDef.FStartX = XSigDef.getSpotLocation().getStartX();
							SigDef.FStartY = XSigDef.getSpotLocation().getStartY();
						}
						finally
						{
							ObnoRix.Base.SBUtils.freeAndNil(new Object[] { XSigDef });
						}
					}
					// Text, comment and other unmatched children are skipped without error.
					Node = Node.getNextSibling();
				}
			}
			finally
			{
				ObnoRix.Base.SBUtils.freeAndNil(new Object[] { Doc });
			}
		}
		finally
		{
			Part.closeStream();
		}
	}
	
	public TElOfficeOpenXPSDocument() 
	{
		super();
		// Both lists are created here and are only freed in Destroy, so they are never null in
		// between.
		super.FDocumentFormat = ObnoRix.Office.TSBOfficeDocumentFormat.dfOpenXPS;
		FSignatureDefinitions = new ArrayList();
		FFixedDocuments = new ArrayList();
	}
	
	@Override
	public void Destroy()
	{
		if (super.FOpened)
		{
			close();
		}
		Object[] os = new Object[] { FFixedDocuments };
		ObnoRix.Base.SBUtils.freeAndNil(os);
		FFixedDocuments = (ObnoRix.Base.ArrayList)(os[0]);
		Object[] os1 = new Object[] { FSignatureDefinitions };
		ObnoRix.Base.SBUtils.freeAndNil(os1);
		FSignatureDefinitions = (ObnoRix.Base.ArrayList)(os1[0]);
		super.Destroy();
	}
	
	public final int addSignatureDefinition(String Intent, String SignerName, String SignerLocation, java.util.Date SignBy)
	{
		int result = 0;
		// An empty page URI makes the core overload fall back to the first fixed document.
		result = addSignatureDefinition(Intent, SignerName, SignerLocation, SignBy, "", 0, 0);
		return result;
	}
	
	public final int addSignatureDefinition(String Intent, String SignerName, String SignerLocation, java.util.Date SignBy, String PageURI, double StartX, double StartY)
	{
		byte[] Buf = new byte[0];
		int result = 0;
		ObnoRix.Office.TElOfficeOpenXPSSignatureDefinition SigDef = null;
		try
		{
			SigDef = new TElOfficeOpenXPSSignatureDefinition(null);
			// Sixteen random bytes are turned into the GUID that serves as the new spot ID.
			Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[16], false, true));
			ObnoRix.Base.SBRandom.sbRndGenerate(Buf, Buf != null ? Buf.length : 0);
			SigDef.setSpotIdGUID(ObnoRix.Base.SBUtils.bytesToGUID(Buf));
			SigDef.setSignByUTC(SignBy);
			SigDef.setIntent(Intent);
			SigDef.setSignerName(SignerName);
			SigDef.FSigningLocation = SignerLocation;
			SigDef.setPageURI(PageURI);
			SigDef.setStartX(StartX);
			SigDef.setStartY(StartY);
			try
			{
				result = addSignatureDefinition(SigDef);
			}
			catch (Throwable e)
			{
				// The definition is freed only when the core overload fails; on success it belongs
				// to FSignatureDefinitions.
				ObnoRix.Base.SBUtils.freeAndNil(new Object[] { SigDef });
				throw e;
			}
		}
		finally
		{
			ObnoRix.Base.SBUtils.releaseArray(new byte[][] { Buf });
		}
		return result;
	}
	
	public final int addSignatureDefinition(ObnoRix.Office.TElOfficeOpenXPSSignatureDefinition SigDef)
	{
		int result = 0;
		String S = "";
		int J = 0;
		int K = 0;
		ObnoRix.Office.TElOfficePackagePart Part = null;
		ObnoRix.Office.TElOfficePackagePart SigDefPart = null;
		ObnoRix.Office.TElOfficeOpenXMLRelationship Rel = null;
		ObnoRix.XML.TElXMLDOMDocument Doc = null;
		ObnoRix.Office.TElOfficeXMLSignatureDefinition XSigDef = null;
		ObnoRix.XML.TElXMLDOMElement Element = null;
		ObnoRix.Base.TElStream Stream = null;
		// The package must be open, and a null definition is rejected.
		if (super.FPackage != null)
		{
			if (SigDef != null)
			{
				Part = null;
				// With an empty page URI the first fixed document is the default; because Part is
				// then already set, the outer loop stops after scanning the first document's
				// pages.
				if ((SigDef.getPageURI() == null ? 0 : SigDef.getPageURI().length()) == 0 && FFixedDocuments.getCount() > 0)
				{
					Part = super.FPackage.getPart(((ObnoRix.Office.TElOfficeOpenXPSFixedDocument)(FFixedDocuments.getItem(0))).getURI());
				}
				for (J = 0; J <= (FFixedDocuments.getCount() - 1); J++)
				{
					for (K = 0; K <= (((ObnoRix.Office.TElOfficeOpenXPSFixedDocument)(FFixedDocuments.getItem(J))).getCount() - 1); K++)
					{
						// Otherwise the first fixed document that contains a page whose source
						// matches the page URI is used; if no page matches, Part stays null and
						// the error below is thrown.
						if (SBOfficeXMLCore.comparePartURI(((ObnoRix.Office.TElOfficeOpenXPSFixedDocument)(FFixedDocuments.getItem(J))).getPageContent(K).getSource(), SigDef.getPageURI()) == 0)
						{
							Part = super.FPackage.getPart(((ObnoRix.Office.TElOfficeOpenXPSFixedDocument)(FFixedDocuments.getItem(J))).getURI());
							break;
						}
					}
					if (Part != null)
					{
						break;
					}
				}
				if (Part != null)
				{
					SigDefPart = null;
					Rel = Part.getRelationships().getRelationshipByType("http://schemas.microsoft.com/xps/2005/06/signature-definitions");
					// An existing signature-definitions relationship is reused only when its
					// target mode is the first value of its enumeration and its target is not
					// empty.
					if (Rel != null && Rel.getTargetMode().fpcOrdinal() == 0)
					{
						if ((Rel.getTarget() == null ? 0 : Rel.getTarget().length()) != 0)
						{
							SigDefPart = super.FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
						}
					}
					if (SigDefPart == null)
					{
						S = "/xmls/sig.def";
						// If the default name is already taken, K counts up from 1 until a free
						// name is found; for example, with sig1.def and sig2.def present, the new
						// part is sig3.def.
						if (super.FPackage.getPart(S) != null)
						{
							// pick the first free "sigN.def" name next to the fixed document part
							S = SBOfficeXMLCore.getPartURIPath(Part.getURI());
							K = 1;
							while (super.FPackage.getPart(S + "/sig" + ObnoRix.Base.SBStrUtils.intToStr(K) + ".def") != null)
							{
								K++;
							}
							S = S + "/sig" + ObnoRix.Base.SBStrUtils.intToStr(K) + ".def";
						}
						SigDefPart = super.FPackage.createPart(S, "application/vnd.ms-package.xpssignaturedefinitions+xml");
						// The new part is linked from the fixed document part through a
						// relationship with a new unique ID and a target relative to that part's
						// path.
						Part.getRelationships().add(SBOfficeXMLCore.generateUniqueIdForRelationship(Part.getRelationships()), SBOfficeXMLCore.getRelativePartURI(SigDefPart.getURI(), SBOfficeXMLCore.getPartURIPath(Part.getURI())), "http://schemas.microsoft.com/xps/2005/06/signature-definitions");
						ObnoRix.Base.SBUtils.releaseString(new String[] { S });
					}
					Stream = SigDefPart.getStream(false);
					try
					{
						Stream.setPosition(0);
						Doc = new TElXMLDOMDocument();
						try
						{
							// A new or empty part gets a fresh SignatureDefinitions root; an
							// existing part keeps its earlier definitions, and the new one is
							// appended after them.
							if (Stream.getLength() > 0)
							{
								Doc.loadFromStream(Stream);
							}
							if (Doc.getDocumentElement() == null)
							{
								Doc.appendChild(Doc.createElementNS(SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.getDefaultVersion(), "SignatureDefinitions"));
							}
							Element = Doc.getDocumentElement();
							if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignatureDefinitions") != 0 || !SBOfficeXMLCore.oxpsSignatureDefinitionsNamespace.isEqual(Element.getNamespaceURI()))
							{
								throw new EElOfficeXMLError("Invalid XML element");
							}
							XSigDef = new TElOfficeXMLSignatureDefinition();
							try
							{
								XSigDef.setSpotID(SigDef.getSpotID());
								XSigDef.setIntent(SigDef.getIntent());
								XSigDef.setSignBy(SigDef.getSignBy());
								XSigDef.setSigningLocation(SigDef.getSigningLocation());
								XSigDef.setSignerName(SigDef.getSignerName());
								XSigDef.getSpotLocation().setPageURI(SigDef.getPageURI());
								XSigDef.getSpotLocation().setStartX(SigDef.getStartX());
								XSigDef.getSpotLocation().setStartY(SigDef.getStartY());
								Element.appendChild(XSigDef.saveToXML(Doc));
							}
							finally
							{
								ObnoRix.Base.SBUtils.freeAndNil(new Object[] { XSigDef });
							}
							Stream.setPosition(0);
							Doc.saveToStream(Stream);
							// The stream is cut to the number of bytes just written, so no
							// leftover bytes from longer earlier content stay behind.
							Stream.setLength(Stream.getPosition());
						}
						finally
						{
							ObnoRix.Base.SBUtils.freeAndNil(new Object[] { Doc });
						}
					}
					finally
					{
						SigDefPart.closeStream();
					}
					((ObnoRix.Office.TElOfficeOpenXMLSignatureView)(SigDef)).FPackage = this;
					result = FSignatureDefinitions.add(SigDef);
					return result;
				}
				else
				{
					throw new EElOfficeDocumentError("Fixed Document part not found");
				}
			}
			else
			{
				throw new EElOfficeDocumentError("No signature definition available");
			}
		}
		else
		{
			throw new EElOfficeDocumentError("Document is not opened");
		}
	}
	
	@Override
	public void close()
	{
		int I = 0;
		if (super.FOpened)
		{
			// The base class closes first; then every definition and fixed document is freed and
			// its slot set to null before the lists are cleared.
			super.close();
			for (I = 0; I <= (FSignatureDefinitions.getCount() - 1); I++)
			{
				((ObnoRix.Office.TElOfficeOpenXPSSignatureDefinition)(FSignatureDefinitions.getItem(I))).Free();
				FSignatureDefinitions.setItem(I, null);
			}
			FSignatureDefinitions.clear();
			for (I = 0; I <= (FFixedDocuments.getCount() - 1); I++)
			{
				((ObnoRix.Office.TElOfficeOpenXPSFixedDocument)(FFixedDocuments.getItem(I))).Free();
				FFixedDocuments.setItem(I, null);
			}
			FFixedDocuments.clear();
		}
	}
	
	/**
	 * Holds the TElOfficeOpenXPSSignatureDefinition objects owned by this document, whether loaded
	 * from the package or added later.
	 */
	ObnoRix.Base.ArrayList FSignatureDefinitions;
	/**
	 * Holds the TElOfficeOpenXPSFixedDocument objects in the order the sequence part lists them.
	 */
	ObnoRix.Base.ArrayList FFixedDocuments;
	static {
			fpc_init_typed_consts_helper();
	}
	/**
	 * Runs once when the class loads and has an empty body.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
}
