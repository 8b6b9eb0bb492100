/*
 * Encrypts and decrypts single OpenOffice package entries with a password, driven by the
 * encryption parameters held in each manifest file entry. Encryption compresses the source with
 * zlib, hashes the first 1024 compressed bytes as the entry checksum, then encrypts the compressed
 * stream. Decryption reverses this: it checks the checksum and inflates into the destination
 * through handleZlibOutput. Both directions get the key the same way: generateEncryptionStartKey
 * hashes the UTF-8 password, generateEncryptionKey stretches it with salted, iterated HMAC, and
 * getSymmetricCrypto picks the cipher and mode from the entry's algorithm name. The password must
 * be set before either stream method runs, and encryptStream fills in fresh parameters when the
 * entry has no salt yet.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 // Encryption handler specialized for OpenOffice files.
*/
public class TElOpenOfficeEncryptionHandler extends TElOpenOfficeCustomEncryptionHandler 
{
  /**
   * Set to Blowfish by reset and returned by getEncryptionAlgorithm; the stream methods read the
   * algorithm from the file entry instead.
   */
  int FEncryptionAlgorithm = 0;

  /**
   * Source of every derived key, accepted by setPassword only at 1 to 255 characters and cleared
   * by reset.
   */
  String FPassword = "";

  /**
   * Cleared whenever the password changes or the handler is reset.
   */
  boolean FPasswordChecked = false;

  static 
  {
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Writes a complete new parameter set into the entry: Blowfish with a random IV, a SHA1 start
   * key of 20 bytes, and PBKDF2 with 1024 iterations, a 16-byte key and a random salt.
   * encryptStream calls it only when the entry has no salt yet.
   */
  final  void generateEncryptionData(TElOpenOfficeXMLManifestFileEntry FileEntry)
  {
    byte[]  IV = new byte[0];

    try 
    {
      FileEntry.getEncryptionData().getAlgorithm().setAlgorithmName(SBOfficeSecurity.openOfficeEncryptionAlgorithmToString(SBConstants.SB_ALGORITHM_CNT_BLOWFISH));
      // The Blowfish IV is 8 random bytes; the salt below is 16.
      IV = (byte[])system.fpc_setlength_dynarr_generic(IV, new byte[8], false, true);
      SBRandom.sbRndGenerate(IV,(IV != null ? IV.length : 0));
      FileEntry.getEncryptionData().getAlgorithm().setIV(IV);
      FileEntry.getEncryptionData().getStartKeyGeneration().setStartKeyGenerationName("SHA1");
      FileEntry.getEncryptionData().getStartKeyGeneration().setKeySize(20);
      FileEntry.getEncryptionData().getKeyDerivation().setKeyDerivationName("PBKDF2");
      FileEntry.getEncryptionData().getKeyDerivation().setIterationCount(1024);
      FileEntry.getEncryptionData().getKeyDerivation().setKeySize(16);
      // Detaches the local from the IV array just stored in the entry before it is resized to hold
      // the salt.
      IV = new byte[0];
      IV = (byte[])system.fpc_setlength_dynarr_generic(IV, new byte[16], false, true);
      SBRandom.sbRndGenerate(IV,(IV != null ? IV.length : 0));
      FileEntry.getEncryptionData().getKeyDerivation().setSalt(IV);
      FileEntry.getEncryptionData().setChecksumType("SHA1/1K");
    }
    finally 
    {
      // The one-element array lets releaseArray work on the local by reference; every cleanup
      // block in this class uses the same pattern.
      byte[][] ACopy_0 = new byte[1][];
      system.fpc_initialize_array_dynarr(ACopy_0,0);
       ACopy_0[0] = IV;
      SBUtils.releaseArray(ACopy_0);
      IV = ACopy_0[0];
    }

  }

  /**
   * Derives the cipher key in PBKDF2 style, with HMAC keyed by the start key. For each block, the
   * first HMAC input is salt plus block index, each later input is the previous output, and every
   * output is XORed into that block. With key size 16 there is one block, so Result is 20 bytes
   * before trimming to 16; with key size 32, (32+19)/20 gives 2 blocks, or 40 bytes, trimmed to
   * 32.
   */
  final  byte[] generateEncryptionKey(TElOpenOfficeXMLManifestFileEntry FileEntry)
  {
    byte[]  Result = new byte[0];

    byte[]  Input = new byte[0];

    byte[]  StartKey = new byte[0];

    TElHashFunction  HashFunc = null;

    TElHMACKeyMaterial  KeyMaterial = null;

    int  I = 0;

    int  J = 0;

    int  K = 0;

    try 
    {
      // The start key depends only on the password and the entry's start-key settings, so it is
      // the same for every block.
      StartKey = generateEncryptionStartKey(FileEntry);
      J = (FileEntry.getEncryptionData().getKeyDerivation().getSalt() != null ? FileEntry.getEncryptionData().getKeyDerivation().getSalt().length : 0);
      // One 20-byte block per block index K, as many as the derivation key size needs (two for
      // the 32-byte AES-256 key).
      Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[20 * Math.max(1, (FileEntry.getEncryptionData().getKeyDerivation().getKeySize() + 19) / 20)], false, true);
      KeyMaterial = new TElHMACKeyMaterial(null);
      KeyMaterial.setKey(StartKey);
      // The HMAC object is built once and reset before each iteration, so every round is keyed by
      // the same start key.
      HashFunc = new TElHashFunction(29441, KeyMaterial, FCryptoProviderManager, null);
      try 
      {
        // Block K fills bytes (K-1)*20 onward; the loop stops once the next block would start past
        // the end of Result.
        for (K = 1; (K - 1) * 20 < Result.length; K++)
         {
          // Input is the salt followed by the block index K as a 4-byte big-endian number; a 16-byte
          // salt gives 20 bytes ending in 00 00 00 01 for the first block.
          Input = (byte[])system.fpc_setlength_dynarr_generic(Input, new byte[J + 4], false, true);
          SBUtils.sbMove(FileEntry.getEncryptionData().getKeyDerivation().getSalt(),0,Input,0,J);
          SBUtils.getByteArrayFromDWordBE(K,Input,J);
          I = -1; 
          int stop_1 = FileEntry.getEncryptionData().getKeyDerivation().getIterationCount() - 1;
          if (stop_1 >= 0)
            do 
            {
              I++;
              HashFunc.reset();
              HashFunc.update(Input);
              // Input now holds this round's output; it is XORed into the block and also becomes
              // the next round's input.
              Input = HashFunc.finish();
              for (int stop_0 = (Input != null ? Input.length : 0) - 1, i_0 = 0; i_0 <= stop_0; i_0++) Result[(K - 1) * 20 + i_0] = (byte)((Input[i_0]&0xFF) ^ (Result[(K - 1) * 20 + i_0]&0xFF));
            }          while(!(I == stop_1));
        }
      }
      finally 
      {
        Object[] VCopy_0 = new Object[1];
        VCopy_0[0] = HashFunc;
        SBUtils.freeAndNil(VCopy_0);
        HashFunc = (TElHashFunction)VCopy_0[0];
        Object[] VCopy_1 = new Object[1];
        VCopy_1[0] = KeyMaterial;
        SBUtils.freeAndNil(VCopy_1);
        KeyMaterial = (TElHMACKeyMaterial)VCopy_1[0];
      }

      // The accumulated blocks are cut to the derivation key size, 16 bytes for generated
      // entries; a size of zero or less keeps all 20.
      if (FileEntry.getEncryptionData().getKeyDerivation().getKeySize() > 0) Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[FileEntry.getEncryptionData().getKeyDerivation().getKeySize()], false, true);
    }
    finally 
    {
      // Both byte buffers are handed to releaseArray even when the derivation throws.
      byte[][] ACopy_2 = new byte[1][];
      system.fpc_initialize_array_dynarr(ACopy_2,0);
       ACopy_2[0] = StartKey;
      SBUtils.releaseArray(ACopy_2);
      StartKey = ACopy_2[0];
      byte[][] ACopy_3 = new byte[1][];
      system.fpc_initialize_array_dynarr(ACopy_3,0);
       ACopy_3[0] = Input;
      SBUtils.releaseArray(ACopy_3);
      Input = ACopy_3[0];
    }

    return Result;
  }

  /**
   * Hashes the UTF-8 password with the algorithm named in the entry's start-key settings and cuts
   * the digest to that key size when it is positive. If no algorithm name is given, the raw UTF-8
   * password bytes are the start key.
   */
  final  byte[] generateEncryptionStartKey(TElOpenOfficeXMLManifestFileEntry FileEntry)
  {
    byte[]  Result = new byte[0];

    byte[]  Temp = new byte[0];

    TElHashFunction  HashFunc = null;

    int  Algorithm = 0;

    Temp = SBStrUtils.strToUTF8(FPassword);
    // An empty or null name skips hashing entirely.
    if ((FileEntry.getEncryptionData().getStartKeyGeneration().getStartKeyGenerationName() == null ? 0 : FileEntry.getEncryptionData().getStartKeyGeneration().getStartKeyGenerationName().length()) > 0) 
    {
      Algorithm = SBOfficeSecurity.openOfficeDigestStringToAlgorithm(FileEntry.getEncryptionData().getStartKeyGeneration().getStartKeyGenerationName());
      HashFunc = new TElHashFunction(Algorithm, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
      try 
      {
        HashFunc.update(Temp);
        Temp = HashFunc.finish();
      }
      finally 
      {
        Object[] VCopy_4 = new Object[1];
        VCopy_4[0] = HashFunc;
        SBUtils.freeAndNil(VCopy_4);
        HashFunc = (TElHashFunction)VCopy_4[0];
      }

      // A key size of 20 keeps a full SHA1 digest unchanged; a smaller positive size truncates it.
      if (FileEntry.getEncryptionData().getStartKeyGeneration().getKeySize() > 0) Temp = (byte[])system.fpc_setlength_dynarr_generic(Temp, new byte[FileEntry.getEncryptionData().getStartKeyGeneration().getKeySize()], false, true);
    }
    Result = Temp;
    return Result;
  }

  /**
   * Builds a cipher for the entry's algorithm name. The factory is freed here, but the returned
   * cipher belongs to the caller: decryptStream and encryptStream free it in their own finally
   * blocks.
   */
  final  TElSymmetricCrypto getSymmetricCrypto(TElOpenOfficeXMLManifestFileEntry FileEntry)
  {
    TElSymmetricCrypto  Result = null;

    TElSymmetricCryptoFactory  Factory = null;

    int  Algorithm = 0;

    Factory = new TElSymmetricCryptoFactory();
    try 
    {
      Factory.setCryptoProviderManager(FCryptoProviderManager);
      Algorithm = SBOfficeSecurity.openOfficeEncryptionStringToAlgorithm(FileEntry.getEncryptionData().getAlgorithm().getAlgorithmName());

      // Algorithm Blowfish, the one generateEncryptionData picks, runs in CFB8 mode; any other
      // algorithm from the manifest runs in CBC.
      if (Algorithm != SBConstants.SB_ALGORITHM_CNT_BLOWFISH) 
      {
        Result = Factory.createInstance(Algorithm, TSBSymmetricCryptoMode.cmCBC);
      }
      else 
      {
        Result = Factory.createInstance(Algorithm, TSBSymmetricCryptoMode.cmCFB8);
      }
    }
    finally 
    {
      Object[] VCopy_5 = new Object[1];
      VCopy_5[0] = Factory;
      SBUtils.freeAndNil(VCopy_5);
      Factory = (TElSymmetricCryptoFactory)VCopy_5[0];
    }

    return Result;
  }

  /**
   * Output callback for zlib decompression. Each chunk is appended to the stream passed as Param,
   * which decryptStream sets to Dest. A null Param writes nothing and returns false.
   */
  final  boolean handleZlibOutput(byte[]  Buffer, int Size, TObject Param)
  {
    boolean  Result = false;

    if (Param == null) 
    {
      Result = false;
    }
    else 
    {
      ((TElStream)Param).write(Buffer,0,Size);
      Result = true;
    }
    return Result;
  }
  
  public final  void setEncryptionAlgorithm(int Value)
  {
    throw new EElOfficeSecurityError("Not implemented");
  }

  /**
   * Accepts 1 to 255 characters and throws otherwise; an accepted password clears the checked
   * flag.
   */
  public final  void setPassword(String Value)
  {
    if ((Value == null ? 0 : Value.length()) > 0) 
    {
      if ((Value == null ? 0 : Value.length()) <= 255) 
      {
        FPassword = Value;
        FPasswordChecked = false;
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
   * True only when the document format ordinal is 4 and the version is exactly 1.0; anything else
   * is reported as unsupported.
   */
  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class mySelf,TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean  Result = false;

    if ((DocumentFormat.fpcOrdinal() != 4) || ((Version.Major & 0xffff) != 1) || ((Version.Minor & 0xffff) != 0)) 
    {
      Result = false;
    }
    else 
    {
      Result = true;
    }
    return Result;
  }
  
  /**
   * Empty: this handler takes all its parameters from each file entry passed to the stream
   * methods.
   */
  @Override
  protected  void loadFromManifest(TElOpenOfficeXMLManifest Manifest)
  {}

  /**
   * Reads the rest of Source in 16384-byte chunks and decrypts each one without padding.
   * processData then checks the checksum and inflates the plaintext into Dest. For 40000 bytes,
   * the reads are 16384, 16384 and 7232, followed by one finalizeDecryption pass. Afterwards, Dest
   * is cut to the entry's declared uncompressed size.
   */
  @Override
  protected  void decryptStream(TElStream Source, TElStream Dest, TElOpenOfficeXMLManifestFileEntry FileEntry)
  {
    // The nested-vars object carries state that processData shares across calls: output buffer and
    // size, hash, zlib context, byte counters, Dest and the entry.
    OfficeSecurityNestedVars171 fpcNestedVars = new OfficeSecurityNestedVars171();

    byte[]  Buffer = new byte[0];

    fpcNestedVars.OutBuffer = new byte[0];
    fpcNestedVars.HashFunc = null;
    fpcNestedVars.BytesLeft = 0;
    fpcNestedVars.BytesToHashLeft = 0;
    fpcNestedVars.OutSize = 0;
    TElSymmetricCrypto  Crypto = null;

    TElSymmetricKeyMaterial  KeyMaterial = null;

    int  Size = 0;

    fpcNestedVars.Dest = Dest;
    fpcNestedVars.$self = this;
    fpcNestedVars.FileEntry = FileEntry;
    // Throws before any buffers or cipher objects are created, so nothing needs releasing on this
    // path.
    if (!fpcNestedVars.FileEntry.getIsEncrypted()) 
    {
      throw new EElOfficeSecurityError("File entry is not encrypted");
    }
    try 
    {
      // Ciphertext is read into Buffer and plaintext is written to OutBuffer; both have the same
      // 16384-byte capacity.
      Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[16384], false, true);
      fpcNestedVars.OutBuffer = (byte[])system.fpc_setlength_dynarr_generic(fpcNestedVars.OutBuffer, new byte[16384], false, true);
      fpcNestedVars.BytesLeft = Source.getLength() - Source.getPosition();
      // Only the first 1024 decrypted bytes feed the checksum, hashed with the entry's checksum
      // type ("SHA1/1K" as generateEncryptionData writes it, or e.g. "...#sha256-1k").
      fpcNestedVars.BytesToHashLeft = 1024;
      // The zlib context is set up before the loop because processData feeds it chunk by chunk,
      // and it is finalized in the inner finally block.
      SBZlib.initializeDecompressionEx(fpcNestedVars.ZlibCtx,false);
      fpcNestedVars.HashFunc = new TElHashFunction(SBOfficeSecurity.openOfficeChecksumStringToAlgorithm(fpcNestedVars.FileEntry.getEncryptionData().getChecksumType()), (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
      KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
      Crypto = getSymmetricCrypto(fpcNestedVars.FileEntry);
      try 
      {
        KeyMaterial.setKey(generateEncryptionKey(fpcNestedVars.FileEntry));
        KeyMaterial.setIV(fpcNestedVars.FileEntry.getEncryptionData().getAlgorithm().getIV());
        Crypto.setKeyMaterial(KeyMaterial);
        // No padding is used, so the decrypted data is not expected to contain any padding bytes
        // to strip.
        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        Crypto.initializeDecryption();
        while (fpcNestedVars.BytesLeft > 0) 
        {
          Size = Source.read(Buffer, 0,(int)(SBUtils.min(16384L, fpcNestedVars.BytesLeft)));
          fpcNestedVars.BytesLeft -= Size;
          // OutSize goes in as the output capacity and comes back as the number of plaintext bytes
          // produced.
          fpcNestedVars.OutSize = 16384;
          byte[][] ACopy_7 = new byte[1][];
          system.fpc_initialize_array_dynarr(ACopy_7,0);
           ACopy_7[0] = fpcNestedVars.OutBuffer;
          fpcNestedVars.OutSize = Crypto.decryptUpdate(Buffer,0,Size,ACopy_7,0,fpcNestedVars.OutSize);
          fpcNestedVars.OutBuffer = ACopy_7[0];
          // Hashing and decompression of this chunk must happen before the next read overwrites
          // OutBuffer.
          $decryptStream$480$processData(fpcNestedVars);
        }
        // Any bytes the cipher still holds are flushed through the same processData path.
        fpcNestedVars.OutSize = 16384;
        byte[][] ACopy_8 = new byte[1][];
        system.fpc_initialize_array_dynarr(ACopy_8,0);
         ACopy_8[0] = fpcNestedVars.OutBuffer;
        fpcNestedVars.OutSize = Crypto.finalizeDecryption(ACopy_8,0,fpcNestedVars.OutSize);
        fpcNestedVars.OutBuffer = ACopy_8[0];
        if (fpcNestedVars.OutSize > 0) 
        {
          $decryptStream$480$processData(fpcNestedVars);
        }
      }
      finally 
      {
        // Cipher, key material and hash are freed, and zlib is finalized, even if decryption or
        // the checksum check throws.
        Object[] VCopy_2 = new Object[1];
        VCopy_2[0] = Crypto;
        SBUtils.freeAndNil(VCopy_2);
        Crypto = (TElSymmetricCrypto)VCopy_2[0];
        Object[] VCopy_3 = new Object[1];
        VCopy_3[0] = KeyMaterial;
        SBUtils.freeAndNil(VCopy_3);
        KeyMaterial = (TElSymmetricKeyMaterial)VCopy_3[0];
        Object[] VCopy_4 = new Object[1];
        VCopy_4[0] = fpcNestedVars.HashFunc;
        SBUtils.freeAndNil(VCopy_4);
        fpcNestedVars.HashFunc = (TElHashFunction)VCopy_4[0];
        SBZlib.finalizeDecompressionEx(fpcNestedVars.ZlibCtx);
      }
      // Inflated output shorter than the declared size is rejected; longer output is truncated
      // below.
      if (fpcNestedVars.FileEntry.getSize() > fpcNestedVars.Dest.getLength()) 
      {
        throw new EElOfficeSecurityError("Invalid file entry size value");
      }
      // The position is moved back first so it does not stay beyond the new end once the length is
      // cut.
      if (fpcNestedVars.FileEntry.getSize() < fpcNestedVars.Dest.getPosition()) 
      {
        fpcNestedVars.Dest.setPosition(fpcNestedVars.FileEntry.getSize());
      }
      fpcNestedVars.Dest.setLength(fpcNestedVars.FileEntry.getSize());
    }
    finally 
    {
      byte[][] ACopy_9 = new byte[1][];
      system.fpc_initialize_array_dynarr(ACopy_9,0);
       ACopy_9[0] = Buffer;
      SBUtils.releaseArray(ACopy_9);
      Buffer = ACopy_9[0];
      byte[][] ACopy_10 = new byte[1][];
      system.fpc_initialize_array_dynarr(ACopy_10,0);
       ACopy_10[0] = fpcNestedVars.OutBuffer;
      SBUtils.releaseArray(ACopy_10);
      fpcNestedVars.OutBuffer = ACopy_10[0];
    }

  }

  // Hashes the leading decrypted bytes for the checksum check and passes the data to the decompressor.
  public static final void $decryptStream$480$processData(OfficeSecurityNestedVars171 fpcNestedVars)
  {
    byte[]  Buf = new byte[0];

    int  K = 0;

    // K counts how many plaintext bytes of this chunk go into the checksum hash; it stays 0 once
    // 1024 bytes have been hashed.
    try 
    {
      K = 0;
      if (fpcNestedVars.BytesToHashLeft > 0) 
      {
        K = (SBUtils.min(fpcNestedVars.OutSize, fpcNestedVars.BytesToHashLeft));
        fpcNestedVars.HashFunc.update(fpcNestedVars.OutBuffer,0,K);
        fpcNestedVars.BytesToHashLeft -= K;
        // The digest is compared once 1024 bytes have been hashed, or at the last chunk read when
        // the entry is shorter than that. A mismatch throws before the chunk is decompressed.
        if ((fpcNestedVars.BytesToHashLeft == 0) || (fpcNestedVars.BytesLeft == 0)) 
        {
          Buf = fpcNestedVars.HashFunc.finish();
          if (!SBUtils.compareMem(Buf,fpcNestedVars.FileEntry.getEncryptionData().getChecksum())) 
          {
            throw new EElOfficeSecurityError("Invalid checksum");
          }
        }
      }
      // Every chunk goes to the decompressor, including ones already counted in the checksum;
      // handleZlibOutput on the handler writes the inflated bytes to Dest.
      SBZlib.decompressEx(fpcNestedVars.ZlibCtx,fpcNestedVars.OutBuffer,fpcNestedVars.OutSize,
          new TSBZLibOutputFunc(fpcNestedVars.$self, "handleZlibOutput", new Class[] { byte[].class, int.class, TObject.class }),
          fpcNestedVars.Dest);
    }
    finally 
    {
      byte[][] ACopy_6 = new byte[1][];
      system.fpc_initialize_array_dynarr(ACopy_6,0);
       ACopy_6[0] = Buf;
      SBUtils.releaseArray(ACopy_6);
      Buf = ACopy_6[0];
    }

  }

  /**
   * Compresses the rest of Source at level 6, hashes the first 1024 compressed bytes with SHA1,
   * and encrypts the compressed data without padding into Dest. The entry records the uncompressed
   * size and the checksum. The password must already be set, because generateEncryptionKey uses
   * it.
   */
  @Override
  protected  void encryptStream(TElStream Source, TElStream Dest, TElOpenOfficeXMLManifestFileEntry FileEntry)
  {
    TZlibContext  ZlibCtx = new TZlibContext();

    byte[]  Buffer = new byte[0];

    byte[]  OutBuffer = new byte[0];

    TElSymmetricCrypto  Crypto = null;

    TElSymmetricKeyMaterial  KeyMaterial = null;

    TElHashFunction  HashFunc = null;

    long  BytesLeft = 0;

    long  BytesToHashLeft = 0;

    int  OutSize = 0;

    int  Size = 0;

    int  K = 0;

    // An entry with no salt gets a new parameter set; an entry with a salt keeps the parameters it
    // already has.
    if ((FileEntry.getEncryptionData().getKeyDerivation().getSalt() != null ? FileEntry.getEncryptionData().getKeyDerivation().getSalt().length : 0) == 0) 
    {
      generateEncryptionData(FileEntry);
    }
    try 
    {
      // Records the uncompressed byte count; decryptStream later cuts its output to this size.
      FileEntry.setSize((int)(Source.getLength() - Source.getPosition()));
      // Both buffers are 16908 bytes, while each read takes at most 16384.
      Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[16908], false, true);
      OutBuffer = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer, new byte[16908], false, true);
      BytesLeft = Source.getLength() - Source.getPosition();
      // SHA1 here matches the "SHA1/1K" checksum type written by generateEncryptionData.
      BytesToHashLeft = 1024;
      SBZlib.initializeCompressionEx(ZlibCtx,6);
      HashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_SHA1, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
      KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
      Crypto = getSymmetricCrypto(FileEntry);
      try 
      {
        KeyMaterial.setKey(generateEncryptionKey(FileEntry));
        KeyMaterial.setIV(FileEntry.getEncryptionData().getAlgorithm().getIV());
        Crypto.setKeyMaterial(KeyMaterial);
        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        Crypto.initializeEncryption();
        while (BytesLeft > 0) 
        {
          // Buffer holds the plaintext only until compressEx has consumed it; it is then reused to
          // receive the ciphertext.
          Size = Source.read(Buffer, 0,(int)(SBUtils.min(16384L, BytesLeft)));
          BytesLeft -= Size;
          OutSize = (OutBuffer != null ? OutBuffer.length : 0);
          byte[][] ACopy_11 = new byte[1][];
          system.fpc_initialize_array_dynarr(ACopy_11,0);
           ACopy_11[0] = OutBuffer;
          int[] VCopy_5 = new int[1];
          VCopy_5[0] = OutSize;
          SBZlib.compressEx(ZlibCtx,Buffer,Size,ACopy_11,VCopy_5);
          OutBuffer = ACopy_11[0];
          OutSize = VCopy_5[0];
          // Only compressed output is hashed, so the checksum covers the same bytes that
          // decryptStream hashes after decrypting.
          if (BytesToHashLeft > 0) 
          {
            K = (int)(SBUtils.min((long)(OutSize)&0xffffffffL,BytesToHashLeft));
            HashFunc.update(OutBuffer,0,K);
            BytesToHashLeft -= K;
          }
          // Size is reset to Buffer's full capacity before encryptUpdate, which returns the number
          // of ciphertext bytes actually written.
          Size = (Buffer != null ? Buffer.length : 0);
          byte[][] ACopy_12 = new byte[1][];
          system.fpc_initialize_array_dynarr(ACopy_12,0);
           ACopy_12[0] = Buffer;
          Size = Crypto.encryptUpdate(OutBuffer,0,OutSize,ACopy_12,0,Size);
          Buffer = ACopy_12[0];
          Dest.write(Buffer,0,Size);
        }
        // Flushing zlib can emit one last block, which still has to be hashed and encrypted.
        OutSize = (OutBuffer != null ? OutBuffer.length : 0);
        byte[][] ACopy_13 = new byte[1][];
        system.fpc_initialize_array_dynarr(ACopy_13,0);
         ACopy_13[0] = OutBuffer;
        int[] VCopy_6 = new int[1];
        VCopy_6[0] = OutSize;
        SBZlib.finalizeCompressionEx(ZlibCtx,ACopy_13,VCopy_6);
        OutBuffer = ACopy_13[0];
        OutSize = VCopy_6[0];
        if ((BytesToHashLeft > 0) && (((long)(OutSize)&0xffffffffL) > 0)) 
        {
          K = (int)(SBUtils.min((long)(OutSize)&0xffffffffL,BytesToHashLeft));
          HashFunc.update(OutBuffer,0,K);
        }
        // The checksum is final at this point: compression is finished, so no later bytes can fall
        // within the first 1024.
        FileEntry.getEncryptionData().setChecksum(HashFunc.finish());
        Size = (Buffer != null ? Buffer.length : 0);
        byte[][] ACopy_14 = new byte[1][];
        system.fpc_initialize_array_dynarr(ACopy_14,0);
         ACopy_14[0] = Buffer;
        Size = Crypto.encryptUpdate(OutBuffer,0,OutSize,ACopy_14,0,Size);
        Buffer = ACopy_14[0];
        Dest.write(Buffer,0,Size);
        Size = (Buffer != null ? Buffer.length : 0);
        byte[][] ACopy_15 = new byte[1][];
        system.fpc_initialize_array_dynarr(ACopy_15,0);
         ACopy_15[0] = Buffer;
        // The cipher flushes any bytes it still holds; they are written only when the count is
        // positive.
        Size = Crypto.finalizeEncryption(ACopy_15,0,Size);
        Buffer = ACopy_15[0];
        if (Size > 0) 
        {
          Dest.write(Buffer,0,Size);
        }
      }
      finally 
      {
        Object[] VCopy_7 = new Object[1];
        VCopy_7[0] = Crypto;
        SBUtils.freeAndNil(VCopy_7);
        Crypto = (TElSymmetricCrypto)VCopy_7[0];
        Object[] VCopy_8 = new Object[1];
        VCopy_8[0] = KeyMaterial;
        SBUtils.freeAndNil(VCopy_8);
        KeyMaterial = (TElSymmetricKeyMaterial)VCopy_8[0];
        Object[] VCopy_9 = new Object[1];
        VCopy_9[0] = HashFunc;
        SBUtils.freeAndNil(VCopy_9);
        HashFunc = (TElHashFunction)VCopy_9[0];
      }

    }
    finally 
    {
      byte[][] ACopy_16 = new byte[1][];
      system.fpc_initialize_array_dynarr(ACopy_16,0);
       ACopy_16[0] = Buffer;
      SBUtils.releaseArray(ACopy_16);
      Buffer = ACopy_16[0];
      byte[][] ACopy_17 = new byte[1][];
      system.fpc_initialize_array_dynarr(ACopy_17,0);
       ACopy_17[0] = OutBuffer;
      SBUtils.releaseArray(ACopy_17);
      OutBuffer = ACopy_17[0];
    }

  }
  
  public  TElOpenOfficeEncryptionHandler(TObject Owner)
  {
    super(Owner);
  }
  
  public  TElOpenOfficeEncryptionHandler()
  {}

  /**
   * The password string is passed to releaseString before the base class is destroyed.
   */
  @Override
  public  void Destroy()
  {
    String[] ACopy_18 = new String[1];
    system.fpc_initialize_array_unicodestring(ACopy_18,0);
     ACopy_18[0] = FPassword;
    SBUtils.releaseString(ACopy_18,true);
    FPassword = ACopy_18[0];
    super.Destroy();
  }
  
  /**
   * Returns the handler's fixed display name.
   */
  public static String getName__fpcvirtualclassmethod__(Class mySelf)
  {
    String  Result = "";

    Result = "OpenOffice Encryption";
    return Result;
  }
  

  @Override
  public  void reset()
  {
    // Blowfish matches the algorithm generateEncryptionData writes; the password is cleared and must
    // be set again before use.
    FEncryptionAlgorithm = SBConstants.SB_ALGORITHM_CNT_BLOWFISH;
    FPassword = "";
    FPasswordChecked = false;
  }
  
  public final  boolean isPasswordValid()
  {
    boolean  Result = false;

    throw new EElOfficeSecurityError("Not implemented");
  }
  
  public  int getEncryptionAlgorithm()
  {
    int  Result = 0;

    Result = FEncryptionAlgorithm;
    return Result;
  }
  
  public  String getPassword()
  {
    String  Result = "";

    Result = FPassword;
    return Result;
  }
  
  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class mySelf,String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean  Result = false;

    Result = TElOpenOfficeCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(mySelf,SigType,DocumentFormat);
    return Result;
  }

  /**
   * Delegates to the base class with the same class reference.
   */
  protected static boolean isEncryptionVersionSupported(Class mySelf,TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean  Result = false;

    Result = TElOpenOfficeCustomEncryptionHandler.isEncryptionVersionSupported(mySelf,Version,DocumentFormat);
    return Result;
  }
  
  /**
   * Builds a handler with the parameterless constructor, which calls no owner-taking constructor.
   */
  public static TElOpenOfficeEncryptionHandler create__fpcvirtualclassmethod__(Class mySelf)
  {
    TElOpenOfficeEncryptionHandler  Result = null;

    Result = new TElOpenOfficeEncryptionHandler();
    return Result;
  }
  public static TElOpenOfficeEncryptionHandler create(Class mySelf)
  {
    TElOpenOfficeEncryptionHandler result;
    // Looks up create__fpcvirtualclassmethod__ on mySelf and calls it through a procedure-variable
    // wrapper, so the class passed in decides which implementation runs.
    result = new VirtualClassMethodPv(mySelf, "create__fpcvirtualclassmethod__",new Class[] { Class.class }).invoke();
    return result;
  }
  public static String getName(Class mySelf)
  {
    String result = "";

    result = TElOpenOfficeCustomEncryptionHandler.getName(mySelf);
    return result;
  }
  
  protected static boolean isSignatureTypeSupported(Class mySelf,String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;

    result = TElOpenOfficeCustomEncryptionHandler.isSignatureTypeSupported(mySelf,SigType,DocumentFormat);
    return result;
  }

  /**
   * Wraps a method found by name and argument types so it can be called through the RTL
   * procedure-variable base class.
   */
  private static final class VirtualClassMethodPv extends FpcBaseProcVarType
  {
    
    public VirtualClassMethodPv(Object inst, String methodName,Class[] argTypes)
    {
      super(inst,methodName,argTypes);
    }
    public VirtualClassMethodPv(TMethod meth)
    {
      super(meth);
    }
    public VirtualClassMethodPv()
    {
      super();
    }
    /**
     * Calls the wrapped method with no arguments and casts its result to the handler type.
     */
    public final TElOpenOfficeEncryptionHandler invoke()
    {
      TElOpenOfficeEncryptionHandler result = null;
      Object[] args = new Object[0];
      result = (TElOpenOfficeEncryptionHandler) (invokeObjectFunc(args));
      return result;
    }

  }

  public static void fpc_init_typed_consts_helper()
  { }
}
