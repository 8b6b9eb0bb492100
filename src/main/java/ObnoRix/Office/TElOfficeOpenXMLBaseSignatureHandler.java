/*
 * Signs and checks Office Open XML package signatures. Callers first register the parts to sign in
 * FSignedParts, through addPart, addPartRelationships, addPartRelationshipSourceType,
 * addCounterSignature or addSignedPart. A sign overload then creates the signature part, and
 * optionally certificate parts, and calls internalSign. internalSign builds an XML signature whose
 * "idPackageObject" Object holds a Manifest with one reference per signed part plus a
 * SignatureTime property, and writes it to FSignaturePart. For checking, loadFromPart parses a
 * signature part into FVerifier, rebuilds FSignedParts from the Manifest and gathers certificates;
 * the validate overloads then run internalValidate with candidate keys. The async path splits
 * signing between initiateAsyncSign and completeAsyncSign, with FSignatureDocument and FAsyncState
 * carried between the two calls.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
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
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXAdESProcessor;
import ObnoRix.XMLSecurity.TElXAdESSigner;
import ObnoRix.XMLSecurity.TElXAdESVerifier;
import ObnoRix.XMLSecurity.TElXMLC14NTransform;
import ObnoRix.XMLSecurity.TElXMLKeyInfoData;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import ObnoRix.XMLSecurity.TElXMLManifest;
import ObnoRix.XMLSecurity.TElXMLObject;
import ObnoRix.XMLSecurity.TElXMLObjectList;
import ObnoRix.XMLSecurity.TElXMLProperty;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLReferenceList;
import ObnoRix.XMLSecurity.TElXMLSignatureProperties;
import ObnoRix.XMLSecurity.TElXMLSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;

import java.io.ByteArrayOutputStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Subclasses add application-specific Objects and References through the four abstract hooks, and
 * supply core-properties and document signing. Once FCalculated is set, the mutators and sign
 * overloads refuse to run until reset.
 */
public abstract class TElOfficeOpenXMLBaseSignatureHandler extends TElOfficeOpenXMLCustomSignatureHandler
{
	/**
	 * Holds TElOfficeOpenXMLSignedPart entries, including the relationship-part subclass, and each
	 * entry becomes one Manifest reference. The handler frees these entries in reset and
	 * deleteSignedPart.
	 */
	protected ArrayList FSignedParts;
	/**
	 * Holds the parsed signature after loadFromPart, or the document kept by an async internalSign
	 * for completeAsyncSign and updateSignature. reset frees it.
	 */
	TElXMLDOMDocument FSignatureDocument;
	/**
	 * Stays null until loadFromPart creates it; the validate overloads call loadFromPart lazily
	 * whenever this or FSignatureDocument is null.
	 */
	TElXMLVerifier FVerifier;
	/**
	 * Filled by loadCertificates from certificate parts and X509 KeyInfo entries; validate() tries
	 * its certificates one by one.
	 */
	TElCustomCertStorage FCertificates;
	/**
	 * Set only by a validate overload whose result does not have ordinal 3, and cleared at the
	 * start of every validate call.
	 */
	TElX509Certificate FSignerCertificate;
	TElXMLKeyInfoData FSignerKeyData;
	TElOfficeXMLSignatureTime FSignatureTime;
	/**
	 * Defaults to 1 and is used for the package-object reference, the signature-properties
	 * reference and the XAdES signing-certificate digest. loadFromPart overwrites it from the
	 * loaded signature.
	 */
	short FDigestMethod;
	TElXAdESProcessor FXAdESProcessor;
	/**
	 * When true, reset and generateXAdES free FXAdESProcessor; when false, reset only drops the
	 * reference.
	 */
	boolean FOwnXAdESProcessor;
	/**
	 * Written into the Signature element's ID, and "#" plus this value becomes the SignatureTime
	 * property's target, e.g. "#idSignature1".
	 */
	protected String FSignatureId;
	/**
	 * Preferred file name for a new signature part; if it is empty or already taken,
	 * createSignaturePart uses a numbered name instead.
	 */
	protected String FSignatureName;
	/**
	 * Result of Signer.initiateAsyncSign, which the initiateAsyncSign overloads return to the
	 * caller.
	 */
	TElDCAsyncState FAsyncState;
	/**
	 * Selects the async branches in internalSign. Only the initiateAsyncSign overloads set it, and
	 * only reset clears it.
	 */
	boolean FAsyncMode;
	/**
	 * Each event is called only if a handler method has been assigned; the setters copy into these
	 * objects rather than replacing them.
	 */
	TSBOfficeXMLSignEvent FOnPrepareSignature;
	TSBOfficeXMLSignEvent FOnBeforeSign;
	TSBOfficeXMLSignEvent FOnAfterSign;
	/**
	 * Embedding mode used by the sign and completeAsyncSign overloads that take no explicit mode.
	 */
	protected TSBOfficeOpenXMLEmbedCertificate FEmbedCertificateDefault;
	
	/**
	 * Receives every Object element of the loaded signature, and is called by loadFromPart after
	 * the Manifest and the signature time have been read.
	 */
	protected abstract void loadCustomObjects(TElXMLObjectList Objects);
	
	/**
	 * Called by internalSign after the package Object exists. SigPropRefId is "#" plus the
	 * signature ID, and Formatter is always passed as null.
	 */
	protected abstract void createCustomObjects(TElXMLObjectList Objects, String SigPropRefId, TElXMLDOMDocument Doc, TElXMLCustomFormatter Formatter);
	
	/**
	 * Called right after the "#idPackageObject" reference is added, before key data is set and the
	 * signature is generated.
	 */
	protected abstract void createCustomReferences(TElXMLReferenceList References);
	
	/**
	 * Consulted by internalValidate only while the status still has ordinal 1 after every
	 * reference was checked; returning false yields svsInvalidApplicationObjectReferenceDigest.
	 */
	protected abstract boolean checkCustomReferences(TElXMLReferenceList References);
	
	/**
	 * Runs after the references, include-key flag and key data are set on Signer, and before the
	 * signature value is generated.
	 */
	protected void doPrepareSignature(TElXMLSigner Signer)
	{
		if (FOnPrepareSignature.method.code != null) {
			FOnPrepareSignature.invoke(this, Signer);
		}
	}
	
	/**
	 * Runs after the Manifest, the SignatureTime property and the custom objects are attached, and
	 * before Signer writes into the document.
	 */
	protected void doBeforeSign(TElXMLSigner Signer)
	{
		if (FOnBeforeSign.method.code != null) {
			FOnBeforeSign.invoke(this, Signer);
		}
	}
	
	/**
	 * Runs after Signer has written into the document and before that document is serialized into
	 * the signature part.
	 */
	protected void doAfterSign(TElXMLSigner Signer)
	{
		if (FOnAfterSign.method.code != null) {
			FOnAfterSign.invoke(this, Signer);
		}
	}
	
	public final int getSignedPartCount()
	{
		int result = 0;
		result = FSignedParts.getCount();
		return result;
	}
	
	/**
	 * Can be changed only before signing. reset restores 1, and loadFromPart replaces the value
	 * with the loaded package reference's digest method.
	 */
	public final void setDigestMethod(short Value)
	{
		if (!getIsCalculated()) {
			FDigestMethod = Value;
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
		}
	}
	
	/**
	 * Valid indexes run from 0 to count-1; with three parts, index 3 throws "Index out of bounds
	 * (3)".
	 */
	public final TElOfficeOpenXMLSignedPart getSignedPart(int Index)
	{
		TElOfficeOpenXMLSignedPart result = null;
		if (Index < 0 || FSignedParts.getCount() <= Index) {
			Object[] os = new Object [1]; 
			os[0] = Index;
			throw new EElOfficeSecurityError("Index out of bounds (%d)", os);
		}
		result = (TElOfficeOpenXMLSignedPart)FSignedParts.getItem(Index);
		return result;
	}
	
	/**
	 * Returns a part holding Certificate next to the origin part. PartCreated[0] becomes false
	 * only when an existing part named after the serial number already holds these exact bytes and
	 * is reused. The sign overloads use that flag to decide whether a rollback may delete the
	 * part.
	 */
	protected final TElOfficePackagePart createCertificatePart(TElX509Certificate Certificate, boolean[] PartCreated)
	{
		TElOfficePackagePart result = null;
		byte[] Buf = new byte [0];
		String partName = "";
		TElStream Stream = null;
		int I = 0;
		ByteArrayOutputStream TempStream = null;
		try 
		{
			partName = "";
			PartCreated[0] = true;
			// With a non-empty serial number, the first candidate name is the origin folder plus
			// the serial bytes run through binaryToString, plus ".cer".
			if ((Certificate.getSerialNumber() != null ? Certificate.getSerialNumber().length : 0) > 0) {
				partName = SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI()) + "/" + SBUtils.binaryToString(Certificate.getSerialNumber()) + ".cer";
				result = FPackage.getPart(partName);
				if (result != null) {
					Stream = result.getStream();
					try 
					{
						// an existing part is reused only when it holds exactly this certificate
						if (Certificate.getCertificateSize() == Stream.getLength() && Stream.getLength() <= 32768) {
							// Only a part of the certificate's exact size, and at most 32768
							// bytes, is read and compared. In every other case PartCreated stays
							// true and a numbered name is chosen.
							Buf = (byte [])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(Buf, new byte[(int)Stream.getLength()], false, true);
							Stream.setPosition(0);
							Stream.read(Buf, 0, (Buf != null ? Buf.length : 0));
							if (!SBUtils.compareMem(Buf, Certificate.getCertificateBinary())) {
								PartCreated[0] = true;
							}
							else
							{
								PartCreated[0] = false;
							}
						}
					}
					finally 
					{
						result.closeStream();
					}
					if (!PartCreated[0]) {
						return result;
					}
					// Clearing the name sends control to the numbered naming below, because the
					// serial-number name is taken by different content.
					partName = "";
				}
			}
			if ((partName == null ? 0 : partName.length()) == 0) {
				partName = SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI());
				// Counts up from 1 with no upper bound until a name is free; if cert1.cer and
				// cert2.cer exist, the result is cert3.cer.
				for (I = 1; ; I++)
				{
					if (FPackage.getPart(partName + "/cert" + SBStrUtils.intToStr(I) + ".cer") == null) {
						partName = partName + "/cert" + SBStrUtils.intToStr(I) + ".cer";
						break;
					}
				}
			}
			result = getPackage().createPart(partName, "application/vnd.openxmlformats-package.digital-signature-certificate", 65536L);
			try 
			{
				TempStream = new ByteArrayOutputStream();
				Certificate.saveToStream(TempStream);
				// The certificate is first serialized into memory, and its whole byte array is
				// then written into the new part's stream.
				result.getStream(false).write(SBUtils.jByteArrayToByteArray(TempStream.toByteArray()), 0, TempStream.size());
				result.closeStream();
			}
			catch (Throwable e)
			{
				// Removes the half-written part so that a failed write leaves no certificate part
				// in the package, then rethrows.
				getPackage().deletePart(partName);
				throw e;
			}
		}
		finally 
		{
			// Runs on every exit, including the early return of a reused part, and releases the
			// buffer and the name.
			byte [][] tempVar = new byte [1][];
			org.freepascal.rtl.system.fpc_initialize_array_dynarr(tempVar, 0);
			tempVar[0] = Buf;
			SBUtils.releaseArray(tempVar);
			Buf = tempVar[0];
			String [] tempVar2 = new String [1];
			org.freepascal.rtl.system.fpc_initialize_array_unicodestring(tempVar2, 0);
			tempVar2[0] = partName;
			SBUtils.releaseString(tempVar2);
			partName = tempVar2[0];
		}
		return result;
	}
	
	/**
	 * Names the signature part after FSignatureName when that name is set and free, otherwise
	 * after the first free sigN.xml. It then links the new part from the origin part. The sign
	 * overloads undo this on failure by deleting the origin part's last relationship, so this add
	 * must stay the final change to that list.
	 */
	protected final void createSignaturePart()
	{
		String basePath = "";
		int I = 0;
		basePath = SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI());
		if ((FSignatureName == null ? 0 : FSignatureName.length()) != 0 && FPackage.getPart(basePath + "/" + FSignatureName) == null) {
			FSignaturePart = getPackage().createPart(basePath + "/" + FSignatureName, "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml", 65536L);
		}
		else
		{
			for (I = 1; ; I++)
			{
				// Counts up from 1; if sig1.xml already exists, the new part is sig2.xml.
				if (FPackage.getPart(basePath + "/sig" + SBStrUtils.intToStr(I) + ".xml") == null) {
					FSignaturePart = getPackage().createPart(basePath + "/sig" + SBStrUtils.intToStr(I) + ".xml", "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml", 65536L);
					break;
				}
			}
		}
		// The relationship target is written relative to the origin part's folder and uses the
		// digital-signature/signature relationship type.
		FOriginPart.getRelationships().add(SBOfficeXMLCore.generateUniqueIdForRelationship(FOriginPart.getRelationships()), SBOfficeXMLCore.getRelativePartURI(FSignaturePart.getURI(), SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI())), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature");
		String [] tempVar = new String [1];
		org.freepascal.rtl.system.fpc_initialize_array_unicodestring(tempVar, 0);
		tempVar[0] = basePath;
		SBUtils.releaseString(tempVar);
		basePath = tempVar[0];
	}
	
	/**
	 * Builds the signature XML and writes it to FSignaturePart. Signer is freed on every path,
	 * Doc too unless async mode keeps it as FSignatureDocument, and FCalculated is set only when
	 * nothing threw, so a failed attempt leaves the handler unsigned.
	 */
	protected final void internalSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
	{
		TSBObject copy = new TSBObject();
		TElXMLReference Ref = null;
		TElXMLObject PackageObj = null;
		TElXMLManifest Manifest = null;
		TElXMLSignatureProperties SigProps = null;
		TElXMLProperty Prop = null;
		TElXMLDOMNode SigNode = null;
		int I = 0;
		// Pending core properties are flushed first, so their part holds current content before
		// the signed-part digests are computed below.
		FPackage.flushCoreProperties();
		// A time set by the caller or loaded earlier is kept; only an empty value is replaced with
		// the current UTC time.
		if ((FSignatureTime.getValue() == null ? 0 : FSignatureTime.getValue().length()) == 0) {
			FSignatureTime.setValueUTC(SBUtils.utcNow());
		}
		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		TElXMLSigner Signer = new TElXMLSigner(null);
		try 
		{
			Signer.setCryptoProviderManager(getCryptoProviderManager());
			// Only a XAdES signer is attached, so a XAdESVerifier left by loadFromPart is ignored.
			// Qualifying properties are generated here only if generateXAdES has not produced them
			// already.
			if (FXAdESProcessor instanceof TElXAdESSigner) {
				Signer.setXAdESProcessor((TElXAdESSigner)FXAdESProcessor);
				if (Signer.getXAdESProcessor().getQualifyingProperties() == null) {
					Signer.getXAdESProcessor().generate();
				}
			}
			Signer.setSignatureType((short)4);
			Signer.setCanonicalizationMethod((short)1);
			Signer.setSignatureMethod(SignatureMethod);
			// The first reference always points at "#idPackageObject". The Object with that ID is
			// created below, after the signature is generated.
			Ref = new TElXMLReference();
			Ref.setURI("#idPackageObject");
			Ref.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
			Ref.setDigestMethod(FDigestMethod);
			Signer.getReferences().add(Ref);
			createCustomReferences(Signer.getReferences());
			Signer.setIncludeKey(IncludeKey);
			Signer.setKeyData(KeyData);
			doPrepareSignature(Signer);
			// Async mode calls generateSignatureAsync, so the signature value is finished later in
			// completeAsyncSign.
			if (!FAsyncMode) {
				Signer.generateSignature();
			}
			else
			{
				Signer.generateSignatureAsync();
			}
			// The ID must be set before the SignatureTime target below, which reads it back from
			// the signature.
			Signer.getSignature().setID(FSignatureId);
			PackageObj = new TElXMLObject();
			Signer.getSignature().getObjects().add(PackageObj);
			PackageObj.setID("idPackageObject");
			Manifest = new TElXMLManifest();
			PackageObj.getDataList().add(Manifest);
			// Each signed part adds exactly one Manifest reference, and a digest is computed only
			// when createReference left the digest value empty.
			for (I = 0; I <= FSignedParts.getCount() - 1; I++)
			{
				Ref = ((TElOfficeOpenXMLSignedPart)FSignedParts.getItem(I)).createReference();
				if ((Ref.getDigestValue() != null ? Ref.getDigestValue().length : 0) == 0) {
					((TElOfficeOpenXMLSignedPart)FSignedParts.getItem(I)).calculateDigest(Ref);
				}
				Manifest.add(Ref);
			}
			// The SignatureTime element sits under a "dummy" wrapper element that the property
			// owns, and it targets this signature, e.g. "#idSignature1".
			Prop = new TElXMLProperty();
			Prop.setID("idSignatureTime");
			String [] tempVar = new String [1];
			org.freepascal.rtl.system.fpc_initialize_array_unicodestring(tempVar, 0);
			tempVar[0] = "";
			org.freepascal.rtl.system.fpc_unicodestr_concat(tempVar, "#", Signer.getSignature().getID());
			Prop.setTarget(tempVar[0]);
			Prop.setPropertyNode(Doc.createElement("dummy"));
			Prop.setOwnPropertyNode(true);
			((TElXMLDOMNode)Prop.getPropertyNode()).appendChild(FSignatureTime.saveToXML(Doc));
			SigProps = new TElXMLSignatureProperties();
			SigProps.add(Prop);
			PackageObj.getDataList().add(SigProps);
			createCustomObjects(Signer.getSignature().getObjects(), Prop.getTarget(), Doc, null);
			// This reference exists only if the signed info has a signature-properties reference,
			// and it is then made to use the handler's digest method.
			if (Signer.getSignature().getSignedInfo().getSigPropRef() != null) {
				Signer.getSignature().getSignedInfo().getSigPropRef().setDigestMethod(FDigestMethod);
			}
			doBeforeSign(Signer);
			// Doc is handed to Signer through a TSBObject holder; the Doc object itself is what is
			// serialized into the signature part afterwards.
			SigNode = Doc;
			if (!FAsyncMode) {
				TSBObject.assign(SigNode).fpcDeepCopy(copy);
				Signer.save(copy);
				SigNode = (TElXMLDOMNode) copy.value;
			}
			else
			{
				TSBObject.assign(SigNode).fpcDeepCopy(copy);
				// The returned state is kept in FAsyncState for the initiateAsyncSign overloads to
				// return.
				FAsyncState = Signer.initiateAsyncSign(copy);
				SigNode = (TElXMLDOMNode) copy.value;
			}
			doAfterSign(Signer);
			// getStream(false) is used to write the signature part, and the stream is closed
			// straight after the document is saved.
			Doc.saveToStream(FSignaturePart.getStream(false));
			FSignaturePart.closeStream();
			// In async mode the document is kept for completeAsyncSign.
			if (FAsyncMode) { FSignatureDocument = Doc; Doc = null; }
		}
		finally 
		{
			// Signer is freed on every path. Doc is freed too, unless async mode has already
			// handed it over to FSignatureDocument and nulled the local.
			Object[] tempVar2 = new Object[1];
			tempVar2[0] = Signer;
			SBUtils.freeAndNil(tempVar2);
			Signer = (TElXMLSigner)tempVar2[0];
			Object[] tempVar3 = new Object[1];
			tempVar3[0] = Doc;
			SBUtils.freeAndNil(tempVar3);
			Doc = (TElXMLDOMDocument)tempVar3[0];
		}
		// Reached only when nothing threw, and from then on getIsCalculated blocks any further
		// edits or signing.
		FCalculated = true;
	}
	
	/**
	 * Validates with whatever key data is currently set on FVerifier. If the signature check
	 * fails, the status is svsNoCertificate when the verifier reports that key data is needed, and
	 * svsInvalidSignature otherwise. If it passes, every reference is checked, and the result is
	 * then refined per signed part.
	 */
	protected final TSBOfficeOpenXMLSignatureValidationStatus internalValidate()
	{
		TSBOfficeOpenXMLSignatureValidationStatus result = TSBOfficeOpenXMLSignatureValidationStatus.svsUnknown;
		int I = 0;
		boolean PackageObjectFound = false;
		if (!FVerifier.validateSignature()) {
			if (!FVerifier.getKeyDataNeeded()) {
				result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidSignature;
			}
			else
			{
				result = TSBOfficeOpenXMLSignatureValidationStatus.svsNoCertificate;
			}
		}
		else
		{
			result = TSBOfficeOpenXMLSignatureValidationStatus.svsValid;
			PackageObjectFound = false;
			// A package-object reference counts as found even if its digest later fails.
			for (I = 0; I <= FVerifier.getReferences().getCount() - 1; I++)
			{
				if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(I).getURI(), "#idPackageObject") == 0) {
					PackageObjectFound = true;
				}
				// A failing package-object digest ends the loop at once. Other failures set
				// svsInvalidReferenceDigest but the loop goes on, so a later package-object
				// failure still replaces that status.
				if (!FVerifier.validateReference(FVerifier.getReferences().getReference(I))) {
					if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(I).getURI(), "#idPackageObject") == 0) {
						result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidPackageObjectReferenceDigest;
						break;
					}
					else
					{
						result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidReferenceDigest;
					}
				}
			}
			if (result.fpcOrdinal() == 1 && !checkCustomReferences(FVerifier.getReferences())) {
				result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidApplicationObjectReferenceDigest;
			}
			// A missing "#idPackageObject" reference overrides every earlier status, including one
			// set by checkCustomReferences.
			if (!PackageObjectFound) {
				result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidPackageObjectReferenceDigest;
			}
		}
		// For statuses with ordinal 1, 7 or 4, every part's validate runs, so each part records
		// its own status. The overall status becomes svsValidButNotParts only if it still had
		// ordinal 1.
		if (result.fpcOrdinal() == 1 || result.fpcOrdinal() == 7 || result.fpcOrdinal() == 4) {
			for (I = 0; I <= FSignedParts.getCount() - 1; I++)
			{
				if (((TElOfficeOpenXMLSignedPart)FSignedParts.getItem(I)).validate().fpcOrdinal() != 1 && result.fpcOrdinal() == 1) {
					result = TSBOfficeOpenXMLSignatureValidationStatus.svsValidButNotParts;
				}
			}
		}
		else
		{
			// For any other status the parts are not checked at all; each one is marked
			// pvsInvalidSignature.
			for (I = 0; I <= FSignedParts.getCount() - 1; I++)
			{
				((TElOfficeOpenXMLSignedPart)FSignedParts.getItem(I)).FValidationStatus = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidSignature;
			}
		}
		return result;
	}
	
	/**
	 * Adds to FCertificates the certificates from parts that the signature part links through
	 * certificate relationships, and then the certificates from the signature's X509 KeyInfo
	 * entries. Targets that cannot be found or have another content type are ignored.
	 */
	protected final void loadCertificates()
	{
		String partName = "";
		byte[] tmp = new byte [0];
		TElXMLKeyInfoX509Data X509Data = null;
		TElX509Certificate Cert = null;
		TElOfficePackagePart Part = null;
		int I = 0;
		Cert = null;
		for (I = 0; I <= FSignaturePart.getRelationships().getCount() - 1; I++)
		{
			if (system.fpc_unicodestr_compare_equal(FSignaturePart.getRelationships().getRelationship(I).getRelationshipType(), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate") == 0) {
				// A relationship target is resolved against the signature part's folder, not
				// against the origin part's folder.
				partName = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(FSignaturePart.getURI()), FSignaturePart.getRelationships().getRelationship(I).getTarget());
				Part = FPackage.getPart(partName);
				if (Part != null && system.fpc_unicodestr_compare_equal(Part.getContentType(), "application/vnd.openxmlformats-package.digital-signature-certificate") == 0) {
					try 
					{
						Cert = new TElX509Certificate(null);
						// The buffer is sized to the part stream's full size, and the whole stream
						// is parsed as one certificate.
						tmp = (byte [])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(tmp, new byte[(int)Part.getStream().getSize()], false, true);
						Part.getStream().read(tmp, 0, (tmp != null ? tmp.length : 0));
						Cert.loadFromBuffer(tmp, 0, (tmp != null ? tmp.length : 0));
						Part.closeStream();
						FCertificates.add(Cert, true);
					}
					catch (Throwable e)
					{
						// unreadable certificate parts are skipped
						Object[] tempVar = new Object[1];
						tempVar[0] = Cert;
						SBUtils.freeAndNil(tempVar);
						Cert = (TElX509Certificate)tempVar[0];
						Part.closeStream();
					}
				}
			}
		}
		byte [][] tempVar = new byte [1][];
		org.freepascal.rtl.system.fpc_initialize_array_dynarr(tempVar, 0);
		tempVar[0] = tmp;
		SBUtils.releaseArray(tempVar);
		tmp = tempVar[0];
		// Both the single certificate and the certificate storage of each X509 KeyInfo entry are
		// copied in.
		for (I = 0; I <= FVerifier.getSignature().getKeyInfo().getCount() - 1; I++)
		{
			if ((Object)FVerifier.getSignature().getKeyInfo().getItem(I) instanceof TElXMLKeyInfoX509Data) {
				X509Data = (TElXMLKeyInfoX509Data)(Object)FVerifier.getSignature().getKeyInfo().getItem(I);
				if (X509Data.getCertificate() != null) {
					FCertificates.add(X509Data.getCertificate(), true);
				}
				if (X509Data.getCertStorage() != null) {
					X509Data.getCertStorage().exportTo(FCertificates);
				}
			}
		}
	}
	
	/**
	 * Parses a signature part and rebuilds the handler's state from it: the DOM, a verifier with
	 * an owned XAdES verifier, the digest method, the signed parts from the Manifest, the
	 * signature ID and time, the custom objects and the certificates. Any malformed structure
	 * throws EElOfficeSecurityError.
	 */
	@Override
	protected void loadFromPart(TElOfficePackagePart Part)
	{
		String partName = "";
		String ContentType = "";
		TElStream Stream = null;
		TElXMLObject PackageObj = null;
		TElXMLManifest Manifest = null;
		TElXMLReference Ref = null;
		TElXMLSignatureProperties SigProps = null;
		TElOfficeOpenXMLSignedPart SignedPart = null;
		TElXMLDOMElement El = null;
		int I = 0;
		// The base class handles Part first, before its stream is read here.
		super.loadFromPart(Part);
		Stream = Part.getStream();
		try 
		{
			Stream.setPosition(0);
			FSignatureDocument = new TElXMLDOMDocument();
			FSignatureDocument.loadFromStream(Stream);
			FVerifier = new TElXMLVerifier(null);
			// The processor is marked as owned, so reset or generateXAdES will free this verifier.
			FOwnXAdESProcessor = true;
			FXAdESProcessor = new TElXAdESVerifier(null);
			FVerifier.setXAdESProcessor((TElXAdESVerifier)FXAdESProcessor);
			FVerifier.load(FSignatureDocument.getDocumentElement());
		}
		finally 
		{
			// The part stream is closed even when parsing fails. The exception still propagates,
			// and the validate overloads turn it into svsInvalidSignature.
			Part.closeStream();
		}
		FVerifier.setCryptoProviderManager(getCryptoProviderManager());
		PackageObj = null;
		// The digest method comes from the first "#idPackageObject" reference; without one,
		// FDigestMethod keeps its earlier value.
		for (I = 0; I <= FVerifier.getReferences().getCount() - 1; I++)
		{
			if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(I).getURI(), "#idPackageObject") == 0) {
				FDigestMethod = FVerifier.getReferences().getReference(I).getDigestMethod();
				break;
			}
		}
		for (I = 0; I <= FVerifier.getSignature().getObjects().getCount() - 1; I++)
		{
			if (system.fpc_unicodestr_compare_equal(FVerifier.getSignature().getObjects().getObject(I).getID(), "idPackageObject") == 0) {
				PackageObj = FVerifier.getSignature().getObjects().getObject(I);
				break;
			}
		}
		if (PackageObj == null) {
			throw new EElOfficeSecurityError("The package-specific Object element not found");
		}
		// The package Object must hold exactly two items, a Manifest and SignatureProperties, in
		// either order.
		if (PackageObj.getDataList().getCount() == 2) {
			if (PackageObj.getDataList().getItem(0) instanceof TElXMLManifest && PackageObj.getDataList().getItem(1) instanceof TElXMLSignatureProperties) {
				Manifest = (TElXMLManifest)PackageObj.getDataList().getItem(0);
				SigProps = (TElXMLSignatureProperties)PackageObj.getDataList().getItem(1);
			}
			else
			if (PackageObj.getDataList().getItem(1) instanceof TElXMLManifest && PackageObj.getDataList().getItem(0) instanceof TElXMLSignatureProperties) {
				Manifest = (TElXMLManifest)PackageObj.getDataList().getItem(1);
				SigProps = (TElXMLSignatureProperties)PackageObj.getDataList().getItem(0);
			}
			else
			{
				throw new EElOfficeSecurityError("Invalid package-specific Object element");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Invalid package-specific Object element");
		}
		for (I = 0; I <= Manifest.getCount() - 1; I++)
		{
			Ref = Manifest.getReference(I);
			// The reference IRI becomes a URI, the ContentType query value is extracted, and the
			// query is removed. The path is then resolved against the signature part's folder,
			// e.g. "/word/document.xml?ContentType=x" gives "x" and "/word/document.xml".
			partName = SBOfficeXMLCore.convertPartIRIToURI(Ref.getURI());
			ContentType = SBOfficeXMLCore.getValueFromQueryComponent(SBOfficeXMLCore.getPartURIQueryComponent(partName), "ContentType");
			partName = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()), SBOfficeXMLCore.removePartURIQueryComponent(partName));
			// Allowed transform chains are: none; a single C14N or relationship transform; or a
			// relationship transform followed by C14N. Any other single transform, any other pair
			// and any chain longer than two are rejected.
			if (Ref.getTransformChain().getCount() == 1 && !(Ref.getTransformChain().getTransform(0) instanceof TElXMLC14NTransform) && !(Ref.getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform) || Ref.getTransformChain().getCount() == 2 && (!(Ref.getTransformChain().getTransform(1) instanceof TElXMLC14NTransform) || !(Ref.getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform)) || Ref.getTransformChain().getCount() > 2) {
				throw new EElOfficeSecurityError("Invalid transform in package-specific Manifest element");
			}
			// The relationships content type selects the relationship-part class, and every other
			// content type gets a plain signed part.
			if (system.fpc_unicodestr_compare_equal(ContentType, "application/vnd.openxmlformats-package.relationships+xml") != 0) {
				SignedPart = new TElOfficeOpenXMLSignedPart(this);
			}
			else
			{
				SignedPart = new TElOfficeOpenXMLSignedRelationshipPart(this);
			}
			try 
			{
				SignedPart.loadFromReference(Ref, partName, ContentType);
				FSignedParts.add(SignedPart);
			}
			catch (Throwable e)
			{
				Object[] tempVar = new Object[1];
				tempVar[0] = SignedPart;
				SBUtils.freeAndNil(tempVar);
				SignedPart = (TElOfficeOpenXMLSignedPart)tempVar[0];
				throw e;
			}
		}
		FSignatureId = FVerifier.getSignature().getID();
		// Only properties with ID "idSignatureTime" are read. A target must be empty or "#" plus
		// the signature ID, and a matching property without a SignatureTime child is skipped.
		for (I = 0; I <= SigProps.getCount() - 1; I++)
		{
			if (system.fpc_unicodestr_compare_equal(SigProps.getPropery(I).getID(), "idSignatureTime") == 0) {
				String [] tempVar3 = new String [1];
				org.freepascal.rtl.system.fpc_initialize_array_unicodestring(tempVar3, 0);
				tempVar3[0] = "";
				org.freepascal.rtl.system.fpc_unicodestr_concat(tempVar3, "#", FVerifier.getSignature().getID());
				// the signature time applies if it has no target or targets this signature
				if ((SigProps.getPropery(I).getTarget() == null ? 0 : SigProps.getPropery(I).getTarget().length()) == 0 || system.fpc_unicodestr_compare_equal(SigProps.getPropery(I).getTarget(), tempVar3[0]) == 0) {
					El = SBXMLUtils.findChildElement(SigProps.getPropery(I).getPropertyNode(), "SignatureTime", "http://schemas.openxmlformats.org/package/2006/digital-signature", "");
					if (El != null) {
						FSignatureTime.loadFromXML(El);
					}
				}
			}
		}
		// Custom objects and then certificates are loaded last, after all package-level checks
		// have passed.
		loadCustomObjects(FVerifier.getSignature().getObjects());
		loadCertificates();
		String [] tempVar = new String [1];
		org.freepascal.rtl.system.fpc_initialize_array_unicodestring(tempVar, 0);
		tempVar[0] = partName;
		SBUtils.releaseString(tempVar);
		partName = tempVar[0];
		String [] tempVar2 = new String [1];
		org.freepascal.rtl.system.fpc_initialize_array_unicodestring(tempVar2, 0);
		tempVar2[0] = ContentType;
		SBUtils.releaseString(tempVar2);
		ContentType = tempVar2[0];
	}
	
	/**
	 * Sets the handler's defaults: digest method 1, ID "idSignature1", embedding in the signature,
	 * synchronous mode, and no verifier or XAdES processor.
	 */
	public TElOfficeOpenXMLBaseSignatureHandler(TObject Owner)
	{
		super(Owner);
		FOnPrepareSignature = new TSBOfficeXMLSignEvent();
		FOnBeforeSign = new TSBOfficeXMLSignEvent();
		FOnAfterSign = new TSBOfficeXMLSignEvent();
		FSignedParts = new ArrayList();
		FSignatureTime = new TElOfficeXMLSignatureTime();
		FCertificates = new TElMemoryCertStorage(null);
		FDigestMethod = 1;
		FSignatureId = "idSignature1";
		FEmbedCertificateDefault = TSBOfficeOpenXMLEmbedCertificate.ecInSignature;
		FSignatureDocument = null;
		FVerifier = null;
		FSignerCertificate = null;
		FSignerKeyData = null;
		FXAdESProcessor = null;
		FOwnXAdESProcessor = false;
		FAsyncMode = false;
		FAsyncState = null;
	}
	
	/**
	 * Applies the same defaults as the Owner constructor, without an owner.
	 */
	public TElOfficeOpenXMLBaseSignatureHandler()
	{
		super();
		FOnPrepareSignature = new TSBOfficeXMLSignEvent();
		FOnBeforeSign = new TSBOfficeXMLSignEvent();
		FOnAfterSign = new TSBOfficeXMLSignEvent();
		FSignedParts = new ArrayList();
		FSignatureTime = new TElOfficeXMLSignatureTime();
		FCertificates = new TElMemoryCertStorage(null);
		FDigestMethod = 1;
		FSignatureId = "idSignature1";
		FEmbedCertificateDefault = TSBOfficeOpenXMLEmbedCertificate.ecInSignature;
		FSignatureDocument = null;
		FVerifier = null;
		FSignerCertificate = null;
		FSignerKeyData = null;
		FXAdESProcessor = null;
		FOwnXAdESProcessor = false;
		FAsyncMode = false;
		FAsyncState = null;
	}
	
	/**
	 * reset must run first because it frees the signed parts, the document, the verifier and an
	 * owned XAdES processor. The containers it clears are freed after it, and the parent is
	 * destroyed last.
	 */
	@Override
	public void Destroy()
	{
		reset();
		Object[] tempVar3 = new Object[1];
		tempVar3[0] = FCertificates;
		SBUtils.freeAndNil(tempVar3);
		FCertificates = (TElCustomCertStorage)tempVar3[0];
		Object[] tempVar4 = new Object[1];
		tempVar4[0] = FSignatureTime;
		SBUtils.freeAndNil(tempVar4);
		FSignatureTime = (TElOfficeXMLSignatureTime)tempVar4[0];
		Object[] tempVar5 = new Object[1];
		tempVar5[0] = FSignedParts;
		SBUtils.freeAndNil(tempVar5);
		FSignedParts = (ArrayList)tempVar5[0];
		String [] tempVar = new String [1];
		org.freepascal.rtl.system.fpc_initialize_array_unicodestring(tempVar, 0);
		tempVar[0] = FSignatureId;
		SBUtils.releaseString(tempVar);
		FSignatureId = tempVar[0];
		String [] tempVar2 = new String [1];
		org.freepascal.rtl.system.fpc_initialize_array_unicodestring(tempVar2, 0);
		tempVar2[0] = FSignatureName;
		SBUtils.releaseString(tempVar2);
		FSignatureName = tempVar2[0];
		super.Destroy();
	}
	
	/**
	 * Returns the handler to an unsigned, unloaded state. It frees every signed part, the document
	 * and the verifier, and restores digest method 1 and synchronous mode. FSignatureId,
	 * FSignatureName, the events and the ownership flag are left unchanged.
	 */
	@Override
	public void reset()
	{
		int I = 0;
		super.reset();
		for (I = 0; I <= FSignedParts.getCount() - 1; I++)
		{
			((TElOfficeOpenXMLSignedPart)FSignedParts.getItem(I)).Free();
			FSignedParts.setItem(I, null);
		}
		FSignedParts.clear();
		Object[] tempVar = new Object[1];
		tempVar[0] = FSignatureDocument;
		SBUtils.freeAndNil(tempVar);
		FSignatureDocument = (TElXMLDOMDocument)tempVar[0];
		Object[] tempVar2 = new Object[1];
		tempVar2[0] = FVerifier;
		SBUtils.freeAndNil(tempVar2);
		FVerifier = (TElXMLVerifier)tempVar2[0];
		FSignatureTime.clear();
		FCertificates.clear();
		FSignerCertificate = null;
		FSignerKeyData = null;
		FDigestMethod = 1;
		FAsyncMode = false;
		FAsyncState = null;
		// An external processor is only dropped, while an owned one is freed.
		if (!FOwnXAdESProcessor) {
			FXAdESProcessor = null;
		}
		else
		{
			Object[] tempVar3 = new Object[1];
			tempVar3[0] = FXAdESProcessor;
			SBUtils.freeAndNil(tempVar3);
			FXAdESProcessor = (TElXAdESProcessor)tempVar3[0];
		}
	}
	
	/**
	 * Uses FEmbedCertificateDefault, which the constructors set to ecInSignature.
	 */
	public final void sign(TElX509Certificate Certificate)
	{
		sign(Certificate, FEmbedCertificateDefault);
	}
	
	/**
	 * Checks run in order: not yet calculated, attached to a package, at least one signed part,
	 * and a certificate present unless async mode is on. Each failed check throws, and any error
	 * after the signature part exists undoes the package changes before rethrowing.
	 */
	public final void sign(TElX509Certificate Certificate, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate)
	{
		TElXMLKeyInfoX509Data X509Data = null;
		TElOfficePackagePart CertPart = null;
		short SignatureMethod = 0;
		boolean CertPartCreated = false;
		if (!getIsCalculated()) {
			if (FPackage != null) {
				if (FSignedParts.getCount() != 0) {
					if (Certificate != null || FAsyncMode) {
						CertPart = null;
						CertPartCreated = false;
						// The signature part and its origin relationship are created before the
						// try block, so the catch can remove them.
						createSignaturePart();
						try 
						{
							// Ordinals 1 and 2 store the certificate as a separate part linked
							// from the signature part. Ordinal 2 also adds that part and the
							// signature part's certificate relationships to the signed set.
							if (Certificate != null && (EmbedCertificate.fpcOrdinal() == 1 || EmbedCertificate.fpcOrdinal() == 2)) {
								boolean[] tempVar = new boolean[1];
								tempVar[0] = CertPartCreated;
								CertPart = createCertificatePart(Certificate, tempVar);
								CertPartCreated = tempVar[0];
								FSignaturePart.getRelationships().add(SBOfficeXMLCore.generateUniqueIdForRelationship(FSignaturePart.getRelationships()), SBOfficeXMLCore.getRelativePartURI(CertPart.getURI(), SBOfficeXMLCore.getPartURIPath(FSignaturePart.getURI())), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
								if (EmbedCertificate.fpcOrdinal() == 2) {
									addPart(CertPart);
									addPartRelationshipSourceType(FSignaturePart.getURI(), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
								}
							}
							if (Certificate == null) {
								// With no certificate, which only happens in async mode, no key
								// data is passed, method 2 is used, and the key is included unless
								// the ordinal is 3.
								internalSign(null, (short)2, (EmbedCertificate.fpcOrdinal() != 3 ? true : false));
							}
							else
							{
								// The key data carries the certificate and its key value, but
								// internalSign includes it in the signature only for ordinal 0.
								X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
								try 
								{
									X509Data.setCertificate(Certificate);
									X509Data.setIncludeDataParams((short)8);
									X509Data.setIncludeKeyValue(true);
									// Public key algorithm 4 selects signature method 0, and
									// algorithms 0, 12 and 11 select method 2. Any other algorithm
									// throws, which sets off the rollback below.
									if (Certificate.getPublicKeyAlgorithm() == 4) {
										SignatureMethod = 0;
									}
									else
									if ((Certificate.getPublicKeyAlgorithm() == 0) || (Certificate.getPublicKeyAlgorithm() == 12) || (Certificate.getPublicKeyAlgorithm() == 11)) {
										SignatureMethod = 2;
									}
									else
									{
										throw new EElOfficeSecurityError("Unsupported certificate public key algorithm");
									}
									internalSign(X509Data, SignatureMethod, (EmbedCertificate.fpcOrdinal() == 0));
								}
								finally 
								{
									Object[] tempVar2 = new Object[1];
									tempVar2[0] = X509Data;
									SBUtils.freeAndNil(tempVar2);
									X509Data = (TElXMLKeyInfoX509Data)tempVar2[0];
								}
							}
						}
						catch (Throwable e)
						{
							// Removes the last origin relationship, which createSignaturePart
							// added, and the signature part. A certificate part is deleted only
							// when this call created it, so a reused part survives.
							FOriginPart.getRelationships().delete(FOriginPart.getRelationships().getCount() - 1);
							FPackage.deletePart(FSignaturePart.getURI());
							FSignaturePart = null;
							if (CertPart != null && CertPartCreated) {
								FPackage.deletePart(CertPart.getURI());
							}
							throw e;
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
	
	public final void sign(TElCustomCertStorage CertStorage)
	{
		sign(CertStorage, FEmbedCertificateDefault);
	}
	
	/**
	 * Works like the single-certificate overload, except that every certificate in CertStorage
	 * gets a part and the key data carries the whole storage. The signature method is chosen from
	 * certificate 0, and an empty storage throws "Unsupported certificate public key algorithm"
	 * after the parts already exist, which sets off the rollback.
	 */
	public final void sign(TElCustomCertStorage CertStorage, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate)
	{
		TElXMLKeyInfoX509Data X509Data = null;
		TElOfficePackagePart CertPart = null;
		ArrayList CertParts = null;
		short SignatureMethod = 0;
		boolean CertPartCreated = false;
		int I = 0;
		if (!getIsCalculated()) {
			if (FPackage != null) {
				if (FSignedParts.getCount() != 0) {
					if (CertStorage != null) {
						CertParts = new ArrayList();
						createSignaturePart();
						try 
						{
							if (EmbedCertificate.fpcOrdinal() == 1 || EmbedCertificate.fpcOrdinal() == 2) {
								for (I = 0; I <= CertStorage.getCount() - 1; I++)
								{
									// The flag is reset for each certificate so that only newly
									// created parts are recorded in CertParts.
									CertPartCreated = false;
									TElX509Certificate certificate = CertStorage.getCertificate(I);
									boolean[] tempVar = new boolean[1];
									tempVar[0] = CertPartCreated;
									CertPart = createCertificatePart(certificate, tempVar);
									CertPartCreated = tempVar[0];
									if (CertPartCreated) {
										CertParts.add(CertPart);
									}
									FSignaturePart.getRelationships().add(SBOfficeXMLCore.generateUniqueIdForRelationship(FSignaturePart.getRelationships()), SBOfficeXMLCore.getRelativePartURI(CertPart.getURI(), SBOfficeXMLCore.getPartURIPath(FSignaturePart.getURI())), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
									if (EmbedCertificate.fpcOrdinal() == 2) {
										addPart(CertPart);
									}
								}
								// The source type is registered once, after every certificate part
								// has been linked.
								if (EmbedCertificate.fpcOrdinal() == 2) {
									addPartRelationshipSourceType(FSignaturePart.getURI(), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
								}
							}
							X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
							try 
							{
								X509Data.setCertStorage(CertStorage);
								X509Data.setIncludeDataParams((short)8);
								X509Data.setIncludeKeyValue(true);
								if (CertStorage.getCount() > 0 && CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 4) {
									SignatureMethod = 0;
								}
								else
								if (CertStorage.getCount() > 0 && ((CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 0) || (CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 12) || (CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 11))) {
									SignatureMethod = 2;
								}
								else
								{
									throw new EElOfficeSecurityError("Unsupported certificate public key algorithm");
								}
								internalSign(X509Data, SignatureMethod, (EmbedCertificate.fpcOrdinal() == 0));
							}
							finally 
							{
								Object[] tempVar2 = new Object[1];
								tempVar2[0] = X509Data;
								SBUtils.freeAndNil(tempVar2);
								X509Data = (TElXMLKeyInfoX509Data)tempVar2[0];
							}
						}
						catch (Throwable e)
						{
							FOriginPart.getRelationships().delete(FOriginPart.getRelationships().getCount() - 1);
							FPackage.deletePart(FSignaturePart.getURI());
							FSignaturePart = null;
							// Only parts this call created are deleted; reused certificate parts
							// stay in the package.
							for (I = 0; I <= CertParts.getCount() - 1; I++)
							{
								FPackage.deletePart(((TElOfficePackagePart)CertParts.getItem(I)).getURI());
							}
							Object[] tempVar3 = new Object[1];
							tempVar3[0] = CertParts;
							SBUtils.freeAndNil(tempVar3);
							CertParts = (ArrayList)tempVar3[0];
							throw e;
						}
						// The tracking list is freed on success as well as in the catch branch.
						Object[] tempVar4 = new Object[1];
						tempVar4[0] = CertParts;
						SBUtils.freeAndNil(tempVar4);
						CertParts = (ArrayList)tempVar4[0];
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
	 * The caller supplies the key data, the signature method and the embedding flag directly, and
	 * no certificate parts are created. On failure, the origin relationship and the signature part
	 * are deleted before rethrowing.
	 */
	public final void sign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
	{
		if (!getIsCalculated()) {
			if (FPackage != null) {
				if (FSignedParts.getCount() != 0) {
					if (KeyData != null) {
						createSignaturePart();
						try 
						{
							internalSign(KeyData, SignatureMethod, EmbedKeyInSignature);
						}
						catch (Throwable e)
						{
							FOriginPart.getRelationships().delete(FOriginPart.getRelationships().getCount() - 1);
							FPackage.deletePart(FSignaturePart.getURI());
							throw e;
						}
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
	 * Tries candidate keys until internalValidate returns a status whose ordinal is not 3. The
	 * first certificate of chain 0 comes first, then every other certificate in FCertificates,
	 * then each non-X509 KeyInfo entry of the signature. The matching certificate or key data is
	 * recorded; with no candidates at all the result stays svsNoCertificate.
	 */
	public final TSBOfficeOpenXMLSignatureValidationStatus validate()
	{
		TSBOfficeOpenXMLSignatureValidationStatus result = TSBOfficeOpenXMLSignatureValidationStatus.svsUnknown;
		TElXMLKeyInfoX509Data X509Data = null;
		TElX509Certificate Cert = null;
		int I = 0;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		FSignerCertificate = null;
		FSignerKeyData = null;
		if (FPackage != null) {
			if (!getIsCalculated()) {
				throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
			}
			if (FVerifier == null || FSignatureDocument == null) {
				try 
				{
					// A signature part that cannot be parsed is reported as svsInvalidSignature
					// instead of throwing.
					loadFromPart(FSignaturePart);
				}
				catch (Throwable e)
				{
					result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidSignature;
					return result;
				}
			}
			result = TSBOfficeOpenXMLSignatureValidationStatus.svsNoCertificate;
			// One X509 key data object is reused for every certificate. The finally block frees it
			// and clears the verifier's key data, so the KeyInfo loop starts clean.
			X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
			FVerifier.setKeyData(X509Data);
			try 
			{
				if (FCertificates.getChainCount() <= 0) {
					Cert = null;
				}
				else
				{
					Cert = FCertificates.getCertificate(FCertificates.getChain(0));
					X509Data.setCertificate(Cert);
					result = internalValidate();
					if (result.fpcOrdinal() != 3) {
						FSignerCertificate = Cert;
						return result;
					}
				}
				for (I = 0; I <= FCertificates.getCount() - 1; I++)
				{
					// Skips the chain certificate that was already tried above.
					if (FCertificates.getCertificate(I) != Cert) {
						X509Data.setCertificate(FCertificates.getCertificate(I));
						result = internalValidate();
						if (result.fpcOrdinal() != 3) {
							FSignerCertificate = FCertificates.getCertificate(I);
							return result;
						}
					}
				}
			}
			finally 
			{
				Object[] tempVar = new Object[1];
				tempVar[0] = X509Data;
				SBUtils.freeAndNil(tempVar);
				X509Data = (TElXMLKeyInfoX509Data)tempVar[0];
				FVerifier.setKeyData(null);
			}
			for (I = 0; I <= FVerifier.getSignature().getKeyInfo().getCount() - 1; I++)
			{
				// Only non-X509 key data taken from the signature itself is tried here. The
				// verifier's key data is cleared after each try, and the loop stops at the first
				// status whose ordinal is not 3.
				if ((Object)FVerifier.getSignature().getKeyInfo().getItem(I) instanceof TElXMLKeyInfoData && !((Object)FVerifier.getSignature().getKeyInfo().getItem(I) instanceof TElXMLKeyInfoX509Data)) {
					FVerifier.setKeyData((TElXMLKeyInfoData)(Object)FVerifier.getSignature().getKeyInfo().getItem(I));
					result = internalValidate();
					FVerifier.setKeyData(null);
					if (result.fpcOrdinal() == 3) {
						continue;
					}
					FSignerKeyData = (TElXMLKeyInfoData)(Object)FVerifier.getSignature().getKeyInfo().getItem(I);
					break;
				}
			}
		}
		else
		{
			throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		}
		return result;
	}
	
	/**
	 * Validates against the given certificate only. The certificate becomes FSignerCertificate
	 * unless the status has ordinal 3.
	 */
	public final TSBOfficeOpenXMLSignatureValidationStatus validate(TElX509Certificate Certificate)
	{
		TSBOfficeOpenXMLSignatureValidationStatus result = TSBOfficeOpenXMLSignatureValidationStatus.svsUnknown;
		TElXMLKeyInfoX509Data X509Data = null;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		FSignerCertificate = null;
		FSignerKeyData = null;
		if (FPackage != null) {
			if (Certificate != null) {
				if (!getIsCalculated()) {
					throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
				}
				if (FVerifier == null || FSignatureDocument == null) {
					try 
					{
						loadFromPart(FSignaturePart);
					}
					catch (Throwable e)
					{
						result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidSignature;
						return result;
					}
				}
				X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
				X509Data.setCertificate(Certificate);
				FVerifier.setKeyData(X509Data);
				try 
				{
					result = internalValidate();
				}
				finally 
				{
					Object[] tempVar = new Object[1];
					tempVar[0] = X509Data;
					SBUtils.freeAndNil(tempVar);
					X509Data = (TElXMLKeyInfoX509Data)tempVar[0];
				}
				if (result.fpcOrdinal() != 3) {
					FSignerCertificate = Certificate;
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
	 * Validates with the caller's key data. That key data is left set on FVerifier after the call
	 * and is not freed here.
	 */
	public final TSBOfficeOpenXMLSignatureValidationStatus validate(TElXMLKeyInfoData KeyData)
	{
		TSBOfficeOpenXMLSignatureValidationStatus result = TSBOfficeOpenXMLSignatureValidationStatus.svsUnknown;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		FSignerCertificate = null;
		FSignerKeyData = null;
		if (FPackage != null) {
			if (KeyData != null) {
				if (!getIsCalculated()) {
					throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
				}
				if (FVerifier == null || FSignatureDocument == null) {
					try 
					{
						loadFromPart(FSignaturePart);
					}
					catch (Throwable e)
					{
						result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidSignature;
						return result;
					}
				}
				FVerifier.setKeyData(KeyData);
				result = internalValidate();
				if (result.fpcOrdinal() != 3) {
					FSignerKeyData = KeyData;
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
	 * Replaces the XAdES processor with a new owned XAdES signer and builds its qualifying
	 * properties at once, so internalSign does not generate them again. The signing-certificate
	 * digest uses the current FDigestMethod, so setDigestMethod must be called before this to take
	 * effect here.
	 */
	public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate)
	{
		TElXAdESSigner XAdESSigner = null;
		// The old processor is freed only if the handler owns it; otherwise it is simply replaced.
		if (FOwnXAdESProcessor) {
			Object[] tempVar = new Object[1];
			tempVar[0] = FXAdESProcessor;
			SBUtils.freeAndNil(tempVar);
			FXAdESProcessor = (TElXAdESProcessor)tempVar[0];
		}
		FOwnXAdESProcessor = true;
		FXAdESProcessor = new TElXAdESSigner(null);
		XAdESSigner = (TElXAdESSigner)FXAdESProcessor;
		XAdESSigner.setXAdESVersion((short)3);
		XAdESSigner.setIgnoreTimestampFailure(false);
		XAdESSigner.setSigningCertificatesDigestMethod(FDigestMethod);
		// The signing certificate goes into a fresh storage that the XAdES signer is told it owns.
		if (SigningCertificate != null) {
			XAdESSigner.setSigningCertificates(new TElMemoryCertStorage(null));
			XAdESSigner.setOwnSigningCertificates(true);
			XAdESSigner.getSigningCertificates().add(SigningCertificate, false);
		}
		XAdESSigner.setSigningTime(SBUtils.utcNow());
		XAdESSigner.generate(XAdESForm);
	}
	
	public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate, TElCustomTSPClient TSPClient)
	{
		// The TSP client is assigned after the qualifying properties have been generated.
		generateXAdES(XAdESForm, SigningCertificate);
		((TElXAdESSigner)FXAdESProcessor).setTSPClient(TSPClient);
	}
	
	/**
	 * FAsyncMode is set before sign so that internalSign takes its async branches. It stays set
	 * until reset, and a failing sign throws before any state is returned.
	 */
	public final TElDCAsyncState initiateAsyncSign()
	{
		TElDCAsyncState result = null;
		FAsyncMode = true;
		sign((TElX509Certificate)null);
		result = FAsyncState;
		return result;
	}
	
	/**
	 * Async counterpart of sign(Certificate); the state comes from FAsyncState, which internalSign
	 * filled.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate)
	{
		TElDCAsyncState result = null;
		FAsyncMode = true;
		sign(Certificate);
		result = FAsyncState;
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate)
	{
		TElDCAsyncState result = null;
		FAsyncMode = true;
		sign(Certificate, EmbedCertificate);
		result = FAsyncState;
		return result;
	}
	
	/**
	 * Async counterpart of sign(CertStorage), using the default embedding mode.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage)
	{
		TElDCAsyncState result = null;
		FAsyncMode = true;
		sign(CertStorage);
		result = FAsyncState;
		return result;
	}
	
	public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate)
	{
		TElDCAsyncState result = null;
		FAsyncMode = true;
		sign(CertStorage, EmbedCertificate);
		result = FAsyncState;
		return result;
	}
	
	/**
	 * Async counterpart of the key-data sign overload.
	 */
	public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
	{
		TElDCAsyncState result = null;
		FAsyncMode = true;
		sign(KeyData, SignatureMethod, EmbedKeyInSignature);
		result = FAsyncState;
		return result;
	}
	
	/**
	 * The certificate is extracted from the async state, used with the default embedding mode, and
	 * freed afterwards.
	 */
	@Override
	public void completeAsyncSign(TElDCAsyncState State)
	{
		TElX509Certificate Cert = null;
		Cert = SBOfficeSecurity.extractCertificateFromAsyncState(State);
		try 
		{
			completeAsyncSign(State, Cert, FEmbedCertificateDefault);
		}
		finally 
		{
			Object[] tempVar = new Object[1];
			tempVar[0] = Cert;
			SBUtils.freeAndNil(tempVar);
			Cert = (TElX509Certificate)tempVar[0];
		}
	}
	
	/**
	 * Finishes a signature started by initiateAsyncSign, using the document kept in
	 * FSignatureDocument. A null certificate forces ecNone, and ordinal 2 is refused because the
	 * Manifest is already fixed. After completion, the part is rewritten and then parsed again.
	 */
	public final void completeAsyncSign(TElDCAsyncState State, TElX509Certificate Certificate, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate)
	{
		TElXMLKeyInfoX509Data X509Data = null;
		TElOfficePackagePart CertPart = null;
		boolean CertPartCreated = false;
		TElXMLSigner Signer = null;
		if (FSignatureDocument == null) {
			throw new EElOfficeSecurityError("Cannot complete async sign (no signature)");
		}
		if (Certificate == null) {
			EmbedCertificate = TSBOfficeOpenXMLEmbedCertificate.ecNone;
		}
		if (EmbedCertificate.fpcOrdinal() != 2) {
			// Ordinal 1 creates or reuses a certificate part and links it from the signature part
			// at this point.
			if (EmbedCertificate.fpcOrdinal() == 1) {
				CertPartCreated = false;
				boolean[] tempVar = new boolean[1];
				tempVar[0] = CertPartCreated;
				CertPart = createCertificatePart(Certificate, tempVar);
				CertPartCreated = tempVar[0];
				FSignaturePart.getRelationships().add(SBOfficeXMLCore.generateUniqueIdForRelationship(FSignaturePart.getRelationships()), SBOfficeXMLCore.getRelativePartURI(CertPart.getURI(), SBOfficeXMLCore.getPartURIPath(FSignaturePart.getURI())), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
				if (EmbedCertificate.fpcOrdinal() == 2) {
					addPart(CertPart);
					addPartRelationshipSourceType(FSignaturePart.getURI(), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
				}
			}
			Signer = new TElXMLSigner(null);
			try 
			{
				Signer.setCryptoProviderManager(getCryptoProviderManager());
				if (FXAdESProcessor instanceof TElXAdESSigner) {
					Signer.setXAdESProcessor((TElXAdESSigner)FXAdESProcessor);
				}
				// KeyInfo with the certificate is added only for ordinal 0 with a certificate;
				// every other case completes without key data.
				if (Certificate == null || EmbedCertificate.fpcOrdinal() != 0) {
					Signer.completeAsyncSign(FSignatureDocument, State);
				}
				else
				{
					X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
					try 
					{
						X509Data.setCertificate(Certificate);
						X509Data.setIncludeDataParams((short)8);
						X509Data.setIncludeKeyValue(true);
						Signer.setKeyData(X509Data);
						Signer.setIncludeKey(true);
						Signer.completeAsyncSign(FSignatureDocument, State);
					}
					finally 
					{
						Object[] tempVar2 = new Object[1];
						tempVar2[0] = X509Data;
						SBUtils.freeAndNil(tempVar2);
						X509Data = (TElXMLKeyInfoX509Data)tempVar2[0];
					}
				}
				// The completed document must be written into the part before loadFromPart reads
				// that part back.
				updateSignature();
				loadFromPart(FSignaturePart);
			}
			finally 
			{
				Object[] tempVar3 = new Object[1];
				tempVar3[0] = Signer;
				SBUtils.freeAndNil(tempVar3);
				Signer = (TElXMLSigner)tempVar3[0];
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Can't embed certificate into a signed part after signing");
		}
	}
	
	/**
	 * Rewrites the signature part from FSignatureDocument. Requires an attached package and a
	 * calculated signature.
	 */
	public final void updateSignature()
	{
		TElStream Stream = null;
		if (FPackage != null) {
			if (!getIsCalculated()) {
				throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
			}
			Stream = FSignaturePart.getStream(false);
			try 
			{
				Stream.setPosition(0);
				FSignatureDocument.saveToStream(Stream);
				// Truncates the stream at the end of the new content, so a shorter document leaves
				// no old bytes behind.
				Stream.setLength(Stream.getPosition());
			}
			finally 
			{
				FSignaturePart.closeStream();
			}
		}
		else
		{
			throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		}
	}
	
	/**
	 * A part whose URI matches an existing entry under comparePartURI is rejected. The handler
	 * then holds Part and frees it in reset or deleteSignedPart. Returns the new index.
	 */
	public final int addSignedPart(TElOfficeOpenXMLSignedPart Part)
	{
		int result = 0;
		if (!getIsCalculated()) {
			if (Part != null) {
				if (getSignedPartByURI(Part.getURI()) != null) {
					throw new EElOfficeSecurityError("Signed part already exists");
				}
				result = FSignedParts.add(Part);
			}
			else
			{
				throw new EElOfficeSecurityError("No signed part available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
		}
		return result;
	}
	
	/**
	 * Uses the same duplicate and state checks as addSignedPart, but places Part at Index.
	 */
	public final void insertSignedPart(int Index, TElOfficeOpenXMLSignedPart Part)
	{
		if (!getIsCalculated()) {
			if (Part != null) {
				if (getSignedPartByURI(Part.getURI()) != null) {
					throw new EElOfficeSecurityError("Signed part already exists");
				}
				FSignedParts.insert(Index, Part);
			}
			else
			{
				throw new EElOfficeSecurityError("No signed part available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
		}
	}
	
	/**
	 * Frees the part before removing its slot.
	 */
	public final void deleteSignedPart(int Index)
	{
		if (!getIsCalculated()) {
			((TElOfficeOpenXMLSignedPart)FSignedParts.getItem(Index)).Free();
			FSignedParts.removeAt(Index);
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
		}
	}
	
	public abstract void addCoreProperties();
	
	public abstract boolean isCorePropertiesSigned();
	
	public abstract void addDocument();
	
	public abstract boolean isDocumentSigned();
	
	/**
	 * A linear search that returns the first entry whose URI matches under comparePartURI, or null
	 * when none does.
	 */
	public final TElOfficeOpenXMLSignedPart getSignedPartByURI(String URI)
	{
		TElOfficeOpenXMLSignedPart result = null;
		int I = 0;
		result = null;
		for (I = 0; I <= FSignedParts.getCount() - 1; I++)
		{
			if (SBOfficeXMLCore.comparePartURI(((TElOfficeOpenXMLSignedPart)FSignedParts.getItem(I)).getURI(), URI) == 0) {
				result = (TElOfficeOpenXMLSignedPart)FSignedParts.getItem(I);
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Looks only at relationship entries, matched by the URI of the part that owns the
	 * relationships rather than by their own URI.
	 */
	public final TElOfficeOpenXMLSignedRelationshipPart getSignedRelationshipPartByPartURI(String PartURI)
	{
		TElOfficeOpenXMLSignedRelationshipPart result = null;
		int I = 0;
		result = null;
		for (I = 0; I <= FSignedParts.getCount() - 1; I++)
		{
			if ((((TElOfficeOpenXMLSignedPart)FSignedParts.getItem(I)) instanceof TElOfficeOpenXMLSignedRelationshipPart) && SBOfficeXMLCore.comparePartURI(((TElOfficeOpenXMLSignedRelationshipPart)FSignedParts.getItem(I)).getPartURI(), PartURI) == 0) {
				result = (TElOfficeOpenXMLSignedRelationshipPart)FSignedParts.getItem(I);
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Adds another signature part to the signed set. If that part has relationships, an entry for
	 * its relationships part signs only the relationships of certificate type, selected by ID; if
	 * there are none of that type, the entry is discarded.
	 */
	public final void addCounterSignature(TElOfficePackagePart ASignaturePart)
	{
		TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
		int I = 0;
		if (!getIsCalculated()) {
			if (FPackage != null) {
				if (ASignaturePart != null) {
					if (system.fpc_unicodestr_compare_equal(ASignaturePart.getContentType(), "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml") == 0) {
						addPart(ASignaturePart);
						if (ASignaturePart.getRelationships().getCount() > 0) {
							SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this, SBOfficeXMLCore.getRelationshipURI(ASignaturePart.getURI()), "application/vnd.openxmlformats-package.relationships+xml", ASignaturePart.getURI());
							for (I = 0; I <= ASignaturePart.getRelationships().getCount() - 1; I++)
							{
								if (system.fpc_unicodestr_compare_equal(ASignaturePart.getRelationships().getRelationship(I).getRelationshipType(), "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate") == 0) {
									SignedRelPart.addSourceId(ASignaturePart.getRelationships().getRelationship(I).getID());
								}
							}
							if (SignedRelPart.getSourceIdCount() <= 0) {
								Object[] tempVar = new Object[1];
								tempVar[0] = SignedRelPart;
								SBUtils.freeAndNil(tempVar);
								SignedRelPart = (TElOfficeOpenXMLSignedRelationshipPart)tempVar[0];
							}
							else
							{
								FSignedParts.add(SignedRelPart);
							}
						}
					}
					else
					{
						throw new EElOfficeSecurityError("Invalid package part content type");
					}
				}
				else
				{
					throw new EElOfficeSecurityError("No package part available");
				}
			}
			else
			{
				throw new EElOfficeSecurityError("The signature handler is not attached to a document");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
		}
	}
	
	/**
	 * Builds a new signed-part entry from the part's URI and content type; an entry with a
	 * matching URI already present throws.
	 */
	public final int addPart(TElOfficePackagePart Part)
	{
		int result = 0;
		if (!getIsCalculated()) {
			if (Part != null) {
				if (getSignedPartByURI(Part.getURI()) != null) {
					throw new EElOfficeSecurityError("Signed part already exists");
				}
				result = FSignedParts.add(new TElOfficeOpenXMLSignedPart(this, Part.getURI(), Part.getContentType()));
			}
			else
			{
				throw new EElOfficeSecurityError("No package part available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
		}
		return result;
	}
	
	/**
	 * Resolves URI in the attached package, then applies the checks of
	 * addPart(TElOfficePackagePart).
	 */
	public final int addPart(String URI)
	{
		int result = 0;
		TElOfficePackagePart Part = null;
		if (FPackage != null) {
			Part = FPackage.getPart(URI);
			if (Part != null) {
				result = addPart(Part);
			}
			else
			{
				throw new EElOfficeSecurityError("No package part available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		}
		return result;
	}
	
	/**
	 * Reuses the relationship entry for PartURI if there is one, otherwise creates and registers
	 * it, and then adds SourceType. The sign overloads use this to sign the signature part's
	 * certificate relationships.
	 */
	public final void addPartRelationshipSourceType(String PartURI, String SourceType)
	{
		TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
		if (!getIsCalculated()) {
			if ((PartURI == null ? 0 : PartURI.length()) != 0) {
				SignedRelPart = getSignedRelationshipPartByPartURI(PartURI);
				if (SignedRelPart == null) {
					SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this, SBOfficeXMLCore.getRelationshipURI(PartURI), "application/vnd.openxmlformats-package.relationships+xml", PartURI);
					FSignedParts.add(SignedRelPart);
				}
				SignedRelPart.addSourceType(SourceType);
			}
			else
			{
				throw new EElOfficeSecurityError("No package part available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
		}
	}
	
	/**
	 * Signs every relationship of Part by ID. It throws when Part has no relationships or when its
	 * relationships part is already in the set, for example after addPartRelationshipSourceType.
	 */
	public final int addPartRelationships(TElOfficePackagePart Part)
	{
		int result = 0;
		String s = "";
		int I = 0;
		if (!getIsCalculated()) {
			if (Part != null) {
				if (Part.getRelationships().getCount() != 0) {
					s = SBOfficeXMLCore.getRelationshipURI(Part.getURI());
					if (getSignedPartByURI(s) == null) {
						TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this, s, "application/vnd.openxmlformats-package.relationships+xml", Part.getURI());
						result = FSignedParts.add(SignedRelPart);
						for (I = 0; I <= Part.getRelationships().getCount() - 1; I++)
						{
							SignedRelPart.addSourceId(Part.getRelationships().getRelationship(I).getID());
						}
					}
					else
					{
						throw new EElOfficeSecurityError("Signed relationship part already exists");
					}
				}
				else
				{
					throw new EElOfficeSecurityError("No relationsips");
				}
			}
			else
			{
				throw new EElOfficeSecurityError("No package part available");
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Cannot modify signed parts (signature already calculated)");
		}
		return result;
	}
	
	/**
	 * Reports only whether the part's URI is in the signed set, not whether any signature over it
	 * is valid.
	 */
	public final boolean isPartSigned(TElOfficePackagePart Part)
	{
		boolean result = false;
		if (Part != null) {
			if (getSignedPartByURI(Part.getURI()) == null) {
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Same membership test by URI; a URI with no entry gives false.
	 */
	public final boolean isPartSigned(String URI)
	{
		boolean result = false;
		if (getSignedPartByURI(URI) == null) {
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	public short getDigestMethod()
	{
		short result = 0;
		result = FDigestMethod;
		return result;
	}
	
	/**
	 * Returns the live storage that loadCertificates fills and validate searches; reset clears it.
	 */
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
	
	public TElOfficeXMLSignatureTime getSignatureTime()
	{
		TElOfficeXMLSignatureTime result = null;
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
	 * Does not change FOwnXAdESProcessor; set that separately if the handler should free this
	 * processor.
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
	 * The getter returns a copy, and the setter copies into the existing field, so changes reach
	 * doPrepareSignature.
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
	 * Wraps a method looked up by name with the given argument types, and casts the call result to
	 * this handler type; create(Class) uses it.
	 */
	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualClassMethodProcVar()
		{
			super();
		}
		
		public VirtualClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public final TElOfficeOpenXMLBaseSignatureHandler invoke()
		{
			TElOfficeOpenXMLBaseSignatureHandler result = null;
			final Object[] args = new Object[0];
			result = (TElOfficeOpenXMLBaseSignatureHandler)this.invokeObjectFunc(args);
			return result;
		}
	}
	
	/**
	 * These class-level queries pass straight through to the parent handler class with the same
	 * arguments.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
		return result;
	}
	
	protected static boolean isEncryptionVersionSupported(final Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
		return result;
	}
	
	protected static boolean isSignatureTypeSupported(final Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
		return result;
	}
	
	public static String getName__fpcvirtualclassmethod__(Class c)
	{
		String result = "";
		result = TElOfficeOpenXMLCustomSignatureHandler.getName__fpcvirtualclassmethod__(c);
		return result;
	}
	
	public static String getName(final Class c)
	{
		String result = "";
		result = TElOfficeOpenXMLCustomSignatureHandler.getName(c);
		return result;
	}
	
	/**
	 * This class's version always returns null.
	 */
	public static TElOfficeOpenXMLBaseSignatureHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElOfficeOpenXMLBaseSignatureHandler result = null;
		return result;
	}
	
	/**
	 * Looks up "create__fpcvirtualclassmethod__" with a Class parameter on c, calls it, and
	 * returns the handler it produces.
	 */
	public static TElOfficeOpenXMLBaseSignatureHandler create(final Class c)
	{
		TElOfficeOpenXMLBaseSignatureHandler result = null;
		VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
		new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class<?>[]{Class.class}).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
	
	/**
	 * Runs the static initialization helper when the class loads; here that helper does nothing.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
}
