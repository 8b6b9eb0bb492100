/*
 * Creates and checks XML signatures over the streams of a compound-file document, storing each
 * signature as a UTF-8 XML stream inside the root storage "_xmlsignatures". To sign,
 * prepareForSigning lists every stream that is not excluded into FSignedEntries, and internalSign
 * digests each one. It then puts the digests into a Manifest inside the package Object, next to a
 * signing-time property and the FSignatureInfoV1 objects, and writes the result to a newly named
 * stream. Async signing keeps the XML in FSignatureDocument until completeAsyncSign finishes it,
 * rewrites the stream and reloads it. To verify, loadFromStream rebuilds the verifier, entries and
 * certificates from that stream, and validate tries keys until internalValidate gives a status
 * whose ordinal is not 3. Signing needs getIsCalculated to be false, validation needs it true, and
 * reset returns everything to the constructed state.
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
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLUTF8Codec;
import ObnoRix.XMLSecurity.SBXMLSec;
import ObnoRix.XMLSecurity.TElXAdESProcessor;
import ObnoRix.XMLSecurity.TElXAdESSigner;
import ObnoRix.XMLSecurity.TElXAdESVerifier;
import ObnoRix.XMLSecurity.TElXMLKeyInfoData;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import ObnoRix.XMLSecurity.TElXMLManifest;
import ObnoRix.XMLSecurity.TElXMLObject;
import ObnoRix.XMLSecurity.TElXMLProperty;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLSignatureProperties;
import ObnoRix.XMLSecurity.TElXMLSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Builds on the base binary handler, which supplies FStorage, FSignatureStreamEntry, FCalculated
 * and getIsCalculated as used throughout this class.
 */
public class TElOfficeBinaryXMLSignatureHandler extends TElOfficeBinaryCustomSignatureHandler
{
  /**
   * Optional callback fired by doPrepareSignature in internalSign once references and key data are
   * set on the signer but before the signature is generated; it receives this handler and the
   * signer.
   */
  TSBOfficeXMLSignEvent FOnPrepareSignature = new TSBOfficeXMLSignEvent();

  /**
   * Optional callback fired after the package Object, Manifest and time property are attached,
   * just before save or initiateAsyncSign writes the signature into the XML document.
   */
  TSBOfficeXMLSignEvent FOnBeforeSign = new TSBOfficeXMLSignEvent();

  /**
   * Optional callback fired after the signature is written into the XML document but before that
   * document is stored as a stream.
   */
  TSBOfficeXMLSignEvent FOnAfterSign = new TSBOfficeXMLSignEvent();

  /**
   * Signature XML: parsed from the signature stream by loadFromStream or, in async mode, the
   * document built by internalSign and kept for completeAsyncSign; reset frees it.
   */
  TElXMLDOMDocument FSignatureDocument = null;

  /**
   * Verifier that loadFromStream builds over FSignatureDocument; each validate overload reloads
   * the signature when this or the document is null.
   */
  TElXMLVerifier FVerifier = null;

  /**
   * TElOfficeBinarySignedEntry items owned by the handler, built from the storage by
   * prepareForSigning or from the Manifest by loadFromStream; each item is freed before the list
   * is cleared.
   */
  ArrayList FSignedEntries = null;

  /**
   * Certificates collected from the X509 key info of a loaded signature; the parameterless
   * validate tries them as verification keys.
   */
  TElCustomCertStorage FCertificates = null;

  /**
   * Set by validate to the certificate whose attempt gave a status with an ordinal other than 3;
   * every validate overload clears it first.
   */
  TElX509Certificate FSignerCertificate = null;

  /**
   * Set by validate to key data taken from the signature or passed by the caller when that attempt
   * succeeds; cleared at the start of every validate call.
   */
  TElXMLKeyInfoData FSignerKeyData = null;

  TElOfficeXMLSignatureInfoV1 FSignatureInfoV1 = null;

  /**
   * Signing time written as a signature property; internalSign puts in the current UTC time only
   * when the value is still empty.
   */
  TElOfficeXMLSignatureTime FSignatureTime = null;

  /**
   * Digest method for the package Object reference, the signature-properties reference and the
   * XAdES signing-certificate digests; it is 1 after construction and reset and is overwritten
   * from the loaded package reference.
   */
  short FDigestMethod = 0;

  /**
   * XAdES helper: a TElXAdESSigner is attached to the signer when signing, and loadFromStream
   * creates a TElXAdESVerifier.
   */
  TElXAdESProcessor FXAdESProcessor = null;

  /**
   * Decides whether reset and generateXAdES free FXAdESProcessor or only drop the reference.
   */
  boolean FOwnXAdESProcessor = false;

  /**
   * Set by internalSign in async mode from Signer.initiateAsyncSign and returned by every
   * initiateAsyncSign overload.
   */
  TElDCAsyncState FAsyncState = null;

  /**
   * When true, internalSign generates asynchronously and keeps the XML document; the
   * initiateAsyncSign overloads set it and reset clears it.
   */
  boolean FAsyncMode = false;

  /**
   * Id of the Object that holds the Manifest and signature properties; signing references it as
   * "#idPackageObject", and loading and validation look for that same reference.
   */
  private static final String PACKAGE_OBJECT_ID = "idPackageObject";

  /**
   * Id of the signing-time property; loadFromStream reads the time only from a property with this
   * id.
   */
  private static final String SIGNATURE_TIME_ID = "idSignatureTime";

  /**
   * Id given to the Signature element; the time property targets "#" followed by this id.
   */
  private static final String SIGNATURE_ID = "idPackageSignature";

  /**
   * Class-level display name for this handler type; the getName(Class) wrapper near the end calls
   * the base class instead.
   */
  public static String getName__fpcvirtualclassmethod__(Class Self)
  {
    String __Result = "";
    __Result = "Binary XML Digital Signature";
    return __Result;
  }

  /**
   * Number of signed entries; zero until prepareForSigning, internalSign or loadFromStream fills
   * the list.
   */
  public final int getSignedEntryCount()
  {
    int __Result = 0;
    __Result = FSignedEntries.getCount();
    return __Result;
  }

  /**
   * The digest method can change only while no signature is calculated; after that the call throws
   * EElOfficeSecurityError.
   */
  public final void setDigestMethod(short Value)
  {
    if (!getIsCalculated()) 
      FDigestMethod = Value;
    else
      throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
  }

  /**
   * Zero-based; an index below 0 or not below the count throws rather than returning null, so with
   * 3 entries index 3 fails.
   */
  public final TElOfficeBinarySignedEntry getSignedEntry(int Index)
  {
    TElOfficeBinarySignedEntry __Result = null;
    if (Index >= 0 && FSignedEntries.getCount() > Index) 
      __Result = (TElOfficeBinarySignedEntry)FSignedEntries.getItem(Index);
    else
      throw new EElOfficeSecurityError("Index out of bounds (%d)", new Object[]{ Index });
    return __Result;
  }

  /**
   * Fires FOnPrepareSignature only when a handler is assigned (its method code is non-null);
   * otherwise it does nothing.
   */
  protected void doPrepareSignature(TElXMLSigner Signer)
  {
    if (FOnPrepareSignature.method.code != null) 
      FOnPrepareSignature.invoke(this, Signer);
  }

  /**
   * Same pattern for FOnBeforeSign: no handler, no call.
   */
  protected void doBeforeSign(TElXMLSigner Signer)
  {
    if (FOnBeforeSign.method.code != null) 
      FOnBeforeSign.invoke(this, Signer);
  }

  /**
   * Same pattern for FOnAfterSign.
   */
  protected void doAfterSign(TElXMLSigner Signer)
  {
    if (FOnAfterSign.method.code != null) 
      FOnAfterSign.invoke(this, Signer);
  }

  // Derives a new stream name from the greatest existing stream name in the storage
  protected final String generateSignatureName(TElCompoundFileStorageEntry StorageEntry)
  {
    // Only stream entries take part; the running maximum starts as an empty string, so the first
    // stream name always wins the first comparison and later names replace it when
    // compareDirectoryEntryNames ranks them higher.
    String __Result = "";
    TElCompoundFileCustomEntry Entry = null;
    int Ch = 0;
    int Cmp = 0;
    __Result = "";
    Entry = StorageEntry.getFirstChild();
    while (Entry != null)
    {
      if ((Entry instanceof TElCompoundFileStreamEntry)) 
      {
        Cmp = SBCompoundFile.compareDirectoryEntryNames(__Result, Entry.getName());
        if (Cmp < 0) 
          __Result = Entry.getName();
      }
      Entry = StorageEntry.getNextEntry(Entry);
    }
    // With no stream in the storage, the name is the random value from sbRndGenerate(10000)
    // followed by '0'.
    if ((__Result == null ? 0 : __Result.length()) != 0) 
    {
      // Ch is the code of the last character plus one, and 49..57 are the codes of '1'..'9', so a
      // name ending in '0'..'8' is bumped in place: "7" becomes "8" and "ab3" becomes "ab4". A
      // name ending in '9' or a non-digit gets '0' appended instead: "9" becomes "90" and "sig"
      // becomes "sig0".
      Ch = __Result.charAt(((__Result == null) ? 0 : __Result.length()) - 1) + 1;
      if (Ch >= 49 && Ch <= 57) 
        __Result = system.fpc_unicodestr_setchar(__Result, ((__Result == null) ? 0 : __Result.length()), (char)Ch);
      else
        __Result = __Result + '0';
    }
    else
      __Result = SBStrUtils.intToStr(SBRandom.sbRndGenerate(10000) & 0xFFFFFFFFL) + '0';
    return __Result;
  }

  /**
   * Digests one stream with DigestMethod. "/Workbook" always, and "/Current User" only when the
   * root holds a "PowerPoint Document" stream, go through dedicated SBOfficeSecurity routines; any
   * other path is hashed whole by calculateDigestStream. Path is matched exactly, so it must have
   * the "/Name" form that prepareForSigning builds.
   */
  protected final byte[] calculateEntryDigest(TElCompoundFileStreamEntry StreamEntry, String Path, short DigestMethod)
  {
    byte[] __Result = new byte[0];
    TElCompoundFileVirtualStream VS = null;
    VS = StreamEntry.getStream();
    try
    {
      // Rewinds so the digest always starts at the stream's first byte.
      VS.setPosition(0L);
      if (system.fpc_unicodestr_compare_equal(Path, "/Workbook") == 0)
      {
        __Result = SBOfficeSecurity.calculateDigestForWorkbookStream(VS, DigestMethod, FCryptoProviderManager, null);
      }
      else if (system.fpc_unicodestr_compare_equal(Path, "/Current User") == 0 && FStorage.getRootEntry().streamExists("PowerPoint Document"))
      {
        __Result = SBOfficeSecurity.calculateDigestForPowerPointCurrentUserStream(VS, DigestMethod, FCryptoProviderManager, null);
      }
      else
      {
        __Result = SBXMLSec.calculateDigestStream(VS, 0L, DigestMethod, FCryptoProviderManager, null);
      }
    }
    finally
    {
      // The virtual stream is closed even when digesting throws.
      VS.close();
    }
    return __Result;
  }

  // Resolves a '/' or '\' separated path to a stream entry of the document storage
  protected final TElCompoundFileStreamEntry getStreamEntry(String Path)
  {
    // Walks the path one component at a time with 1-based indexes i and j. For "/Data/Item", the
    // leading separator is skipped (i=2), "Data" is resolved with getSubStorage and i moves past
    // the next '/', then "Item" runs to the end and is fetched with getStream. An empty path, a
    // path ending in a separator, or a walk where getSubStorage gives null all leave the result
    // null.
    TElCompoundFileStreamEntry __Result = null;
    TElCompoundFileStorageEntry StorageEntry = null;
    int i = 0;
    int j = 0;
    __Result = null;
    if ((Path == null ? 0 : Path.length()) != 0) 
    {
      StorageEntry = FStorage.getRootEntry();
      i = 1;
      // Only one leading separator is skipped, and '/' and '\' are treated alike at every
      // position.
      if (Path.charAt(i - 1) == '/' || Path.charAt(i - 1) == '\\') 
        i++;
      while ((Path == null ? 0 : Path.length()) >= i && StorageEntry != null)
      {
        j = i;
        while ((Path == null ? 0 : Path.length()) >= i && Path.charAt(i - 1) != '/' && Path.charAt(i - 1) != '\\')
          i++;
        if ((Path == null ? 0 : Path.length()) < i) 
        {
          __Result = StorageEntry.getStream(SBStrUtils.stringSubstring(Path,j));
        }
        else
        {
          StorageEntry = StorageEntry.getSubStorage(SBStrUtils.stringSubstring(Path,j, i - j));
          i++;
        }
      }
    }
    return __Result;
  }

  /**
   * Builds and stores the signature. An empty FSignedEntries is first filled by prepareForSigning,
   * and if it stays empty the call throws "Nothing to sign"; shared workbooks are refused. The
   * sign overloads pass null KeyData only in async mode, where the key comes later through
   * completeAsyncSign. The handler counts as calculated only after the stream is written.
   */
  protected final void internalSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
  {
    TSBObject T = new TSBObject();
    String ResultName = "";
    TElXMLDOMDocument Doc = null;
    TElXMLSigner Signer = null;
    TElXMLReference Ref = null;
    TElXMLObject PackageObj = null;
    TElXMLManifest Manifest = null;
    TElXMLSignatureProperties SigProps = null;
    TElXMLProperty Prop = null;
    TElXMLDOMNode SigNode = null;
    TElCompoundFileStorageEntry StorageEntry = null;
    TElCompoundFileVirtualStream VS = null;
    TElXMLCodec Codec = null;
    if (FSignedEntries.getCount() == 0) 
    {
      prepareForSigning();
      if (FSignedEntries.getCount() == 0) 
        throw new EElOfficeSecurityError("Nothing to sign");
    }
    if (!SBOffice.isSharedWorkbook(FStorage)) 
    {
      // A signing time that is already set is kept; only an empty value is replaced with the
      // current UTC time.
      String TimeValue = FSignatureTime.getValue();
      if ((TimeValue == null ? 0 : TimeValue.length()) == 0) 
      {
        FSignatureTime.setValueUTC(SBUtils.utcNow());
      }
      Doc = new TElXMLDOMDocument();
      Signer = new TElXMLSigner(null);
      try
      {
        Signer.setCryptoProviderManager(getCryptoProviderManager());
        // A TElXAdESSigner set by generateXAdES or setXAdESProcessor is reused, and its qualifying
        // properties are generated here only if none exist yet.
        if ((FXAdESProcessor instanceof TElXAdESSigner)) 
        {
          Signer.setXAdESProcessor((TElXAdESSigner)FXAdESProcessor);
          if (Signer.getXAdESProcessor().getQualifyingProperties() == null) 
            Signer.getXAdESProcessor().generate();
        }
        // The signature type and canonicalization codes are fixed for every signature written
        // here; the signature method comes from the caller.
        Signer.setSignatureType((short)4);
        Signer.setCanonicalizationMethod((short)1);
        Signer.setSignatureMethod(SignatureMethod);
        // The first reference points at the package Object by id and is declared an Object
        // reference; the FSignatureInfoV1 references follow it, all using FDigestMethod.
        Ref = new TElXMLReference();
        Ref.setURI("#" + PACKAGE_OBJECT_ID);
        Ref.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
        Ref.setDigestMethod(FDigestMethod);
        Signer.getReferences().add(Ref);
        FSignatureInfoV1.createReferences(Signer.getReferences(), FDigestMethod);
        Signer.setIncludeKey(IncludeKey);
        Signer.setKeyData(KeyData);
        // The hook sees the fully configured signer before generation, so it can still change
        // references or key settings.
        doPrepareSignature(Signer);
        // Generation runs here, before the package Object, Manifest and time property below are
        // attached to the signature; the XML itself is written later by save or initiateAsyncSign.
        if (!FAsyncMode) 
          Signer.generateSignature();
        else
          Signer.generateSignatureAsync();
        Signer.getSignature().setID(SIGNATURE_ID);
        PackageObj = new TElXMLObject();
        Signer.getSignature().getObjects().add(PackageObj);
        PackageObj.setID(PACKAGE_OBJECT_ID);
        Manifest = new TElXMLManifest();
        PackageObj.getDataList().add(Manifest);
        // A digest is computed only for an entry that has none yet, so digests set beforehand are
        // reused; the stream is found again by path through getStreamEntry.
        for (int stop = FSignedEntries.getCount() - 1, I = 0; I <= stop; I++)
        {
          byte[] DigestValue = ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(I)).getDigestValue();
          if ((DigestValue == null ? 0 : DigestValue.length) == 0) 
          {
            ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(I)).setDigestValue(calculateEntryDigest(getStreamEntry(((TElOfficeBinarySignedEntry)FSignedEntries.getItem(I)).getPath()), ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(I)).getPath(), ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(I)).getDigestMethod()));
          }
          Ref = ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(I)).createReference();
          Manifest.add(Ref);
        }
        // The signing time is wrapped in a SignatureProperty whose node is a placeholder "dummy"
        // element owned by the property, with the time XML as its child; the property targets
        // "#idPackageSignature".
        Prop = new TElXMLProperty();
        Prop.setID(SIGNATURE_TIME_ID);
        Prop.setTarget("" + '#' + Signer.getSignature().getID());
        Prop.setPropertyNode(Doc.createElement("dummy"));
        Prop.setOwnPropertyNode(true);
        Prop.getPropertyNode().appendChild(FSignatureTime.saveToXML(Doc));
        SigProps = new TElXMLSignatureProperties();
        SigProps.add(Prop);
        PackageObj.getDataList().add(SigProps);
        // Application objects are added to the signature's object list and tied to the same target
        // as the time property.
        FSignatureInfoV1.createObjects(Signer.getSignature().getObjects(), Prop.getTarget(), Doc, null);
        // A signature-properties reference, if one exists, is switched to FDigestMethod so that it
        // matches the package Object reference.
        if (Signer.getSignature().getSignedInfo().getSigPropRef() != null) 
          Signer.getSignature().getSignedInfo().getSigPropRef().setDigestMethod(FDigestMethod);
        doBeforeSign(Signer);
        // The document goes in and out through the TSBObject holder T, and SigNode is read back
        // from T.value afterwards.
        SigNode = Doc;
        if (!FAsyncMode) 
        {
          TSBObject.assign(SigNode).fpcDeepCopy(T);
          Signer.save(T);
          SigNode = (TElXMLDOMNode)T.value;
        }
        else
        {
          TSBObject.assign(SigNode).fpcDeepCopy(T);
          // In async mode only the pending state is produced here; completeAsyncSign finishes the
          // signature value, and FAsyncState is what initiateAsyncSign returns.
          FAsyncState = Signer.initiateAsyncSign(T);
          SigNode = (TElXMLDOMNode)T.value;
        }
        doAfterSign(Signer);
        // Signature streams live in the root storage "_xmlsignatures", which is created on first
        // use; the new stream name comes from generateSignatureName, so it differs from the
        // greatest existing name there.
        if (!(super.FStorage.getRootEntry().subStorageExists("_xmlsignatures"))) 
          super.FStorage.getRootEntry().createSubStorage("_xmlsignatures");
        StorageEntry = super.FStorage.getRootEntry().getSubStorage("_xmlsignatures");
        ResultName = generateSignatureName(StorageEntry);
        super.FSignatureStreamEntry = StorageEntry.createStream(ResultName);
        // releaseString receives the name through a one-element array, the pattern used here for
        // var parameters, and ResultName takes the value read back.
        String[] ss = new String[]{ ResultName };
        SBUtils.releaseString(ss);
        ResultName = ss[0];
        VS = super.FSignatureStreamEntry.getStream();
        try
        {
          VS.setPosition(0L);
          // The XML is written as UTF-8 without a byte order mark, starting at offset 0 of the new
          // stream.
          Codec = new TElXMLUTF8Codec();
          try
          {
            Codec.setWriteBOM(false);
            Doc.saveToStream(VS, (short)0, Codec);
          }
          finally
          {
            Object[] os = new Object[]{ Codec };
            SBUtils.freeAndNil(os);
            Codec = (TElXMLCodec)os[0];
          }
        }
        finally
        {
          VS.close();
        }
        // In async mode the document is kept for completeAsyncSign.
        if (FAsyncMode) { FSignatureDocument = Doc; Doc = null; }
      }
      finally
      {
        // Signer is always freed. Doc is freed too, except in async mode, where it was handed to
        // FSignatureDocument and the local reference was set to null beforehand.
        Object[] os = new Object[]{ Signer };
        SBUtils.freeAndNil(os);
        Signer = (TElXMLSigner)os[0];
        Object[] os1 = new Object[]{ Doc };
        SBUtils.freeAndNil(os1);
        Doc = (TElXMLDOMDocument)os1[0];
      }
      // Reached only when every step above succeeded; an exception leaves the handler
      // uncalculated, so the sign overloads still accept another attempt.
      FCalculated = true;
    }
    else
      throw new EElOfficeSecurityError("Cannot sign shared workbook");
  }

  /**
   * Turns the verifier's results into a single status. A failed signature check gives
   * bsvsInvalidSignature, or bsvsNoCertificate when the verifier says key data is needed.
   * Otherwise every reference is checked: a failing package-Object reference stops the loop with
   * bsvsInvalidPackageObjectReferenceDigest, while any other failure gives
   * bsvsInvalidReferenceDigest and checking goes on. If no package-Object reference exists at all,
   * the result is bsvsInvalidPackageObjectReferenceDigest regardless of the other checks.
   */
  protected final TSBOfficeBinarySignatureValidationStatus internalValidate()
  {
    TSBOfficeBinarySignatureValidationStatus __Result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
    boolean PackageObjectFound = false;
    if (!(FVerifier.validateSignature())) 
    {
      if (!(FVerifier.getKeyDataNeeded())) 
        __Result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
      else
        __Result = TSBOfficeBinarySignatureValidationStatus.bsvsNoCertificate;
    }
    else
    {
      __Result = TSBOfficeBinarySignatureValidationStatus.bsvsValid;
      PackageObjectFound = false;
      for (int stop = FVerifier.getReferences().getCount() - 1, i = 0; i <= stop; i++)
      {
        if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(i).getURI(), "#" + PACKAGE_OBJECT_ID) == 0) 
          PackageObjectFound = true;
        if (!(FVerifier.validateReference(FVerifier.getReferences().getReference(i)))) 
        {
          if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(i).getURI(), "#" + PACKAGE_OBJECT_ID) == 0) 
          {
            __Result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidPackageObjectReferenceDigest;
            break;
          }
          __Result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidReferenceDigest;
        }
      }
      // The application-reference check runs only while the result still has ordinal 1.
      if ((__Result).fpcOrdinal() == 1 && !(FSignatureInfoV1.checkReferences(FVerifier.getReferences()))) 
        __Result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidApplicationObjectReferenceDigest;
      if (!PackageObjectFound) 
        __Result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidPackageObjectReferenceDigest;
    }
    // For ordinals 1, 7 and 4 the entry streams are still hashed, so each signed entry gets its
    // own status, and only an ordinal 1 result is downgraded to bsvsValidButNotEntries when they
    // differ. Any other result marks every signed entry bevsInvalidSignature without hashing.
    if ((__Result).fpcOrdinal() == 1 || (__Result).fpcOrdinal() == 7 || (__Result).fpcOrdinal() == 4) 
    {
      if (!(internalValidateEntries())) 
      {
        if ((__Result).fpcOrdinal() == 1) 
          __Result = TSBOfficeBinarySignatureValidationStatus.bsvsValidButNotEntries;
      }
    }
    else
    {
      for (int stop = FSignedEntries.getCount() - 1, i = 0; i <= stop; i++)
        ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsInvalidSignature;
    }
    return __Result;
  }

  /**
   * Recomputes the digest of every stream in the document and marks each signed entry. All entries
   * start as bevsEntryIsMissing, so an entry whose stream is never visited keeps that status
   * without affecting the result. Root entries named in the exclusion lists (four each for streams
   * and storages) are skipped, matching prepareForSigning, so both walks cover the same set.
   */
  protected final boolean internalValidateEntries()
  {
    boolean __Result = false;
    // The frame carries this handler into the static helpers, which act as nested routines sharing
    // the caller's state.
    OfficeSecurityNestedVars438 Frame = new OfficeSecurityNestedVars438();
    TElCompoundFileCustomEntry CustomEntry = null;
    boolean Found = false;
    Frame.$self = this;
    __Result = true;
    for (int stop = Frame.$self.FSignedEntries.getCount() - 1, i = 0; i <= stop; i++)
      ((TElOfficeBinarySignedEntry)Frame.$self.FSignedEntries.getItem(i)).FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsEntryIsMissing;
    CustomEntry = ((TElOfficeBinaryCustomSignatureHandler)Frame.$self).FStorage.getRootEntry();
    CustomEntry = ((TElCompoundFileStorageEntry)CustomEntry).getFirstChild();
    while (CustomEntry != null)
    {
      Found = false;
      if (!(CustomEntry instanceof TElCompoundFileStorageEntry)) 
      {
        for (int i = 0; i <= 3; i++)
          if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_XML_DSIG_STREAM_ENTRIES[i], CustomEntry.getName()) == 0) 
          {
            Found = true;
            break;
          }
      }
      else
      {
        for (int i = 0; i <= 3; i++)
          if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_XML_DSIG_STORAGE_ENTRIES[i], CustomEntry.getName()) == 0) 
          {
            Found = true;
            break;
          }
      }
      if (!Found) 
      {
        if ((CustomEntry instanceof TElCompoundFileStreamEntry)) 
        {
          // The helper is called before __Result is tested, so every stream is still checked and
          // given a status after an earlier failure; once any visited stream fails, the result
          // stays false.
          if (!(validateStreamEntry(Frame, (TElCompoundFileStreamEntry)CustomEntry, "/")) || !__Result) 
            __Result = false;
          else
            __Result = true;
        }
        else
        {
          // A storage adds the combined result of all streams below it, walked with the prefix "/"
          // plus its name plus "/".
          if (!(validateSubStorage(Frame, (TElCompoundFileStorageEntry)CustomEntry, "" + '/' + CustomEntry.getName() + '/')) || !__Result) 
            __Result = false;
          else
            __Result = true;
        }
      }
      CustomEntry = Frame.$self.FStorage.getRootEntry().getNextEntry(CustomEntry);
    };
    return __Result;
  }

  /**
   * Matches the stream by full path (at the root, "/" plus its name, such as "/Data") against the
   * signed entries with compareDirectoryEntryNames, and the first match wins. A matched entry with
   * a stored digest is hashed again: equal gives bevsValid and true, different gives
   * bevsInvalidDigest. A matched entry without a digest becomes bevsEntryNotSigned. Every case
   * except a valid match returns false, including a stream with no signed entry.
   */
  public static final boolean validateStreamEntry(OfficeSecurityNestedVars438 Frame, TElCompoundFileStreamEntry StreamEntry, String Path)
  {
    boolean __Result = false;
    byte[] Dgst = new byte[0];
    TElOfficeBinarySignedEntry SignedEntry = null;
    int j = 0;
    try
    {
      __Result = false;
      j = -1;
      for (int stop = Frame.$self.FSignedEntries.getCount() - 1, i = 0; i <= stop; i++)
      {
        if (SBCompoundFile.compareDirectoryEntryNames(((TElOfficeBinarySignedEntry)Frame.$self.FSignedEntries.getItem(i)).getPath(), "" + Path + StreamEntry.getName()) == 0) 
        {
          j = i;
          break;
        }
      }
      if (j >= 0) 
      {
        SignedEntry = (TElOfficeBinarySignedEntry)Frame.$self.FSignedEntries.getItem(j);
        byte[] DigestValue = SignedEntry.getDigestValue();
        if ((DigestValue == null ? 0 : DigestValue.length) != 0) 
        {
          Dgst = Frame.$self.calculateEntryDigest(StreamEntry, SignedEntry.getPath(), SignedEntry.getDigestMethod());
          if (!(SBUtils.compareMem(Dgst, SignedEntry.getDigestValue()))) 
            SignedEntry.FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsInvalidDigest;
          else
          {
            SignedEntry.FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsValid;
            __Result = true;
          }
        }
        else
          SignedEntry.FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsEntryNotSigned;
      }
      else
      {
        SignedEntry = new TElOfficeBinarySignedEntry(Frame.$self);
        SignedEntry.FPath = "" + Path + StreamEntry.getName();
        SignedEntry.FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsEntryNotSigned;
      }
    }
    finally
    {
      // Dgst is released in the finally block whether the comparison succeeds or throws.
      byte[][] bs = new byte[][]{ Dgst };
      SBUtils.releaseArray(bs);
      Dgst = bs[0];
    }
    return __Result;
  }

  /**
   * Recursively checks a storage: nested storages extend Path with their name and '/', and streams
   * use Path as their prefix, so stream "X" under "/A/B/" is looked up as "/A/B/X". The result is
   * true only if every stream below is valid, and an empty storage gives true.
   */
  public static final boolean validateSubStorage(OfficeSecurityNestedVars438 Frame, TElCompoundFileStorageEntry StorageEntry, String Path)
  {
    boolean __Result = false;
    TElCompoundFileCustomEntry CustomEntry = null;
    __Result = true;
    CustomEntry = StorageEntry.getFirstChild();
    while (CustomEntry != null)
    {
      if (!(CustomEntry instanceof TElCompoundFileStreamEntry)) 
      {
        // The recursive call is evaluated first, so all children are visited regardless of earlier
        // failures.
        if (!(validateSubStorage(Frame, (TElCompoundFileStorageEntry)CustomEntry, "" + Path + CustomEntry.getName() + '/')) || !__Result) 
          __Result = false;
        else
          __Result = true;
      }
      else
      {
        if (!(validateStreamEntry(Frame, (TElCompoundFileStreamEntry)CustomEntry, Path)) || !__Result) 
          __Result = false;
        else
          __Result = true;
      }
      CustomEntry = Frame.$self.FStorage.getRootEntry().getNextEntry(CustomEntry);
    };
    return __Result;
  }

  /**
   * Copies certificates from every X509 key info item of the loaded signature into FCertificates,
   * both a single certificate and the contents of an attached storage; the parameterless validate
   * tries them later.
   */
  protected final void loadCertificates()
  {
    TElXMLKeyInfoX509Data X509Data = null;
    for (int stop = FVerifier.getSignature().getKeyInfo().getCount() - 1, i = 0; i <= stop; i++)
    {
      if (((Object)FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data)) 
      {
        X509Data = (TElXMLKeyInfoX509Data)(Object)FVerifier.getSignature().getKeyInfo().getItem(i);
        if (X509Data.getCertificate() != null) 
          FCertificates.add(X509Data.getCertificate(), true);
        if (X509Data.getCertStorage() != null) 
          X509Data.getCertStorage().exportTo(FCertificates);
      }
    }
  }

  /**
   * Parses a signature stream and rebuilds the handler state: FSignatureDocument, FVerifier with
   * an owned TElXAdESVerifier, FDigestMethod, FSignedEntries from the package Manifest, the
   * signing time, the FSignatureInfoV1 objects and FCertificates. The base class loads first. It
   * throws when the package Object is missing, when that Object does not hold exactly a Manifest
   * and a SignatureProperties in either order, or when a Manifest reference has transforms.
   */
  protected void loadFromStream(TElStream Stream, TElCompoundFileStreamEntry StreamEntry)
  {
    TElXMLObject PackageObj = null;
    TElXMLManifest Manifest = null;
    TElXMLReference Ref = null;
    TElXMLSignatureProperties SigProps = null;
    TElXMLDOMElement El = null;
    TElOfficeBinarySignedEntry SignedEntry = null;
    int i = 0;
    super.loadFromStream(Stream, StreamEntry);
    FSignatureDocument = new TElXMLDOMDocument();
    FSignatureDocument.loadFromStream(Stream);
    FVerifier = new TElXMLVerifier(null);
    FOwnXAdESProcessor = true;
    FXAdESProcessor = new TElXAdESVerifier(null);
    FVerifier.setXAdESProcessor((TElXAdESVerifier)FXAdESProcessor);
    FVerifier.load(FSignatureDocument.getDocumentElement());
    FVerifier.setCryptoProviderManager(getCryptoProviderManager());
    {
      // FDigestMethod takes the digest method of the first package-Object reference; without one
      // it keeps its current value.
      int stop = FVerifier.getReferences().getCount() - 1;
      for (i = 0; i <= stop; i++)
      {
        if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(i).getURI(), "#" + PACKAGE_OBJECT_ID) == 0) 
        {
          FDigestMethod = FVerifier.getReferences().getReference(i).getDigestMethod();
          break;
        }
      }
    }
    PackageObj = null;
    {
      // The package Object is found by id; the do-while with stop > i++ visits indexes 0..stop and
      // is skipped entirely when there are no objects.
      int stop = FVerifier.getSignature().getObjects().getCount() - 1;
      i = 0;
      if (stop >= i)
        do
          if (system.fpc_unicodestr_compare_equal(FVerifier.getSignature().getObjects().getObject(i).getID(), PACKAGE_OBJECT_ID) == 0) 
          {
            PackageObj = FVerifier.getSignature().getObjects().getObject(i);
            break;
          }
        while (stop > i++);
    }
    if (PackageObj != null) 
    {
      // Exactly two data items are accepted, Manifest then SignatureProperties or the reverse; any
      // other shape is rejected.
      if (PackageObj.getDataList().getCount() == 2) 
      {
        if ((PackageObj.getDataList().getItem(0) instanceof TElXMLManifest) && (PackageObj.getDataList().getItem(1) instanceof TElXMLSignatureProperties)) 
        {
          Manifest = (TElXMLManifest)PackageObj.getDataList().getItem(0);
          SigProps = (TElXMLSignatureProperties)PackageObj.getDataList().getItem(1);
        }
        else if (!(PackageObj.getDataList().getItem(1) instanceof TElXMLManifest) || !(PackageObj.getDataList().getItem(0) instanceof TElXMLSignatureProperties)) 
          throw new EElOfficeSecurityError("Invalid package-specific Object element");
        else
        {
          Manifest = (TElXMLManifest)PackageObj.getDataList().getItem(1);
          SigProps = (TElXMLSignatureProperties)PackageObj.getDataList().getItem(0);
        }
        {
          int stop = Manifest.getCount() - 1;
          i = 0;
          if (stop >= i)
            do
            {
              Ref = Manifest.getReference(i);
              // References with transforms are rejected, since validation hashes each stream
              // directly and applies no transforms.
              if (Ref.getTransformChain().getCount() > 0) 
                throw new EElOfficeSecurityError("Invalid transform in package-specific Manifest element");
              // A partly loaded entry is freed before the exception propagates; entries already
              // added stay in the list.
              SignedEntry = new TElOfficeBinarySignedEntry(this);
              try
              {
                SignedEntry.loadFromReference(Ref);
                FSignedEntries.add(SignedEntry);
              }
              catch (Throwable __e)
              {
                Object[] os = new Object[]{ SignedEntry };
                SBUtils.freeAndNil(os);
                SignedEntry = (TElOfficeBinarySignedEntry)os[0];
                throw __e;
              }
            }
            while (stop > i++);
        }
        {
          int stop = SigProps.getCount() - 1;
          i = 0;
          if (stop >= i)
            do
            {
              // Only the property with the signing-time id is read. If it has a target, that
              // target must equal "#" plus the signature id, and continue inside this do-while
              // still advances i through the loop condition.
              if (system.fpc_unicodestr_compare_equal(SigProps.getPropery(i).getID(), SIGNATURE_TIME_ID) == 0) 
              {
                String Target = SigProps.getPropery(i).getTarget();
                if ((Target == null ? 0 : Target.length()) != 0) 
                {
                  if (system.fpc_unicodestr_compare_equal(SigProps.getPropery(i).getTarget(), "" + '#' + FVerifier.getSignature().getID()) != 0) 
                    continue;
                }
                // SignatureTime is looked up in the package digital-signature namespace; if it is
                // absent, the stored time stays unchanged.
                El = SBXMLUtils.findChildElement(SigProps.getPropery(i).getPropertyNode(), "SignatureTime", "http://schemas.openxmlformats.org/package/2006/digital-signature", "");
                if (El != null) 
                  FSignatureTime.loadFromXML(El);
              }
            }
            while (stop > i++);
        }
        FSignatureInfoV1.loadFromObjectList(FVerifier.getSignature().getObjects());
        loadCertificates();
      }
      else
        throw new EElOfficeSecurityError("Invalid package-specific Object element");
    }
    else
      throw new EElOfficeSecurityError("The package-specific Object element not found");
  }

  /**
   * Re-reads the signature from the attached signature stream through loadFromStream, starting at
   * offset 0 and closing the stream even on failure; with no signature stream it throws.
   */
  protected final void reloadSignature()
  {
    TElCompoundFileVirtualStream VS = null;
    if (super.FSignatureStreamEntry != null) 
    {
      VS = super.FSignatureStreamEntry.getStream();
      try
      {
        VS.setPosition(0L);
        loadFromStream(VS, super.FSignatureStreamEntry);
      }
      finally
      {
        VS.close();
      }
    }
    else
      throw new EElOfficeSecurityError("The signature handler is not attached to a document");
  }

  /**
   * True only for the document format with ordinal 1 combined with the one signature type URN
   * compared here; anything else gives false.
   */
  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class Self, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean __Result = false;
    if ((DocumentFormat).fpcOrdinal() != 1 || system.fpc_unicodestr_compare_equal(SigType, "urn:schemas-eldos-com:xmlsignatures") != 0) 
      __Result = false;
    else
      __Result = true;
    return __Result;
  }

  /**
   * Starts with an empty signing time, application info, certificate storage and entry list,
   * digest method 1, and no document, verifier, signer results or XAdES processor.
   */
  public TElOfficeBinaryXMLSignatureHandler(TObject Owner)
  {
    super(Owner);
    FSignatureTime = new TElOfficeXMLSignatureTime();
    FSignatureInfoV1 = new TElOfficeXMLSignatureInfoV1();
    FCertificates = new TElMemoryCertStorage(null);
    FSignedEntries = new ArrayList();
    FDigestMethod = 1;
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
   * Sets the same initial state as the Owner constructor, without an owner.
   */
  public TElOfficeBinaryXMLSignatureHandler()
  {
    super();
    FSignatureTime = new TElOfficeXMLSignatureTime();
    FSignatureInfoV1 = new TElOfficeXMLSignatureInfoV1();
    FCertificates = new TElMemoryCertStorage(null);
    FSignedEntries = new ArrayList();
    FDigestMethod = 1;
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
   * reset runs first so entries, document, verifier and an owned XAdES processor are released
   * while the containers still exist; the objects created in the constructor are freed after it.
   */
  public void Destroy()
  {
    reset();
    Object[] os = new Object[]{ FSignedEntries };
    SBUtils.freeAndNil(os);
    FSignedEntries = (ArrayList)os[0];
    Object[] os1 = new Object[]{ FCertificates };
    SBUtils.freeAndNil(os1);
    FCertificates = (TElCustomCertStorage)os1[0];
    Object[] os2 = new Object[]{ FSignatureInfoV1 };
    SBUtils.freeAndNil(os2);
    FSignatureInfoV1 = (TElOfficeXMLSignatureInfoV1)os2[0];
    Object[] os3 = new Object[]{ FSignatureTime };
    SBUtils.freeAndNil(os3);
    FSignatureTime = (TElOfficeXMLSignatureTime)os3[0];
    super.Destroy();
  }

  /**
   * After the base reset, entries are freed one by one and their slots set to null before clear.
   * The document and verifier are freed, the time, info and certificates are cleared, signer
   * results are dropped, the digest method returns to 1 and async mode is switched off.
   */
  public void reset()
  {
    super.reset();
    for (int stop = FSignedEntries.getCount() - 1, i = 0; i <= stop; i++)
    {
      ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).Free();
      FSignedEntries.setItem(i, null);
    }
    FSignedEntries.clear();
    Object[] os = new Object[]{ FSignatureDocument };
    SBUtils.freeAndNil(os);
    FSignatureDocument = (TElXMLDOMDocument)os[0];
    Object[] os1 = new Object[]{ FVerifier };
    SBUtils.freeAndNil(os1);
    FVerifier = (TElXMLVerifier)os1[0];
    FSignatureTime.clear();
    FSignatureInfoV1.clear();
    FCertificates.clear();
    FSignerCertificate = null;
    FSignerKeyData = null;
    FDigestMethod = 1;
    FAsyncMode = false;
    FAsyncState = null;
    // The XAdES processor is freed only when this handler owns it; one supplied by the caller is
    // just detached.
    if (!FOwnXAdESProcessor) 
      FXAdESProcessor = null;
    else
    {
      Object[] os2 = new Object[]{ FXAdESProcessor };
      SBUtils.freeAndNil(os2);
      FXAdESProcessor = (TElXAdESProcessor)os2[0];
    }
  }

  /**
   * Rebuilds FSignedEntries from the current storage. Earlier entries are freed, root entries on
   * the exclusion lists are skipped, each remaining root stream becomes "/Name", and storages add
   * their streams recursively with "/Storage/" prefixes, so stream "X" in storage "S" becomes
   * "/S/X". It needs an attached storage and no calculated signature; no digest is set here,
   * because internalSign computes any missing digest.
   */
  public final void prepareForSigning()
  {
    OfficeSecurityNestedVars450 Frame = new OfficeSecurityNestedVars450();
    TElCompoundFileCustomEntry CustomEntry = null;
    boolean Found = false;
    Frame.$self = this;
    if (!(getIsCalculated())) 
    {
      if (((TElOfficeBinaryCustomSignatureHandler)Frame.$self).FStorage != null) 
      {
        for (int stop = Frame.$self.FSignedEntries.getCount() - 1, i = 0; i <= stop; i++)
        {
          ((TElOfficeBinarySignedEntry)Frame.$self.FSignedEntries.getItem(i)).Free();
          Frame.$self.FSignedEntries.setItem(i, null);
        }
        Frame.$self.FSignedEntries.clear();
        CustomEntry = Frame.$self.FStorage.getRootEntry();
        CustomEntry = ((TElCompoundFileStorageEntry)CustomEntry).getFirstChild();
        while (CustomEntry != null)
        {
          Found = false;
          if (!(CustomEntry instanceof TElCompoundFileStorageEntry)) 
          {
            for (int i = 0; i <= 3; i++)
              if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_XML_DSIG_STREAM_ENTRIES[i], CustomEntry.getName()) == 0) 
              {
                Found = true;
                break;
              }
          }
          else
          {
            for (int i = 0; i <= 3; i++)
              if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_XML_DSIG_STORAGE_ENTRIES[i], CustomEntry.getName()) == 0) 
              {
                Found = true;
                break;
              }
          }
          if (!Found) 
          {
            if ((CustomEntry instanceof TElCompoundFileStreamEntry)) 
              addStreamEntry(Frame, (TElCompoundFileStreamEntry)CustomEntry, "/");
            else
              addSubStorageEntry(Frame, (TElCompoundFileStorageEntry)CustomEntry, "" + '/' + CustomEntry.getName() + '/');
          }
          CustomEntry = Frame.$self.FStorage.getRootEntry().getNextEntry(CustomEntry);
        }
      }
      else
        throw new EElOfficeSecurityError("The signature handler is not attached to a document");
    }
    else
      throw new EElOfficeSecurityError("Cannot sign (signature already calculated)");
  }

  /**
   * Appends one entry whose path is Path plus the stream name and whose content type is
   * application/octet-stream.
   */
  public static final void addStreamEntry(OfficeSecurityNestedVars450 Frame, TElCompoundFileStreamEntry StreamEntry, String Path)
  {
    TElOfficeBinarySignedEntry SignedEntry = null;
    SignedEntry = new TElOfficeBinarySignedEntry(Frame.$self);
    SignedEntry.FPath = "" + Path + StreamEntry.getName();
    SignedEntry.FContentType = "application/octet-stream";
    Frame.$self.FSignedEntries.add(SignedEntry);
  }

  /**
   * Recursive walk that mirrors validateSubStorage, but adds entries instead of checking them; the
   * boolean result is always true.
   */
  public static final boolean addSubStorageEntry(OfficeSecurityNestedVars450 Frame, TElCompoundFileStorageEntry StorageEntry, String Path)
  {
    boolean __Result = false;
    TElCompoundFileCustomEntry CustomEntry = null;
    __Result = true;
    CustomEntry = StorageEntry.getFirstChild();
    while (CustomEntry != null)
    {
      if (!(CustomEntry instanceof TElCompoundFileStreamEntry)) 
      {
        addSubStorageEntry(Frame, (TElCompoundFileStorageEntry)CustomEntry, "" + Path + CustomEntry.getName() + '/');
      }
      else
      {
        addStreamEntry(Frame, (TElCompoundFileStreamEntry)CustomEntry, Path);
      }
      CustomEntry = Frame.$self.FStorage.getRootEntry().getNextEntry(CustomEntry);
    };
    return __Result;
  }

  /**
   * Signs with the certificate and embeds it.
   */
  public final void sign(TElX509Certificate Certificate)
  {
    sign(Certificate, true);
  }

  /**
   * A null certificate is accepted only in async mode, where internalSign runs with no key data
   * and signature method 2 and the key comes later in completeAsyncSign. Otherwise the method
   * depends on the certificate's public key algorithm code: 4 selects method 0, codes 0, 11 and 12
   * select method 2, and any other code throws.
   */
  public final void sign(TElX509Certificate Certificate, boolean EmbedCertificate)
  {
    TElXMLKeyInfoX509Data X509Data = null;
    short SignatureMethod = 0;
    if (!(getIsCalculated())) 
    {
      if (super.FStorage != null) 
      {
        if (Certificate != null || FAsyncMode) 
        {
          if (Certificate == null) 
            internalSign(null, (short)2, EmbedCertificate);
          else
          {
            // The key info carries the certificate with include-data flags 8 plus its key value,
            // and it lives only for the duration of the internalSign call.
            X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
            try
            {
              X509Data.setCertificate(Certificate);
              X509Data.setIncludeDataParams((short)8);
              X509Data.setIncludeKeyValue(true);
              if (Certificate.getPublicKeyAlgorithm() == 4) 
                SignatureMethod = 0;
              else if (Certificate.getPublicKeyAlgorithm() == 0 || Certificate.getPublicKeyAlgorithm() == 12 || Certificate.getPublicKeyAlgorithm() == 11) 
                SignatureMethod = 2;
              else
                throw new EElOfficeSecurityError("Unsupported certificate public key algorithm");
              internalSign(X509Data, SignatureMethod, EmbedCertificate);
            }
            finally
            {
              Object[] os = new Object[]{ X509Data };
              SBUtils.freeAndNil(os);
              X509Data = (TElXMLKeyInfoX509Data)os[0];
            }
          }
        }
        else
          throw new EElOfficeSecurityError("No certificate");
      }
      else
        throw new EElOfficeSecurityError("The signature handler is not attached to a document");
    }
    else
      throw new EElOfficeSecurityError("Cannot sign (signature already calculated)");
  }

  /**
   * Same checks as the certificate overload, but the algorithm comes from the storage's first
   * certificate and the key is always embedded; an empty storage is rejected as an unsupported
   * algorithm.
   */
  public final void sign(TElCustomCertStorage CertStorage)
  {
    TElXMLKeyInfoX509Data X509Data = null;
    short SignatureMethod = 0;
    if (!(getIsCalculated())) 
    {
      if (super.FStorage != null) 
      {
        if (CertStorage != null) 
        {
          X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
          try
          {
            X509Data.setCertStorage(CertStorage);
            X509Data.setIncludeDataParams((short)8);
            X509Data.setIncludeKeyValue(true);
            if (CertStorage.getCount() > 0 && CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 4) 
              SignatureMethod = 0;
            else if (CertStorage.getCount() > 0 && (CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 0 || CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 12 || CertStorage.getCertificate(0).getPublicKeyAlgorithm() == 11)) 
              SignatureMethod = 2;
            else
              throw new EElOfficeSecurityError("Unsupported certificate public key algorithm");
            internalSign(X509Data, SignatureMethod, true);
          }
          finally
          {
            Object[] os = new Object[]{ X509Data };
            SBUtils.freeAndNil(os);
            X509Data = (TElXMLKeyInfoX509Data)os[0];
          }
        }
        else
          throw new EElOfficeSecurityError("No certificate");
      }
      else
        throw new EElOfficeSecurityError("The signature handler is not attached to a document");
    }
    else
      throw new EElOfficeSecurityError("Cannot sign (signature already calculated)");
  }

  /**
   * Signs with key data built by the caller and an explicit signature method; KeyData is not freed
   * here.
   */
  public final void sign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
  {
    if (!(getIsCalculated())) 
    {
      if (super.FStorage != null) 
      {
        if (KeyData != null) 
          internalSign(KeyData, SignatureMethod, EmbedKeyInSignature);
        else
          throw new EElOfficeSecurityError("No key data");
      }
      else
        throw new EElOfficeSecurityError("The signature handler is not attached to a document");
    }
    else
      throw new EElOfficeSecurityError("Cannot sign (signature already calculated)");
  }

  /**
   * Tries candidate keys until one gives a status whose ordinal is not 3: first the certificate of
   * the first chain in FCertificates, then every other certificate there, then each non-X509 key
   * data item embedded in the signature. The winner is stored in FSignerCertificate or
   * FSignerKeyData and its status returned. If every attempt ends at ordinal 3, the last attempt's
   * status is returned, and with no candidates at all the result is bsvsNoCertificate.
   */
  public final TSBOfficeBinarySignatureValidationStatus validate()
  {
    TSBOfficeBinarySignatureValidationStatus __Result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
    TElX509Certificate Cert = null;
    TElXMLKeyInfoX509Data X509Data = null;
    int state = 0;
    // The license must include the ltOffice component, or EElLicenseError is thrown before any
    // other work.
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) 
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    boolean labNext = false;
    // Signer results from an earlier call are cleared before any exit path.
    FSignerCertificate = null;
    FSignerKeyData = null;
    if (super.FStorage != null) 
    {
      if (!(getIsCalculated())) 
        throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
      // A failure to load the stored signature is reported as bsvsInvalidSignature instead of
      // being thrown.
      if (FVerifier == null || FSignatureDocument == null) 
      {
        try
        {
          reloadSignature();
        }
        catch (Throwable __e)
        {
          __Result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
          labNext = true;
        }
      }
      if (!labNext) 
      {
        __Result = TSBOfficeBinarySignatureValidationStatus.bsvsNoCertificate;
        X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
        FVerifier.setKeyData(X509Data);
        try
        {
          if (FCertificates.getChainCount() <= 0) 
            Cert = null;
          else
          {
            // getChain(0) gives an index into FCertificates, which is used to fetch that chain's
            // certificate.
            Cert = FCertificates.getCertificate(FCertificates.getChain(0));
            X509Data.setCertificate(Cert);
            __Result = internalValidate();
            if ((__Result).fpcOrdinal() != 3) 
            {
              FSignerCertificate = Cert;
              // state 2 marks that a key was found, which skips the later searches.
              state = 2;
            }
          }
          if (state == 0) 
          {
            for (int stop = FCertificates.getCount() - 1, i = 0; i <= stop; i++)
            {
              // The chain certificate already tried is skipped by identity.
              if (FCertificates.getCertificate(i) != Cert) 
              {
                X509Data.setCertificate(FCertificates.getCertificate(i));
                __Result = internalValidate();
                if ((__Result).fpcOrdinal() != 3) 
                {
                  FSignerCertificate = FCertificates.getCertificate(i);
                  state = 2;
                  break;
                }
              }
            }
          }
        }
        finally
        {
          // The temporary key info is freed and detached from the verifier even when validation
          // throws.
          Object[] os = new Object[]{ X509Data };
          SBUtils.freeAndNil(os);
          X509Data = (TElXMLKeyInfoX509Data)os[0];
          FVerifier.setKeyData(null);
        }
        if (state == 0) 
        {
          for (int stop = FVerifier.getSignature().getKeyInfo().getCount() - 1, i = 0; i <= stop; i++)
          {
            // Only non-X509 key data is tried here, because certificates from X509 items were
            // already loaded into FCertificates by loadCertificates and tried above.
            if (((Object)FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoData)) 
            {
              if (!((Object)FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data)) 
              {
                FVerifier.setKeyData((TElXMLKeyInfoData)(Object)FVerifier.getSignature().getKeyInfo().getItem(i));
                __Result = internalValidate();
                FVerifier.setKeyData(null);
                if ((__Result).fpcOrdinal() != 3) 
                {
                  FSignerKeyData = (TElXMLKeyInfoData)(Object)FVerifier.getSignature().getKeyInfo().getItem(i);
                  break;
                }
              }
            }
          }
        }
      }
    }
    else
      throw new EElOfficeSecurityError("The signature handler is not attached to a document");
    return __Result;
  }

  /**
   * Validates with the given certificate only, and sets FSignerCertificate unless the status has
   * ordinal 3; a null certificate, a detached handler or a signature not yet calculated all throw.
   */
  public final TSBOfficeBinarySignatureValidationStatus validate(TElX509Certificate Certificate)
  {
    TSBOfficeBinarySignatureValidationStatus __Result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
    TElXMLKeyInfoX509Data X509Data = null;
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) 
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    boolean labNext = false;
    FSignerCertificate = null;
    FSignerKeyData = null;
    if (super.FStorage != null) 
    {
      if (Certificate != null) 
      {
        if (!(getIsCalculated())) 
          throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
        if (FVerifier == null || FSignatureDocument == null) 
        {
          try
          {
            reloadSignature();
          }
          catch (Throwable __e)
          {
            __Result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
            labNext = true;
          }
        }
        if (!labNext) 
        {
          X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
          X509Data.setCertificate(Certificate);
          FVerifier.setKeyData(X509Data);
          try
          {
            __Result = internalValidate();
          }
          finally
          {
            FVerifier.setKeyData(null);
            Object[] os = new Object[]{ X509Data };
            SBUtils.freeAndNil(os);
            X509Data = (TElXMLKeyInfoX509Data)os[0];
          }
          if ((__Result).fpcOrdinal() != 3) 
          {
            FSignerCertificate = Certificate;
          }
        }
      }
      else
        throw new EElOfficeSecurityError("No certificate");
    }
    else
      throw new EElOfficeSecurityError("The signature handler is not attached to a document");
    return __Result;
  }

  /**
   * Same as the certificate overload but with caller key data, which is set on the verifier and
   * not freed here.
   */
  public final TSBOfficeBinarySignatureValidationStatus validate(TElXMLKeyInfoData KeyData)
  {
    TSBOfficeBinarySignatureValidationStatus __Result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) 
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    boolean labNext = false;
    FSignerCertificate = null;
    FSignerKeyData = null;
    if (super.FStorage != null) 
    {
      if (KeyData != null) 
      {
        if (!(getIsCalculated())) 
          throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
        if (FVerifier == null || FSignatureDocument == null) 
        {
          try
          {
            reloadSignature();
          }
          catch (Throwable __e)
          {
            __Result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
            labNext = true;
          }
        }
        if (!labNext) 
        {
          FVerifier.setKeyData(KeyData);
          __Result = internalValidate();
          if ((__Result).fpcOrdinal() != 3) 
            FSignerKeyData = KeyData;
        }
      }
      else
        throw new EElOfficeSecurityError("No key data");
    }
    else
      throw new EElOfficeSecurityError("The signature handler is not attached to a document");
    return __Result;
  }

  /**
   * Replaces the XAdES processor with a new owned TElXAdESSigner, freeing the old one only if it
   * was owned. The new signer gets version code 3, strict timestamp failures, signing-certificate
   * digests using FDigestMethod, an owned storage holding SigningCertificate when one is given,
   * and the current UTC signing time, and then generates the requested form. Since FDigestMethod
   * is read here, setDigestMethod has to be called before this method to take effect.
   */
  public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate)
  {
    TElXAdESSigner XAdESSigner = null;
    if (FOwnXAdESProcessor) 
    {
      Object[] os = new Object[]{ FXAdESProcessor };
      SBUtils.freeAndNil(os);
      FXAdESProcessor = (TElXAdESProcessor)os[0];
    }
    FOwnXAdESProcessor = true;
    XAdESSigner = new TElXAdESSigner(null);
    FXAdESProcessor = XAdESSigner;
    XAdESSigner.setXAdESVersion((short)3);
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
   * The TSP client is attached only after generate has run, so generating the form runs without
   * it.
   */
  public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate, TElCustomTSPClient TSPClient)
  {
    generateXAdES(XAdESForm, SigningCertificate);
    ((TElXAdESSigner)FXAdESProcessor).setTSPClient(TSPClient);
  }

  /**
   * Async mode is switched on before signing, so sign accepts the null certificate; the state set
   * by internalSign is returned.
   */
  public final TElDCAsyncState initiateAsyncSign()
  {
    TElDCAsyncState __Result = null;
    FAsyncMode = true;
    sign((TElX509Certificate)null);
    __Result = FAsyncState;
    return __Result;
  }

  /**
   * Same as above with a certificate that is embedded.
   */
  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate)
  {
    TElDCAsyncState __Result = null;
    FAsyncMode = true;
    sign(Certificate);
    __Result = FAsyncState;
    return __Result;
  }

  /**
   * Same as above, with the caller choosing whether the certificate is embedded.
   */
  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, boolean EmbedCertificate)
  {
    TElDCAsyncState __Result = null;
    FAsyncMode = true;
    sign(Certificate, EmbedCertificate);
    __Result = FAsyncState;
    return __Result;
  }

  /**
   * Same as above, with keys from a certificate storage.
   */
  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage)
  {
    TElDCAsyncState __Result = null;
    FAsyncMode = true;
    sign(CertStorage);
    __Result = FAsyncState;
    return __Result;
  }

  /**
   * Same as above, with caller key data and signature method.
   */
  public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
  {
    TElDCAsyncState __Result = null;
    FAsyncMode = true;
    sign(KeyData, SignatureMethod, EmbedKeyInSignature);
    __Result = FAsyncState;
    return __Result;
  }

  /**
   * Uses the certificate extracted from the async state and embeds it; that certificate is freed
   * once completion ends.
   */
  public void completeAsyncSign(TElDCAsyncState State)
  {
    TElX509Certificate Cert = null;
    Cert = SBOfficeSecurity.extractCertificateFromAsyncState(State);
    try
    {
      completeAsyncSign(State, Cert, true);
    }
    finally
    {
      Object[] os = new Object[]{ Cert };
      SBUtils.freeAndNil(os);
      Cert = (TElX509Certificate)os[0];
    }
  }

  /**
   * Finishes a pending signature. The retained document, or the stored one reloaded if it is
   * missing, is completed by a new signer that uses the same XAdES processor and optionally embeds
   * the certificate. updateSignature then writes it back to the signature stream, and
   * reloadSignature parses it again so the verifier matches the final XML.
   */
  public final void completeAsyncSign(TElDCAsyncState State, TElX509Certificate Certificate, boolean EmbedCertificate)
  {
    TElXMLKeyInfoX509Data X509Data = null;
    TElXMLSigner Signer = null;
    if (FSignatureDocument == null) 
      reloadSignature();
    Signer = new TElXMLSigner(null);
    try
    {
      Signer.setCryptoProviderManager(getCryptoProviderManager());
      if ((FXAdESProcessor instanceof TElXAdESSigner)) 
        Signer.setXAdESProcessor((TElXAdESSigner)FXAdESProcessor);
      if (Certificate != null && EmbedCertificate) 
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
          Object[] os = new Object[]{ X509Data };
          SBUtils.freeAndNil(os);
          X509Data = (TElXMLKeyInfoX509Data)os[0];
        }
      }
      else
        Signer.completeAsyncSign(FSignatureDocument, State);
      updateSignature();
      reloadSignature();
    }
    finally
    {
      Object[] os = new Object[]{ Signer };
      SBUtils.freeAndNil(os);
      Signer = (TElXMLSigner)os[0];
    }
  }

  /**
   * Rewrites FSignatureDocument into the existing signature stream as UTF-8 without a byte order
   * mark; requires an attached storage and a calculated signature.
   */
  public final void updateSignature()
  {
    TElCompoundFileVirtualStream VS = null;
    TElXMLCodec Codec = null;
    if (super.FStorage != null) 
    {
      if (!(getIsCalculated())) 
        throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
      VS = super.FSignatureStreamEntry.getStream();
      try
      {
        VS.setPosition(0L);
        Codec = new TElXMLUTF8Codec();
        try
        {
          Codec.setWriteBOM(false);
          FSignatureDocument.saveToStream(VS, (short)0, Codec);
        }
        finally
        {
          Object[] os = new Object[]{ Codec };
          SBUtils.freeAndNil(os);
          Codec = (TElXMLCodec)os[0];
        }
        // Truncates at the end of what was written, so a shorter document leaves no stale bytes:
        // writing 1200 bytes over 1500 leaves a length of 1200.
        VS.setLength(VS.getPosition());
      }
      finally
      {
        VS.close();
      }
    }
    else
      throw new EElOfficeSecurityError("The signature handler is not attached to a document");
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

  public TElOfficeXMLSignatureTime getSignatureTime()
  {
    TElOfficeXMLSignatureTime result = null;
    result = FSignatureTime;
    return result;
  }

  public TElOfficeXMLSignatureInfoV1 getSignatureInfoV1()
  {
    TElOfficeXMLSignatureInfoV1 result = null;
    result = FSignatureInfoV1;
    return result;
  }

  public TElXAdESProcessor getXAdESProcessor()
  {
    TElXAdESProcessor result = null;
    result = FXAdESProcessor;
    return result;
  }

  /**
   * Does not change FOwnXAdESProcessor; only that flag decides whether reset frees the processor.
   */
  public void setXAdESProcessor(TElXAdESProcessor __Value__)
  {
    FXAdESProcessor = __Value__;
  }

  public boolean getOwnXAdESProcessor()
  {
    boolean result = false;
    result = FOwnXAdESProcessor;
    return result;
  }

  public void setOwnXAdESProcessor(boolean __Value__)
  {
    FOwnXAdESProcessor = __Value__;
  }

  /**
   * Returns a separate event object filled by fpcDeepCopy; the setters copy the caller's value
   * into the field the same way.
   */
  public TSBOfficeXMLSignEvent getOnPrepareSignature()
  {
    TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
    FOnPrepareSignature.fpcDeepCopy(result);
    return result;
  }

  public void setOnPrepareSignature(TSBOfficeXMLSignEvent __Value__)
  {
    __Value__.fpcDeepCopy(FOnPrepareSignature);
  }

  public TSBOfficeXMLSignEvent getOnBeforeSign()
  {
    TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
    FOnBeforeSign.fpcDeepCopy(result);
    return result;
  }

  public void setOnBeforeSign(TSBOfficeXMLSignEvent __Value__)
  {
    __Value__.fpcDeepCopy(FOnBeforeSign);
  }

  public TSBOfficeXMLSignEvent getOnAfterSign()
  {
    TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
    FOnAfterSign.fpcDeepCopy(result);
    return result;
  }

  public void setOnAfterSign(TSBOfficeXMLSignEvent __Value__)
  {
    __Value__.fpcDeepCopy(FOnAfterSign);
  }

  /**
   * Static wrapper that delegates to the base class implementation.
   */
  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class Self, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(Self, Version, DocumentFormat);
    return result;
  }

  /**
   * Static wrapper that delegates to the base class implementation.
   */
  protected static boolean isSignatureTypeSupported(Class Self, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(Self, SigType, DocumentFormat);
    return result;
  }

  /**
   * Class-level factory that returns a handler built with the parameterless constructor.
   */
  public static TElOfficeBinaryXMLSignatureHandler create__fpcvirtualclassmethod__(Class Self)
  {
    TElOfficeBinaryXMLSignatureHandler result = null;
    result = new TElOfficeBinaryXMLSignatureHandler();
    return result;
  }

  public static TElOfficeBinaryXMLSignatureHandler create(Class Self)
  {
    TElOfficeBinaryXMLSignatureHandler result = null;
    // Dispatches to create__fpcvirtualclassmethod__ of the given class
    CreateHandlerProcVar pv = new CreateHandlerProcVar();
    // The proc var binds, by name on Self, a create__fpcvirtualclassmethod__ that takes a Class,
    // so the class passed in decides which factory runs; invoke casts the result to this handler
    // type.
    new CreateHandlerProcVar(Self, "create__fpcvirtualclassmethod__", new Class[]{ Class.class }).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  public static String getName(Class Self)
  {
    String result = "";
    result = TElOfficeBinaryCustomSignatureHandler.getName(Self);
    return result;
  }

  /**
   * Static wrapper that delegates to the base class implementation.
   */
  protected static boolean isEncryptionVersionSupported(Class Self, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported(Self, Version, DocumentFormat);
    return result;
  }

  /**
   * Empty because this class has no typed constants to set up; the static block calls it once when
   * the class loads.
   */
  public static void fpc_init_typed_consts_helper()
  {
  }

  static
  {
    fpc_init_typed_consts_helper();
  }

  /**
   * Procedure-variable wrapper that create uses to call the factory reflectively and get back a
   * typed handler.
   */
  private static final class CreateHandlerProcVar extends FpcBaseProcVarType
  {
    public CreateHandlerProcVar()
    {
      super();
    }

    public CreateHandlerProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public CreateHandlerProcVar(TMethod meth)
    {
      super(meth);
    }

    public final TElOfficeBinaryXMLSignatureHandler invoke()
    {
      TElOfficeBinaryXMLSignatureHandler result = null;
      result = (TElOfficeBinaryXMLSignatureHandler)this.invokeObjectFunc(new Object[0]);
      return result;
    }
  }
}
