package ObnoRix.Office;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCPKIConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.XMLSecurity.SBXMLSec;

import org.freepascal.rtl.system;

public final class SBOfficeSecurity {

  public static final String MS_BASE_PROV = "Microsoft Base Cryptographic Provider v1.0";
  public static final String MS_STRONG_PROV = "Microsoft Strong Cryptographic Provider";
  public static final String MS_ENH_PROV = "Microsoft Enhanced Cryptographic Provider v1.0";
  public static final String MS_ENH_RSA_AES_PROV = "Microsoft Enhanced RSA and AES Cryptographic Provider";
  public static final String MS_ENH_RSA_AES_PROV_XP = "Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)";

  public static final short MS_ALGORITHM_AES128 /* 0x660E */ = 26126;
  public static final short MS_ALGORITHM_AES192 /* 0x660F */ = 26127;
  public static final short MS_ALGORITHM_AES256 /* 0x6610 */ = 26128;
  public static final short MS_ALGORITHM_RC4 /* 0x6801 */ = 26625;
  public static final short MS_ALGORITHM_DGST_MD5 /* 0x8003 */ = -32765;
  public static final short MS_ALGORITHM_DGST_SHA1 /* 0x8004 */ = -32764;

  public static final byte MS_PROVIDER_TYPE_1 = 1;
  public static final byte MS_PROVIDER_TYPE_AES = 24;

  // Agile Encryption
  static final short AGILE_ENCRYPTION_BLOCK_SIZE = 4096;

  // block keys, filled in the static initializer below
  static byte[] AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY = new byte[8];
  static byte[] AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY = new byte[8];
  static byte[] AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY = new byte[8];
  static byte[] AGILE_ENCRYPTED_HMAC_KEY_BLOCK_KEY = new byte[8];
  static byte[] AGILE_ENCRYPTED_HMAC_VALUE_BLOCK_KEY = new byte[8];

  static final short OPEN_OFFICE_BLOCK_SIZE = 16*1024;

  static final int DIGITAL_SIGNATURE_PART_MAX_SIZE = 0x10000; // bytes
  static final int DIGITAL_SIGNATURE_CERTIFICATE_PART_MAX_SIZE = 0x10000; // bytes

  static String[] EXCLUDE_CRYPTOAPI_SIG_STORAGE_ENTRIES = new String[] { "\u0005Bagaaqy23kudbhchAaq5u2chNd", "\u0006DataSpaces" };
  static String[] EXCLUDE_CRYPTOAPI_SIG_STREAM_ENTRIES = new String[] { "\tDRMContent", "_signatures" };
  static String[] EXCLUDE_XML_DSIG_STORAGE_ENTRIES = new String[] { "\u0005Bagaaqy23kudbhchAaq5u2chNd", "\u0006DataSpaces", "_xmlsignatures", "MsoDataStore" };
  static String[] EXCLUDE_XML_DSIG_STREAM_ENTRIES = new String[] { "\tDRMContent", "_signatures", "\u0005SummaryInformation", "\u0005DocumentSummaryInformation" };

  static boolean Initialized = false;

  static {
    system.fpc_tcon_byte_array_from_string("\ufea7\ud276\u3b4b\u9e79", AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY, 0, 8);
    system.fpc_tcon_byte_array_from_string("\ud7aa\u0f6d\u3061\u344e", AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY, 0, 8);
    system.fpc_tcon_byte_array_from_string("\u146e\u0be7\uabac\ud0d6", AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY, 0, 8);
    system.fpc_tcon_byte_array_from_string("\u5fb2\uad01\u0cb9\ue1f6", AGILE_ENCRYPTED_HMAC_KEY_BLOCK_KEY, 0, 8);
    system.fpc_tcon_byte_array_from_string("\ua067\u7f02\ub22c\u8433", AGILE_ENCRYPTED_HMAC_VALUE_BLOCK_KEY, 0, 8);
    initialize();
  }

  public static final void initialize(){

    if (!Initialized){
      Initialized = true;
      // Encryption
      SBOffice.registerSecurityHandler(TElOfficeOpenXMLStandardEncryptionHandler.class);
      SBOffice.registerSecurityHandler(TElOfficeOpenXMLAgileEncryptionHandler.class);
      SBOffice.registerSecurityHandler(TElOpenOfficeEncryptionHandler.class);
      SBOffice.registerSecurityHandler(TElOfficeBinaryRC4EncryptionHandler.class);
      SBOffice.registerSecurityHandler(TElOfficeBinaryRC4CryptoAPIEncryptionHandler.class);

      // Signatures
      SBOffice.registerSecurityHandler(TElOfficeBinaryCryptoAPISignatureHandler.class);
      SBOffice.registerSecurityHandler(TElOfficeBinaryXMLSignatureHandler.class);
      SBOffice.registerSecurityHandler(TElOfficeOpenXMLSignatureHandler.class);
      SBOffice.registerSecurityHandler(TElOfficeOpenXPSSignatureHandler.class);
      SBOffice.registerSecurityHandler(TElOpenOfficeSignatureHandler.class);

      // OPC/OOXML Core
      SBOfficeXMLCore.initialize();
    }
  }

  static final String agileEncryptionCipherAlgorithmToString(int Algorithm) {
    String result = "";

    if ((Algorithm) < SBConstants.SB_ALGORITHM_CNT_RC4) {
      throw new EElOfficeSecurityError("Unsupported algorithm (%d)", new Object[]{ Algorithm });
    }

    switch (Algorithm) {
      case SBConstants.SB_ALGORITHM_CNT_RC4 : {
        result = "RC4";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_DES : {
        result = "DES";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_3DES : {
        result = "3DES";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_RC2 : {
        result = "RC2";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_AES128 :
      case SBConstants.SB_ALGORITHM_CNT_AES192 :
      case SBConstants.SB_ALGORITHM_CNT_AES256 : {
        result = "AES";
        break;
      }


      default: {
        throw new EElOfficeSecurityError("Unsupported algorithm (%d)", new Object[]{ Algorithm });
      }

    }

    return result;
  }

  static final int agileEncryptionStringToCipherAlgorithm(java.lang.String Algorithm) {
    int result = 0;

    if (("AES").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_CNT_AES128;
    }
    else if (("RC2").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_CNT_RC2;
    }
    else if (("RC4").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_CNT_RC4;
    }
    else if (("DES").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_CNT_DES;
    }
    else if (("3DES").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_CNT_3DES;
    }
    else {
      throw new EElOfficeSecurityError("Unsupported algorithm (%s)", new Object[]{ Algorithm });
    }
    return result;
  }

  static final String agileEncryptionCipherChainingToString(TSBSymmetricCryptoMode Mode) {
    String result = "";

    switch (Mode) //enumeration
          {
      case cmCBC :
      {
        result = "ChainingModeCBC";
        break;
      }

      case cmCFB8 :
      {
        result = "ChainingModeCFB";
        break;
      }

      default:
      {
        throw new EElOfficeSecurityError("Invalid cipher mode");
      }
    }

    return result;
  }

  static final TSBSymmetricCryptoMode agileEncryptionStringToCipherChaining(java.lang.String Mode) {
    TSBSymmetricCryptoMode result = TSBSymmetricCryptoMode.cmDefault;

    if (("ChainingModeCFB").equals(Mode)) {
      result = TSBSymmetricCryptoMode.cmCFB8;
    }
    else if (("ChainingModeCBC").equals(Mode)) {
      result = TSBSymmetricCryptoMode.cmCBC;
    }
    else {
      throw new EElOfficeSecurityError("Invalid cipher mode");
    }
    return result;
  }

  static final String agileEncryptionHashAlgorithmToString(int Algorithm) {
    String result = "";

    if ((Algorithm) < SBConstants.SB_ALGORITHM_DGST_SHA1) {
      throw new EElOfficeSecurityError("Unsupported hash algorithm (%d)", new Object[]{ Algorithm });
    }

    switch (Algorithm) {
      case SBConstants.SB_ALGORITHM_DGST_SHA1 : {
        result = "SHA1";
        break;
      }

      case SBConstants.SB_ALGORITHM_DGST_MD5 : {
        result = "MD5";
        break;
      }

      case SBConstants.SB_ALGORITHM_DGST_SHA256 : {
        result = "SHA256";
        break;
      }

      case SBConstants.SB_ALGORITHM_DGST_SHA384 : {
        result = "SHA384";
        break;
      }

      case SBConstants.SB_ALGORITHM_DGST_SHA512 : {
        result = "SHA512";
        break;
      }

      case SBConstants.SB_ALGORITHM_DGST_MD4 : {
        result = "MD4";
        break;
      }

      case SBConstants.SB_ALGORITHM_DGST_RIPEMD160 : {
        result = "RIPEMD160";
        break;
      }


      default: {
        throw new EElOfficeSecurityError("Unsupported hash algorithm (%d)", new Object[]{ Algorithm });
      }

    }

    return result;
  }

  static final int agileEncryptionStringToHashAlgorithm(java.lang.String Algorithm) {
    int result = 0;

    if (("SHA1").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_DGST_SHA1;
    }
    else if (("SHA256").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_DGST_SHA256;
    }
    else if (("SHA384").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_DGST_SHA384;
    }
    else if (("SHA512").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_DGST_SHA512;
    }
    else if (("MD5").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_DGST_MD5;
    }
    else if (("MD4").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_DGST_MD4;
    }
    else if (("RIPEMD160").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_DGST_RIPEMD160;
    }
    else {
      throw new EElOfficeSecurityError("Unsupported hash algorithm (%s)", new Object[]{ Algorithm });
    }
    return result;
  }

  static final String openOfficeEncryptionAlgorithmToString(int Algorithm) {
    String result = "";

    if ((Algorithm) < SBConstants.SB_ALGORITHM_CNT_RC4) {
      throw new EElOfficeSecurityError("Unsupported algorithm (%d)", new Object[]{ Algorithm });
    }

    switch (Algorithm) {
      case SBConstants.SB_ALGORITHM_CNT_RC4 : {
        result = "http://www.w3.org/2001/04/xmldsig-more#arcfour";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_DES : {
        result = "http://www.w3.org/2001/04/xmlenc#des-cbc";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_3DES : {
        result = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_AES128 : {
        result = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_AES192 : {
        result = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_AES256 : {
        result = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
        break;
      }

      case SBConstants.SB_ALGORITHM_CNT_BLOWFISH : {
        result = "Blowfish CFB";
        break;
      }

      case 28697  /* $70 19 */ : {
        result = "http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc";
        break;
      }

      case 28698  /* $70 1A */ : {
        result = "http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc";
        break;
      }

      case 28699  /* $70 1B */ : {
        result = "http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc";
        break;
      }

      default: {
        throw new EElOfficeSecurityError("Unsupported algorithm (%d)", new Object[]{ Algorithm });
      }

    }

    return result;
  }

  static final int openOfficeEncryptionStringToAlgorithm(java.lang.String Algorithm) {
    int result = 0;

    if ((("Blowfish CFB").equals(Algorithm)) || (("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#blowfish").equals(Algorithm))) {
      result = SBConstants.SB_ALGORITHM_CNT_BLOWFISH;
    }
    else {
      // The CBC ciphers come back from the names that openOfficeEncryptionAlgorithmToString gives them.
      for (int a : new int[]{ SBConstants.SB_ALGORITHM_CNT_DES, SBConstants.SB_ALGORITHM_CNT_3DES, SBConstants.SB_ALGORITHM_CNT_AES128, SBConstants.SB_ALGORITHM_CNT_AES192, SBConstants.SB_ALGORITHM_CNT_AES256, 28697, 28698, 28699 })
        if (openOfficeEncryptionAlgorithmToString(a).equals(Algorithm))
          result = a;
      if (result == 0)
        throw new EElOfficeSecurityError("Unsupported algorithm (%s)", new Object[]{ Algorithm });
    }
    return result;
  }

  static final int openOfficeChecksumStringToAlgorithm(java.lang.String Algorithm) {
    int result = 0;

    if ((("SHA1/1K").equals(Algorithm)) || (("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0#sha1").equals(Algorithm))) {
      result = SBConstants.SB_ALGORITHM_DGST_SHA1;
    }
    else
    {
      result = SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(Algorithm));
    }
    return result;
  }

  static final int openOfficeDigestStringToAlgorithm(java.lang.String Algorithm) {
    int result = 0;

    if (("SHA1").equals(Algorithm)) {
      result = SBConstants.SB_ALGORITHM_DGST_SHA1;
    }
    else
    {
      result = SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(Algorithm));
    }
    return result;
  }

  static final void updateDigestForWorkbookStream(TElStream Stream, TElHashFunction HashFunc) {
    int RecSize = 0;
    long Pos = 0;
    long Len = 0;
    long OrigPos = 0;
    TElOfficeWorkbookRecordInfo RecInfo = null;

    OrigPos = Stream.getPosition();
    RecInfo = new TElOfficeWorkbookRecordInfo();
    try {
      RecInfo.loadFromStream(Stream);

      if ((RecInfo.getRecordType() & 0xFFFF) == 2057 /* ex. $809 */ ) {
        // workbook stream starts with BIFF5 BOF record.
        Stream.setPosition(Stream.getPosition() + ((RecInfo.getRecordSize() & 0xFFFF)));
        while (!((Stream.getPosition() + 4) > (Stream.getLength())) && ((RecInfo.getRecordType() & 0xFFFF) != 10 /* ex. $A */ )) {
          // reading header only
          RecInfo.loadFromStream(Stream);
          Pos = Stream.getPosition();
          if ((RecInfo.getRecordType() & 0xFFFF) == 92 /* ex. $5C */ ) {
            RecSize = ((RecInfo.getRecordSize() & 0xFFFF));
            // digest all data incl. 5C record header
            break;
          }
          Stream.setPosition(Stream.getPosition() + ((RecInfo.getRecordSize() & 0xFFFF)));
        }
      }
    }
    finally {
      Object[] RecInfoRef = new Object[]{ RecInfo };
      SBUtils.freeAndNil(RecInfoRef);
      RecInfo = (TElOfficeWorkbookRecordInfo) RecInfoRef[0];
    }
    Stream.setPosition(OrigPos);

    if (RecSize != 0){
      HashFunc.updateStream(Stream, Pos - Stream.getPosition());
      Stream.setPosition(Stream.getPosition() + RecSize);
      Pos = Stream.getPosition();
      Len = Stream.getLength() - Pos;
      HashFunc.updateStream(Stream, Len);
    }
    else
      HashFunc.updateStream(Stream, 0);
  }

  static final byte[] calculateDigestForWorkbookStream(TElStream Stream, short DigestMethod, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
    byte[] result = new byte[0];
    TElHashFunction HashFunc;
    result = new byte[0];
    HashFunc = new TElHashFunction((SBXMLSec.digestMethodToHashAlgorithm(DigestMethod)), (TElCPParameters) null, Manager, Prov);
    try {
      updateDigestForWorkbookStream(Stream, HashFunc);
      result = HashFunc.finish();
    }
    finally {
      Object[] HashFuncRef = new Object[]{ HashFunc };
      SBUtils.freeAndNil(HashFuncRef);
      HashFunc = (TElHashFunction) HashFuncRef[0];
    }
    return result;
  }

  static final byte[] calculateDigestForPowerPointCurrentUserStream(TElStream Stream, short DigestMethod, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
    byte[] result = new byte[0];
    TElHashFunction HashFunc;
    result = new byte[0];
    HashFunc = new TElHashFunction((SBXMLSec.digestMethodToHashAlgorithm(DigestMethod)), (TElCPParameters) null, Manager, Prov);
    try {
      result = HashFunc.finish();
    }
    finally {
      Object[] HashFuncRef = new Object[]{ HashFunc };
      SBUtils.freeAndNil(HashFuncRef);
      HashFunc = (TElHashFunction) HashFuncRef[0];
    }
    return result;
  }

  static final String getPrintableName(java.lang.String Name) {
    String result = "";
    int I = 0;

    result = "";
    for (I = 1; I <= (((Name) == null) ? 0 : (Name).length()); I++)
    {
      if ((Name).charAt(I - 1) >= 32)
        result = result + system.fpc_uchar_to_unicodestr((Name).charAt(I - 1));
    }
    return result;
  }

  static final TElX509Certificate extractCertificateFromAsyncState(TElDCAsyncState State) {
    TElX509Certificate result = null;
    TElDCOperationResponseMessage Msg = null;
    byte[] Buf = new byte[0];
    int LoadResult = 0;

    result = null;
    if (State == null)
    {
      return result;
    }
    Msg = (TElDCOperationResponseMessage) State.findMessageByType(TElDCOperationResponseMessage.class);
    if (Msg == null)
    {
      return result;
    }
    try {
      Buf = Msg.getKeysRDN().getFirstValueByOID(TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE));
      if ((Buf != null ? Buf.length : 0) == 0)
      {
        return result;
      }
      result = new TElX509Certificate(null);
      try {
        LoadResult = result.loadFromBufferAuto(Buf, 0, (Buf != null ? Buf.length : 0), "");
        if (LoadResult != 0)
        {
          throw new EElOfficeSecurityError("Failed to load certificate from async state: " + SBStrUtils.intToStr(LoadResult));
        }
      }
      catch(Throwable exception) {
        Object[] ResultRef = new Object[]{ result };
        SBUtils.freeAndNil(ResultRef);
        result = (TElX509Certificate) ResultRef[0];
        throw exception;
      }
    }
    finally {
      byte[][] BufRef = new byte[][]{ Buf };
      SBUtils.releaseArray(BufRef);
      Buf = BufRef[0];
    }
    return result;
  }

  private static final void SBOFFICESECURITY_$$_finalize() {
    // Signatures
    SBOffice.unregisterSecurityHandler(TElOpenOfficeSignatureHandler.class);
    SBOffice.unregisterSecurityHandler(TElOfficeOpenXPSSignatureHandler.class);
    SBOffice.unregisterSecurityHandler(TElOfficeOpenXMLSignatureHandler.class);
    SBOffice.unregisterSecurityHandler(TElOfficeBinaryXMLSignatureHandler.class);
    SBOffice.unregisterSecurityHandler(TElOfficeBinaryCryptoAPISignatureHandler.class);

    // Encryption
    SBOffice.unregisterSecurityHandler(TElOfficeBinaryRC4CryptoAPIEncryptionHandler.class);
    SBOffice.unregisterSecurityHandler(TElOfficeBinaryRC4EncryptionHandler.class);
    SBOffice.unregisterSecurityHandler(TElOpenOfficeEncryptionHandler.class);
    SBOffice.unregisterSecurityHandler(TElOfficeOpenXMLAgileEncryptionHandler.class);
    SBOffice.unregisterSecurityHandler(TElOfficeOpenXMLStandardEncryptionHandler.class);
  } /*SBOFFICESECURITY_$$_finalize*/

}
