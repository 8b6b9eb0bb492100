/*
 * Implements password-based AES encryption for an Office Open XML package, with SHA-1 for hashing.
 * From the password and a 16-byte salt it derives an AES key by iterated SHA-1, and it keeps an
 * encrypted random verifier plus its encrypted hash so a later password can be checked. The
 * package stream is encrypted or decrypted in ECB mode behind an 8-byte size prefix. The salt,
 * verifier, verifier hash and cached key are shared between encryptStream/saveToStream, which
 * create them on first use, and loadFromStream/isPasswordValid/decryptStream, which read them. An
 * empty salt marks the handler as not yet holding encryption data; while it is empty,
 * setEncryptionAlgorithm is still allowed.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLStandardEncryptionHandler extends TElOfficeOpenXMLCustomEncryptionHandler {
  /**
   * Selected AES variant. loadFromStream sets it from the stored AlgID, and it picks both the key
   * length in generateEncryptionKey and the AES variant built for each cipher operation.
   */
  int FEncryptionAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES256;
  byte[] FSalt = SBUtils.emptyArray();
  byte[] FEncryptedVerifier = SBUtils.emptyArray();
  byte[] FEncryptedVerifierHash = SBUtils.emptyArray();
  /**
   * Byte length of the plain verifier hash. generateEncryptionInfo sets it to the SHA-1 digest
   * length before any padding, and isPasswordValid compares a fresh digest's length against it.
   */
  int FVerifierHashSize = 0;
  /**
   * Cached derived key. An empty array means it must be derived again, so setPassword,
   * setEncryptionAlgorithm and reset empty it to force a new derivation.
   */
  byte[] FEncryptionKey = SBUtils.emptyArray();
  String FPassword = "";
  /**
   * Result of the last verifier check; it is only meaningful while FPasswordChecked is true.
   */
  boolean FPasswordValid = false;
  /**
   * Set once isPasswordValid has run for the current password, so later calls return
   * FPasswordValid without deriving the key again; setPassword and reset clear it.
   */
  boolean FPasswordChecked = false;
  
  static {
    // Runs the typed-constant initializer once, when the class loads; that method has an empty
    // body.
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Procedure-variable wrapper used by create(Class). It binds to a named method on a given class
   * and exposes it as a call with no arguments that returns a handler instance.
   */
  private static final class __fpc_virtualclassmethod_pv_t33 extends FpcBaseProcVarType {
    public __fpc_virtualclassmethod_pv_t33(Object inst, String methodName, Class[]argTypes) {
      super(inst,methodName,argTypes);
    }
    public __fpc_virtualclassmethod_pv_t33(TMethod meth) {
      super(meth);
    }
    public __fpc_virtualclassmethod_pv_t33() {
    }
    /**
     * Calls the bound function with an empty argument array and casts what it returns to this
     * handler type.
     */
    public final TElOfficeOpenXMLStandardEncryptionHandler invoke() {
      TElOfficeOpenXMLStandardEncryptionHandler res = null;
      Object[]args = new Object[0];
      Object[]tmpReturn = args;
      res = (TElOfficeOpenXMLStandardEncryptionHandler)invokeObjectFunc(args);
      return res;
    }
  }
  
  /**
   * Builds fresh encryption data: a random 16-byte salt and a random 16-byte verifier, the
   * verifier's SHA-1 hash, and both values encrypted with the password key. The salt must be
   * filled before generateEncryptionKey is called, because the key is derived from it; the caller
   * must already have set a password and must not hold a cached key derived from an older salt.
   */
  final void generateEncryptionInfo() {
    byte[] Verifier = new byte[0];
    byte[] VerifierHash = new byte[0];
    TElAESSymmetricCrypto Crypto = null;
    TElSymmetricKeyMaterial KeyMaterial = null;
    TElHashFunction HashFunc = null;
    int OutSize = 0;
    try
    {
      // Sizing FSalt to 16 bytes here also makes its length non-zero, which the rest of the class
      // reads as "encryption data exists".
      FSalt = (byte[])system.fpc_setlength_dynarr_generic(
          FSalt, new byte[16], false, true);
      Verifier = (byte[])system.fpc_setlength_dynarr_generic(
          Verifier, new byte[16], false, true);
      // Both buffers are filled with random bytes from the library generator.
      SBRandom.sbRndGenerate(FSalt, (FSalt == null) ? 0 : FSalt.length);
      SBRandom.sbRndGenerate(Verifier, (Verifier == null) ? 0 : Verifier.length);
      // The hash object is freed in the finally block even if update or finish throws.
      HashFunc = new TElHashFunction(
          SBConstants.SB_ALGORITHM_DGST_SHA1, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
      try
      {
        HashFunc.update(Verifier, 0, (Verifier == null) ? 0 : Verifier.length);
        VerifierHash = HashFunc.finish();
      }
      finally
      {
        Object[]ObjectPointerHelperTempVar = new Object[1];
        ObjectPointerHelperTempVar[0] = HashFunc;
        SBUtils.freeAndNil(ObjectPointerHelperTempVar);
        HashFunc = (TElHashFunction)ObjectPointerHelperTempVar[0];
      }
      // SHA-1 gives 20 bytes, so FVerifierHashSize becomes 20 even though the stored encrypted
      // hash is later padded to a block multiple.
      FVerifierHashSize = (VerifierHash == null) ? 0 : VerifierHash.length;
      KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
      // ECB with no padding, so each input is encrypted block by block; the 16-byte verifier is
      // exactly one AES block.
      Crypto = new TElAESSymmetricCrypto(
          FEncryptionAlgorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
      try
      {
        // generateEncryptionKey reads the FSalt generated just above.
        KeyMaterial.setKey(generateEncryptionKey());
        Crypto.setKeyMaterial(KeyMaterial);
        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        Crypto.initializeEncryption();
        // The output buffer matches the input length because no padding is added; 16 verifier
        // bytes produce 16 encrypted bytes.
        FEncryptedVerifier = (byte[])system.fpc_setlength_dynarr_generic(
            FEncryptedVerifier, new byte[(Verifier == null) ? 0 : Verifier.length], false, true);
        OutSize = (FEncryptedVerifier == null) ? 0 : FEncryptedVerifier.length;
        int EncryptUpdateOutSize=(Verifier == null) ? 0 : Verifier.length;
        byte[][]ObjectPointerHelperTempVar1 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar1, 0);
        byte[][]aarr = ObjectPointerHelperTempVar1;
        aarr[0] = FEncryptedVerifier;
        // The output array is passed through a one-slot holder so that encryptUpdate can replace
        // it; the possibly new array is copied back into FEncryptedVerifier afterwards.
        OutSize = Crypto.encryptUpdate(Verifier, 0, EncryptUpdateOutSize, 
          aarr, 0, OutSize);
        FEncryptedVerifier = aarr[0];
        // pad the verifier hash up to a whole number of cipher blocks
        int bs = Crypto.getBlockSize();
        // Rounds the length up to a multiple of the block size: a 20-byte hash with a block size
        // of 16 gives 16 * (1 + 19 / 16) = 32 bytes, the added tail being zero bytes. This matches
        // the 32 that loadFromStream expects.
        VerifierHash = (byte[])system.fpc_setlength_dynarr_generic(
            VerifierHash, new byte[(bs) * (1 + ((((VerifierHash == null) ? 0 : VerifierHash.length) - 1) / Crypto.getBlockSize()))], false, true);
        FEncryptedVerifierHash = (byte[])system.fpc_setlength_dynarr_generic(
            FEncryptedVerifierHash, new byte[(VerifierHash == null) ? 0 : VerifierHash.length], false, true);
        OutSize = (FEncryptedVerifierHash == null) ? 0 : FEncryptedVerifierHash.length;
        int EncryptUpdateOutSize1=(VerifierHash == null) ? 0 : VerifierHash.length;
        byte[][]ObjectPointerHelperTempVar2 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar2, 0);
        byte[][]aarr1 = ObjectPointerHelperTempVar2;
        aarr1[0] = FEncryptedVerifierHash;
        // Encrypts the padded hash with the same cipher state. In ECB each block is encrypted
        // independently, so isPasswordValid can decrypt the two values with separate update calls.
        OutSize = Crypto.encryptUpdate(VerifierHash, 0, EncryptUpdateOutSize1, 
          aarr1, 0, OutSize);
        FEncryptedVerifierHash = aarr1[0];
      }
      finally
      {
        // Frees the cipher and the key material whether encryption succeeded or threw.
        Object[]ObjectPointerHelperTempVar3 = new Object[1];
        ObjectPointerHelperTempVar3[0] = Crypto;
        SBUtils.freeAndNil(ObjectPointerHelperTempVar3);
        Crypto = (TElAESSymmetricCrypto)ObjectPointerHelperTempVar3[0];
        Object[]ObjectPointerHelperTempVar4 = new Object[1];
        ObjectPointerHelperTempVar4[0] = KeyMaterial;
        SBUtils.freeAndNil(ObjectPointerHelperTempVar4);
        KeyMaterial = (TElSymmetricKeyMaterial)ObjectPointerHelperTempVar4[0];
      }
    }
    finally
    {
      // Releases the plain verifier and its hash; only their encrypted forms are kept in fields.
      byte[][]ObjectPointerHelperTempVar5 = new byte[1][];
      system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar5, 0);
      byte[][]aarr2 = ObjectPointerHelperTempVar5;
      aarr2[0] = Verifier;
      SBUtils.releaseArray(aarr2);
      Verifier = aarr2[0];
      byte[][]ObjectPointerHelperTempVar6 = new byte[1][];
      system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar6, 0);
      byte[][]aarr3 = ObjectPointerHelperTempVar6;
      aarr3[0] = VerifierHash;
      SBUtils.releaseArray(aarr3);
      VerifierHash = aarr3[0];
    }
  }
  
  /**
   * Returns the AES key for the current password, salt and algorithm, and caches it in
   * FEncryptionKey. While the cache is non-empty it is returned as is, with no check against later
   * changes to FSalt.
   */
  final byte[] generateEncryptionKey() {
    byte[] result = new byte[0];
    byte[] Digest = new byte[0];
    byte[] X1 = new byte[0];
    byte[] X2 = new byte[0];
    byte[] Buf = new byte[0];
    int Iterator = 0;
    int j = 0;
    // A null or empty cache both have length 0 and cause a new derivation.
    if (((FEncryptionKey == null) ? 0 : FEncryptionKey.length) <= 0)
    {
      TElHashFunction HashFunc = new TElHashFunction(
          SBConstants.SB_ALGORITHM_DGST_SHA1, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
      try
      {
        HashFunc.update(FSalt, 0, (FSalt == null) ? 0 : FSalt.length);
        // The password is hashed as UTF-16LE bytes and follows the salt, so the first digest is
        // SHA-1(salt || password).
        Buf = SBUtils.getBytesUTF16LEStr(FPassword);
        HashFunc.update(Buf, 0, (Buf == null) ? 0 : Buf.length);
        // Buf is reused as a 4-byte buffer for the 32-bit counter written in each round.
        Buf = (byte[])system.fpc_setlength_dynarr_generic(
            Buf, new byte[4], false, true);
        // Buf is resized before finish because the salt and password bytes have already been fed
        // to the hash.
        Digest = HashFunc.finish();
        // iterated hashing: H(iterator || previous digest)
        Iterator = 0;
        // The counter starts at -1 and is incremented before each round, so the rounds use the
        // values 0 through 49999, which makes 50000 hashes in all.
        int _loop_1_to = 49999;
        Iterator--;
        while (Iterator<_loop_1_to) {
          Iterator++;
          HashFunc.reset();
          byte[][]ObjectPointerHelperTempVar7 = new byte[1][];
          system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar7, 0);
          byte[][]aarr4 = ObjectPointerHelperTempVar7;
          aarr4[0] = Buf;
          // The counter is written at offset 0 of the 4-byte buffer, which is hashed before the
          // previous digest.
          SBOfficeBinaryCore.uInt32ToBuffer(aarr4, 0, Iterator);
          Buf = aarr4[0];
          HashFunc.update(Buf, 0, (Buf == null) ? 0 : Buf.length);
          HashFunc.update(Digest);
          Digest = HashFunc.finish();
        }
        // One final hash puts the counter value 0 after the digest, the reverse of the loop's
        // order: SHA-1(digest || 0).
        HashFunc.reset();
        Iterator = 0;
        HashFunc.update(Digest, 0, (Digest == null) ? 0 : Digest.length);
        byte[][]ObjectPointerHelperTempVar8 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar8, 0);
        byte[][]aarr5 = ObjectPointerHelperTempVar8;
        aarr5[0] = Buf;
        SBOfficeBinaryCore.uInt32ToBuffer(aarr5, 0, Iterator);
        Buf = aarr5[0];
        HashFunc.update(Buf, 0, (Buf == null) ? 0 : Buf.length);
        Digest = HashFunc.finish();
        // derive key material from the digest XORed with 0x36 and 0x5C pads
        Buf = (byte[])system.fpc_setlength_dynarr_generic(
            Buf, new byte[64], false, true);
        // The 64-byte block is first filled entirely with 0x36, so the bytes past the 20-byte
        // digest stay 0x36 and only the first 20 take digest XOR 0x36.
        system.fillchar(Buf, 64, (byte)54);
        int _loop_2_to = ((Digest == null) ? 0 : Digest.length) - 1;
        for (j = 0; j<=_loop_2_to; j++) {
          // The mask keeps the XOR within one unsigned byte before the cast.
          Buf[j] = ((byte)(((Digest[j] & 0xFF) ^ 0x36) & 0xFF));
        }
        HashFunc.reset();
        HashFunc.update(Buf, 0, (Buf == null) ? 0 : Buf.length);
        X1 = HashFunc.finish();
        // Refilling with 0x5C overwrites every byte of the 0x36 block, so X2 does not depend on
        // the first pass.
        system.fillchar(Buf, 64, (byte)92);
        int _loop_3_to = ((Digest == null) ? 0 : Digest.length) - 1;
        for (j = 0; j<=_loop_3_to; j++) {
          Buf[j] = ((byte)(((Digest[j] & 0xFF) ^ 0x5C) & 0xFF));
        }
        HashFunc.reset();
        HashFunc.update(Buf, 0, (Buf == null) ? 0 : Buf.length);
        // X1 and X2 are each a 20-byte SHA-1 digest.
        X2 = HashFunc.finish();
        // X1 and X2 are joined and then cut to the key length: 16 bytes for AES-128, 24 for AES-192,
        // and 32 for any other value.
        result = SBUtils.sbConcatArrays(X1, X2);
        // Joined, X1 and X2 give 40 bytes, so each cut keeps a prefix: AES-128 takes the first 16
        // bytes of X1, AES-192 takes X1 plus 4 bytes of X2, and the 32-byte case takes X1 plus 12
        // bytes of X2.
        if (FEncryptionAlgorithm == SBConstants.SB_ALGORITHM_CNT_AES128)
        {
          result = (byte[])system.fpc_setlength_dynarr_generic(
              result, new byte[16], false, true);
        }
        else if (FEncryptionAlgorithm == SBConstants.SB_ALGORITHM_CNT_AES192)
        {
          result = (byte[])system.fpc_setlength_dynarr_generic(
              result, new byte[24], false, true);
        }
        else
        {
          result = (byte[])system.fpc_setlength_dynarr_generic(
              result, new byte[32], false, true);
        }
        // The cached key stays in place until setPassword, setEncryptionAlgorithm or reset empties
        // it.
        FEncryptionKey = result;
      }
      finally
      {
        // Frees the hash object and releases every intermediate buffer, whether derivation
        // finished or threw.
        Object[]ObjectPointerHelperTempVar9 = new Object[1];
        ObjectPointerHelperTempVar9[0] = HashFunc;
        SBUtils.freeAndNil(ObjectPointerHelperTempVar9);
        HashFunc = (TElHashFunction)ObjectPointerHelperTempVar9[0];
        byte[][]ObjectPointerHelperTempVar10 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar10, 0);
        byte[][]aarr6 = ObjectPointerHelperTempVar10;
        aarr6[0] = Buf;
        SBUtils.releaseArray(aarr6);
        Buf = aarr6[0];
        byte[][]ObjectPointerHelperTempVar11 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar11, 0);
        byte[][]aarr7 = ObjectPointerHelperTempVar11;
        aarr7[0] = Digest;
        SBUtils.releaseArray(aarr7);
        Digest = aarr7[0];
        byte[][]ObjectPointerHelperTempVar12 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar12, 0);
        byte[][]aarr8 = ObjectPointerHelperTempVar12;
        aarr8[0] = X1;
        SBUtils.releaseArray(aarr8);
        X1 = aarr8[0];
        byte[][]ObjectPointerHelperTempVar13 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar13, 0);
        byte[][]aarr9 = ObjectPointerHelperTempVar13;
        aarr9[0] = X2;
        SBUtils.releaseArray(aarr9);
        X2 = aarr9[0];
      }
    }
    else
    {
      // The cached array itself is returned, not a copy of it.
      result = FEncryptionKey;
    }
    return result;
  }
  
  /**
   * Chooses AES-128, AES-192 or AES-256 before encryption data exists; any other value throws.
   */
  public final void setEncryptionAlgorithm(int Value) {
    // A non-empty salt means encryption data was generated or loaded for the current algorithm, so
    // a change is refused.
    if (((FSalt == null) ? 0 : FSalt.length) == 0)
    {
      switch (Value) {
        case SBConstants.SB_ALGORITHM_CNT_AES128 : 
      
        case SBConstants.SB_ALGORITHM_CNT_AES192 : 
      
        case SBConstants.SB_ALGORITHM_CNT_AES256 : 
          FEncryptionAlgorithm = Value;
          // Empties the cached key, because its length and content depend on the algorithm.
          FEncryptionKey = new byte[0];
          break;
        default : 
          Object[]args = new Object[1];
          args[0] = Value;
          // The value is passed as the format argument of the error message.
          throw new EElOfficeSecurityError(("Unsupported algorithm (%d)"), args);
      }
    }
    else
    {
      throw new EElOfficeSecurityError("Cannot modify encryption handler properties (document already encrypted)");
    }
  }
  
  /**
   * Stores a password of 1 to 255 characters and invalidates everything derived from the previous
   * one.
   */
  public final void setPassword(String Value) {
    // A null password counts as length 0 and so is reported as too short.
    int LValue=(Value == null) ? 0 : Value.length();
    if (LValue > 0)
    {
      int LValue1=(Value == null) ? 0 : Value.length();
      // 255 characters are accepted and 256 are rejected.
      if (LValue1 <= 255)
      {
        FPassword = Value;
        // Clearing the check flag and emptying the key cache makes the next isPasswordValid or
        // cipher call derive the key from the new password.
        FPasswordChecked = false;
        FEncryptionKey = new byte[0];
      }
      else
      {
        throw new EElOfficeSecurityError("Password is too long");
      }
    }
    else
    {
      throw new EElOfficeSecurityError("Password is too short");
    }
  }
  
  /**
   * Returns true only when the format ordinal is 2, the major version is 3 or 4, and the minor
   * version is 2; each version field is masked to 16 bits first. For example, 4.2 passes and 4.3
   * fails.
   */
  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
    boolean result = false;
    // Any other format ordinal falls through to false.
    if (DocumentFormat.fpcOrdinal() == 2)
    {
      if ((((Version.Major & 0xFFFF) == 3) || ((Version.Major & 0xFFFF) == 4)) && ((Version.Minor & 0xFFFF) == 2))
      {
        result = true;
        return result;
      }
    }
    result = false;
    return result;
  }
  /**
   * Static entry point that passes cls to the parent class's static method and returns its answer
   * unchanged.
   */
  protected static boolean isEncryptionVersionSupported(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
    boolean result=false;
    result=TElOfficeOpenXMLCustomEncryptionHandler.isEncryptionVersionSupported(cls, Version, DocumentFormat);
    return result;
  }
  
  
  /**
   * Reads encryption info from the stream, checks that every field matches a layout this handler
   * can process, and only then copies the salt, verifier data and hash size into fields. Each
   * check throws before any field is changed, so a rejected stream leaves the previous values in
   * place.
   */
  @Override
  protected void loadFromStream(TElStream Stream) {
    TElOfficeEncryptionInfoV2 EncInfo = null;
    EncInfo = new TElOfficeEncryptionInfoV2();
    try
    {
      // The parser is told to expect a 32-byte encrypted verifier hash, the padded length that
      // generateEncryptionInfo writes.
      EncInfo.getEncryptionVerifier().setExpectedEncryptedVerifierHashSize(32);
      EncInfo.loadFromStream(Stream);
      // Among bits 4, 8 and 32, bits 4 and 32 must be set and bit 8 clear. For example, 36 passes,
      // while 44 (bit 8 set) and 32 (bit 4 clear) fail. The same rule is applied to the header's
      // own flags below.
      if ((EncInfo.getEncryptionHeaderFlags() & (32 | 8 | 4)) != (32 | 4))
      {
        throw new EElOfficeSecurityError("Invalid EncryptionHeader flags");
      }
      if ((EncInfo.getEncryptionHeader().getFlags() & (32 | 8 | 4)) != (32 | 4))
      {
        throw new EElOfficeSecurityError("Invalid EncryptionHeader flags");
      }
      // AlgID 26126, 26127 and 26128 map to AES-128, AES-192 and AES-256. saveToStream computes the
      // reverse as 26126 plus the offset from AES-128.
      if (EncInfo.getEncryptionHeader().getAlgID() == 26126)
      {
        FEncryptionAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES128;
      }
      else if (EncInfo.getEncryptionHeader().getAlgID() == 26127)
      {
        FEncryptionAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES192;
      }
      else if (EncInfo.getEncryptionHeader().getAlgID() == 26128)
      {
        FEncryptionAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES256;
      }
      else
      {
        throw new EElOfficeSecurityError("Invalid encryption algorithm");
      }
      // Only hash AlgID 32772 is accepted; saveToStream writes that same value.
      if (EncInfo.getEncryptionHeader().getAlgIDHash() != 32772)
      {
        throw new EElOfficeSecurityError("Invalid hash algorithm");
      }
      // The key size must match the algorithm: 128 bits for AES-128, 192 for AES-192 and 256 for
      // AES-256.
      if (((FEncryptionAlgorithm == SBConstants.SB_ALGORITHM_CNT_AES128) && (EncInfo.getEncryptionHeader().getKeySize() != 128))
         || ((FEncryptionAlgorithm == SBConstants.SB_ALGORITHM_CNT_AES192) && (EncInfo.getEncryptionHeader().getKeySize() != 192))
         || ((FEncryptionAlgorithm == SBConstants.SB_ALGORITHM_CNT_AES256) && (EncInfo.getEncryptionHeader().getKeySize() != 256)))
      {
        throw new EElOfficeSecurityError("Invalid encryption algorithm key size");
      }
      // The salt must be exactly 16 bytes, the length generateEncryptionInfo creates and the key
      // derivation hashes.
      if (((EncInfo.getEncryptionVerifier().getSalt() == null) ? 0 : EncInfo.getEncryptionVerifier().getSalt().length) != 16)
      {
        throw new EElOfficeSecurityError("Invalid EncryptionVerifier salt size");
      }
      // The loaded arrays are held directly in fields.
      FSalt = EncInfo.getEncryptionVerifier().getSalt();
      FEncryptedVerifier = EncInfo.getEncryptionVerifier().getEncryptedVerifier();
      FEncryptedVerifierHash = EncInfo.getEncryptionVerifier().getEncryptedVerifierHash();
      FVerifierHashSize = EncInfo.getEncryptionVerifier().getVerifierHashSize();
    }
    finally
    {
      Object[]ObjectPointerHelperTempVar14 = new Object[1];
      ObjectPointerHelperTempVar14[0] = EncInfo;
      SBUtils.freeAndNil(ObjectPointerHelperTempVar14);
      EncInfo = (TElOfficeEncryptionInfoV2)ObjectPointerHelperTempVar14[0];
    }
  }
  
  /**
   * Writes the encryption info for the current salt, verifier and algorithm. It first generates
   * that data if none exists, which needs a password to have been set.
   */
  @Override
  protected void saveToStream(TElStream Stream) {
    TElOfficeEncryptionInfoV2 EncInfo = null;
    // An empty salt means no data has been generated or loaded yet.
    if (((FSalt == null) ? 0 : FSalt.length) == 0)
    {
      generateEncryptionInfo();
    }
    EncInfo = new TElOfficeEncryptionInfoV2();
    try
    {
      // Writes bits 4 and 32 without bit 8, the combination loadFromStream requires.
      EncInfo.setEncryptionHeaderFlags(32 | 4);
      EncInfo.getEncryptionHeader().setFlags(32 | 4);
      switch (FEncryptionAlgorithm) {
        case SBConstants.SB_ALGORITHM_CNT_AES128 : 
      
        case SBConstants.SB_ALGORITHM_CNT_AES192 : 
      
        case SBConstants.SB_ALGORITHM_CNT_AES256 : 
          // Maps AES-128, AES-192 and AES-256 to 26126, 26127 and 26128, the same pairs loadFromStream
          // accepts.
          EncInfo.getEncryptionHeader().setAlgID(26126 + (FEncryptionAlgorithm - SBConstants.SB_ALGORITHM_CNT_AES128));
          break;
        default : 
          Object[]args = new Object[1];
          args[0] = FEncryptionAlgorithm;
          throw new EElOfficeSecurityError(("Unsupported algorithm (%d)"), args);
      }
      // The same hash AlgID that loadFromStream insists on.
      EncInfo.getEncryptionHeader().setAlgIDHash(32772);
      switch (FEncryptionAlgorithm) {
        case SBConstants.SB_ALGORITHM_CNT_AES128 : 
      
        case SBConstants.SB_ALGORITHM_CNT_AES192 : 
      
        case SBConstants.SB_ALGORITHM_CNT_AES256 : 
          // The key size grows by 64 bits for each step past AES-128: an offset of 1 gives 192 and
          // an offset of 2 gives 256, matching the sizes loadFromStream checks.
          EncInfo.getEncryptionHeader().setKeySize(128 + (64 * (FEncryptionAlgorithm - SBConstants.SB_ALGORITHM_CNT_AES128)));
          break;
      }
      // Fixed provider type and provider name written into the header.
      EncInfo.getEncryptionHeader().setProviderType(24);
      EncInfo.getEncryptionHeader().setCSPName("Microsoft Enhanced RSA and AES Cryptographic Provider");
      // The encrypted verifier hash is the 32-byte padded form, while FVerifierHashSize still
      // holds the 20-byte unpadded length.
      EncInfo.getEncryptionVerifier().setSalt(FSalt);
      EncInfo.getEncryptionVerifier().setEncryptedVerifier(FEncryptedVerifier);
      EncInfo.getEncryptionVerifier().setEncryptedVerifierHash(FEncryptedVerifierHash);
      EncInfo.getEncryptionVerifier().setVerifierHashSize(FVerifierHashSize);
      // The info object is freed in the finally block even if writing throws.
      EncInfo.saveToStream(Stream);
    }
    finally
    {
      Object[]ObjectPointerHelperTempVar15 = new Object[1];
      ObjectPointerHelperTempVar15[0] = EncInfo;
      SBUtils.freeAndNil(ObjectPointerHelperTempVar15);
      EncInfo = (TElOfficeEncryptionInfoV2)ObjectPointerHelperTempVar15[0];
    }
  }
  
  /**
   * Returns version 3.2, one of the pairs isEncryptionVersionSupported__fpcvirtualclassmethod__
   * accepts.
   */
  @Override
  protected TSBOfficeVersion getEncryptionVersionInfo() {
    TSBOfficeVersion result = new TSBOfficeVersion();
    result.Major = 3;
    result.Minor = 2;
    return result;
  }
  
  /**
   * Writes the transform description: the AES variant name, a block size of 16 and cipher mode 0.
   */
  @Override
  protected void writeEncryptionTransformInfo(TElStream Stream) {
    TElOfficeEncryptionTransformInfo EncTransformInfo = null;
    EncTransformInfo = new TElOfficeEncryptionTransformInfo();
    try
    {
      switch (FEncryptionAlgorithm) {
        case SBConstants.SB_ALGORITHM_CNT_AES128 : 
          EncTransformInfo.setEncryptionName("AES-128");
          break;
        case SBConstants.SB_ALGORITHM_CNT_AES192 : 
          EncTransformInfo.setEncryptionName("AES-192");
          break;
        // The default covers AES-256 and any other value, so the name is AES-256 unless the
        // algorithm is AES-128 or AES-192.
        default: 
          EncTransformInfo.setEncryptionName("AES-256");
          break;
      }
      // Block size 16 holds for every AES variant.
      EncTransformInfo.setEncryptionBlockSize(16);
      EncTransformInfo.setCipherMode(0);
      EncTransformInfo.saveToStream(Stream);
    }
    finally
    {
      Object[]ObjectPointerHelperTempVar16 = new Object[1];
      ObjectPointerHelperTempVar16[0] = EncTransformInfo;
      SBUtils.freeAndNil(ObjectPointerHelperTempVar16);
      EncTransformInfo = (TElOfficeEncryptionTransformInfo)ObjectPointerHelperTempVar16[0];
    }
  }
  
  /**
   * Decrypts a package stream made of an 8-byte plain size followed by AES-ECB ciphertext, and
   * trims the output to that size. A wrong password is rejected before anything is read.
   */
  @Override
  protected void decryptStream(TElStream Source, TElStream Dest) {
    byte[] Buf = new byte[0];
    TElAESSymmetricCrypto Crypto = null;
    TElSymmetricKeyMaterial KeyMaterial = null;
    long Size = 0;
    // isPasswordValid throws if no salt is loaded, so decryption needs loadFromStream (or
    // generated data) first.
    if (!isPasswordValid())
    {
      throw new EElOfficeSecurityError("Invalid password");
    }
    try
    {
      // The first 8 bytes hold the decrypted length; a shorter stream throws.
      Buf = (byte[])system.fpc_setlength_dynarr_generic(
          Buf, new byte[8], false, true);
      if (Source.read(Buf, 0, 8) != 8)
      {
        throw new EElOfficeSecurityError("Failed to read data size from EncryptedPackage");
      }
      // Decodes the 64-bit size from the 8 bytes just read.
      Size = SBOfficeBinaryCore.bufferToInt64(Buf, 0);
      long position = Source.getPosition();
      // The ciphertext after the prefix must be at least Size bytes long. For example, with length
      // 1000 and position 8, a Size of 992 passes and 993 throws.
      if ((Source.getLength() - position) < Size)
      {
        throw new EElOfficeSecurityError("Invalid EncryptedPackage stream size value");
      }
      KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
      // No padding is removed by the cipher, so the output is a whole number of blocks and the
      // trim below cuts it to Size.
      Crypto = new TElAESSymmetricCrypto(
          FEncryptionAlgorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
      try
      {
        KeyMaterial.setKey(generateEncryptionKey());
        Crypto.setKeyMaterial(KeyMaterial);
        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        // Decrypts everything after the prefix from the source's current position into Dest.
        Crypto.decrypt(Source, Dest, 0);
      }
      finally
      {
        Object[]ObjectPointerHelperTempVar17 = new Object[1];
        ObjectPointerHelperTempVar17[0] = Crypto;
        SBUtils.freeAndNil(ObjectPointerHelperTempVar17);
        Crypto = (TElAESSymmetricCrypto)ObjectPointerHelperTempVar17[0];
        Object[]ObjectPointerHelperTempVar18 = new Object[1];
        ObjectPointerHelperTempVar18[0] = KeyMaterial;
        SBUtils.freeAndNil(ObjectPointerHelperTempVar18);
        KeyMaterial = (TElSymmetricKeyMaterial)ObjectPointerHelperTempVar18[0];
      }
      // drop the block padding beyond the stored data size
      if (Dest.getPosition() > Size)
      {
        Dest.setPosition(Size);
      }
      // Cutting the length drops the trailing block padding, so Dest ends up exactly Size bytes
      // long.
      Dest.setLength(Size);
    }
    finally
    {
      byte[][]ObjectPointerHelperTempVar19 = new byte[1][];
      system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar19, 0);
      byte[][]aarr10 = ObjectPointerHelperTempVar19;
      aarr10[0] = Buf;
      SBUtils.releaseArray(aarr10);
      Buf = aarr10[0];
    }
  }
  
  /**
   * Encrypts everything from the source's current position to its end and writes an 8-byte
   * plaintext length before the ciphertext. Encryption data is generated first if none exists.
   */
  @Override
  protected void encryptStream(TElStream Source, TElStream Dest) {
    byte[] Buf = new byte[0];
    TElAESSymmetricCrypto Crypto = null;
    TElSymmetricKeyMaterial KeyMaterial = null;
    long Size = 0;
    // The salt and verifier must exist before the key is derived, because the key depends on the
    // salt.
    if (((FSalt == null) ? 0 : FSalt.length) == 0)
    {
      generateEncryptionInfo();
    }
    try
    {
      // Size counts only the bytes from the current position onward, not the whole stream.
      long position = Source.getPosition();
      Size = Source.getLength() - position;
      Buf = (byte[])system.fpc_setlength_dynarr_generic(
          Buf, new byte[8], false, true);
      byte[][]ObjectPointerHelperTempVar20 = new byte[1][];
      system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar20, 0);
      byte[][]aarr11 = ObjectPointerHelperTempVar20;
      aarr11[0] = Buf;
      SBOfficeBinaryCore.int64ToBuffer(aarr11, 0, Size);
      Buf = aarr11[0];
      // The length prefix is written in the clear; decryptStream reads it to trim its output.
      Dest.write(Buf, 0, 8);
      KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
      Crypto = new TElAESSymmetricCrypto(
          FEncryptionAlgorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
      try
      {
        KeyMaterial.setKey(generateEncryptionKey());
        Crypto.setKeyMaterial(KeyMaterial);
        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        // Padding is added only when needed: a 96-byte input with block size 16 has remainder 0
        // and stays unpadded, while 100 bytes has remainder 4 and switches to PKCS5, giving 112
        // bytes of ciphertext. decryptStream drops the padding again by cutting to the stored
        // size.
        if ((Size % Crypto.getBlockSize()) > 0)
        {
          Crypto.setPadding(TSBSymmetricCipherPadding.cpPKCS5);
        }
        // Encrypts from the source's current position into Dest, after the prefix written above.
        Crypto.encrypt(Source, Dest);
      }
      finally
      {
        Object[]ObjectPointerHelperTempVar21 = new Object[1];
        ObjectPointerHelperTempVar21[0] = Crypto;
        SBUtils.freeAndNil(ObjectPointerHelperTempVar21);
        Crypto = (TElAESSymmetricCrypto)ObjectPointerHelperTempVar21[0];
        Object[]ObjectPointerHelperTempVar22 = new Object[1];
        ObjectPointerHelperTempVar22[0] = KeyMaterial;
        SBUtils.freeAndNil(ObjectPointerHelperTempVar22);
        KeyMaterial = (TElSymmetricKeyMaterial)ObjectPointerHelperTempVar22[0];
      }
    }
    finally
    {
      byte[][]ObjectPointerHelperTempVar23 = new byte[1][];
      system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar23, 0);
      byte[][]aarr12 = ObjectPointerHelperTempVar23;
      aarr12[0] = Buf;
      SBUtils.releaseArray(aarr12);
      Buf = aarr12[0];
    }
  }
  
  /**
   * Builds a handler owned by AOwner. The field initializers select AES-256 with empty salt,
   * verifier data and key.
   */
  public TElOfficeOpenXMLStandardEncryptionHandler(TObject AOwner) {
    super(AOwner);
  }
  
  /**
   * Builds a handler with no owner and the same field defaults.
   */
  public TElOfficeOpenXMLStandardEncryptionHandler() {
  }
  
  /**
   * Releases the salt, verifier data, cached key and password, then runs the parent destroy. The
   * key and password are released with an extra true argument.
   */
  @Override
  public void Destroy() {
    byte[][]ObjectPointerHelperTempVar24 = new byte[1][];
    system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar24, 0);
    byte[][]aarr13 = ObjectPointerHelperTempVar24;
    aarr13[0] = FSalt;
    SBUtils.releaseArray(aarr13);
    FSalt = aarr13[0];
    byte[][]ObjectPointerHelperTempVar25 = new byte[1][];
    system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar25, 0);
    byte[][]aarr14 = ObjectPointerHelperTempVar25;
    aarr14[0] = FEncryptedVerifier;
    SBUtils.releaseArray(aarr14);
    FEncryptedVerifier = aarr14[0];
    byte[][]ObjectPointerHelperTempVar26 = new byte[1][];
    system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar26, 0);
    byte[][]aarr15 = ObjectPointerHelperTempVar26;
    aarr15[0] = FEncryptedVerifierHash;
    SBUtils.releaseArray(aarr15);
    FEncryptedVerifierHash = aarr15[0];
    byte[][]ObjectPointerHelperTempVar27 = new byte[1][];
    system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar27, 0);
    byte[][]aarr16 = ObjectPointerHelperTempVar27;
    aarr16[0] = FEncryptionKey;
    SBUtils.releaseArray(aarr16, true);
    FEncryptionKey = aarr16[0];
    String[]ObjectPointerHelperTempVar28 = new String[1];
    system.fpc_initialize_array_unicodestring(ObjectPointerHelperTempVar28, 0);
    String[]aarr17 = ObjectPointerHelperTempVar28;
    aarr17[0] = FPassword;
    SBUtils.releaseString(aarr17, true);
    FPassword = aarr17[0];
    // The parent destroy runs last, after this class's own buffers have been released.
    super.Destroy();
  }
  
  /**
   * Returns the fixed display name of this handler.
   */
  public static String getName__fpcvirtualclassmethod__(Class cls) {
    String result = "";
    result = "Open XML Standard Encryption";
    return result;
  }
  /**
   * Static entry point that passes cls to the parent class's getName and returns its result.
   */
  public static String getName(Class cls) {
    String result = "";
    result = TElOfficeOpenXMLCustomEncryptionHandler.getName(cls);
    return result;
  }
  
  /**
   * Returns the handler to its starting state: AES-256, no password and no encryption data.
   * FPasswordValid is not cleared, but clearing FPasswordChecked makes it count only after a new
   * check.
   */
  @Override
  public void reset() {
    // The default algorithm is AES-256, the one saved with a 256-bit key size. Emptying FSalt below
    // reopens setEncryptionAlgorithm.
    FEncryptionAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES256;
    // Emptying the salt, verifier data and key together keeps the rule that encryption data is
    // regenerated or reloaded before the next use.
    FVerifierHashSize = 0;
    FPassword = "";
    FPasswordChecked = false;
    FSalt = new byte[0];
    FEncryptedVerifier = new byte[0];
    FEncryptedVerifierHash = new byte[0];
    FEncryptionKey = new byte[0];
  }
  
  /**
   * Forwards the signature-type check to the parent class's implementation with the same
   * arguments.
   */
  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class cls, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
    boolean result = false;
    result = TElOfficeOpenXMLCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(
        cls, SigType, DocumentFormat);
    return result;
  }
  /**
   * Static entry point that passes cls to the parent class's isSignatureTypeSupported.
   */
  protected static boolean isSignatureTypeSupported(Class cls, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
    boolean result=false;
    result=TElOfficeOpenXMLCustomEncryptionHandler.isSignatureTypeSupported(cls, SigType, DocumentFormat);
    return result;
  }
  
  /**
   * Returns a new handler built with the constructor that takes no owner.
   */
  public static TElOfficeOpenXMLStandardEncryptionHandler create__fpcvirtualclassmethod__(Class cls) {
    TElOfficeOpenXMLStandardEncryptionHandler result = null;
    result = new TElOfficeOpenXMLStandardEncryptionHandler();
    return result;
  }
  /**
   * Creates a handler by calling the method named create__fpcvirtualclassmethod__ on cls through
   * the procedure-variable wrapper.
   */
  public static TElOfficeOpenXMLStandardEncryptionHandler create(Class cls) {
    TElOfficeOpenXMLStandardEncryptionHandler result=null;
    __fpc_virtualclassmethod_pv_t33 tmp=new __fpc_virtualclassmethod_pv_t33();
    // The wrapper is bound to cls with a single Class parameter type and deep-copied into tmp, and
    // invoke on tmp then makes the call.
    new __fpc_virtualclassmethod_pv_t33(cls,"create__fpcvirtualclassmethod__",new Class[]{Class.class}).fpcDeepCopy(tmp);
    result=tmp.invoke();
    return result;
  }
  
  /**
   * Returns the current algorithm constant, which may have been set by setEncryptionAlgorithm or
   * loadFromStream.
   */
  public int getEncryptionAlgorithm() {
    int result = 0;
    result = FEncryptionAlgorithm;
    return result;
  }
  
  /**
   * Returns the password last set, or an empty string after construction or reset.
   */
  public String getPassword() {
    String result = "";
    result = FPassword;
    return result;
  }
  
  /**
   * Checks the current password against the stored verifier. It decrypts the verifier and its
   * hash, hashes the decrypted verifier with SHA-1, and compares the result with the decrypted
   * hash. The result is cached until the password changes or reset runs.
   */
  public final boolean isPasswordValid() {
    boolean result = false;
    byte[] Verifier = new byte[0];
    byte[] VerifierHash = new byte[0];
    byte[] Digest = new byte[0];
    TElAESSymmetricCrypto Crypto = null;
    TElSymmetricKeyMaterial KeyMaterial = null;
    TElHashFunction HashFunc = null;
    int OutSize = 0;
    // Without a salt there is no verifier to check, so the call throws instead of returning false.
    if (((FSalt == null) ? 0 : FSalt.length) == 0)
    {
      throw new EElOfficeSecurityError("Document is not encrypted");
    }
    // A cached answer skips the 50000-round key derivation.
    if (!FPasswordChecked)
    {
      try
      {
        KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
        Crypto = new TElAESSymmetricCrypto(
            FEncryptionAlgorithm, TSBSymmetricCryptoMode.cmECB, FCryptoProviderManager, null);
        try
        {
          // Derives the key from the stored salt and current password, or reuses the cached key.
          KeyMaterial.setKey(generateEncryptionKey());
          Crypto.setKeyMaterial(KeyMaterial);
          Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
          Crypto.initializeDecryption();
          // Output buffers match the encrypted lengths, because no padding is removed: 16 bytes
          // for the verifier and 32 for the padded hash.
          Verifier = (byte[])system.fpc_setlength_dynarr_generic(
              Verifier, new byte[(FEncryptedVerifier == null) ? 0 : FEncryptedVerifier.length], false, true);
          OutSize = (Verifier == null) ? 0 : Verifier.length;
          int DecryptUpdateOutSize=(FEncryptedVerifier == null) ? 0 : FEncryptedVerifier.length;
          byte[][]ObjectPointerHelperTempVar29 = new byte[1][];
          system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar29, 0);
          byte[][]aarr18 = ObjectPointerHelperTempVar29;
          aarr18[0] = Verifier;
          // As in generateEncryptionInfo, a one-slot holder lets decryptUpdate swap the output
          // array.
          OutSize = Crypto.decryptUpdate(FEncryptedVerifier, 0, 
            DecryptUpdateOutSize, aarr18, 0, OutSize);
          Verifier = aarr18[0];
          VerifierHash = (byte[])system.fpc_setlength_dynarr_generic(
              VerifierHash, new byte[(FEncryptedVerifierHash == null) ? 0 : FEncryptedVerifierHash.length], false, true);
          OutSize = (VerifierHash == null) ? 0 : VerifierHash.length;
          int DecryptUpdateOutSize1=(FEncryptedVerifierHash == null) ? 0 : FEncryptedVerifierHash.length;
          byte[][]ObjectPointerHelperTempVar30 = new byte[1][];
          system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar30, 0);
          byte[][]aarr19 = ObjectPointerHelperTempVar30;
          aarr19[0] = VerifierHash;
          // Decrypting the 32-byte hash yields the 20 hash bytes followed by the padding bytes.
          OutSize = Crypto.decryptUpdate(FEncryptedVerifierHash, 
            0, DecryptUpdateOutSize1, aarr19, 0, 
            OutSize);
          VerifierHash = aarr19[0];
        }
        finally
        {
          Object[]ObjectPointerHelperTempVar31 = new Object[1];
          ObjectPointerHelperTempVar31[0] = Crypto;
          SBUtils.freeAndNil(ObjectPointerHelperTempVar31);
          Crypto = (TElAESSymmetricCrypto)ObjectPointerHelperTempVar31[0];
          Object[]ObjectPointerHelperTempVar32 = new Object[1];
          ObjectPointerHelperTempVar32[0] = KeyMaterial;
          SBUtils.freeAndNil(ObjectPointerHelperTempVar32);
          KeyMaterial = (TElSymmetricKeyMaterial)ObjectPointerHelperTempVar32[0];
        }
        // The hash object is freed in the finally block even if hashing throws.
        HashFunc = new TElHashFunction(
            SBConstants.SB_ALGORITHM_DGST_SHA1, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
        try
        {
          HashFunc.update(Verifier, 0, (Verifier == null) ? 0 : Verifier.length);
          Digest = HashFunc.finish();
        }
        finally
        {
          Object[]ObjectPointerHelperTempVar33 = new Object[1];
          ObjectPointerHelperTempVar33[0] = HashFunc;
          SBUtils.freeAndNil(ObjectPointerHelperTempVar33);
          HashFunc = (TElHashFunction)ObjectPointerHelperTempVar33[0];
        }
        // The fresh digest length must equal the stored hash size; SHA-1 gives 20, so a stored
        // size other than 20 always fails.
        if (((Digest == null) ? 0 : Digest.length) != FVerifierHashSize)
        {
          result = false;
        }
        else
        {
          // The decrypted hash must hold at least FVerifierHashSize bytes; 32 bytes is enough for
          // a 20-byte comparison.
          if (((VerifierHash == null) ? 0 : VerifierHash.length) >= FVerifierHashSize)
          {
            // Only the first digest-length bytes are compared, so the padding tail of the
            // decrypted hash is ignored.
            result = SBUtils.compareMem(VerifierHash, 0, Digest, 0, 
                Digest == null ? 0 : Digest.length);
          }
          else
          {
            result = false;
          }
        }
        // The flag is set only after a full comparison; if anything above throws, FPasswordChecked
        // stays false and the next call tries again.
        FPasswordValid = result;
        FPasswordChecked = true;
      }
      finally
      {
        // Releases the decrypted verifier, its hash and the digest, whether the check finished or
        // threw.
        byte[][]ObjectPointerHelperTempVar34 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar34, 0);
        byte[][]aarr20 = ObjectPointerHelperTempVar34;
        aarr20[0] = Verifier;
        SBUtils.releaseArray(aarr20);
        Verifier = aarr20[0];
        byte[][]ObjectPointerHelperTempVar35 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar35, 0);
        byte[][]aarr21 = ObjectPointerHelperTempVar35;
        aarr21[0] = VerifierHash;
        SBUtils.releaseArray(aarr21);
        VerifierHash = aarr21[0];
        byte[][]ObjectPointerHelperTempVar36 = new byte[1][];
        system.fpc_initialize_array_dynarr(ObjectPointerHelperTempVar36, 0);
        byte[][]aarr22 = ObjectPointerHelperTempVar36;
        aarr22[0] = Digest;
        SBUtils.releaseArray(aarr22);
        Digest = aarr22[0];
      }
    }
    else
    {
      // Returns the cached result without deriving the key or running the cipher.
      result = FPasswordValid;
    }
    return result;
  }
  
  /**
   * Typed-constant initializer called from the static block; it has an empty body.
   */
  public static void fpc_init_typed_consts_helper() {
  }
  
}
