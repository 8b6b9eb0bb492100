/*
 * Creates and checks digital signatures inside OpenDocument packages. Callers fill FSignedEntries
 * through addSignedEntry or addDocument, then call a sign overload. That overload checks the
 * handler's state and passes key data to internalSign, which builds XML-DSig references, adds a
 * dated signature property, runs the prepare, before and after hooks, writes the signature XML
 * into the package and sets FCalculated. In async mode, initiateAsyncSign returns FAsyncState and
 * completeAsyncSign later finishes the signature, writes it back and reloads it. For checking,
 * loadFromXML builds FVerifier, the signed entries, the time and the certificates, and the
 * validate overloads try key data through internalValidate and record the signer that matched.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TSBXMLDateTimeFormat;
import ObnoRix.XMLSecurity.TElXAdESProcessor;
import ObnoRix.XMLSecurity.TElXAdESSigner;
import ObnoRix.XMLSecurity.TElXAdESVerifier;
import ObnoRix.XMLSecurity.TElXMLKeyInfoData;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import ObnoRix.XMLSecurity.TElXMLObject;
import ObnoRix.XMLSecurity.TElXMLProperty;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLSigProcessor;
import ObnoRix.XMLSecurity.TElXMLSignatureProperties;
import ObnoRix.XMLSecurity.TElXMLSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Reads and writes FPackage, FXMLDocument, FXMLElement, FSignaturePath, FOwnXMLDocument and
 * FCalculated from the custom base handler. The signed-entry list, the verifier and an owned XAdES
 * processor belong to this class and are freed in reset and Destroy.
 */
public class TElOpenOfficeSignatureHandler extends TElOpenOfficeCustomSignatureHandler
{
	/**
	 * Common signing path for the three sign overloads, which check preconditions first. It
	 * flushes the package manifest before any entry digest is computed and stamps the time if none
	 * is set. It makes a signature document and file name when none exists, adds one reference per
	 * signed entry plus one to the time property, and generates the signature, synchronously or
	 * not. It then attaches the time object and saves the whole XML document to the package stream
	 * at FSignaturePath.
	 */
	final void internalSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		// T carries the document element into Signer.save or initiateAsyncSign by reference, and
		// the node those calls leave in T.value is read back afterwards.
		TSBObject T = new TSBObject();
		
		String s = "";
	    
	    Object o = null;
	    
	    TElStream Stream = null;
	    
	    TElXMLReference Ref = null;
	    
	    TElXMLObject Obj = null;
	    
	    TElXMLSignatureProperties SigProps = null;
	    
	    TElXMLProperty Prop = null;
	    
	    TElXMLDOMNode SigNode = null;
	    
	    TElXMLDOMElement El = null;
	    
	    int i = 0, k = 0;
	    
	    super.FPackage.flushManifest();
	    // A null or empty value counts as unset, so a time the caller set through getSignatureTime
	    // is kept; otherwise the current UTC time is used.
	    if ((FSignatureTime.getValue() == null ? 0 : FSignatureTime.getValue().length()) == 0)
	    {
	    	FSignatureTime.setValueUTC(SBUtils.utcNow());
	    }
	    // An existing signature document, such as one loaded earlier, is reused with its path
	    // unchanged. Only a newly created one is owned by the handler and gets the OpenDocument
	    // digital-signature root element.
	    if (super.FXMLDocument == null)
	    {
	    	super.FXMLDocument = new TElXMLDOMDocument();
	    	super.FOwnXMLDocument = true;
	    	((TElXMLDOMNode)super.FXMLDocument).appendChild(super.FXMLDocument.createElementNS("urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0", "document-signatures"));
	    	s = "META-INF/documentsignatures";
	    	// pick the first free signature file name in the package
	    	if (super.FPackage.streamExists("" + "" + s + ".xml"))
	    	{
	    		// Numbering starts at 1 and has no upper limit. Example: with
	    		// documentsignatures.xml and documentsignatures1.xml present, k moves from 1 to 2
	    		// and s becomes META-INF/documentsignatures2.
	    		k = 1;
	    		while (true)
	    		{
	    			if (!super.FPackage.streamExists("" + "" + s + "" + SBStrUtils.intToStr(k) + ".xml"))
	    			{
	    				s = "" + "" + s + "" + SBStrUtils.intToStr(k) + "";
	    				break;
	    			}
	    			k++;
	    		}
	    	}
	    	// The path is assigned only here, for a new document; a document that already existed
	    	// keeps the path stored with it.
	    	super.FSignaturePath = "" + "" + s + ".xml";
	    }
	    // The outer finally frees Signer and releases s even when generation, the hooks or the
	    // stream write throw.
	    TElXMLSigner Signer = new TElXMLSigner(null);
	    
	    try
	    {
	    	Signer.setCryptoProviderManager(this.getCryptoProviderManager());
	    	// Only a XAdES signer, as made by generateXAdES or passed to setXAdESProcessor, is
	    	// attached. Its qualifying properties are generated here when they do not exist yet. A
	    	// XAdES verifier left behind by loadFromXML fails the instanceof test and is ignored.
	    	if (FXAdESProcessor instanceof TElXAdESSigner)
	    	{
	    		Signer.setXAdESProcessor(((TElXAdESSigner)FXAdESProcessor));
	    		if (Signer.getXAdESProcessor().getQualifyingProperties() == null)
	    		{
	    			Signer.getXAdESProcessor().generate();
	    		}
	    	}
	    	// The signature type and canonicalization codes are fixed; only the signature method
	    	// comes from the caller.
	    	Signer.setSignatureType((short) 4);
	    	Signer.setCanonicalizationMethod((short) 1);
	    	Signer.setSignatureMethod(SignatureMethod);
	    	for (i = 0; i <= FSignedEntries.getCount() - 1; i++)
	    	{
	    		// Each entry builds its own reference. An entry with no digest value yet has it
	    		// calculated now, and a digest that is already present is kept as is.
	    		Ref = ((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).createReference();
	    		if (((Ref.getDigestValue() == null) ? 0 : Ref.getDigestValue().length) == 0)
	    		{
	    			((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).calculateDigest(Ref);
	    		}
	    		Signer.getReferences().add(Ref);
	    	}
	    	// One random id serves both the reference URI and, later, the property ID, so the
	    	// reference resolves to the time property. The mask keeps the value non-negative.
	    	// Example: a random value of 12345 gives idSignatureTime-12345 and the URI
	    	// #idSignatureTime-12345.
	    	s = "" + "" + "idSignatureTime-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL);
	    	Ref = new TElXMLReference();
	    	Ref.setURI("" + "" + "#" + s + "");
	    	// This reference uses FDigestMethod, which comes from the constructor default,
	    	// setDigestMethod or a loaded signature.
	    	Ref.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
	    	Ref.setDigestMethod(FDigestMethod);
	    	Signer.getReferences().add(Ref);
	    	Signer.setIncludeKey(IncludeKey);
	    	Signer.setKeyData(KeyData);
	    	// The prepare hook runs once references and key data are in place but before
	    	// generation, so a handler can still change them.
	    	doPrepareSignature(Signer);
	    	// In async mode only the asynchronous preparation runs here; the signature is finished
	    	// later by completeAsyncSign.
	    	if (!FAsyncMode)
	    	{
	    		Signer.generateSignature();
	    	}
	    	else
	    	{
	    		Signer.generateSignatureAsync();
	    	}
	    	// The prefix and ID are set after generation. FSignatureId is either the random id
	    	// made by the constructor or the one read by loadFromXML, and the time property below
	    	// targets it.
	    	Signer.getSignature().setSignaturePrefix("#default");
	    	Signer.getSignature().setID(FSignatureId);
	    
	    	// The object holds one SignatureProperties with a single property. Its node is a new
	    	// element wrapping the dc:date element, and its ID is the s that the second reference
	    	// points to.
	    	Obj = new TElXMLObject();
	    	Signer.getSignature().getObjects().add(Obj);
	    	Prop = new TElXMLProperty();
	    	Prop.setID(s);
	    	Prop.setTarget("" + "" + "#" + Signer.getSignature().getID() + "");
	    	Prop.setPropertyNode(super.FXMLDocument.createElement("dummy"));
	    	Prop.setOwnPropertyNode(true);

	    	El = ((TElXMLCustomElement)FSignatureTime).saveToXML(super.FXMLDocument);
	    	// The date element gets the Dublin Core namespace under the dc prefix, which is the
	    	// namespace and prefix that loadFromXML looks for when it reads the time back.
	    	SBXMLUtils.addPrefixes(El, "dc", "http://purl.org/dc/elements/1.1/");
	    
	    	((TElXMLDOMNode)Prop.getPropertyNode()).appendChild(El);
	    	SigProps = new TElXMLSignatureProperties();
	    	SigProps.add(Prop);
	    	Obj.getDataList().add(SigProps);
	    	// A signature-properties reference made by the signer, if there is one, is given the
	    	// same digest method as the time reference.
	    	if (Signer.getSignature().getSignedInfo().getSigPropRef() != null)
	    	{
	    		Signer.getSignature().getSignedInfo().getSigPropRef().setDigestMethod(FDigestMethod);
	    	}
	    	// The before-sign hook sees the finished signature object tree before it is serialized
	    	// into the document.
	    	this.doBeforeSign(Signer);
	    	SigNode = super.FXMLDocument.getDocumentElement();
	    	if (!FAsyncMode)
	    	{								
	    		// The synchronous save writes the signature into the document through T. The async
	    		// branch below does the same through initiateAsyncSign, and the state it returns
	    		// is what the initiateAsyncSign overloads hand to callers.
	    		TSBObject.assign(SigNode).fpcDeepCopy(T);
	    		Signer.save(T);
	    		SigNode = (TElXMLDOMNode)(T.value);
	    	}
	    	else
	    	{
	    		TSBObject.assign(SigNode).fpcDeepCopy(T);
	    		FAsyncState = Signer.initiateAsyncSign(T);
	    		SigNode = (TElXMLDOMNode)(T.value);
	    	}
	    	this.doAfterSign(Signer);
	    	// FXMLElement is what reloadSignature parses and what internalValidate uses to reach
	    	// the owner document when it resolves same-document references.
	    	super.FXMLElement = Signer.getSignature().getXMLElement();
	    	// A new stream is created when the path is not yet in the package; otherwise the
	    	// existing one is opened. In both cases the finally closes the stream even if saving
	    	// throws.
	    	if (!super.FPackage.streamExists(super.FSignaturePath))
	    	{
	    		Stream = super.FPackage.createStream(super.FSignaturePath, 65536);
	    	}
	    	else
	    	{
	    		Stream = super.FPackage.getStream(super.FSignaturePath, false);
	    	}
	    	try
	    	{
	    		super.FXMLDocument.saveToStream(Stream);
	    	}
	    	finally
	    	{
	    		super.FPackage.closeStream(Stream);
	    	}
	    }
	    finally
	    {
	    	Object[] os = new Object[] { Signer };
	    	SBUtils.freeAndNil(os);
	    	Signer = (TElXMLSigner)os[0];
	    	String[] ss = new String[] { s };
	    	SBUtils.releaseString(ss);
	    	s = ss[0];
	    }
	    // Reached only when every step above completed without throwing; after this, entry
	    // changes, setDigestMethod and further sign calls are refused.
	    super.FCalculated = true;
    }
	/**
	 * Runs one validation pass with whatever key data the caller attached to FVerifier. A failed
	 * signature value gives osvsNoCertificate when the verifier still needs key data, and
	 * osvsInvalidSignature otherwise. A good value starts as osvsValid, and each same-document
	 * reference is then resolved and its digest checked. The signed entries are validated last.
	 */
	final TSBOpenOfficeSignatureValidationStatus internalValidate()
	{
		TSBOpenOfficeSignatureValidationStatus result = TSBOpenOfficeSignatureValidationStatus.osvsUnknown;
		
		String s = "";
	    
	    TElXMLReference Ref = null;
	    
	    int i = 0;
	    
	    boolean Found = false;
	    
	    if (!FVerifier.validateSignature())
	    {
	    	if (!FVerifier.getKeyDataNeeded())
	    	{
	    		result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidSignature;
	    	}
	    	else
	    	{
	    		result = TSBOpenOfficeSignatureValidationStatus.osvsNoCertificate;
	    	}
	    }
	    else
	    {
	    	result = TSBOpenOfficeSignatureValidationStatus.osvsValid;
	    	Found = false;
	    	// The loop does not stop at a bad digest. Once the result becomes
	    	// osvsInvalidReferenceDigest, later references can confirm that status but never
	    	// change it back.
	    	for (i = 0; i <= FVerifier.getReferences().getCount() - 1; i++)
	    	{
	    		Ref = FVerifier.getReferences().getReference(i);
	    		// references to package entries are checked by the signed entries themselves
	    		if ((Ref.getURI() == null ? 0 : Ref.getURI().length()) != 0 && Ref.getURI().charAt(0) != '#')
	    		{
	    			continue;
	    		}
	    		// A #id URI is resolved by id inside the signature document, and Found records
	    		// that it names the time property. An empty URI is taken to mean the whole
	    		// document, so its node is the document element.
	    		if ((Ref.getURI() == null ? 0 : Ref.getURI().length()) != 0)
	    		{
	    			if (system.fpc_unicodestr_compare_equal(Ref.getURI(), "" + "" + "#" + FSignatureTimeId + "") == 0)
	    			{
	    				Found = true;
	    			}
	    			String[] ss = new String[1];
	    			// URINode is replaced only when an id was extracted and is non-empty;
	    			// otherwise the reference keeps its previous node.
	    			boolean extracted = SBXMLUtils.extractIdFromLocalURI(Ref.getURI(), ss);
	    			s = ss[0];
	    			if (extracted)
	    			{
	    				if ((s == null ? 0 : s.length()) > 0)
	    				{
	    					Ref.setURINode(SBXMLUtils.findElementById(((TElXMLDOMNode)super.FXMLElement).getOwnerDocument().getDocumentElement(), s));
	    				}
	    			}
	    			String[] ss1 = new String[] { s };
	    			SBUtils.releaseString(ss1);
	    			s = ss1[0];
	    		}
	    		else
	    		{
	    			Ref.setURINode(((TElXMLDOMNode)super.FXMLElement).getOwnerDocument().getDocumentElement());
	    		}
	    
	    		if (FVerifier.validateReference(Ref) == false)
	    		{
	    			result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidReferenceDigest;
	    		}
	    	}
	    	// When a time property was loaded, which makes FSignatureTimeId non-empty, but no
	    	// reference covers it, the result becomes osvsInvalidReferenceDigest. With an empty
	    	// id, a missing reference is accepted.
	    	if (!Found)
	    	{
	    		if ((FSignatureTimeId == null ? 0 : FSignatureTimeId.length()) > 0)
	    		{
	    			result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidReferenceDigest;
	    		}
	    	}
	    }
	    // For these three status ordinals, every entry is validated, because validate() is the
	    // left operand and always runs. Only a result of ordinal 1 is lowered to
	    // osvsValidButNotEntries when an entry does not return ordinal 1. For any other status,
	    // every entry is marked oevsInvalidSignature without being checked.
	    if (result.fpcOrdinal() == 1 || result.fpcOrdinal() == 5 || result.fpcOrdinal() == 4)
	    {
	    	for (i = 0; i <= FSignedEntries.getCount() - 1; i++)
	    	{
	    		if (((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).validate().fpcOrdinal() != 1 && result.fpcOrdinal() == 1)
	    		{
	    			result = TSBOpenOfficeSignatureValidationStatus.osvsValidButNotEntries;
	    		}
	    	}
	    }
	    else
	    {
	    	for (i = 0; i <= FSignedEntries.getCount() - 1; i++)
	    	{
	    		((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).FValidationStatus = ObnoRix.Office.TSBOpenOfficeEntryValidationStatus.oevsInvalidSignature;
	    	}
	    }
	    return result;
    }
	/**
	 * Collects certificates from the X509 key-info items of the loaded signature into
	 * FCertificates. Both a single certificate and a whole storage are taken, and other key-info
	 * kinds are skipped. It needs FVerifier to be loaded, so it runs at the end of loadFromXML.
	 */
	final void loadCertificates()
	{
		TElXMLKeyInfoX509Data X509Data = null;
	    
	    int i = 0;
	    
	    for (i = 0; i <= ((TElXMLSigProcessor)FVerifier).getSignature().getKeyInfo().getCount() - 1; i++)
	    {
	    	if (((TElXMLSigProcessor)FVerifier).getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data)
	    	{
	    		X509Data = ((TElXMLKeyInfoX509Data)((TElXMLSigProcessor)FVerifier).getSignature().getKeyInfo().getItem(i));
	    		if (X509Data.getCertificate() != null)
	    		{
	    			FCertificates.add(X509Data.getCertificate(), true);
	    		}
	    		if (X509Data.getCertStorage() != null)
	    		{
	    			X509Data.getCertStorage().exportTo(FCertificates);
	    		}
	    	}
	    }
    }
	/**
	 * Rebuilds the verifier, entries, time and certificates by parsing FXMLElement again. The
	 * finally restores FOwnXMLDocument to its value before the call, whatever loadFromXML does to
	 * it and even when it throws.
	 */
	final void reloadSignature()
	{
		boolean OwnDoc = false;
		OwnDoc = super.FOwnXMLDocument;
		try
		{
			this.loadFromXML(super.FXMLElement, super.FPackage, super.FSignaturePath);
		}
		finally
		{
			super.FOwnXMLDocument = OwnDoc;
		}
    }
	/**
	 * Counts the entries now in the list, which includes entries added by loadFromXML.
	 */
	public final int getSignedEntryCount()
	{
		int result = 0;
		
		result = FSignedEntries.getCount();
		return result;
	}

	/**
	 * The digest method feeds the time reference in internalSign and the XAdES signing-certificate
	 * digest in generateXAdES, so it has to be set before either runs.
	 */
	public final void setDigestMethod(short Value)
	{
		if (!this.getIsCalculated())
		{
			FDigestMethod = Value;
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
		}
	}
	/**
	 * Valid indexes run from 0 to count - 1; anything else throws with the index in the message.
	 */
	public final TElOpenOfficeSignedEntry getSignedEntry(int Index)
	{
		TElOpenOfficeSignedEntry result = null;
		
		if ((Index < 0) || (FSignedEntries.getCount() <= Index))
		{
			throw new EElOfficeSecurityError("Index out of bounds (%d)", new Object[] { Index });
		}
		result = ((TElOpenOfficeSignedEntry)FSignedEntries.getItem(Index));
		return result;
	}

	/**
	 * Each of these three hooks is invoked only when a handler has been assigned, that is when
	 * method.code is non-null.
	 */
	protected void doPrepareSignature(TElXMLSigner Signer)
	{
		if (FOnPrepareSignature.method.code != null)
		{
			FOnPrepareSignature.invoke(this, Signer);
		}
	}

	protected void doBeforeSign(TElXMLSigner Signer)
	{
		if (FOnBeforeSign.method.code != null)
		{
			FOnBeforeSign.invoke(this, Signer);
		}
	}

	protected void doAfterSign(TElXMLSigner Signer)
	{
		if (FOnAfterSign.method.code != null)
		{
			FOnAfterSign.invoke(this, Signer);
		}
	}

	/**
	 * After the base load, this sets up a new verifier with an owned XAdES verifier and loads the
	 * signature element. It then derives the digest method, one signed entry per package-part
	 * reference, the signature id, the time id and date, and the certificates. validate reaches it
	 * through reloadSignature whenever FVerifier is null.
	 */
	@Override
	protected void loadFromXML(TElXMLDOMElement AElement, TElOpenOfficePackage APackage, String ASignaturePath)
	{
		String t = "";
		
		String s = "";
		
	    TElXMLReference Ref = null;
	    
	    TElXMLSignatureProperties SigProps = null;
	    
	    TElXMLProperty Prop = null;
	    
	    TElOpenOfficeSignedEntry SignedEntry = null;
	    
	    TElXMLDOMElement El = null;
	    
	    int i = 0, j = 0;
	    
	    super.loadFromXML(AElement, APackage, ASignaturePath);
	    FVerifier = new TElXMLVerifier(null);
	    FVerifier.setCryptoProviderManager(this.getCryptoProviderManager());
	    // Ownership is set so that reset frees this XAdES verifier, rather than only dropping the
	    // reference as it does for a processor supplied from outside.
	    FOwnXAdESProcessor = true;
	    FXAdESProcessor = new TElXAdESVerifier(null);
	    FVerifier.setXAdESProcessor(((TElXAdESVerifier)FXAdESProcessor));
	    FVerifier.load(AElement);
	    Prop = null;
	    // Searches all objects for the first SignatureProperties that has at least one property,
	    // and takes only that first property. The inner break leaves the j loop and the check
	    // after it leaves the i loop.
	    for (i = 0; i <= ((TElXMLSigProcessor)FVerifier).getSignature().getObjects().getCount() - 1; i++)
	    {
	    	for (j = 0; j <= ((TElXMLSigProcessor)FVerifier).getSignature().getObjects().getObject(i).getDataList().getCount() - 1; j++)
	    	{
	    		if ((Object)((TElXMLSigProcessor)FVerifier).getSignature().getObjects().getObject(i).getDataList().getItem(j) instanceof TElXMLSignatureProperties)
	    		{
	    			SigProps = ((TElXMLSignatureProperties)((TElXMLSigProcessor)FVerifier).getSignature().getObjects().getObject(i).getDataList().getItem(j));
	    			if (SigProps.getCount() > 0)
	    			{
	    				Prop = SigProps.getPropery(0);
	    				break;
	    			}
	    		}
	    	}
	    	if (Prop != null)
	    	{
	    		break;
	    	}
	    }
	    if (Prop != null)
	    {
	    	t = Prop.getID();
	    	// The digest method of the reference that names the property becomes FDigestMethod, so
	    	// getDigestMethod reports what the loaded signature used. If no reference matches, the
	    	// earlier value stays.
	    	for (i = 0; i <= FVerifier.getReferences().getCount() - 1; i++)
	    	{
	    		if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(i).getURI(), "" + "" + "#" + t + "") == 0)
	    		{
	    			FDigestMethod = FVerifier.getReferences().getReference(i).getDigestMethod();
	    			break;
	    		}
	    	}
	    }
	    // A non-empty URI that does not start with # names a package part. It is converted from
	    // IRI to URI and resolved against the root "/" so its path has the same form that
	    // addSignedEntry paths use.
	    for (i = 0; i <= FVerifier.getReferences().getCount() - 1; i++)
	    {
	    	Ref = FVerifier.getReferences().getReference(i);
	    	if ((Ref.getURI() == null ? 0 : Ref.getURI().length()) > 0 && Ref.getURI().charAt(0) != '#')
	    	{
	    		s = SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(Ref.getURI()));
	    		SignedEntry = new TElOpenOfficeSignedEntry(this);
	    		// If the entry cannot load from its reference, only that entry is freed before the
	    		// exception is rethrown. Entries added earlier in the loop stay in the list.
	    		try
	    		{
	    			SignedEntry.loadFromReference(Ref, s);
	    			FSignedEntries.add(SignedEntry);
	    		}
	    		catch (Throwable e)
	    		{
	    			Object[] os = new Object[] { SignedEntry };
	    			SBUtils.freeAndNil(os);
	    			SignedEntry = (TElOpenOfficeSignedEntry)os[0];
	    			throw e;
	    		}
	    	}
	    }
	    FSignatureId = ((TElXMLSigProcessor)FVerifier).getSignature().getID();
	    // The first property counts as the signature time when its target is empty or names this
	    // signature. Only then is FSignatureTimeId set, which is what makes internalValidate
	    // require a covering reference. The dc:date child is loaded only if it is present.
	    if (Prop != null && ((Prop.getTarget() == null ? 0 : Prop.getTarget().length()) == 0 || system.fpc_unicodestr_compare_equal(Prop.getTarget(), "" + "" + "#" + FSignatureId + "") == 0))
	    {
	    	FSignatureTimeId = Prop.getID();
	    	El = SBXMLUtils.findChildElement(Prop.getPropertyNode(), "date", "http://purl.org/dc/elements/1.1/", "dc");
	    	if (El != null)
	    	{
	    		FSignatureTime.loadFromXML(El);
	    	}
	    }
	    loadCertificates();
	    String[] ss = new String[] { s };
	    SBUtils.releaseString(ss);
	    s = ss[0];
	    String[] ss1 = new String[] { t };
	    SBUtils.releaseString(ss1);
	    t = ss1[0];
    }
	/**
	 * Accepts only a document format of ordinal 4 together with the OpenDocument digital-signature
	 * namespace as the relation type. The compare function returns 0 for equal strings.
	 */
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String RelType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		
		if (DocumentFormat.fpcOrdinal() != 4 || system.fpc_unicodestr_compare_equal(RelType, "" + "urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0" + "") != 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	/**
	 * Both constructors set the same defaults: digest method code 1, a new random idSignature id,
	 * an empty time id, and a time written with seconds and without a zone. Nothing is loaded or
	 * signed yet, and no XAdES processor is set.
	 */
	public TElOpenOfficeSignatureHandler(TObject Owner)
	{
		super(Owner);
		FOnPrepareSignature = new TSBOfficeXMLSignEvent();
		FOnBeforeSign = new TSBOfficeXMLSignEvent();
		FOnAfterSign = new TSBOfficeXMLSignEvent();
		FSignedEntries = new ArrayList();
		FSignatureTime = new TElOfficeXMLDCDate();
		FSignatureTime.setDateTimeFormat(TSBXMLDateTimeFormat.xdfDateTimeWithSeconds);
		FSignatureTime.setIncludeTimeZone(false);
		FCertificates = new TElMemoryCertStorage(null);
		FDigestMethod = 1;
		FSignatureId = "" + "idSignature-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL);
		FSignatureTimeId = "";
		FVerifier = null;
		FSignerCertificate = null;
		FSignerKeyData = null;
		FAsyncMode = false;
		FAsyncState = null;
		FXAdESProcessor = null;
		FOwnXAdESProcessor = false;
	}
	public TElOpenOfficeSignatureHandler()
	{
		super();
		FOnPrepareSignature = new TSBOfficeXMLSignEvent();
		FOnBeforeSign = new TSBOfficeXMLSignEvent();
		FOnAfterSign = new TSBOfficeXMLSignEvent();
		FSignedEntries = new ArrayList();
		FSignatureTime = new TElOfficeXMLDCDate();
		FSignatureTime.setDateTimeFormat(TSBXMLDateTimeFormat.xdfDateTimeWithSeconds);
		FSignatureTime.setIncludeTimeZone(false);
		FCertificates = new TElMemoryCertStorage(null);
		FDigestMethod = 1;
		FSignatureId = "" + "idSignature-" + SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL);
		FSignatureTimeId = "";
		FVerifier = null;
		FSignerCertificate = null;
		FSignerKeyData = null;
		FAsyncMode = false;
		FAsyncState = null;
		FXAdESProcessor = null;
		FOwnXAdESProcessor = false;
	}

	/**
	 * reset runs first so that each entry, the verifier and an owned XAdES processor are freed
	 * before the containers themselves and before the base teardown.
	 */
	@Override
	public void Destroy()
	{
		this.reset();
		Object[] os = new Object[] { FCertificates };
		SBUtils.freeAndNil(os);
		FCertificates = (TElCustomCertStorage)os[0];
		Object[] os1 = new Object[] { FSignatureTime };
		SBUtils.freeAndNil(os1);
		FSignatureTime = (TElOfficeXMLDCDate)os1[0];
		Object[] os2 = new Object[] { FSignedEntries };
		SBUtils.freeAndNil(os2);
		FSignedEntries = (ArrayList)os2[0];
		String[] ss = new String[] { FSignatureId };
		SBUtils.releaseString(ss);
		FSignatureId = ss[0];
		String[] ss1 = new String[] { FSignatureTimeId };
		SBUtils.releaseString(ss1);
		FSignatureTimeId = ss1[0];
		super.Destroy();
	}

	public static String getName__fpcvirtualclassmethod__(Class c)
	{
	    String result = "";
	    result = "Open Document Signature";
	    return result;
    }	    

	/**
	 * Each entry is freed and its slot set to null before the list is cleared. A XAdES processor
	 * is freed only if it is owned; otherwise the reference is just dropped so the caller's object
	 * survives. FSignatureId keeps its value.
	 */
	@Override
	public void reset()
	{
		int i = 0;
		super.reset();
		for (i = 0; i <= FSignedEntries.getCount() - 1; ++i)
		{
			((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).Free();
			FSignedEntries.setItem(i, null);
		}
		FSignedEntries.clear();
		Object[] os = new Object[] { FVerifier };
		SBUtils.freeAndNil(os);
		FVerifier = (TElXMLVerifier)os[0];
		FSignatureTime.clear();
		FCertificates.clear();
		FSignerCertificate = null;
		FSignerKeyData = null;
		FDigestMethod = 1;
		FSignatureTimeId = "";
		FAsyncMode = false;
		FAsyncState = null;
		if (!FOwnXAdESProcessor)
		{
			FXAdESProcessor = null;
		}
		else
		{
			Object[] os1 = new Object[] { FXAdESProcessor };
			SBUtils.freeAndNil(os1);
			FXAdESProcessor = (TElXAdESProcessor)os1[0];
		}
	}
	/**
	 * Checks are made in this order: not yet calculated, attached to a package, at least one
	 * entry, and a certificate unless async mode is on. In async mode a null certificate signs
	 * with no key data and method code 2. Otherwise the public-key algorithm picks the method: 4
	 * gives 0, while 0, 12 and 11 give 2, and any other algorithm throws.
	 */
	public final void sign(TElX509Certificate Certificate)
	{
		TElXMLKeyInfoX509Data X509Data = null;
		
		short SignatureMethod = 0;
		
		if (!this.getIsCalculated())
		{
			if (super.FPackage != null)
			{
				if (FSignedEntries.getCount() != 0)
				{
					if (Certificate != null || FAsyncMode)
					{
						if (Certificate == null)
						{
							internalSign(null, (short) 2, true);
						}
						else
						{
							// The key-info wrapper exists only for this call and is freed in the
							// finally. It carries the certificate with data-parameter code 8 and
							// without a key value.
							X509Data = new TElXMLKeyInfoX509Data(false, this.FCryptoProviderManager, null);
							try
							{
								X509Data.setCertificate(Certificate);
								X509Data.setIncludeDataParams((short) 8);
								X509Data.setIncludeKeyValue(false);
								if (Certificate.getPublicKeyAlgorithm() == 4)
								{
									SignatureMethod = 0;
								}
								else
								{
									if (Certificate.getPublicKeyAlgorithm() == 0 || Certificate.getPublicKeyAlgorithm() == 12 || Certificate.getPublicKeyAlgorithm() == 11)
									{
										SignatureMethod = 2;
									}
									else
									{
										throw new EElOfficeSecurityError("Unsupported certificate public key algorithm");
									}
								}
								internalSign(X509Data, SignatureMethod, true);
							}
							finally
							{
								Object[] os = new Object[] { X509Data };
								SBUtils.freeAndNil(os);
								X509Data = (TElXMLKeyInfoX509Data)os[0];
							}
						}
					}
					else
					{
						throw new EElOfficeSecurityError("No certificate");
					}
				}
				else
				{
					throw new EElOfficeSecurityError("Nothing to sign");
				}
			}
			else
			{
				throw new EElOfficeSecurityError("The signature handler is not attached to a document");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot sign (signature already calculated)");
		}
	}
	/**
	 * The signature method follows the first certificate in the storage. An empty storage fails
	 * both count checks and reaches the unsupported-algorithm error.
	 */
	public final void sign(TElCustomCertStorage CertStorage)
	{
		Object o = null;
		
		short SignatureMethod = 0;
		
		if (!this.getIsCalculated())
		{
			if (super.FPackage != null)
			{
				if (FSignedEntries.getCount() != 0)
				{
					if (CertStorage != null)
					{
						TElXMLKeyInfoX509Data X509Data = new TElXMLKeyInfoX509Data(false, this.FCryptoProviderManager, null);
						try
						{
							X509Data.setCertStorage(CertStorage);
							X509Data.setIncludeDataParams((short) 8);
							X509Data.setIncludeKeyValue(false);
							if (CertStorage.getCount() > 0 && CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 4)
							{
								SignatureMethod = 0;
							}
							else
							{
								if (CertStorage.getCount() > 0 && (CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 0 || CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 12 || CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 11))
								{
									SignatureMethod = 2;
								}
								else
								{
									throw new EElOfficeSecurityError("Unsupported certificate public key algorithm");
								}
							}
							internalSign(X509Data, SignatureMethod, true);
						}
						finally
						{
							Object[] os = new Object[] { X509Data };
							SBUtils.freeAndNil(os);
							X509Data = (TElXMLKeyInfoX509Data)os[0];
						}
					}
					else
					{
						throw new EElOfficeSecurityError("No certificate");
					}
				}
				else
				{
					throw new EElOfficeSecurityError("Nothing to sign");
				}
			}
			else
			{
				throw new EElOfficeSecurityError("The signature handler is not attached to a document");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot sign (signature already calculated)");
		}
	}
	/**
	 * Passes caller-owned key data, method and include flag directly to internalSign after the
	 * same state checks; the key data is not freed here.
	 */
	public final void sign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		if (!this.getIsCalculated())
		{
			if (super.FPackage != null)
			{
				if (FSignedEntries.getCount() != 0)
				{
					if (KeyData != null)
					{
						internalSign(KeyData, SignatureMethod, IncludeKey);
					}
					else
					{
						throw new EElOfficeSecurityError("No key data");
					}
				}
				else
				{
					throw new EElOfficeSecurityError("Nothing to sign");
				}
			}
			else
			{
				throw new EElOfficeSecurityError("The signature handler is not attached to a document");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot sign (signature already calculated)");
		}
	}
	/**
	 * After the license check and clearing the previous signer, this reloads the signature when no
	 * verifier exists. A load failure returns osvsInvalidSignature. It then tries the first
	 * certificate of the first chain, then each other stored certificate, then every non-X509 key
	 * info of the signature. The first result whose ordinal is not 3 is returned and its source
	 * recorded as the signer.
	 */
	public final TSBOpenOfficeSignatureValidationStatus validate()
	{
		TSBOpenOfficeSignatureValidationStatus result = TSBOpenOfficeSignatureValidationStatus.osvsUnknown;
		Object o = null;
		
		TElX509Certificate Cert = null;
	    
	    int i = 0;
	    
	    SBUtils.checkLicenseKey();
	    if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
	    {
	    	throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
	    }
	    
	    FSignerCertificate = null;
	    FSignerKeyData = null;
	    if (super.FPackage != null)
	    {
	    	if (this.getIsCalculated())
	    	{
	    		if (FVerifier == null)
	    		{
	    			try
	    			{
	    				reloadSignature();
	    			}
	    			catch (Throwable e)
	    			{
	    				result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidSignature;
	    				return result;
	    			}
	    		}
	    		// This status is what the method returns when FCertificates is empty and the
	    		// signature has no other key info to try.
	    		result = TSBOpenOfficeSignatureValidationStatus.osvsNoCertificate;
	    		TElXMLKeyInfoX509Data X509Data = new TElXMLKeyInfoX509Data(false, this.getCryptoProviderManager(), null);
	    		FVerifier.setKeyData(X509Data);
	    		try
	    		{
	    			if (FCertificates.getChainCount() > 0)
	    			{
	    				Cert = FCertificates.getCertificate(FCertificates.getChain(0));
	    				X509Data.setCertificate(Cert);
	    				result = internalValidate();
	    				if (result.fpcOrdinal() != 3)
	    				{
	    					FSignerCertificate = Cert;
	    					return result;
	    				}
	    			}
	    			// Cert is skipped so the chain's first certificate is not tried twice. With no
	    			// chains Cert is null, and every stored certificate is tried.
	    			for (i = 0; i <= FCertificates.getCount() - 1; i++)
	    			{
	    				if (FCertificates.getCertificate(i) != Cert)
	    				{
	    					X509Data.setCertificate(FCertificates.getCertificate(i));
	    					result = internalValidate();
	    					if (result.fpcOrdinal() != 3)
	    					{
	    						FSignerCertificate = FCertificates.getCertificate(i);
	    						return result;
	    					}
	    				}
	    			}
	    			// Cert is cleared only when no certificate succeeded, which makes the key-info
	    			// fallback below run.
	    			Cert = null;
	    		}
	    		finally
	    		{
	    			Object[] os = new Object[] { X509Data };
	    			// The finally also runs on the early returns above, so the temporary wrapper
	    			// is always freed and detached from the verifier.
	    			SBUtils.freeAndNil(os);
	    			X509Data = (TElXMLKeyInfoX509Data)os[0];
	    			FVerifier.setKeyData(null);
	    		}
	    		// no certificate matched, try the plain key infos of the signature
	    		if (Cert == null)
	    		{
	    			// X509 items are skipped because their certificates were already tried from
	    			// FCertificates. Key data is detached after each attempt, whatever its result.
	    			for (i = 0; i <= ((TElXMLSigProcessor)FVerifier).getSignature().getKeyInfo().getCount() - 1; i++)
	    			{
	    				if (((TElXMLSigProcessor)FVerifier).getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoData && !(((TElXMLSigProcessor)FVerifier).getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data))
	    				{
	    					FVerifier.setKeyData((((TElXMLSigProcessor)FVerifier).getSignature().getKeyInfo().getItem(i)));
	    					result = internalValidate();
	    					FVerifier.setKeyData(null);
	    					if (result.fpcOrdinal() != 3)
	    					{
	    						FSignerKeyData = (((TElXMLSigProcessor)FVerifier).getSignature().getKeyInfo().getItem(i));
	    						return result;
	    					}
	    				}
	    			}
	    		}
	    	}
	    	else
	    	{
	    		throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
	    	}
	    }
	    else
	    {
	    	throw new EElOfficeSecurityError("The signature handler is not attached to a document");
	    }
	    return result;
    }

	/**
	 * Makes a single attempt with the given certificate. It is recorded as the signer only when
	 * the status ordinal is not 3, and the temporary wrapper is freed in the finally.
	 */
	public final TSBOpenOfficeSignatureValidationStatus validate(TElX509Certificate Certificate)
	{
		TSBOpenOfficeSignatureValidationStatus result = TSBOpenOfficeSignatureValidationStatus.osvsUnknown;
		Object o = null;
		
	    SBUtils.checkLicenseKey();
	    if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
	    {
	    	throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
	    }
	    
	    FSignerCertificate = null;
	    FSignerKeyData = null;
	    if (super.FPackage != null)
	    {
	    	if (Certificate != null)
	    	{
	    		if (this.getIsCalculated())
	    		{
	    			if (FVerifier == null)
	    			{
	    				try
	    				{
	    					reloadSignature();
	    				}
	    				catch (Throwable e)
	    				{
	    					result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidSignature;
	    					return result;
	    				}
	    			}
	    			TElXMLKeyInfoX509Data X509Data = new TElXMLKeyInfoX509Data(false, this.getCryptoProviderManager(), null);
	    			X509Data.setCertificate(Certificate);
	    			FVerifier.setKeyData(X509Data);
	    			try
	    			{
	    				result = internalValidate();
	    			}
	    			finally
	    			{
	    				Object[] os = new Object[] { X509Data };
	    				SBUtils.freeAndNil(os);
	    				X509Data = (TElXMLKeyInfoX509Data)os[0];
	    			}
	    			if (result.fpcOrdinal() != 3)
	    			{
	    				FSignerCertificate = Certificate;
	    			}
	    		}
	    		else
	    		{
	    			throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
	    		}
	    	}
	    	else
	    	{
	    		throw new EElOfficeSecurityError("No certificate");
	    	}
	    }
	    else
	    {
	    	throw new EElOfficeSecurityError("The signature handler is not attached to a document");
	    }
	    return result;
    }
	/**
	 * The key data stays owned by the caller: it is attached to the verifier and never freed here,
	 * and it becomes the signer key data when the ordinal is not 3.
	 */
	public final TSBOpenOfficeSignatureValidationStatus validate(TElXMLKeyInfoData KeyData)
	{
		TSBOpenOfficeSignatureValidationStatus result = TSBOpenOfficeSignatureValidationStatus.osvsUnknown;
		
	    SBUtils.checkLicenseKey();
	    if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
	    {
	    	throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
	    }
	    
	    FSignerCertificate = null;
	    FSignerKeyData = null;
	    if (super.FPackage != null)
	    {
	    	if (KeyData != null)
	    	{
	    		if (this.getIsCalculated())
	    		{
	    			if (FVerifier == null)
	    			{
	    				try
	    				{
	    					reloadSignature();
	    				}
	    				catch (Throwable e)
	    				{
	    					result = TSBOpenOfficeSignatureValidationStatus.osvsInvalidSignature;
	    					return result;
	    				}
	    			}
	    			FVerifier.setKeyData(KeyData);
	    			result = internalValidate();
	    			if (result.fpcOrdinal() != 3)
	    			{
	    				FSignerKeyData = KeyData;
	    			}
	    		}
	    		else
	    		{
	    			throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
	    		}
	    	}
	    	else
	    	{
	    		throw new EElOfficeSecurityError("No key data");
	    	}
	    }
	    else
	    {
	    	throw new EElOfficeSecurityError("The signature handler is not attached to a document");
	    }
	    return result;
    }
	/**
	 * Replaces any owned XAdES processor with a new owned signer: version code 3, timestamp
	 * failures not ignored, the current FDigestMethod for signing-certificate digests, and the
	 * signing time set to now. Call it before sign so internalSign attaches the processor. A given
	 * signing certificate is added to a memory storage that the XAdES signer owns.
	 */
	public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate)
	{
	    Object o = null;
	    
	    if (FOwnXAdESProcessor)
	    {
	    	Object[] os = new Object[] { FXAdESProcessor };
	    	SBUtils.freeAndNil(os);
	    	FXAdESProcessor = (TElXAdESProcessor)os[0];
	    }
	    FOwnXAdESProcessor = true;
	    FXAdESProcessor = new TElXAdESSigner(null);
	    TElXAdESSigner XAdESSigner = ((TElXAdESSigner)(FXAdESProcessor));
	    XAdESSigner.setXAdESVersion((short) 3);
	    XAdESSigner.setIgnoreTimestampFailure(false);
	    XAdESSigner.setSigningCertificatesDigestMethod(FDigestMethod);
	    if (SigningCertificate != null)
	    {
	    	XAdESSigner.setSigningCertificates(new TElMemoryCertStorage(null));
	    	XAdESSigner.setOwnSigningCertificates(true);
	    	XAdESSigner.getSigningCertificates().add(SigningCertificate, false);
	    }
	    XAdESSigner.setSigningTime(SBUtils.utcNow());
	    XAdESSigner.generate(XAdESForm);
    }
	/**
	 * The TSP client is attached after the qualifying properties are generated and stays on the
	 * processor for the signing that follows.
	 */
	public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate, TElCustomTSPClient TSPClient)
	{
		this.generateXAdES(XAdESForm, SigningCertificate);
		((TElXAdESSigner)FXAdESProcessor).setTSPClient(TSPClient);
	}
	/**
	 * Async mode is switched on before the sign overload runs, so a null certificate is accepted.
	 * FAsyncState is what internalSign stored, and FAsyncMode stays on until reset.
	 */
	public final TElDCAsyncState initiateAsyncSign()
	{
		TElDCAsyncState result = null;
		
		FAsyncMode = true;
		sign(((TElX509Certificate)null));
		result = FAsyncState;
		return result;
	}
	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate)
	{
		TElDCAsyncState result = null;
		
		FAsyncMode = true;
		sign(Certificate);
		result = FAsyncState;
		return result;
	}
	public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage)
	{
		TElDCAsyncState result = null;
		
		FAsyncMode = true;
		sign(CertStorage);
		result = FAsyncState;
		return result;
	}
	public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TElDCAsyncState result = null;
		
		FAsyncMode = true;
		sign(KeyData, SignatureMethod, IncludeKey);
		result = FAsyncState;
		return result;
	}
	/**
	 * Takes the certificate out of the async state, embeds it while finishing, and frees it
	 * afterwards even if completing throws.
	 */
	@Override
	public void completeAsyncSign(TElDCAsyncState State)
	{
		Object o = null;
		
		TElX509Certificate Cert = SBOfficeSecurity.extractCertificateFromAsyncState(State);
		try
		{
			completeAsyncSign(State, Cert, true);
		}
		finally
		{
			Object[] os = new Object[] { Cert };
			SBUtils.freeAndNil(os);
			Cert = (TElX509Certificate)os[0];
		}
    }
	/**
	 * Needs the FXMLDocument left by internalSign. A new signer with the same crypto manager and
	 * XAdES signer completes the signature inside that document. When a certificate is embedded,
	 * its key value is included, unlike in sign. The document is then written back to the package
	 * and reloaded so the verifier state matches the finished signature.
	 */
	public final void completeAsyncSign(TElDCAsyncState State, TElX509Certificate Certificate, boolean EmbedCertificate)
	{
		Object o = null;
		
		TElXMLSigner Signer = null;
	    
	    TElXMLKeyInfoX509Data X509Data = null;
	    
	    if (super.FXMLDocument != null)
	    {
	    	Signer = new TElXMLSigner(null);
	    	try
	    	{   
	    		Signer.setCryptoProviderManager(this.getCryptoProviderManager());
	    		if (FXAdESProcessor instanceof TElXAdESSigner)
	    		{
	    			Signer.setXAdESProcessor(((TElXAdESSigner)FXAdESProcessor));
	    		}
	    		if (Certificate != null && EmbedCertificate)
	    		{
	    			X509Data = new TElXMLKeyInfoX509Data(false, this.FCryptoProviderManager, null);
	    			try
	    			{
	    				X509Data.setCertificate(Certificate);
	    				X509Data.setIncludeDataParams((short) 8);
	    				X509Data.setIncludeKeyValue(true);
	    				Signer.setKeyData(X509Data);
	    				Signer.setIncludeKey(true);
	    				Signer.completeAsyncSign(super.FXMLDocument, State);
	    			}
	    			finally
	    			{
	    				Object[] os = new Object[] { X509Data };
	    				SBUtils.freeAndNil(os);
	    				X509Data = (TElXMLKeyInfoX509Data)os[0];
	    			}
	    		}
	    		else
	    		{
	    			Signer.completeAsyncSign(super.FXMLDocument, State);
	    		}
	    		updateSignature();
	    		reloadSignature();
	    	}
	    	finally
	    	{
	    		Object[] os = new Object[] { Signer };
	    		SBUtils.freeAndNil(os);
	    		Signer = (TElXMLSigner)os[0];
	    	}
	    }
	    else
	    {
	    	throw new EElOfficeSecurityError("Cannot complete async sign (no signature)");
	    }
    }
	/**
	 * Overwrites the signature stream from position 0 and then truncates it to the bytes written,
	 * so no tail of a longer earlier content remains. Example: 5000 old bytes and 4800 new ones
	 * leave a length of 4800.
	 */
	public final void updateSignature()
	{
		Object o = null;
		
		TElStream Stream = null;
	    
	    if (super.FPackage != null)
	    {
	    	if (this.getIsCalculated())
	    	{
	    		Stream = super.FPackage.getStream(super.FSignaturePath, false);
	    		try
	    		{   
	    			Stream.setPosition(0);
	    			super.FXMLDocument.saveToStream(Stream);
	    			Stream.setLength(Stream.getPosition());
	    		}
	    		finally
	    		{
	    			super.FPackage.closeStream(Stream);
	    		}
	    	}
	    	else
	    	{
	    		throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
	    	}
	    }
	    else
	    {
	    	throw new EElOfficeSecurityError("The signature handler is not attached to a document");
	    }
    }

	/**
	 * Duplicates are found with comparePartURI on the entry path. The list then holds the entry,
	 * which reset and deleteSignedEntry free. The return value is the index that the list's add
	 * reports.
	 */
	public final int addSignedEntry(TElOpenOfficeSignedEntry Entry)
	{
		int result = 0;
		
		if (!this.getIsCalculated())
		{
			if (Entry != null)
			{
				if (getSignedEntryByPath(Entry.getPath()) == null)
				{
					result = FSignedEntries.add(Entry);
				}
				else
				{
					throw new EElOfficeSecurityError("Signed entry already exists");
				}
			}
			else
			{
				throw new EElOfficeSecurityError("No signed entry available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed entries (signature already calculated)");
		}
		return result;
	}
	/**
	 * Creates the entry from the path itself; the path goes through the same duplicate check
	 * before the entry exists.
	 */
	public final int addSignedEntry(String Path)
	{
		int result = 0;
		Object o = null;
		
		TElOpenOfficeSignedEntry Entry = null;
	    
	    if (!this.getIsCalculated())
	    {
	    	if (getSignedEntryByPath(Path) == null)
	    	{
	    		Entry = new TElOpenOfficeSignedEntry(this, Path);
	    		result = FSignedEntries.add(Entry);
	    	}
	    	else
	    	{
	    		throw new EElOfficeSecurityError("Signed entry already exists");
	    	}
	    }
	    else
	    {
	    	throw new EElOfficeSecurityError("Cannot modify signed entries (signature already calculated)");
	    }
	    return result;
    }

	/**
	 * Same checks as addSignedEntry, but the entry is placed at Index instead of at the end.
	 */
	public final void insertSignedEntry(int Index, TElOpenOfficeSignedEntry Entry)
	{
		if (!this.getIsCalculated())
		{
			if (Entry != null)
			{
				if (getSignedEntryByPath(Entry.getPath()) == null)
				{
					FSignedEntries.insert(Index, Entry);
				}
				else
				{
					throw new EElOfficeSecurityError("Signed entry already exists");
				}
			}
			else
			{
				throw new EElOfficeSecurityError("No signed entry available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed entries (signature already calculated)");
		}
	}
	/**
	 * The entry is freed before it is removed from the list, so any reference a caller still holds
	 * to it becomes unusable.
	 */
	public final void deleteSignedEntry(int Index)
	{ 
		if (!this.getIsCalculated())
		{
			((TElOpenOfficeSignedEntry)FSignedEntries.getItem(Index)).Free();
			FSignedEntries.removeAt(Index);
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed entries (signature already calculated)");
		}
	}

	/**
	 * Linear search that returns the first entry whose path compares equal under comparePartURI,
	 * or null when none does.
	 */
	public final TElOpenOfficeSignedEntry getSignedEntryByPath(String Path)
	{
		TElOpenOfficeSignedEntry result = null;
		
		int i = 0;
	    
	    result = null;
	    for (i = 0; i <= FSignedEntries.getCount() - 1; ++i)
	    {
	    	if (SBOfficeXMLCore.comparePartURI(((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i)).getPath(), Path) == 0)
	    	{
	    		result = ((TElOpenOfficeSignedEntry)FSignedEntries.getItem(i));
	    		break;
	    	}
	    }
	    return result;
    }

	/**
	 * Adds the manifest and mimetype first; addSignedEntry throws for duplicates, so calling this
	 * twice, or after adding either path, throws. Manifest paths are compared without a leading
	 * slash and turned into rooted part URIs before they are added.
	 */
	public final void addDocument()
	{
		String t = "";
		
		int i = 0;
	    
	    if (!this.getIsCalculated())
	    {
	    	if (super.FPackage != null)
	    	{
	    		addSignedEntry("/META-INF/manifest.xml");
	    		addSignedEntry("/mimetype");
	    		// every manifest file except folders and existing signatures
	    		for (i = 0; i <= super.FPackage.getManifest().getCount() - 1; i++)
	    		{
	    			t = super.FPackage.getManifest().getFileEntry(i).getFullPath();
	    			if (system.fpc_unicodestr_compare_equal(t, "/") != 0 && system.fpc_unicodestr_compare_equal(t, "mimetype") != 0 && system.fpc_unicodestr_compare_equal(t, "META-INF/manifest.xml") != 0 && !SBStrUtils.stringStartsWith(t, "META-INF/documentsignatures") && (t == null ? 0 : t.length()) > 0 && (t == null ? 0 : t.charAt((t == null ? 0 : t.length()) - 1)) != '/')
	    			{
	    				addSignedEntry(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(t)));
	    			}
	    		}
	    	}
	    	else
	    	{
	    		throw new EElOfficeSecurityError("The signature handler is not attached to a document");
	    	}
	    }
	    else
	    {
	    	throw new EElOfficeSecurityError("Cannot modify signed entries (signature already calculated)");
	    }
	    String[] ss = new String[] { t };
	    SBUtils.releaseString(ss);
	    t = ss[0];
    }

	/**
	 * Returns true only when the entry set matches the manifest. Every non-folder manifest file
	 * except "/" needs an entry, the manifest and mimetype need entries, and every other entry
	 * must appear in the manifest. The finally releases the strings on the early returns as well.
	 */
	public final boolean isDocumentSigned()
	{
		String t = "";
		
		String s = "";
		
	    boolean result = false;
	    
	    int i = 0;
	    
	    if (super.FPackage != null)
	    {
	    	try
	    	{
	    		result = false;
	    		for (i = 0; i <= super.FPackage.getManifest().getCount() - 1; i++)
	    		{
	    			t = super.FPackage.getManifest().getFileEntry(i).getFullPath();
	    			if (system.fpc_unicodestr_compare_equal(t, "/") != 0)
	    			{
	    				if ((t == null ? 0 : t.length()) > 0 && (t == null ? 0 : t.charAt((t == null ? 0 : t.length()) - 1)) != '/' && getSignedEntryByPath(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(t))) == null)
	    				{
	    					return false;
	    				}
	    			}
	    		}
	    		// Both fixed entries are checked apart from the loop, because addDocument leaves
	    		// them out of its manifest scan.
	    		if (getSignedEntryByPath("/META-INF/manifest.xml") == null || getSignedEntryByPath("/mimetype") == null)
	    		{
	    			return false;
	    		}
	    		for (i = 0; i <= FSignedEntries.getCount() - 1; i++)
	    		{
	    			s = this.getSignedEntry(i).getPath();
	    			if (system.fpc_unicodestr_compare_equal(s, "/META-INF/manifest.xml") != 0 && system.fpc_unicodestr_compare_equal(s, "/mimetype") != 0)
	    			{
	    				// Entry paths are rooted part URIs, so each is converted back to the
	    				// manifest's IRI form before the lookup.
	    				if (super.FPackage.getManifest().getFileEntryByFullPath(SBOfficeXMLCore.convertPartURIToIRI(s)) == null)
	    				{
	    					return false;
	    				}
	    			}
	    		}
	    		result = true;
	    	}
	    	finally
	    	{
	    		String[] ss = new String[] { s };
	    		SBUtils.releaseString(ss);
	    		s = ss[0];
	    		String[] ss1 = new String[] { t };
	    		SBUtils.releaseString(ss1);
	    		t = ss1[0];
	    	}
	    }
	    else
	    {
	    	throw new EElOfficeSecurityError("The signature handler is not attached to a document");
	    }
	    return result;
    }

	public short getDigestMethod()
	{
		short result = 0;
		
		result = FDigestMethod;
		return result;
	}
	public TElCustomCertStorage getCertificates()
	{
		TElCustomCertStorage result = null;
		
		result = FCertificates;
		return result;
	}

	public TElX509Certificate getSignerCertificate()
	{
		TElX509Certificate result = null;
		
		result = FSignerCertificate;
		return result;
	}
	public TElXMLKeyInfoData getSignerKeyData()
	{
		TElXMLKeyInfoData result = null;
		
		result = FSignerKeyData;
		return result;
	}
	public TElOfficeXMLDCDate getSignatureTime()
	{
		TElOfficeXMLDCDate result = null;
		
		result = FSignatureTime;
		return result;
	}
	public TElXAdESProcessor getXAdESProcessor()
	{
		TElXAdESProcessor result = null;
		
		result = FXAdESProcessor;
		return result;
	}

	/**
	 * Ownership is not changed here. setOwnXAdESProcessor decides whether reset and generateXAdES
	 * free the object.
	 */
	public void setXAdESProcessor(TElXAdESProcessor __fpc_newval__)
	{
		FXAdESProcessor = __fpc_newval__;
	}
	public boolean getOwnXAdESProcessor()
	{
		boolean result = false;
		
		result = FOwnXAdESProcessor;
		return result;
	}

	public void setOwnXAdESProcessor(boolean __fpc_newval__)
	{
		FOwnXAdESProcessor = __fpc_newval__;
	}
	/**
	 * The event getters return copies, and the setters copy into the existing fields, so changing
	 * a returned copy does not change the hook.
	 */
	public TSBOfficeXMLSignEvent getOnPrepareSignature()
	{
		TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
		
		FOnPrepareSignature.fpcDeepCopy(result);
		return result;
	}

	public void setOnPrepareSignature(TSBOfficeXMLSignEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnPrepareSignature);
	}
	public TSBOfficeXMLSignEvent getOnBeforeSign()
	{
		TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
		
		FOnBeforeSign.fpcDeepCopy(result);
		return result;
	}

	public void setOnBeforeSign(TSBOfficeXMLSignEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnBeforeSign);
	}
	public TSBOfficeXMLSignEvent getOnAfterSign()
	{
		TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
		
		FOnAfterSign.fpcDeepCopy(result);
		return result;
	}

	public void setOnAfterSign(TSBOfficeXMLSignEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnAfterSign);
	}
	/**
	 * Defers to the base class without adding any rule of its own.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		
		result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
		return result;
	}

	/**
	 * Also defers to the base class; the OpenDocument-specific check is the virtual class method
	 * above.
	 */
	protected static boolean isSignatureTypeSupported(Class c, String RelType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		
		result = TElOpenOfficeCustomSignatureHandler.isSignatureTypeSupported(c, RelType, DocumentFormat);
		return result;
	}

	/**
	 * Builds a handler with no owner, using the parameterless constructor.
	 */
	public static TElOpenOfficeSignatureHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElOpenOfficeSignatureHandler result = null;
		Object o = null;
		
		result = new TElOpenOfficeSignatureHandler();
		return result;
	}
	/**
	 * Looks up the method named create__fpcvirtualclassmethod__ for class c through the proc-var
	 * wrapper and invokes it, returning the handler it builds.
	 */
	public static TElOpenOfficeSignatureHandler create(Class c)
	{
		__fpc_virtualclassmethod_pv_t994 pv = new __fpc_virtualclassmethod_pv_t994();
		Object o = null;
		
		new __fpc_virtualclassmethod_pv_t994(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
		return pv.invoke();
	}

	public static String getName(Class c)
	{
		String result = "";
		
		result = TElOpenOfficeCustomSignatureHandler.getName(c);
		return result;
	}

	protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		
		result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}
	public static void fpc_init_typed_consts_helper()
	{
	}

	/**
	 * Wraps a method looked up by name so invoke can call it without arguments and cast the result
	 * to the handler type.
	 */
	private static final class __fpc_virtualclassmethod_pv_t994 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t994(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public __fpc_virtualclassmethod_pv_t994()
		{
		}

		public final TElOpenOfficeSignatureHandler invoke()
		{
			TElOpenOfficeSignatureHandler result = null;
			Object[] args = new Object[0];
			
			result = (TElOpenOfficeSignatureHandler)invokeObjectFunc(args);
			return result;
		}
	}

	/**
	 * Entries signed or loaded from the signature; the list owns them.
	 */
	ArrayList FSignedEntries;
	String FSignatureId;
	/**
	 * Id of the loaded time property; it stays empty when none was found, which lets
	 * internalValidate accept a signature without a time reference.
	 */
	String FSignatureTimeId;
	/**
	 * Null until loadFromXML; validate calls reloadSignature when it is missing.
	 */
	TElXMLVerifier FVerifier;
	/**
	 * Certificates found in the signature's key info; validate tries them in order.
	 */
	TElCustomCertStorage FCertificates;
	/**
	 * Set by validate only when a certificate produced a status whose ordinal is not 3.
	 */
	TElX509Certificate FSignerCertificate;
	TElXMLKeyInfoData FSignerKeyData;
	TElOfficeXMLDCDate FSignatureTime;
	/**
	 * Digest algorithm code, 1 by default and after reset.
	 */
	short FDigestMethod;
	/**
	 * State handed out by the initiateAsyncSign overloads and taken back by completeAsyncSign.
	 */
	TElDCAsyncState FAsyncState;
	boolean FAsyncMode;
	/**
	 * Active XAdES processor. FOwnXAdESProcessor decides whether reset frees it or only drops the
	 * reference.
	 */
	TElXAdESProcessor FXAdESProcessor;
	boolean FOwnXAdESProcessor;
	TSBOfficeXMLSignEvent FOnPrepareSignature;
	TSBOfficeXMLSignEvent FOnBeforeSign;
	TSBOfficeXMLSignEvent FOnAfterSign;
	static
    {
    	fpc_init_typed_consts_helper();
    }
}
