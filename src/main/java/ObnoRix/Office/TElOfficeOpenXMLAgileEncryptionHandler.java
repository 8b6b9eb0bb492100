/*
 * Encrypts, decrypts and describes an Office Open XML package using agile encryption. It reads and
 * writes the XML encryption descriptor and processes the package stream in 4096-byte chunks. An
 * HMAC protects the stream, and its key and value are themselves stored encrypted. The cipher,
 * chaining, hash and salt settings live in fields filled by the setters, loadFromStream and the
 * constructors. An empty FSaltValue is the shared sign that these settings may still change: once
 * a salt exists, from generateEncryptionInfo or from a loaded descriptor, every setter and every
 * key encryptor edit throws. generateEncryptionInfo creates the salt and a random content key and
 * gives the key to each key encryptor, and generateIV derives every IV from the salt and a block
 * key.
 */
package ObnoRix.Office;

import java.util.Arrays;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyAndBlockLengths;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLUTF8Codec;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElOfficeOpenXMLAgileEncryptionHandler extends TElOfficeOpenXMLCustomEncryptionHandler
{
	/**
	 * Owned list of TElOfficeOpenXMLKeyEncryptor objects; reset and deleteKeyEncryptor free the
	 * items, and Destroy frees the list itself.
	 */
	ArrayList FKeyEncryptors;
  /**
   * Empty until generateEncryptionInfo or loadFromStream fills it; a zero length is what lets the
   * setters and key encryptor edits proceed.
   */
  byte []FSaltValue;
  /**
   * Encrypted HMAC key and value: filled by loadFromStream from the descriptor or by
   * encryptStream, and written out by saveToStream.
   */
  byte []FEncryptedHmacKey;
  byte []FEncryptedHmacValue;
  /**
   * Content key of FKeyBits / 8 bytes; random from generateEncryptionInfo, or recovered in
   * decryptStream from a key encryptor.
   */
  byte []FEncryptionKey;
  int FSaltSize;
  /**
   * Digest length in bytes of FHashAlgorithm, e.g. 20 for the default SHA-1; it sets the HMAC key
   * length and the expected HMAC size.
   */
  int FHashSize;
  /**
   * IV length in bytes, raised to 2 whenever the cipher reports a block length of 0 or 1.
   */
  int FBlockSize;
  int FKeyBits;
  int FHashAlgorithm;
  int FCipherAlgorithm;
  TSBSymmetricCryptoMode FCipherChaining;

  static
  {
    fpc_init_typed_consts_helper();
  }
  
  /**
   * Runs lazily whenever FSaltValue is empty, from generateIV, saveToStream and encryptStream.
   * Once it has run the salt is non-empty, so only encryptors registered before this call ever
   * wrap the key; the add methods throw afterwards.
   */
  final void  generateEncryptionInfo(  )
  {
    int i ;

    // generate a new salt and encryption key and encrypt the key with every key encryptor
    FSaltValue = new byte[FSaltSize];
    // E.g. the default 128 bits gives a 16-byte key.
    FEncryptionKey = new byte[(FKeyBits >>> 3)]; // translate bits to bytes

    SBRandom.sbRndGenerate(FSaltValue, FSaltValue.length);
    SBRandom.sbRndGenerate(FEncryptionKey, FEncryptionKey.length);

    for ( i = 0; i <= FKeyEncryptors.getCount() - 1; i ++ )
    {
      ((TElOfficeOpenXMLKeyEncryptor) FKeyEncryptors.getItem(i)).encryptEncryptionKey(FEncryptionKey);
    }
  }

  /**
   * Builds an IV of exactly FBlockSize bytes. With a non-empty BlockKey it hashes the salt
   * followed by BlockKey with FHashAlgorithm; otherwise it copies the salt. It then pads or
   * truncates the result. Example: SHA-1 yields 20 bytes against a 16-byte AES block, so the first
   * 16 bytes are kept. The stream methods call it with a 4-byte block number per chunk and with
   * the HMAC key and value block keys.
   */
  final byte []generateIV(byte []BlockKey)
  {
    byte []result;
    byte []TempArray;
    TElHashFunction HashFunc;
    int i ;

    result = new byte[0];

    HashFunc = null;

    // Generating here means that an IV request on a fresh handler creates the salt and key and
    // freezes the settings.
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      generateEncryptionInfo();
    }
    
    if ((BlockKey == null ? 0 :  BlockKey.length) != 0)
    {
      HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters) null, getCryptoProviderManager(), (TElCustomCryptoProvider) null);
      try 
      {
        HashFunc.update(FSaltValue, 0, (FSaltValue == null ? 0 :  FSaltValue.length));
        HashFunc.update(BlockKey, 0, (BlockKey == null ? 0 :  BlockKey.length));
        result = HashFunc.finish();
      } 
      finally 
      {
        SBUtils.freeAndNil(new Object[]{ HashFunc });
      }
    }
    else
    {
      result = SBUtils.cloneArray(FSaltValue);
    }
    // Short case, e.g. an 8-byte salt with no BlockKey and FBlockSize 16: bytes 0..7 copy the
    // salt, bytes 8..14 become 0x36, and byte 15 keeps the array's initial zero.
    if ((result == null ? 0 :  result.length) < FBlockSize)
    {
      TempArray = new byte[FBlockSize];

      for ( i = 0; i <= (result == null ? 0 :  result.length) - 1; i ++ )
      {
        TempArray[i] = result[i];
      }
      // added bytes are set to 0x36, except the last one
      for ( i = (result == null ? 0 :  result.length); i <= (TempArray == null ? 0 :  TempArray.length) - 2; i ++ )
      {
        TempArray[i] = 54;
      }

      result = TempArray;
    }
    else
    {
      // Equal or longer result: only the first FBlockSize bytes are copied and the rest of the
      // hash is dropped.
      TempArray = new byte[FBlockSize];

      for ( i = 0; i <= (TempArray == null ? 0 :  TempArray.length) - 1; i ++ )
      {
        TempArray[i] = result[i];
      }

      result = TempArray;
    }

    return result;
  }

  /**
   * Returns a new cipher object that the caller owns and frees; only the factory is freed here.
   * The factory gets the handler's crypto provider manager so every cipher comes from the same
   * providers.
   */
  final TElSymmetricCrypto getSymmetricCrypto(  )
  {
    TElSymmetricCrypto result;
    TElSymmetricCryptoFactory Factory;

    result = null;

    Factory = null;
    try 
    {
      Factory = new TElSymmetricCryptoFactory();
      Factory.setCryptoProviderManager(getCryptoProviderManager());
		  if ( FCipherAlgorithm != SBConstants.SB_ALGORITHM_CNT_RC4) // this algorithm is created in its default mode
      {
        result = Factory.createInstance(FCipherAlgorithm, FCipherChaining);
      }
      else
		  {
  			result = Factory.createInstance(FCipherAlgorithm, TSBSymmetricCryptoMode.cmDefault);
      }
    } 
    finally 
    {
      SBUtils.freeAndNil(new Object[]{ Factory });
    }

    return result;
  }

  /**
   * Accepts only the seven listed cipher constants. It derives FKeyBits and FBlockSize from the
   * factory's default lengths for that cipher, so the key size is never set on its own. Example: a
   * default key length of 32 bytes gives FKeyBits 256. Throws once a salt exists.
   */
  public final void setCipherAlgorithm( int Value )
  {
    TElSymmetricCryptoFactory Factory ;
    TElSymmetricKeyAndBlockLengths Lens;
    int KeyLen ;
    int BlockLen ;

    Factory = null;
    Lens = null;
    KeyLen = 0;
    BlockLen = 0;
    
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      switch(Value)
      {
        case SBConstants.SB_ALGORITHM_CNT_AES128 :
        case SBConstants.SB_ALGORITHM_CNT_AES192 :
        case SBConstants.SB_ALGORITHM_CNT_RC2 :
        case SBConstants.SB_ALGORITHM_CNT_RC4 :
        case SBConstants.SB_ALGORITHM_CNT_DES :
        case SBConstants.SB_ALGORITHM_CNT_3DES :
        case SBConstants.SB_ALGORITHM_CNT_AES256 :
        {
        	FCipherAlgorithm = Value;
        	try 
        	{
            Factory = new TElSymmetricCryptoFactory();
            Factory.setCryptoProviderManager(getCryptoProviderManager());
            Lens = new TElSymmetricKeyAndBlockLengths();
            Factory.getDefaultKeyAndBlockLengths(FCipherAlgorithm, Lens);
            KeyLen = Lens.KeyLen;
            BlockLen = Lens.BlockLen;
  				} 
        	finally 
        	{
            SBUtils.freeAndNil(new Object[]{ Factory });
          }
        	
          FKeyBits = KeyLen << 3;
          // Block lengths of 0 or 1 are raised to 2, so generateIV always produces at least 2
          // bytes.
          if ( BlockLen <= 1)
          {
            FBlockSize = 2;
          }
          else
          {
            FBlockSize = BlockLen;
          }

        }
        break;
        default: throw new EElOfficeSecurityError("Unsupported algorithm (%d)", new Object[] { Integer.valueOf(Value) });
      }
    }
    else
    {
      throw new EElOfficeSecurityError("Cannot modify encryption handler properties (document already encrypted)");
    }
  }

  /**
   * Only the modes with ordinals 2 and 4 pass; any other value throws. The chosen mode does not
   * apply to RC4, which getSymmetricCrypto always creates in its default mode.
   */
  public final void setCipherChaining( TSBSymmetricCryptoMode Value )
  {
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      if ( (Value.fpcOrdinal() == 2) || (Value.fpcOrdinal() == 4) )
      {
        FCipherChaining = Value;
      }
      else
      {
        throw new EElOfficeSecurityError("Invalid cipher mode");
      }
    }
    else
    {
      throw new EElOfficeSecurityError("Cannot modify encryption handler properties (document already encrypted)");
    }
  }

  /**
   * Each accepted digest also fixes FHashSize. For example, SHA-256 with 256 digest bits gives 32
   * bytes, which becomes the HMAC key length in encryptStream.
   */
  public final void setHashAlgorithm( int Value )
  {
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      switch(Value)
      {
        case SBConstants.SB_ALGORITHM_DGST_SHA1 :
        case SBConstants.SB_ALGORITHM_DGST_SHA256 :
        case SBConstants.SB_ALGORITHM_DGST_SHA384 :
        case SBConstants.SB_ALGORITHM_DGST_SHA512 :
        case SBConstants.SB_ALGORITHM_DGST_MD5 :
        case SBConstants.SB_ALGORITHM_DGST_RIPEMD160 :
        {
          FHashAlgorithm = Value;
          FHashSize = SBUtils.getDigestSizeBits(FHashAlgorithm) >>> 3;
        }
        break;
        default: throw new EElOfficeSecurityError("Unsupported hash algorithm (%d)", new Object[] { Integer.valueOf(Value) });
      }
    }
    else
    {
      throw new EElOfficeSecurityError("Cannot modify encryption handler properties (document already encrypted)");
    }
  }

  /**
   * The valid range is 1 to 65536 bytes, the same bounds loadFromStream enforces on a read
   * descriptor.
   */
  public final void setSaltSize( int Value )
  {
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      if ( (Value >= 1) && (Value <= 65536) )
      {
        FSaltSize = Value;
      }
      else
      {
        throw new EElOfficeSecurityError("Invalid salt size");
      }
    }
    else
    {
      throw new EElOfficeSecurityError("Cannot modify encryption handler properties (document already encrypted)");
    }
  }

  public final int getKeyEncryptorCount(  )
  {
    int result;
  
    result = 0;
    result = FKeyEncryptors.getCount();
    return result;
  }

  /**
   * Index must be within 0 .. count-1; an out-of-range value throws EElOfficeSecurityError before
   * the list is touched.
   */
  public final TElOfficeOpenXMLKeyEncryptor getKeyEncryptor( int Index )
  {
    TElOfficeOpenXMLKeyEncryptor result;
  
    result = null;
    if ((Index < 0) || (FKeyEncryptors.getCount() <= Index))
    {
      throw new EElOfficeSecurityError("Index out of bounds (%d)", new Object[] { Integer.valueOf(Index) });
    }
    result = (TElOfficeOpenXMLKeyEncryptor)FKeyEncryptors.getItem(Index);
    return result;
  }

  /**
   * True only when DocumentFormat has ordinal 2 and the version is exactly major 4, minor 4; the
   * masks keep only the low 16 bits of each field before comparing.
   */
  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class cls, final TSBOfficeVersion Version, final TSBOfficeDocumentFormat DocumentFormat) /*virtual*/
  {
    boolean result = false;
    if ( (DocumentFormat.fpcOrdinal() != 2) || ( (Version.Major & 0xffff) != 4) || ( (Version.Minor & 0xffff) != 4) )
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
   * Reads the EncryptionInfo header and parses its XML descriptor into the handler's fields. Each
   * size is checked against the factory and digest lengths, and any mismatch throws
   * EElOfficeSecurityError. Because it fills FSaltValue, a successful load freezes the setters.
   * Only password key encryptors are recreated. Nested try/finally blocks free the XML objects and
   * streams even when validation throws.
   */
  protected void loadFromStream(TElStream Stream) //override;
  {
    TElMemoryStream MemStream;
    TElXMLDOMDocument Doc;
    TElOfficeXMLEncryption XmlEnc;
    TElOfficeOpenXMLKeyEncryptor KeyEnc;
    TElSymmetricCryptoFactory Factory;
    TElSymmetricKeyAndBlockLengths Lens;
    int KeyLen ;
    int BlockLen ;
    int i ;
    TElOfficeEncryptionInfoV4 EncInfo;

    MemStream = null;
    Doc = null;
    XmlEnc = null;
    KeyEnc = null;
    Factory = null;
    Lens = null;
    KeyLen = 0;
    BlockLen = 0;
    
    EncInfo = new TElOfficeEncryptionInfoV4();
    try 
    {
      EncInfo.loadFromStream(Stream);
      MemStream = new TElMemoryStream();
      Doc = new TElXMLDOMDocument();
      try 
      {
        // The descriptor bytes are copied into a memory stream and rewound so the DOM parser reads
        // them from the start.
        MemStream.write(EncInfo.getXmlEncryptionDescriptor(), 0, (EncInfo.getXmlEncryptionDescriptor() == null ? 0 : EncInfo.getXmlEncryptionDescriptor().length));
        MemStream.setPosition(0);
        Doc.loadFromStream(MemStream);
        XmlEnc = new TElOfficeXMLEncryption();
        try 
        {
          XmlEnc.loadFromXML(Doc.getDocumentElement());
          FSaltSize = XmlEnc.getKeyData().getSaltSize();
          FSaltValue = XmlEnc.getKeyData().getSaltValue();
          // The declared size must lie in 1..65536 and must equal the actual salt length, since
          // generateIV hashes or copies exactly these bytes.
          if ((FSaltSize < 1) || (FSaltSize > 65536))
          {
            throw new EElOfficeSecurityError("Invalid salt size");
          }
          if ((FSaltValue == null ? 0 : FSaltValue.length) != FSaltSize)
          {
            throw new EElOfficeSecurityError("Invalid salt size");
          }
          FCipherAlgorithm = SBOfficeSecurity.agileEncryptionStringToCipherAlgorithm(XmlEnc.getKeyData().getCipherAlgorithm());
          // the key size selects the exact algorithm
          if (FCipherAlgorithm == SBConstants.SB_ALGORITHM_CNT_AES128)
          {
            // Example: keyBits 192 selects AES192, 256 selects AES256, and any other value leaves
            // AES128, which the key size check below then tests.
            if (XmlEnc.getKeyData().getKeyBits() != 192)
            {
              if (XmlEnc.getKeyData().getKeyBits() == 256)
              {
                FCipherAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES256;
              }
            }
            else
            {
              FCipherAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES192;
            }
          }
          // Uses the same factory lookup and IV-size rule as setCipherAlgorithm, so a loaded
          // descriptor ends in the same state the setter would produce.
          Factory = new TElSymmetricCryptoFactory();
          try 
          {
            Factory.setCryptoProviderManager(getCryptoProviderManager());
            Lens = new TElSymmetricKeyAndBlockLengths();
            Factory.getDefaultKeyAndBlockLengths(FCipherAlgorithm, Lens);
            KeyLen = Lens.KeyLen;
            BlockLen = Lens.BlockLen;
          } 
          finally 
          {
            SBUtils.freeAndNil(new Object[]{ Factory });
          }
          FKeyBits = KeyLen << 3;
          if ( BlockLen <= 1)
          {
            FBlockSize = 2;
          }
          else
          {
            FBlockSize = BlockLen;
          }
          // The descriptor's own keyBits, blockSize and hashSize must equal the derived values;
          // e.g. AES128 declared with blockSize 8 fails here.
          if (XmlEnc.getKeyData().getKeyBits() != FKeyBits)
          {
            throw new EElOfficeSecurityError("Invalid encryption algorithm key size");
          }
          if (XmlEnc.getKeyData().getBlockSize() != FBlockSize)
          {
            throw new EElOfficeSecurityError("Invalid block size");
          }
          FCipherChaining = SBOfficeSecurity.agileEncryptionStringToCipherChaining(XmlEnc.getKeyData().getCipherChaining());
          FHashAlgorithm = SBOfficeSecurity.agileEncryptionStringToHashAlgorithm(XmlEnc.getKeyData().getHashAlgorithm());
          FHashSize = SBUtils.getDigestSizeBits(FHashAlgorithm) >>> 3;
          if (XmlEnc.getKeyData().getHashSize() != FHashSize)
          {
            throw new EElOfficeSecurityError("Invalid hash size");
          }
          FEncryptedHmacKey = XmlEnc.getDataIntegrity().getEncryptedHmacKey();
          FEncryptedHmacValue = XmlEnc.getDataIntegrity().getEncryptedHmacValue();
          // Entries that are not TElOfficeXMLPasswordKeyEncryptor are skipped, so the document
          // loads without those encryptors.
          for ( i = 0; i <= XmlEnc.getKeyEncryptors().getCount() - 1; i ++ )
          {
            if (XmlEnc.getKeyEncryptors().getKeyEncryptor(i) instanceof TElOfficeXMLPasswordKeyEncryptor)
            {
              // The encryptor joins the list before it loads, so if loading throws, reset or
              // Destroy still frees it.
              KeyEnc = new TElOfficeOpenXMLPasswordKeyEncryptor(this);
              FKeyEncryptors.add(KeyEnc);
              KeyEnc.loadFromXMLKeyEncryptor(XmlEnc.getKeyEncryptors().getKeyEncryptor(i));
            }
          }
        } 
        finally 
        {
          SBUtils.freeAndNil(new Object[]{ XmlEnc });
        }
      } 
      finally 
      {
        SBUtils.freeAndNil(new Object[]{ Doc });
        SBUtils.freeAndNil(new Object[]{ MemStream });
      }
    } 
    finally 
    {
      SBUtils.freeAndNil(new Object[]{ EncInfo });
    }
  }

  /**
   * Writes the EncryptionInfo structure. The current settings, the salt, the encrypted HMAC fields
   * and one XML entry per key encryptor go into a UTF-8 descriptor stored in a
   * TElOfficeEncryptionInfoV4. If no salt exists yet it generates one first, so the descriptor
   * always carries a salt. The HMAC fields hold whatever encryptStream or loadFromStream last set,
   * and are empty arrays on a fresh or reset handler.
   */
  protected void saveToStream(TElStream Stream) //override;
  {
    TElOfficeEncryptionInfoV4 EncInfo;
    byte []Buf;
    TElMemoryStream MemStream;
    TElXMLDOMDocument Doc;
    TElOfficeXMLEncryption XmlEnc;
    TElXMLCodec Codec;
    int i ;

    EncInfo = null;
    Buf = new byte[0];
    MemStream = null;
    Doc = null;
    XmlEnc = null;
    Codec = null;
    
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      // no keys or encryption info is loaded, generate random enc
      generateEncryptionInfo();
    }
    EncInfo = new TElOfficeEncryptionInfoV4();
    try 
    {
      // write XMLEncryption descriptor
      Buf = new byte[0];
      MemStream = new TElMemoryStream();
      Doc = new TElXMLDOMDocument();
      try 
      {
        XmlEnc = new TElOfficeXMLEncryption();
        try 
        {
          XmlEnc.getDataIntegrity().setEncryptedHmacKey(FEncryptedHmacKey);
          XmlEnc.getDataIntegrity().setEncryptedHmacValue(FEncryptedHmacValue);

          XmlEnc.getKeyData().setSaltSize(FSaltSize);
          XmlEnc.getKeyData().setBlockSize(FBlockSize);
          XmlEnc.getKeyData().setKeyBits(FKeyBits);
          XmlEnc.getKeyData().setHashSize(FHashSize);

          XmlEnc.getKeyData().setCipherAlgorithm(SBOfficeSecurity.agileEncryptionCipherAlgorithmToString(FCipherAlgorithm));
          XmlEnc.getKeyData().setCipherChaining(SBOfficeSecurity.agileEncryptionCipherChainingToString(FCipherChaining));
          XmlEnc.getKeyData().setHashAlgorithm(SBOfficeSecurity.agileEncryptionHashAlgorithmToString(FHashAlgorithm));
          XmlEnc.getKeyData().setSaltValue(FSaltValue);

          for ( i = 0; i <= FKeyEncryptors.getCount() - 1; i ++ )
          {
            // Each key encryptor builds its own XML entry, and the descriptor keeps the list
            // order.
            XmlEnc.getKeyEncryptors().add(((TElOfficeOpenXMLKeyEncryptor) FKeyEncryptors.getItem(i)).createXMLKeyEncryptor());
          }

          Doc.appendChild(XmlEnc.saveToXML(Doc));
        } 
        finally 
        {
          SBUtils.freeAndNil(new Object[]{ XmlEnc });
        }
        Codec = new TElXMLUTF8Codec();
        try 
        {
          // UTF-8 without a byte order mark, so the descriptor bytes begin directly with the XML.
          Codec.setWriteBOM(false);
          Doc.saveToStream(MemStream, (short) 0, Codec);
        } 
        finally 
        {
          SBUtils.freeAndNil(new Object[]{ Codec });
        }
        Buf = new byte[(int)(MemStream.getLength())];
        // Rewinding is needed because saving left the position at the end of the memory stream.
        MemStream.setPosition(0);
        MemStream.read(Buf, 0, (Buf == null ? 0 : Buf.length));
      } 
      finally 
      {
        SBUtils.freeAndNil(new Object[]{ Doc });
        SBUtils.freeAndNil(new Object[]{ MemStream });
      }

      // Buf is released in the outer finally, after EncInfo has written it.
      EncInfo.setXmlEncryptionDescriptor(Buf);
      EncInfo.saveToStream(Stream);
    } 
    finally 
    {
      SBUtils.freeAndNil(new Object[]{ EncInfo });
      SBUtils.releaseArray(new byte[][]{ Buf });
    }
  }

  /**
   * Reports version 4.4, the same pair that isEncryptionVersionSupported__fpcvirtualclassmethod__
   * accepts.
   */
  protected TSBOfficeVersion getEncryptionVersionInfo() //override;
  {
    TSBOfficeVersion result;
    result = new TSBOfficeVersion();
    result.Major = 4;
    result.Minor = 4;

    return result;
  }

  /**
   * Writes a transform record with an empty name, zero block size and zero cipher mode; the cipher
   * settings themselves go into the XML descriptor written by saveToStream.
   */
  protected void writeEncryptionTransformInfo(TElStream Stream) //override;
  {
    TElOfficeEncryptionTransformInfo EncTransformInfo;

    EncTransformInfo = null;
    try 
    {
      EncTransformInfo = new TElOfficeEncryptionTransformInfo();
      EncTransformInfo.setEncryptionName("");
      EncTransformInfo.setEncryptionBlockSize(0);
      EncTransformInfo.setCipherMode(0);
      EncTransformInfo.saveToStream(Stream);
    } 
    finally 
    {
      SBUtils.freeAndNil(new Object[]{ EncTransformInfo });
    }

  }

  /**
   * Reverses encryptStream. It gets the content key, reads the 8-byte plaintext size, decrypts the
   * HMAC key and value, then decrypts the rest of Source in 4096-byte chunks. The HMAC is fed the
   * size bytes and every ciphertext chunk. Dest receives plaintext as it is produced, so on an
   * integrity error it has already been written before the exception. Dest is finally cut to the
   * recorded size, which removes block padding.
   */
  protected void decryptStream(TElStream Source, TElStream Dest) //override;
  {
    byte []HMACKey;
    byte []HMACValue;
    byte []Buffer;
    byte []OutBuffer;
    byte []BlockBuf;
    byte []Digest;
    byte [][]ArrayRef;
    TElSymmetricCrypto Crypto;
    TElSymmetricKeyMaterial KeyMaterial;
    TElHashFunction HashFunc;
    TElHMACKeyMaterial HMACKeyMaterial;
    TElOfficeOpenXMLKeyEncryptor KeyEnc;
    long Size ;
    long Processed ;
    long BytesLeft ;
    int Block ;
    int InSize ;
    int OutSize ;
    int i ;

    HMACKey = new byte[0];
    HMACValue = new byte[0];
    Buffer = new byte[0];
    OutBuffer = new byte[0];
    BlockBuf = new byte[0];
    Digest = new byte[0];
    Crypto = null;
    KeyMaterial = null;
    HashFunc = null;
    HMACKeyMaterial = null;
    KeyEnc = null;
    Size = 0;
    Processed = 0;
    BytesLeft = 0;
    Block = 0;
    InSize = 0;
    OutSize = 0;
    
    try 
    {
      if ((FEncryptionKey == null ? 0 : FEncryptionKey.length) == 0)
      {
        // no key is loaded, try to decrypt
        for ( i = 0; i <= FKeyEncryptors.getCount() - 1; i ++ )
        {
          KeyEnc = (TElOfficeOpenXMLKeyEncryptor)FKeyEncryptors.getItem(i);
          // The first choice is an encryptor whose user info was already checked and found valid;
          // its key is used without trying the others.
          if (KeyEnc.FUserInfoChecked && KeyEnc.FUserInfoValid)
          {
            FEncryptionKey = KeyEnc.decryptEncryptionKey();
            break;
          }
        }
        if ((FEncryptionKey == null ? 0 : FEncryptionKey.length) == 0)
        {
          // try the key encryptors that were not checked yet
          for ( i = 0; i <= FKeyEncryptors.getCount() - 1; i ++ )
          {
            KeyEnc = (TElOfficeOpenXMLKeyEncryptor)FKeyEncryptors.getItem(i);
            // The second pass tries only unchecked encryptors, skipping ones checked and found
            // invalid. Exceptions are swallowed so one wrong password does not stop the next, and
            // the first non-empty key wins.
            if (!KeyEnc.FUserInfoChecked)
            {
              try 
              {
                FEncryptionKey = KeyEnc.decryptEncryptionKey();
                if ((FEncryptionKey == null ? 0 : FEncryptionKey.length) > 0)
                {
                  break;
                }
              } 
              catch (Throwable e)
              {

              }
            }
          }
          if ((FEncryptionKey == null ? 0 : FEncryptionKey.length) == 0)
          {
            throw new EElOfficeSecurityError("Invalid password");
          }
        }
        // A recovered key longer than FKeyBits / 8 is truncated; e.g. 32 bytes with the default
        // 128 bits keeps the first 16. This runs only when the key was recovered here, not when
        // FEncryptionKey was already set.
        InSize = FKeyBits >>> 3;
        if ((FEncryptionKey == null ? 0 : FEncryptionKey.length) > InSize)
        {
          FEncryptionKey = Arrays.copyOf(FEncryptionKey, FKeyBits >>> 3);
        }
      }
      // extract all metadata required for reversal of encryptStream
      Buffer = new byte[8];
      // The first 8 bytes hold the plaintext length written by encryptStream. They stay in Buffer
      // because the HMAC begins with them.
      if (Source.read(Buffer, 0, 8) != 8)
      {
        throw new EElOfficeSecurityError("Failed to read data size from EncryptedPackage");
      }
      Size = SBOfficeBinaryCore.bufferToInt64(Buffer, 0);
      // Only a lower bound is checked: the ciphertext after the size field must be at least Size
      // bytes, since block padding can make it longer.
      if (Source.getLength() - Source.getPosition() < Size)
      {
        throw new EElOfficeSecurityError("Invalid EncryptedPackage stream size value");
      }
      // Both HMAC fields are decrypted with the content key, no padding and IVs from their own
      // block keys, matching encryptStream.
      Crypto = getSymmetricCrypto();
      KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
      try 
      {
        KeyMaterial.setKey(FEncryptionKey);
        KeyMaterial.setIV(generateIV(SBOfficeSecurity.AGILE_ENCRYPTED_HMAC_KEY_BLOCK_KEY));
        Crypto.setKeyMaterial(KeyMaterial);
        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
        // query the output size, then decrypt
        OutSize = 0;
        ArrayRef = new byte[][]{ HMACKey };
        // With an output size of 0 this call only reports the needed length; the array is then
        // allocated and the second call fills it.
        OutSize = Crypto.decrypt(FEncryptedHmacKey, 0, (FEncryptedHmacKey == null ? 0 : FEncryptedHmacKey.length), ArrayRef, 0, OutSize);
        HMACKey = ArrayRef[0];
        HMACKey = new byte[OutSize];
        ArrayRef = new byte[][]{ HMACKey };
        OutSize = Crypto.decrypt(FEncryptedHmacKey, 0, (FEncryptedHmacKey == null ? 0 : FEncryptedHmacKey.length), ArrayRef, 0, OutSize);
        HMACKey = ArrayRef[0];
        // The stored HMAC key is block-padded, e.g. 32 bytes for a 20-byte SHA-1 key with 16-byte
        // blocks. It must therefore be at least FHashSize long, and it is cut back to FHashSize.
        if (FHashSize > OutSize)
        {
          throw new EElOfficeSecurityError("Invalid HMAC key size");
        }
        HMACKey = Arrays.copyOf(HMACKey, FHashSize);

        KeyMaterial.setIV(generateIV(SBOfficeSecurity.AGILE_ENCRYPTED_HMAC_VALUE_BLOCK_KEY));
        OutSize = 0;
        ArrayRef = new byte[][]{ HMACValue };
        OutSize = Crypto.decrypt(FEncryptedHmacValue, 0, (FEncryptedHmacValue == null ? 0 : FEncryptedHmacValue.length), ArrayRef, 0, OutSize);
        HMACValue = ArrayRef[0];
        HMACValue = new byte[OutSize];
        ArrayRef = new byte[][]{ HMACValue };
        OutSize = Crypto.decrypt(FEncryptedHmacValue, 0, (FEncryptedHmacValue == null ? 0 : FEncryptedHmacValue.length), ArrayRef, 0, OutSize);
        HMACValue = ArrayRef[0];
        // The HMAC value stays padded here; the integrity check compares only its first FHashSize
        // bytes.
        HMACValue = Arrays.copyOf(HMACValue, OutSize);
      } 
      finally 
      {
        SBUtils.freeAndNil(new Object[]{ Crypto });
        SBUtils.freeAndNil(new Object[]{ KeyMaterial });
      }
      // create hash func for block data checking
      HMACKeyMaterial = new TElHMACKeyMaterial(FCryptoProviderManager, null);
      HMACKeyMaterial.setKey(HMACKey);
      HashFunc = new TElHashFunction(SBConstants. getHMACAlgorithmByHashAlgorithm(FHashAlgorithm), HMACKeyMaterial, this.getCryptoProviderManager(), null);
      try 
      {
        // Buffer still holds the 8 size bytes read above, so the HMAC covers the size field first,
        // as in encryptStream.
        HashFunc.update(Buffer, 0, (Buffer == null ? 0 : Buffer.length));

        Block = 0;
        Crypto = getSymmetricCrypto();
        KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
        try 
        {
          KeyMaterial.setKey(FEncryptionKey);

          Crypto.setKeyMaterial(KeyMaterial);
          Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);

          // BytesLeft counts everything after the size field up to the end of Source, not Size, so
          // all padded ciphertext is decrypted and hashed.
          Processed = Source.getPosition();
          BytesLeft = Source.getLength() - Processed;
          Processed = 0;

          Buffer = new byte[4096];
          OutBuffer = new byte[4096];
          BlockBuf = new byte[4];

          while (BytesLeft > 0)
          {
            InSize = Source.read(Buffer, 0, (int)(SBUtils.min(4096L, BytesLeft)));
            // The ciphertext is hashed before it is decrypted, matching encryptStream, which
            // hashes its encrypted output.
            HashFunc.update(Buffer, 0, InSize);
            BytesLeft = BytesLeft - InSize;

            // OutSize goes in as the 4096-byte capacity of OutBuffer and comes back as the number
            // of bytes actually produced.
            OutSize = 4096;
            ArrayRef = new byte[][]{ BlockBuf };
            // Each chunk gets its own IV from its 4-byte block number: chunk 0 covers bytes
            // 0..4095, chunk 1 the next 4096, and so on.
            SBOfficeBinaryCore.uInt32ToBuffer(ArrayRef, 0, Block);
            BlockBuf = ArrayRef[0];

            KeyMaterial.setIV(generateIV(BlockBuf));
            ArrayRef = new byte[][]{ OutBuffer };
            OutSize = Crypto.decrypt(Buffer, 0, InSize, ArrayRef, 0, OutSize);
            OutBuffer = ArrayRef[0];

            Dest.write(OutBuffer, 0, OutSize);

            Processed = Processed + InSize;
            Block++;
          }
        } 
        finally 
        {
          SBUtils.freeAndNil(new Object[]{ Crypto });
          SBUtils.freeAndNil(new Object[]{ KeyMaterial });
        }

        Digest = HashFunc.finish();
      } 
      finally 
      {
        SBUtils.freeAndNil(new Object[]{ HashFunc });
        SBUtils.freeAndNil(new Object[]{ HMACKeyMaterial });
      }

      // The digest must be exactly FHashSize bytes and must match the first FHashSize bytes of the
      // decrypted HMAC value; any difference throws.
      if (((Digest == null ? 0 : Digest.length) != FHashSize) || ((HMACValue == null ? 0 : HMACValue.length) < FHashSize) || (SBUtils.compareMem(HMACValue, 0, Digest, 0, (Digest == null ? 0 : Digest.length)) != true))
      {
        throw new EElOfficeSecurityError("Data integrity error");
      }
      // just in case encryptedStream size happened to be larger
      if (Dest.getPosition() > Size)
      {
        Dest.setPosition(Size);
      }
      // Example: Size 5000 with 16-byte blocks gives 5008 decrypted bytes. The position is pulled
      // back if it is past 5000, and the length is then set to 5000.
      Dest.setLength(Size);
    } 
    finally 
    {
      SBUtils.releaseArray(new byte[][]{ HMACKey });
      SBUtils.releaseArray(new byte[][]{ HMACValue });
      SBUtils.releaseArray(new byte[][]{ Buffer });
      SBUtils.releaseArray(new byte[][]{ OutBuffer });
      SBUtils.releaseArray(new byte[][]{ BlockBuf });
      SBUtils.releaseArray(new byte[][]{ Digest });
    }
  }

  /**
   * Encrypts Source from its current position to the end. It writes the 8-byte plaintext length,
   * then each 4096-byte chunk under an IV derived from its block number, with no cipher padding.
   * An HMAC under a random key covers the size bytes and all ciphertext. The HMAC key and value
   * are then encrypted with the content key into FEncryptedHmacKey and FEncryptedHmacValue for
   * saveToStream.
   */
  protected void encryptStream(TElStream Source, TElStream Dest) //override;
  {
    byte []HMACKey;
    byte []HMACValue;
    byte []Buffer;
    byte []OutBuffer;
    byte []BlockBuf;
    byte [][]ArrayRef;
    TElSymmetricCrypto Crypto;
    TElSymmetricKeyMaterial KeyMaterial;
    TElHashFunction HashFunc;
    TElHMACKeyMaterial HMACKeyMaterial;
    long Size ;
    long Processed ;
    long BytesLeft ;
    int Block ;
    int InSize ;
    int OutSize ;
    int BlockCount ;

    HMACKey = new byte[0];
    HMACValue = new byte[0];
    Buffer = new byte[0];
    OutBuffer = new byte[0];
    BlockBuf = new byte[0];
    Crypto = null;
    KeyMaterial = null;
    HashFunc = null;
    HMACKeyMaterial = null;
    

    try 
    {
      if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
      {
        // no keys or encryption info is loaded, generate random enc
        generateEncryptionInfo();
      }
      Processed = Source.getPosition();
      Size = Source.getLength() - Processed;
      Buffer = new byte[8];
      
      ArrayRef = new byte[][]{ Buffer };
      // The length is written ahead of any ciphertext so decryptStream can trim the padding later.
      SBOfficeBinaryCore.int64ToBuffer(ArrayRef, 0, Size);
      Buffer = ArrayRef[0];
      
      Dest.write(Buffer, 0, 8);

      // generate random hash func key
      HMACKey = new byte[FHashSize];
      SBRandom.sbRndGenerate(HMACKey, (HMACKey == null ? 0 : HMACKey.length));
      HMACKeyMaterial = new TElHMACKeyMaterial(FCryptoProviderManager, null);
      HMACKeyMaterial.setKey(HMACKey);
      HashFunc = new TElHashFunction(SBConstants. getHMACAlgorithmByHashAlgorithm(FHashAlgorithm), HMACKeyMaterial, this.getCryptoProviderManager(), null);
      try 
      {
        // Buffer still holds the 8 size bytes here, so the HMAC starts with the size field.
        HashFunc.update(Buffer, 0, (Buffer == null ? 0 : Buffer.length));

        Block = 0;
        Crypto = getSymmetricCrypto();
        KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
        try 
        {
          KeyMaterial.setKey(FEncryptionKey);

          Crypto.setKeyMaterial(KeyMaterial);

          BytesLeft = Size;
          Processed = 0;

          Buffer = new byte[4096];
          OutBuffer = new byte[4096];
          BlockBuf = new byte[4];

          while (BytesLeft > 0)
          {
            InSize = Source.read(Buffer, 0, (int)(SBUtils.min(4096L, BytesLeft)));
            BytesLeft = BytesLeft - InSize;

            // prepare IV
            ArrayRef = new byte[][]{ BlockBuf };
            SBOfficeBinaryCore.uInt32ToBuffer(ArrayRef, 0, Block);
            BlockBuf = ArrayRef[0];

            KeyMaterial.setIV(generateIV(BlockBuf));
            Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
            if ((Crypto.getBlockSize() > 0) && (InSize % Crypto.getBlockSize() > 0))
            {
              // A short last chunk is rounded up to whole blocks because padding is off; e.g. 904
              // bytes with 16-byte blocks becomes 912, and decryptStream trims the extra 8 using
              // Size.
              InSize = (((InSize + Crypto.getBlockSize() - 1) / Crypto.getBlockSize()) * Crypto.getBlockSize());
            }
            OutSize = 4096;
            ArrayRef = new byte[][]{ OutBuffer };
            OutSize = Crypto.encrypt(Buffer, 0, InSize, ArrayRef, 0, OutSize);
            OutBuffer = ArrayRef[0];
            Dest.write(OutBuffer, 0, OutSize);

            // Hashing the ciphertext output rather than the plaintext is what decryptStream
            // repeats before it decrypts.
            HashFunc.update(OutBuffer, 0, OutSize);

            Processed = Processed + InSize;
            Block += 1;
          }
        } 
        finally 
        {
          SBUtils.freeAndNil(new Object[]{ Crypto });
          SBUtils.freeAndNil(new Object[]{ KeyMaterial });
        }

        HMACValue = HashFunc.finish();
      } 
      finally 
      {
        SBUtils.freeAndNil(new Object[]{ HashFunc });
        SBUtils.freeAndNil(new Object[]{ HMACKeyMaterial });
      }

      // encrypt HMAC key and HMAC value with the encryption key
      Crypto = getSymmetricCrypto();
      KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
      try 
      {
        KeyMaterial.setKey(FEncryptionKey);
        KeyMaterial.setIV(generateIV(SBOfficeSecurity.AGILE_ENCRYPTED_HMAC_KEY_BLOCK_KEY));
        Crypto.setKeyMaterial(KeyMaterial);
        Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);

        // pad the HMAC key to a multiple of the block size
        BlockCount = ((HMACKey == null ? 0 : HMACKey.length) + FBlockSize - 1)/ FBlockSize;
        // Example: a 20-byte SHA-1 key with 16-byte blocks gives BlockCount 2, so the key is
        // zero-extended to 32 bytes.
        HMACKey = Arrays.copyOf(HMACKey, FBlockSize * BlockCount);

        // query the output size, then encrypt
        OutSize = 0;
        
        ArrayRef = new byte[][]{ FEncryptedHmacKey };
        OutSize = Crypto.encrypt(HMACKey, 0, (HMACKey == null ? 0 : HMACKey.length), ArrayRef, 0, OutSize);
        FEncryptedHmacKey = ArrayRef[0];
        FEncryptedHmacKey = new byte[OutSize];

        ArrayRef = new byte[][]{ FEncryptedHmacKey };
        OutSize = Crypto.encrypt(HMACKey, 0, (HMACKey == null ? 0 : HMACKey.length), ArrayRef, 0, OutSize);
        FEncryptedHmacKey = ArrayRef[0];
        // The new ciphertext replaces any earlier encrypted HMAC key, so each encryptStream call
        // updates what saveToStream writes.
        FEncryptedHmacKey = Arrays.copyOf(FEncryptedHmacKey, OutSize);

        // pad the HMAC value to a multiple of the block size
        KeyMaterial.setIV(generateIV(SBOfficeSecurity.AGILE_ENCRYPTED_HMAC_VALUE_BLOCK_KEY));
        BlockCount = ((HMACValue == null ? 0 : HMACValue.length) + FBlockSize - 1)/ FBlockSize;
        // Padded the same way as the key, e.g. a 20-byte digest becomes 32 bytes; decryptStream
        // compares only its first FHashSize bytes.
        HMACValue = Arrays.copyOf(HMACValue, FBlockSize * BlockCount);

        OutSize = 0;
        
        ArrayRef = new byte[][]{ FEncryptedHmacValue };
        OutSize = Crypto.encrypt(HMACValue, 0, (HMACValue == null ? 0 : HMACValue.length), ArrayRef, 0, OutSize);
        FEncryptedHmacValue = ArrayRef[0];
        FEncryptedHmacValue = new byte[OutSize];
        
        ArrayRef = new byte[][]{ FEncryptedHmacValue };
        OutSize = Crypto.encrypt(HMACValue, 0, (HMACValue == null ? 0 : HMACValue.length), ArrayRef, 0, OutSize);
        FEncryptedHmacValue = ArrayRef[0];
        FEncryptedHmacValue = Arrays.copyOf(FEncryptedHmacValue, OutSize);
      } 
      finally 
      {
        SBUtils.freeAndNil(new Object[]{ Crypto });
        SBUtils.freeAndNil(new Object[]{ KeyMaterial });
      }
    } 
    finally 
    {
      SBUtils.releaseArray(new byte[][]{ HMACKey });
      SBUtils.releaseArray(new byte[][]{ HMACValue });
      SBUtils.releaseArray(new byte[][]{ Buffer });
      SBUtils.releaseArray(new byte[][]{ OutBuffer });
      SBUtils.releaseArray(new byte[][]{ BlockBuf });
    }
  }

  /**
   * Sets the defaults: AES128 in CBC mode with 128-bit keys and 16-byte IVs, SHA-1 with 20-byte
   * digests, and a 16-byte salt. These are the same values reset restores.
   */
  public TElOfficeOpenXMLAgileEncryptionHandler(TObject AOwner)
  { super(AOwner);
    FKeyEncryptors = new ArrayList();

    FCipherAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES128;
    FCipherChaining = TSBSymmetricCryptoMode.cmCBC;
    FKeyBits = 128;
    FBlockSize = 16;
    FHashAlgorithm = SBConstants.SB_ALGORITHM_DGST_SHA1;
    FHashSize = 20;
    FSaltSize = 16;
    FSaltValue = new byte[0];
    FEncryptedHmacKey = new byte[0];
    FEncryptedHmacValue = new byte[0];
    FEncryptionKey = new byte[0];
  }
  
  /**
   * Parameterless form used by create__fpcvirtualclassmethod__; it sets the same defaults without
   * passing an owner to the superclass.
   */
  public TElOfficeOpenXMLAgileEncryptionHandler()
  {
    FKeyEncryptors = new ArrayList();

    FCipherAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES128;
    FCipherChaining = TSBSymmetricCryptoMode.cmCBC;
    FKeyBits = 128;
    FBlockSize = 16;
    FHashAlgorithm = SBConstants.SB_ALGORITHM_DGST_SHA1;
    FHashSize = 20;
    FSaltSize = 16;
    FSaltValue = new byte[0];
    FEncryptedHmacKey = new byte[0];
    FEncryptedHmacValue = new byte[0];
    FEncryptionKey = new byte[0];
  }

  /**
   * reset runs first so that each key encryptor is freed before the list object. Each array field
   * then goes through a one-element holder, and whatever releaseArray leaves there is stored back
   * into the field.
   */
  public void Destroy() //override;
  {
    Object []ObjectRef;
    byte [][]ArrayRef;

    reset();

    ObjectRef = new Object[]{ FKeyEncryptors };
    SBUtils.freeAndNil(ObjectRef);
    FKeyEncryptors = (ArrayList) ObjectRef[0];

    ArrayRef = new byte[][]{ FSaltValue };
    SBUtils.releaseArray(ArrayRef);
    FSaltValue = ArrayRef[0];

    ArrayRef = new byte[][]{ FEncryptedHmacKey };
    SBUtils.releaseArray(ArrayRef);
    FEncryptedHmacKey = ArrayRef[0];

    ArrayRef = new byte[][]{ FEncryptedHmacValue };
    SBUtils.releaseArray(ArrayRef);
    FEncryptedHmacValue = ArrayRef[0];

    ArrayRef = new byte[][]{ FEncryptionKey };
    SBUtils.releaseArray(ArrayRef);
    FEncryptionKey = ArrayRef[0];

  	super.Destroy();
  }

  public static String getName__fpcvirtualclassmethod__(Class cls) /*virtual*/
  {
    String result;
    result = "";
    result = "Open XML Agile Encryption";
    return result;
  }

  /**
   * Frees every key encryptor, clears the list and restores the constructor defaults. Emptying
   * FSaltValue also unfreezes the setters and key encryptor methods, so a handler can be
   * reconfigured after a load or an encryption.
   */
  public void reset() //override;
  {
    int i ;

    for ( i = 0; i <= FKeyEncryptors.getCount() - 1; i ++ )
    {
      ((TElOfficeOpenXMLKeyEncryptor) FKeyEncryptors.getItem(i)).Free();
      // Each slot is nulled before clear so the list never holds a freed object.
      FKeyEncryptors.setItem(i, null);
    }

    FKeyEncryptors.clear();

    FCipherAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES128;
    FCipherChaining = TSBSymmetricCryptoMode.cmCBC;
    FKeyBits = 128;
    FBlockSize = 16;
    FHashAlgorithm = SBConstants.SB_ALGORITHM_DGST_SHA1;
    FHashSize = 20;
    FSaltSize = 16;
    FSaltValue = new byte[0];
    FEncryptedHmacKey = new byte[0];
    FEncryptedHmacValue = new byte[0];
    FEncryptionKey = new byte[0];
  }

  /**
   * Accepts passwords of 1 to 255 characters and creates the encryptor with this handler as owner;
   * the result is the value returned by FKeyEncryptors.add.
   */
  public final int addPasswordKeyEncryptor( String Password )
  { int result;
    TElOfficeOpenXMLPasswordKeyEncryptor KeyEncryptor;
    
    result = 0;
    KeyEncryptor = null;
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      if ((Password == null ? 0 : Password.length()) > 0)
      {
        if ((Password == null ? 0 : Password.length()) <= 255)
        {
          KeyEncryptor = new TElOfficeOpenXMLPasswordKeyEncryptor(this);
          KeyEncryptor.setPassword(Password);
          result = FKeyEncryptors.add(KeyEncryptor);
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
    else
    {
      throw new EElOfficeSecurityError("Cannot modify key encryptors (document already encrypted)");
    }
  
    return result;
  }


  /**
   * The handler takes the encryptor over by setting its FHandler; reset or deleteKeyEncryptor
   * later frees it.
   */
  public final int addKeyEncryptor( TElOfficeOpenXMLKeyEncryptor KeyEncryptor )
  { int result;

    result = 0;
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      KeyEncryptor.FHandler = this;
      result = FKeyEncryptors.add(KeyEncryptor);
    }
    else
    {
      throw new EElOfficeSecurityError("Cannot modify key encryptors (document already encrypted)");
    }
  
    return result;
  }


  /**
   * Same ownership as addKeyEncryptor, but at Index; bounds checking is left to the list's insert.
   */
  public final void insertKeyEncryptor(int Index , TElOfficeOpenXMLKeyEncryptor KeyEncryptor )
  {
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      KeyEncryptor.FHandler = this;
      FKeyEncryptors.insert(Index, KeyEncryptor);
    }
    else
    {
      throw new EElOfficeSecurityError("Cannot modify key encryptors (document already encrypted)");
    }
  }

  /**
   * Frees the encryptor before removing it from the list, so callers must not keep using a
   * reference to it.
   */
  public final void deleteKeyEncryptor( int Index )
  {
    if ((FSaltValue == null ? 0 :  FSaltValue.length) == 0)
    {
      ((TElOfficeOpenXMLKeyEncryptor) FKeyEncryptors.getItem(Index)).Free();
      FKeyEncryptors.removeAt(Index);
    }
    else
    {
      throw new EElOfficeSecurityError("Cannot modify key encryptors (document already encrypted)");
    }
  }

  public int getCipherAlgorithm()
  {
    int result;
    result = 0;
    result = FCipherAlgorithm;
    return result;
  }

  public TSBSymmetricCryptoMode getCipherChaining() 
  {
    TSBSymmetricCryptoMode result;
    result = TSBSymmetricCryptoMode.cmDefault;
    result = FCipherChaining;
    return result;
  }

  public int getHashAlgorithm()
  { 
    int result;
    result = 0;
    result = FHashAlgorithm;
    return result;
  }

  public int getSaltSize() 
  {
    int result;
    result = 0;
    result = FSaltSize;
    return result;
  }

  /**
   * Delegates to the base class with the same cls, so this handler does not change signature
   * support.
   */
  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class cls, final String SigType, final TSBOfficeDocumentFormat DocumentFormat) /*virtual*/
  {
    boolean result;
    result = false;
    result = TElOfficeOpenXMLCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__( cls, SigType, DocumentFormat);
    return result;
  }
  
  /**
   * Forwards to the base class's isEncryptionVersionSupported with the same arguments.
   */
  protected static boolean isEncryptionVersionSupported(Class cls, final TSBOfficeVersion Version, final TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result;
    result = TElOfficeOpenXMLCustomEncryptionHandler.isEncryptionVersionSupported(cls , Version, DocumentFormat);
    return result;
  }

  /**
   * Class-level factory that always returns a new handler with the default settings, whatever cls
   * is.
   */
  public static TElOfficeOpenXMLAgileEncryptionHandler create__fpcvirtualclassmethod__(Class cls)
  {
    return new TElOfficeOpenXMLAgileEncryptionHandler();
  }
  
  // dispatches to create__fpcvirtualclassmethod__ of the given class by reflection
  public static TElOfficeOpenXMLAgileEncryptionHandler create(Class cls)
  {
    CreateProcVar ProcVar = new CreateProcVar();
    Class[] ArgTypes = new Class[]{ Class.class };
    // A proc var bound to create__fpcvirtualclassmethod__ on cls is deep-copied into ProcVar,
    // whose invoke calls it with an empty argument array and casts the result.
    new CreateProcVar(cls, "create__fpcvirtualclassmethod__", ArgTypes).fpcDeepCopy(ProcVar);
		return ProcVar.invoke();
  }
  
  /**
   * Forwards to the base class's getName with the same cls.
   */
  public static String getName(Class cls)
  {
    String result;
    result = "";
    result = TElOfficeOpenXMLCustomEncryptionHandler.getName(cls);
    return result;
  }
  
  protected static boolean isSignatureTypeSupported(Class cls, final String SigType, final TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result;
    result = false;
    result = TElOfficeOpenXMLCustomEncryptionHandler.isSignatureTypeSupported(cls, SigType, DocumentFormat);
    return result;
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

  /**
   * Typed wrapper around FpcBaseProcVarType; its invoke casts the call's result to this handler
   * type.
   */
  private static final class CreateProcVar extends FpcBaseProcVarType
  {
    public CreateProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public CreateProcVar(TMethod meth)
    {
      super(meth);
    }

    public CreateProcVar()
    {
    }

    public final TElOfficeOpenXMLAgileEncryptionHandler invoke()
    {
      return (TElOfficeOpenXMLAgileEncryptionHandler) invokeObjectFunc(new Object[0]);
    }
  }
}
