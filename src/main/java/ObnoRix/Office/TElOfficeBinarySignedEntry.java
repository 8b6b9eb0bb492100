/*
 * Holds one signed part of a binary document signature: its path, content type, digest method,
 * digest value and validation status. createReference builds an XML signature reference from these
 * fields, and loadFromReference fills them back from one. The digest setters refuse changes once
 * the owning handler reports that the signature has been calculated. FHandler is cast to
 * TElOfficeCustomSignatureHandler, so it must be such an object and must not be null.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XMLSecurity.TElXMLReference;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeBinarySignedEntry extends TObject {
  TElOfficeBinaryCustomSignatureHandler FHandler;
  String FPath;
  String FContentType;
  short FDigestMethod;
  byte[] FDigestValue;

  static
  {
	fpc_init_typed_consts_helper();
  }

  /**
   * Returns the field array itself, so changes made by the caller affect this entry.
   */
  public byte[] getDigestValue(){
	byte[] result = new byte[0];
	result = FDigestValue;

	return result;
  }
  
  /**
   * Throws EElOfficeSecurityError when the handler's getIsCalculated is true. It fails if FHandler
   * is null, as it is after the no-argument constructor.
   */
  public final void setDigestValue(byte[] value){
	if (! ((TElOfficeCustomSignatureHandler) FHandler).getIsCalculated())
	  FDigestValue = SBUtils.cloneArray(value);
	else
	  throw  new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");	  
  }
  
  public short getDigestMethod() {
  	short result = 0;
	result = FDigestMethod;

	return result;
  }

  public final void setDigestMethod(short Value) {
    if (!((TElOfficeCustomSignatureHandler) FHandler).getIsCalculated())
      FDigestMethod = Value;
    else
      throw new EElOfficeSecurityError(
          "Cannot modify signature properties (signature already calculated)");
  }

  public String getPath()
  {
	String result = "";
	result = FPath;
	return result;
  }
  
  public String getContentType(){
	String result = "";
	result = FContentType;
	return result;
  }

  TSBOfficeBinaryEntryValidationStatus FValidationStatus;
  public TSBOfficeBinaryEntryValidationStatus getValidationStatus(){
	TSBOfficeBinaryEntryValidationStatus result = TSBOfficeBinaryEntryValidationStatus.bevsUnknown;
	result = FValidationStatus;
	return result;
  }
  
  /**
   * Builds the reference URI as the XML-encoded path, then "?ContentType=", then the content type.
   * The digest method and digest value are copied into the reference as they are.
   */
  protected final TElXMLReference createReference()
	{
	  TElXMLReference result = null;
	  result = new TElXMLReference();
	  String[] __tempresult2 = new String[1];
	  system.fpc_initialize_array_unicodestring(__tempresult2, 0);
	  __tempresult2[0] = "";
	  system.fpc_unicodestr_concat_multi(__tempresult2, (new String[]{SBOfficeXMLCore.encodeXMLEntities(FPath), "?ContentType=", FContentType}));
	  result.setURI(__tempresult2[0]);
	  result.setDigestMethod(FDigestMethod);
	  result.setDigestValue(FDigestValue);
	  return result;
	}

  /**
   * Reverses createReference. The path is the URI with its query removed, then entity-decoded. The
   * content type is the ContentType query value. This method does not check the handler, so it
   * works even after the signature is calculated.
   */
  protected final void loadFromReference(TElXMLReference Ref)
  {
	FPath = SBOfficeXMLCore.decodeXMLEntities(SBOfficeXMLCore.removePartIRIQueryComponent(Ref.getURI()));
	FContentType = SBOfficeXMLCore.getValueFromQueryComponent(SBOfficeXMLCore.getPartURIQueryComponent(
		SBOfficeXMLCore.convertPartIRIToURI(Ref.getURI())), "ContentType");
	FDigestMethod = Ref.getDigestMethod();
	FDigestValue = Ref.getDigestValue();
  }

  /**
   * Defaults: digest method 1, an empty digest, empty path and content type, and an unknown
   * validation status.
   */
  public TElOfficeBinarySignedEntry(TElOfficeBinaryCustomSignatureHandler Handler)
  {
	super();
	FHandler = Handler;
	FDigestMethod = 1;
	FDigestValue = new byte[0];
	FPath = "";
	FContentType = "";
	FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsUnknown;
  }
  
  /**
   * Leaves every field null, including FHandler, so the digest setters cannot be used on an entry
   * built this way.
   */
  public TElOfficeBinarySignedEntry()
  {
  }
  
  /**
   * Each release passes a one-element array so that SBUtils can replace the reference, and the
   * result is written back into the field. The handler reference is cleared before the base
   * Destroy runs.
   */
  @Override
  public void Destroy(){
	byte[] __tempFDigestValue0[] = new byte[1][];
	system.fpc_initialize_array_dynarr(__tempFDigestValue0, 0);
	__tempFDigestValue0[0] = FDigestValue;
	SBUtils.releaseArray(__tempFDigestValue0);
	FDigestValue = __tempFDigestValue0[0];
	String[] __tempFPath1 = new String[1];
	system.fpc_initialize_array_unicodestring(__tempFPath1, 0);
	__tempFPath1[0] = FPath;
	SBUtils.releaseString(__tempFPath1);
	FPath = __tempFPath1[0];
	String[] __tempFContentType2 = new String[1];
	system.fpc_initialize_array_unicodestring(__tempFContentType2, 0);
	__tempFContentType2[0] = FContentType;
	SBUtils.releaseString(__tempFContentType2);
	FContentType = __tempFContentType2[0];
	FHandler = null;
	super.Destroy();
  }

  public static void fpc_init_typed_consts_helper()
  {
  }
  
}
