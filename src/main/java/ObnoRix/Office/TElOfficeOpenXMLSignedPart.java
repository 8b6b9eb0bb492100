/*
 * Describes one part covered by an Office Open XML signature: its URI, content type, digest method
 * and value, optional canonicalization method and validation status. createReference turns these
 * fields into an XML reference, and loadFromReference fills them back in from an existing
 * reference. calculateDigest hashes the part's stream through the handler's crypto provider
 * manager into a given reference. validate rehashes the part through FReference and compares the
 * result with the stored digest, so loadFromReference must run before it. Both hashing methods
 * need a handler, whose package supplies the part, and the setters refuse changes once the handler
 * reports the signature as calculated.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XMLSecurity.TElXMLC14NTransform;
import ObnoRix.XMLSecurity.TElXMLReference;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLSignedPart extends TObject
{
  /**
   * Supplies the package to read parts from and, after a cast, the crypto provider manager and the
   * calculated flag.
   */
  protected TElOfficeOpenXMLCustomSignatureHandler FHandler;
  /**
   * Set only by loadFromReference; validate dereferences it.
   */
  protected TElXMLReference FReference;
  protected String FURI;
  protected String FContentType;
  /**
   * setDigestValue stores a clone, while getDigestValue returns the stored array itself.
   */
  protected byte[] FDigestValue;
  protected short FDigestMethod;
  /**
   * Zero means no canonicalization transform is added to the reference.
   */
  protected short FCanonicalizationMethod;
  /**
   * Starts as pvsUnknown and is written only by validate.
   */
  protected TSBOfficeOpenXMLPartValidationStatus FValidationStatus;

  static {
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Check if this is a relationship part.
   */
  public final boolean getIsRelationshipPart() {
    boolean result;
    
    // An exact string comparison; the compare helper returns 0 when the strings are equal.
    if (system.fpc_unicodestr_compare_equal(getContentType(), "application/vnd.openxmlformats-package.relationships+xml") != 0) {
      result = false;
    } else {
      result = true;
    }
    return result;
  }
  
  /**
   * The reference URI is the part URI with the content type appended as a query, for example
   * "/a.xml" and "text/xml" give "/a.xml?ContentType=text/xml".
   */
  protected TElXMLReference createReference() /* virtual */ {
    TElXMLC14NTransform C14N;
    TElXMLReference result;
    String[] uri;
    
    C14N = null;
    result = new TElXMLReference();
    uri = new String[] { "" };
    system.fpc_unicodestr_concat_multi(uri, new String[] {
      FURI,
      "?ContentType=",
      FContentType });
    result.setURI(uri[0]);
    result.setDigestMethod(FDigestMethod);
    result.setDigestValue(FDigestValue);
    // A nonzero method appends one C14N transform; zero leaves the new reference's transform chain
    // as it is.
    if (FCanonicalizationMethod != 0) {
      C14N = new TElXMLC14NTransform();
      C14N.setCanonicalizationMethod(FCanonicalizationMethod);
      result.getTransformChain().add(C14N);;
    }
    return result;
  }
  
  /**
   * The URI and content type are passed in separately, not parsed back out of the reference URI.
   */
  protected void loadFromReference(TElXMLReference Ref, String AURI, String AContentType) {
    FReference = Ref;
    FURI = AURI;
    FContentType = AContentType;
    FDigestMethod = Ref.getDigestMethod();
    FDigestValue = Ref.getDigestValue();
    // Only the last transform is inspected, matching createReference, which appends its C14N
    // transform last; any other last transform gives method 0.
    if ((Ref.getTransformChain().getCount() > 0) && ((Ref.getTransformChain().getTransform(Ref.getTransformChain().getCount() - 1)) instanceof TElXMLC14NTransform)) {
      FCanonicalizationMethod = ((TElXMLC14NTransform)Ref.getTransformChain().getTransform(Ref.getTransformChain().getCount() - 1)).getCanonicalizationMethod();;
    } else {
      FCanonicalizationMethod = 0;
    }
  }
  
  /**
   * Hashes into the given Ref rather than FReference and copies the new digest into FDigestValue.
   */
  protected void calculateDigest(TElXMLReference Ref) {
    TElOfficePackagePart Part;
    
    Part = null;
    if (FHandler != null) {
      Part = FHandler.getPackage().getPart(getURI());
      if (Part != null) {
        // The stream is attached only while the digest is updated; finally detaches it and closes
        // the part even if hashing throws.
        Ref.setURIStream(Part.getStream());;
        try
        {
          Ref.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(),null);
          FDigestValue = Ref.getDigestValue();
        } finally {
          Ref.setURIStream(null);;
          Part.closeStream();;
        }
        
      } else {
        // A missing part is an error here, whereas validate reports it as pvsPartIsMissing.
        throw new EElOfficeSecurityError("Package part not found (%s)", 
          new Object []{ getURI() });
      }
    } else {
      throw new EElOfficeSecurityError("The signed part is not attached to a signature handler");
    }
  }
  
  /**
   * Returns pvsPartIsMissing, pvsInvalidContentType, pvsInvalidDigest or pvsValid and records it;
   * with no handler it throws and the stored status stays as it was.
   */
  protected TSBOfficeOpenXMLPartValidationStatus validate() /* virtual */ {
    TSBOfficeOpenXMLPartValidationStatus result;
    TElOfficePackagePart Part;
    
    result = TSBOfficeOpenXMLPartValidationStatus.pvsUnknown;
    Part = null;
    if (FHandler != null) {
      Part = FHandler.getPackage().getPart(getURI());;
      if (Part != null) {
        // The content type is checked first, so a mismatch skips hashing.
        if (system.fpc_unicodestr_compare_equal(Part.getContentType(), FContentType) == 0) {
          FReference.setURIStream(Part.getStream());;
          try
          {
            FReference.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(),null);
            // Compares the digest stored in this part with the one just computed over the current
            // part data.
            if (!SBUtils.compareMem(FDigestValue, FReference.getDigestValue())) {
              result = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidDigest;
            } else {
              result = TSBOfficeOpenXMLPartValidationStatus.pvsValid;
            }
            // Recorded only if hashing finished without throwing.
            FValidationStatus = result;
          } finally {
            FReference.setURIStream(null);;
            Part.closeStream();;
          }
          
        } else {
          result = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidContentType;
          FValidationStatus = result;
        }
      } else {
        result = TSBOfficeOpenXMLPartValidationStatus.pvsPartIsMissing;
        FValidationStatus = result;
      }
    } else {
      throw new EElOfficeSecurityError("The signed part is not attached to a signature handler");
    }
    return result;
  }
  
  public final void setDigestMethod(short Value) {
    // Changes are allowed when there is no handler or the handler has not yet calculated the
    // signature.
    if ((FHandler == null) || (!((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())) {
      FDigestMethod = Value;
    } else {
      throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
    }
  }
  
  public final void setDigestValue(byte[] Value) {
    if ((FHandler == null) || (!((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())) {
      FDigestValue = SBUtils.cloneArray(Value);
    } else {
      throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
    }
  }


  public void setCanonicalizationMethod(short Value)
  {
      if ((FHandler == null) || (!((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())) {
          // Only 0, 1 and 2 are accepted; createReference adds no transform for 0.
          if (Value == 0
              || Value == 1
              || Value == 2)
          {
              FCanonicalizationMethod = Value;
          } else {
              throw new EElOfficeSecurityError("Unsupported canonicalization method");
          }
      } else {
          throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
      }
  }


  /**
   * Creates an instance of the class.
   * @param Handler A handler to which this signed part is attached.
   */
  public TElOfficeOpenXMLSignedPart(TElOfficeOpenXMLCustomSignatureHandler Handler)
  {
      // Defaults: digest method 1, empty digest, empty URI and content type, no canonicalization,
      // status pvsUnknown and no reference.
      super();
      FHandler = Handler;
      FDigestMethod = 1;
      FDigestValue = new byte [0];
      FURI = SBStrUtils.EmptyString;
      FContentType = SBStrUtils.EmptyString;
      FCanonicalizationMethod = 0;
      FValidationStatus = TSBOfficeOpenXMLPartValidationStatus.pvsUnknown;
      FReference = null;
  }


  /**
   * Creates an instance of the class.
   * @param Handler A handler to which this signed part is attached.
   * @param AURI The URI of the part to be signed.
   * @param AContentType The content type of the part.
   */
  public TElOfficeOpenXMLSignedPart(TElOfficeOpenXMLCustomSignatureHandler Handler, String AURI, String AContentType)
  {
      super();
      FHandler = Handler;
      FDigestMethod = 1;
      FDigestValue = new byte [0];
      FURI = AURI;
      FContentType = AContentType;
      FCanonicalizationMethod = 0;
      FValidationStatus = TSBOfficeOpenXMLPartValidationStatus.pvsUnknown;
      FReference = null;
  }


  /**
   * Destroy the instance and free any resources held.
   */
  public void Destroy()
  {
      // The digest array and both strings are released through one-element in-out arrays.
      byte[][] bs = new byte[1][];
      bs[0] = FDigestValue;
      SBUtils.releaseArray(bs);
      FDigestValue = bs[0];
      String[] ss = new String[1];
      ss[0] = FURI;
      SBUtils.releaseString(ss);
      FURI = ss[0];
      ss[0] = FContentType;
      SBUtils.releaseString(ss);
      FContentType = ss[0];
      // The handler and reference are only dropped here, not destroyed.
      FHandler = null;
      FReference = null;
      super.Destroy();
  }


  /**
   * Get signature canonicalization algorithm identifier.
   */
  public short getCanonicalizationMethod() {
      short result;
      result = FCanonicalizationMethod;
      return result;
  }


  /**
   * Get a digest method.
   */
  public short getDigestMethod() {
      short result;
      result = FDigestMethod;
      return result;
  }


  /**
   * Get the digest value of the signed part.
   */
  public byte[] getDigestValue() {
      byte[] result;
      result = FDigestValue;
      return result;
  }


  /**
   * Get the URI of the part that has been signed.
   */
  public String getURI() {
      String result;
      result = FURI;
      return result;
  }


  /**
   * Get a signed part content type.
   */
  public String getContentType() {
      String result;
      result = FContentType;
      return result;
  }


  /**
   * Get signature's validation status.
   */
  public TSBOfficeOpenXMLPartValidationStatus getValidationStatus() {
    TSBOfficeOpenXMLPartValidationStatus result;
    result = FValidationStatus;
    return result;
  }

  /**
   * Leaves every field at its Java default: null strings and digest, method values 0 and a null
   * status.
   */
  public TElOfficeOpenXMLSignedPart() {}

  public static void fpc_init_typed_consts_helper() {}

}
