/*
 * Holds the properties of one signature line inside an Office Open XML package and can read the
 * image that the signature line refers to. The one-argument constructor starts every string as
 * empty, shows the sign date and disallows comments, and the getters return these fields
 * unchanged. getImageData looks up FImageDataID among the relationships of the office document
 * part, resolves the target to a package part and reads that part's whole stream into a byte
 * array. Destroy releases each string field through SBUtils.releaseString and then runs the base
 * Destroy.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public class TElOfficeOpenXMLSignatureLine extends TElOfficeOpenXMLSignatureView
{
  /**
   * The no-argument constructor leaves these strings null rather than empty, so callers of the
   * getters may see either.
   */
  String FAdditionalSignatureInfo;
  String FID;
  /**
   * A relationship ID that is looked up among the office document part's relationships; null or
   * empty means there is no image.
   */
  String FImageDataID;
  String FSignatureProviderId;
  String FSignatureProviderUrl;
  String FSigningInstructions;
  String FSuggestedSigner;
  String FSuggestedSigner2;
  String FSuggestedSignerEmail;
  boolean FAllowComments;
  boolean FShowSignDate;

  static {
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Returns the image bytes, or an empty array if there is no ID, no office document part, no
   * matching internal relationship, an empty target or no such part.
   */
  public final byte[] getImageData() {
    byte[] result;
    TElOfficeOpenXMLDocument Document;
    TElOfficePackagePart Part;
    TElOfficePackagePart RelPart;
    TElOfficeOpenXMLRelationship Rel;
    String s;
    TElStream Stream;
    int i;
    
    Document = null;
    Part = null;
    RelPart = null;
    Rel = null;
    result = new byte [0];
    // Null and empty are both treated as length zero, so both give the empty result.
    if (FImageDataID == null) {
      i = 0;
    } else {
      i = FImageDataID.length();
    }
    if (i != 0) {
      // The relationship lookup needs the office document part, which only
      // TElOfficeOpenXMLDocument provides; any other package gives an empty result.
      if ((super.FPackage instanceof TElOfficeOpenXMLDocument)) {
        Document = (TElOfficeOpenXMLDocument) (super.FPackage);
        RelPart = Document.getOfficeDocumentPart();;
        if (RelPart != null) {
          Rel = RelPart.getRelationships().getRelationshipById(FImageDataID);
          // only internal targets (target mode ordinal 0) are resolved
          if ((Rel != null) && (Rel.getTargetMode().fpcOrdinal() == 0)) {
            s = Rel.getTarget();
            if (s == null) {
              i = 0;
            } else {
              i = s.length();
            }
            if (i != 0) {
              // The part name is built from the path of the office document part's URI and the
              // relationship target after IRI-to-URI conversion.
              Part = ((TElOfficeOpenXMLPackage)Document).getPackage().getPart(SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(RelPart.getURI()), SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
              // A missing part gives an empty array, not an error.
              if (Part != null) {
                Stream = Part.getStream();
                try
                {
                  // Rewinds first, because the stream may already have been read and the buffer
                  // must hold the part from its start.
                  Stream.setPosition(0);
                  // The buffer is sized to the full stream length, cast to int.
                  result = (byte[]) system.fpc_setlength_dynarr_generic(
                    result,  
                    new byte[(int)(Stream.getLength())],false,true);
                  i = Stream.read(result,0,(result!=null) ? result.length : 0);
                  // A short read throws rather than returning partial data.
                  if (((result!=null) ? result.length : 0) != i) {
                    throw new EElOfficeReadError("Failed to read data");
                  }
                } finally {
                  // Closes the part stream whether the read succeeded or threw.
                  Part.closeStream();
                }
              }
            }
          }
        }
      }
    }
    
    return result;
  }
  

  /**
   * Initialize a new instance of the class.
   * @param APackage Package in which the signature view exists.
   */
  public TElOfficeOpenXMLSignatureLine(TElOfficeOpenXMLPackage APackage)
  {
    super(APackage);
    FAdditionalSignatureInfo = "";
    FID = "";
    FImageDataID = "";
    FSignatureProviderId = "";
    FSignatureProviderUrl = "";
    FSigningInstructions = "";
    FSuggestedSigner = "";
    FSuggestedSigner2 = "";
    FSuggestedSignerEmail = "";
    // Defaults: sign date shown, comments not allowed.
    FShowSignDate = true;
    FAllowComments = false;
  }


  /**
   * Destroy the instance and free any resources held.
   */
  public void Destroy()
  {
    // A one-element array acts as an in-out parameter, so releaseString can replace each field's
    // value; each string field goes through it in turn.
    String[] ss = new String[1];
    ss[0] = FAdditionalSignatureInfo;
    SBUtils.releaseString(ss);
    FAdditionalSignatureInfo = ss[0];
    ss[0] = FID;
    SBUtils.releaseString(ss);
    FID = ss[0];
    ss[0] = FImageDataID;
    SBUtils.releaseString(ss);
    FImageDataID = ss[0];
    ss[0] = FSignatureProviderId;
    SBUtils.releaseString(ss);
    FSignatureProviderId = ss[0];
    ss[0] = FSignatureProviderUrl;
    SBUtils.releaseString(ss);
    FSignatureProviderUrl = ss[0];
    ss[0] = FSigningInstructions;
    SBUtils.releaseString(ss);
    FSigningInstructions = ss[0];
    ss[0] = FSuggestedSigner;
    SBUtils.releaseString(ss);
    FSuggestedSigner = ss[0];
    ss[0] = FSuggestedSigner2;
    SBUtils.releaseString(ss);
    FSuggestedSigner2 = ss[0];
    ss[0] = FSuggestedSignerEmail;
    SBUtils.releaseString(ss);
    FSuggestedSignerEmail = ss[0];
    // The base Destroy runs last and clears the package and handler references.
    super.Destroy();
  }


  /**
   * Get additional information associated with the signature line.
   */
  public String getAdditionalSignatureInfo() {
    String result;
    result = FAdditionalSignatureInfo;
    return result;
  }


  /**
   * Get whether to allow signer to enter comments before signing.
   */
  public boolean getAllowComments() {
    boolean result;
    result = FAllowComments;
    return result;
  }


  /**
   * Get the ID of the signing line.
   */
  public String getID() {
    String result;
    result = FID;
    return result;
  }


  /**
   * Get the signature provider ID.
   */
  public String getSignatureProviderId() {
    String result;
    result = FSignatureProviderId;
    return result;
  }


  /**
   * Get the signature provider URL.
   */
  public String getSignatureProviderUrl() {
    String result;
    result = FSignatureProviderUrl;
    return result;
  }


  /**
   * Get whether to show sign date when the document is being signed.
   */
  public boolean getShowSignDate() {
    boolean result;
    result = FShowSignDate;
    return result;
  }


  /**
   * Get instructions to the signer, applicable when signing.
   */
  public String getSigningInstructions() {
    String result;
    result = FSigningInstructions;
    return result;
  }


  /**
   * Get the preferred signer name.
   */
  public String getSuggestedSigner() {
    String result;
    result = FSuggestedSigner;
    return result;
  }


  /**
   * Get a second line for the preferred signer name.
   */
  public String getSuggestedSigner2() {
    String result;
    result = FSuggestedSigner2;
    return result;
  }


  /**
   * Get the preferred signer email address.
   */
  public String getSuggestedSignerEmail() {
    String result;
    result = FSuggestedSignerEmail;
    return result;
  }

  /**
   * Leaves every field at its Java default: null strings, false flags, and no package.
   */
  public TElOfficeOpenXMLSignatureLine() {}

  public static void fpc_init_typed_consts_helper() {}

}
