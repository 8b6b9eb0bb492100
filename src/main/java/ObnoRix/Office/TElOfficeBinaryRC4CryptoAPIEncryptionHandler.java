/*
 * Encrypts and decrypts binary compound documents with RC4. Keys come from a salted SHA-1 hash of
 * the password and change per fixed-size block. loadFromStream or generateEncryptionInfo fill the
 * salt, the encrypted verifier and the encrypted verifier hash. Once the salt is nonempty the
 * configuration setters refuse changes until reset empties it. isPasswordValid decrypts the
 * verifier with the block-0 key to test the password, and decryptBlock will not run until that
 * test passes. resetBlock has to come before encryptBlock or decryptBlock, because it sizes the
 * block buffers and sets the block number and byte count that the key derivation and chunking rely
 * on.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRC4SymmetricCrypto;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeBinaryRC4CryptoAPIEncryptionHandler extends TElOfficeBinaryCustomEncryptionHandler
{
	/**
	 * RC4 cipher shared by encryptBlock and decryptBlock. It is created lazily on first use and
	 * kept across calls so the keystream continues within a block.
	 */
	TElRC4SymmetricCrypto FCrypto;
	
	/**
	 * Key material attached to FCrypto. A new key is set into it whenever a block's key is
	 * (re)derived.
	 */
	TElSymmetricKeyMaterial FKeyMaterial;
	
	/**
	 * SHA-1 instance reused by generateEncryptionKey, which resets it before each derivation.
	 */
	TElHashFunction FHashFunc;
	
	/**
	 * 16-byte random or loaded salt. An empty salt means no encryption info exists yet, which is
	 * what unlocks the setters and triggers generateEncryptionInfo.
	 */
	byte[] FSalt;
	
	/**
	 * Verifier and its hash, encrypted as one continuous RC4 stream under the block-0 key.
	 * isPasswordValid decrypts them in the same order.
	 */
	byte[] FEncryptedVerifier;
	
	byte[] FEncryptedVerifierHash;
	
	String FPassword;
	
	/**
	 * Cached key for block FBlock. The block loops treat an empty array as the signal to re-derive
	 * the key and reinitialize the cipher.
	 */
	byte[] FEncryptionKey;
	
	/**
	 * SHA-1 of salt plus password, after hardening rounds if enabled. It depends only on salt,
	 * password and hardening, so it is computed once and reused for every block number.
	 */
	byte[] FEncryptionKeyIntermediateDigest;
	
	/**
	 * Current block number, fed into each key as a 4-byte value.
	 */
	int FBlock;
	
	/**
	 * Bytes still left in the current block before the block boundary, counted down from
	 * FBlockSize.
	 */
	long FBlockCount;
	
	int FBlockSize;
	
	byte[] FBlockInBuffer;
	
	byte[] FBlockOutBuffer;
	
	/**
	 * Key length in bits. It is limited to multiples of 8 from 40 to 128 by setKeyLength;
	 * loadFromStream accepts 0 (stored as 40) or 40..128.
	 */
	int FKeyLength = 128;
	
	/**
	 * FPasswordValid holds the cached outcome of isPasswordValid, and FPasswordChecked marks it as
	 * current; setPassword and reset clear the latter.
	 */
	boolean FPasswordValid;
	
	boolean FPasswordChecked;
	
	boolean FEncryptDocumentProperties = false;
	
	/**
	 * When set, key derivation adds 50000 extra SHA-1 rounds, and the header flag 0x20 and major
	 * version 3 are written.
	 */
	boolean FHardenedKeyGeneration = false;
	
	/**
	 * When set, each full block bumps FBlock so the next block gets a new key; otherwise the whole
	 * run uses one key.
	 */
	boolean FAutoIncrementBlock;
	
	
	/**
	 * Creates a new random salt and verifier and stores both encrypted under the block-0 key, so
	 * that isPasswordValid can later test a password against them.
	 */
	final void generateEncryptionInfo()
	{
		
		byte[] Verifier = new byte[0];
		byte[] VerifierHash = new byte[0];
		TElRC4SymmetricCrypto Crypto = null;
		TElSymmetricKeyMaterial KeyMaterial = null;
		TElHashFunction HashFunc = null;
		int OutSize = 0;
		try 
		{
			FSalt = (byte[])system.fpc_setlength_dynarr_generic(FSalt, new byte[16], false, true);
			Verifier = (byte[])system.fpc_setlength_dynarr_generic(Verifier, new byte[16], false, true);
			SBRandom.sbRndGenerate(FSalt, ((FSalt == null) ? 0 : FSalt.length));
			SBRandom.sbRndGenerate(Verifier, ((Verifier == null) ? 0 : Verifier.length));
			// The verifier hash is the SHA-1 of the plain verifier, 20 bytes. loadFromStream and
			// saveToStream both insist on that size.
			HashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_SHA1, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
			try 
			{
				HashFunc.update(Verifier, 0, ((Verifier == null) ? 0 : Verifier.length));
				VerifierHash = HashFunc.finish();
			}
			finally
			{
				Object __Tmpobj[] = new Object[1];
				__Tmpobj[0] = HashFunc;
				SBUtils.freeAndNil(__Tmpobj);
				HashFunc = (TElHashFunction)__Tmpobj[0];
			}

			KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			Crypto = new TElRC4SymmetricCrypto(SBConstants.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
			try 
			{
				// generateEncryptionKey reads FSalt, so the salt must be filled first, as it is
				// above.
				KeyMaterial.setKey(generateEncryptionKey(0));
				Crypto.setKeyMaterial(KeyMaterial);
				Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
				Crypto.initializeEncryption();
				FEncryptedVerifier = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedVerifier, new byte[((Verifier == null) ? 0 : Verifier.length)], false, true);
				OutSize = ((FEncryptedVerifier == null) ? 0 : FEncryptedVerifier.length);
				byte[][] __Tmparr = new byte[][]{FEncryptedVerifier};
				int decVar1 = Crypto.encryptUpdate(Verifier, 0, ((Verifier == null) ? 0 : Verifier.length), __Tmparr, 0, OutSize);
				FEncryptedVerifier = __Tmparr[0];
				OutSize = decVar1;
				// The same cipher keeps running without reinitialization, so the hash is encrypted
				// with the keystream bytes that follow the verifier's.
				FEncryptedVerifierHash = (byte[])system.fpc_setlength_dynarr_generic(FEncryptedVerifierHash, new byte[((VerifierHash == null) ? 0 : VerifierHash.length)], false, true);
				OutSize = ((FEncryptedVerifierHash == null) ? 0 : FEncryptedVerifierHash.length);
				byte[][] __Tmparr1 = new byte[][]{FEncryptedVerifierHash};
				int decVar2 = Crypto.encryptUpdate(VerifierHash, 0, ((VerifierHash == null) ? 0 : VerifierHash.length), __Tmparr1, 0, OutSize);
				FEncryptedVerifierHash = __Tmparr1[0];
				OutSize = decVar2;
			}
			finally
			{
				Object __Tmpobj[] = new Object[1];
				__Tmpobj[0] = Crypto;
				SBUtils.freeAndNil(__Tmpobj);
				Crypto = (TElRC4SymmetricCrypto)__Tmpobj[0];
				Object __Tmpobj1[] = new Object[1];
				__Tmpobj1[0] = KeyMaterial;
				SBUtils.freeAndNil(__Tmpobj1);
				KeyMaterial = (TElSymmetricKeyMaterial)__Tmpobj1[0];
			}

		}
		finally
		{
			// Plain verifier and hash are only needed during this call and are released whatever
			// the outcome.
			SBUtils.releaseArray(new byte[][]{Verifier});
			SBUtils.releaseArray(new byte[][]{VerifierHash});
		}

	}
	
	
	/**
	 * Derives the RC4 key for a block. The intermediate digest is SHA-1 of the salt followed by
	 * the UTF-16LE password, optionally hardened. The key is SHA-1 of that digest followed by the
	 * 4-byte block number, cut to FKeyLength/8 bytes. For example, 128 bits keeps the first 16 of
	 * the 20 digest bytes, and 56 bits keeps 7.
	 */
	final byte[] generateEncryptionKey(int Block)
	{
		
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		byte[] Digest = new byte[0];
		int Iterator = 0;
		int i = 0;
		try 
		{
			// The cached key is reused only when it is nonempty and FBlock equals Block. Any other
			// call rebuilds it, and the cache is overwritten only when Block equals FBlock, so
			// callers that want a fresh key for the current block clear FEncryptionKey first.
			if (!(((FEncryptionKey == null) ? 0 : FEncryptionKey.length) > 0) || FBlock != Block)
			{
				// Hash object is reused across calls; reset clears leftover state from a previous
				// derivation.
				if (FHashFunc != null)
					FHashFunc.reset();
				else
					FHashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_SHA1, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
				// Reusing the intermediate digest skips rehashing the password for every block.
				// setPassword, reset and encryptBlock's first-use path empty it so it is
				// recomputed against a new password or salt.
				if (((FEncryptionKeyIntermediateDigest == null) ? 0 : FEncryptionKeyIntermediateDigest.length) != 0)
					Digest = FEncryptionKeyIntermediateDigest;
				else
				{
					FHashFunc.update(FSalt, 0, ((FSalt == null) ? 0 : FSalt.length));
					Buf = SBUtils.getBytesUTF16LEStr(FPassword);
					FHashFunc.update(Buf, 0, ((Buf == null) ? 0 : Buf.length));
					Digest = FHashFunc.finish();
					FHashFunc.reset();
					// Hardening feeds each round's digest into the next, so the final intermediate
					// digest depends on all rounds.
					if (FHardenedKeyGeneration)
					{
						Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
						// Starting at -1 makes the first round hash counter 0. The loop stops
						// after counter 49999, giving 50000 rounds, each hashing the 4-byte
						// counter and then the previous digest.
						Iterator = -1;
						do 
						{
							Iterator++;
							byte[][] __Tmparr = new byte[][]{Buf};
							SBOfficeBinaryCore.uInt32ToBuffer(__Tmparr, 0, Iterator);
							Buf = __Tmparr[0];
							FHashFunc.update(Buf, 0, 4);
							FHashFunc.update(Digest);
							Digest = FHashFunc.finish();
							FHashFunc.reset();
						}
						while (!(Iterator >= 49999));
					}

					FEncryptionKeyIntermediateDigest = Digest;
				}

				// Final key input is the intermediate digest followed by the block number as 4
				// bytes, so each block number yields a different key from the same password.
				FHashFunc.update(Digest);
				Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
				byte[][] __Tmparr = new byte[][]{Buf};
				SBOfficeBinaryCore.uInt32ToBuffer(__Tmparr, 0, Block);
				Buf = __Tmparr[0];
				FHashFunc.update(Buf, 0, ((Buf == null) ? 0 : Buf.length));
				Digest = FHashFunc.finish();
				if (FKeyLength != 40)
				{
					// Truncates the 20-byte digest to the key length in bytes. Because FKeyLength
					// is at most 128, at most 16 bytes are kept.
					Digest = (byte[])system.fpc_setlength_dynarr_generic(Digest, new byte[FKeyLength >>> 3], false, true);
					result = Digest;
				}
				else
				{
					// 40-bit keys keep a 16-byte key with the bytes past the key length zeroed
					Digest = (byte[])system.fpc_setlength_dynarr_generic(Digest, new byte[16], false, true);
					result = Digest;
					i = (((result == null) ? 0 : result.length) - 1);
					// Tracing 40 bits: result has 16 bytes, i is 15 and Iterator is 5. After the
					// decrement the loop zeroes indices 5 through 15, leaving 5 key bytes and 11
					// zero bytes.
					Iterator = FKeyLength >>> 3;
					if (i >= Iterator)
					{
						Iterator--;
						do 
						{
							Iterator++;
							result[Iterator] = (byte)0x0;
						}
						while (!(Iterator >= i));
					}

				}

				// Only the current block's key is cached. Requests for block 0 from
				// isPasswordValid or generateEncryptionInfo leave the cache alone unless FBlock is
				// also 0.
				if (Block == FBlock)
					FEncryptionKey = result;
			}
			else
				result = FEncryptionKey;
		}
		finally
		{
			SBUtils.releaseArray(new byte[][]{Buf});
		}

		return result;
	}
	
	
	/**
	 * Like the other setters, it throws once a salt exists, because the stored verifier and header
	 * already reflect the old settings.
	 */
	public final void setEncryptDocumentProperties(boolean Value) 
	{
		if (((FSalt == null) ? 0 : FSalt.length) == 0)
			FEncryptDocumentProperties = Value;
		else
			throw new EElOfficeSecurityError("Cannot modify encryption handler properties (document already encrypted)");
	}
	
	
	public final void setHardenedKeyGeneration(boolean Value) 
	{
		if (((FSalt == null) ? 0 : FSalt.length) == 0)
			FHardenedKeyGeneration = Value;
		else
			throw new EElOfficeSecurityError("Cannot modify encryption handler properties (document already encrypted)");
	}
	
	
	public final void setKeyLength(int Value) 
	{
		if (((FSalt == null) ? 0 : FSalt.length) == 0)
		{
			// Accepts multiples of 8 from 40 to 128: 40, 48 and 128 pass, while 44 and 136 are
			// rejected.
			if ((Value & 0x7) == 0 && (Value >= 40 && Value <= 128))
				FKeyLength = Value;
			else
				throw new EElOfficeSecurityError("Invalid key length");
		}
		else
			throw new EElOfficeSecurityError("Cannot modify encryption handler properties (document already encrypted)");
	}
	
	
	/**
	 * Accepts 1 to 255 characters. A new password invalidates the cached check result, the block
	 * key and the intermediate digest, so all of them are re-derived from it.
	 */
	public final void setPassword(String Value) 
	{
		if (((Value == null) ? 0 : Value.length()) > 0)
		{
			if (((Value == null) ? 0 : Value.length()) <= 255)
			{
				FPassword = Value;
				FPasswordChecked = false;
				byte[][] __Tmparr = new byte[][]{FEncryptionKey};
				SBUtils.releaseArray(__Tmparr, true);
				FEncryptionKey = __Tmparr[0];
				FEncryptionKeyIntermediateDigest = new byte[0];
			}
			else
				throw new EElOfficeSecurityError("Password is too long");
		}
		else
			throw new EElOfficeSecurityError("Password is too short");
	}
	
	
	/**
	 * Supported only for document format ordinal 1 with major version 2, 3 or 4 and minor version
	 * 2.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) 
	{
		
		boolean result = false;
		if (DocumentFormat.fpcOrdinal() == 1 && (((Version.Major & 0xFFFF) == 2 || (Version.Major & 0xFFFF) == 3 || (Version.Major & 0xFFFF) == 4) && (Version.Minor & 0xFFFF) == 2))
			result = true;
		else
			result = false;
		return result;
	}
	
	
	/**
	 * Reads the encryption info, rejects any header whose flags, algorithm identifiers, key size,
	 * salt size or verifier hash size differ from what this handler writes, then takes over salt,
	 * verifier and settings.
	 */
	@Override
	protected void loadFromStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType) 
	{
		
		Object extraVar = null;
		TElOfficeEncryptionInfoV2 EncInfo = new TElOfficeEncryptionInfoV2();
		try 
		{
			// The expected size must be set before loading so the verifier hash is read as 20
			// bytes.
			EncInfo.getEncryptionVerifier().setExpectedEncryptedVerifierHashSize(20);
			EncInfo.loadFromStream(Stream);
			// Flag bit 4 has to be set both in the outer flags and in the header's own flags,
			// matching what saveToStream writes into both.
			if ((EncInfo.getEncryptionHeaderFlags() & 4) != 0x4)
				throw new EElOfficeSecurityError("Invalid EncryptionHeader flags");
			if ((EncInfo.getEncryptionHeader().getFlags() & 4) != 0x4)
				throw new EElOfficeSecurityError("Invalid EncryptionHeader flags");
			if (EncInfo.getEncryptionHeader().getAlgID() != 0x6801)
				throw new EElOfficeSecurityError("Invalid encryption algorithm");
			if (EncInfo.getEncryptionHeader().getAlgIDHash() != 0x8004)
				throw new EElOfficeSecurityError("Invalid hash algorithm");
			// unsigned comparison: key size must be 0 or within 40..128
			if ((EncInfo.getEncryptionHeader().getKeySize() != 0 && (EncInfo.getEncryptionHeader().getKeySize() ^ -2147483648) < -2147483608) || (EncInfo.getEncryptionHeader().getKeySize() ^ -2147483648) > -2147483520)
				throw new EElOfficeSecurityError("Invalid encryption algorithm key size");
			// Salt must be 16 bytes, the size generateEncryptionInfo produces.
			if (((EncInfo.getEncryptionVerifier().getSalt() == null) ? 0 : EncInfo.getEncryptionVerifier().getSalt().length) != 16)
				throw new EElOfficeSecurityError("Invalid salt size");
			if (EncInfo.getEncryptionVerifier().getVerifierHashSize() != 20)
				throw new EElOfficeSecurityError("Invalid verifier hash size");
			FSalt = EncInfo.getEncryptionVerifier().getSalt();
			FEncryptedVerifier = EncInfo.getEncryptionVerifier().getEncryptedVerifier();
			FEncryptedVerifierHash = EncInfo.getEncryptionVerifier().getEncryptedVerifierHash();
			// The 0x8 flag bit has opposite meanings by document type. For ordinal 1 a set bit
			// means properties are encrypted; for other types a set bit means they are not.
			// saveToStream writes the same mapping.
			if (DocumentType.fpcOrdinal() != 1)
			{
				if ((EncInfo.getEncryptionHeader().getFlags() & 8) == 0x8)
					FEncryptDocumentProperties = false;
				else
					FEncryptDocumentProperties = true;
			}
			else
			{
				if ((EncInfo.getEncryptionHeader().getFlags() & 8) != 0x8)
					FEncryptDocumentProperties = false;
				else
					FEncryptDocumentProperties = true;
			}

			if ((EncInfo.getEncryptionHeader().getFlags() & 32) != 0x20)
				FHardenedKeyGeneration = false;
			else
				FHardenedKeyGeneration = true;
			// Key size 0 in the header is read as 40 bits.
			FKeyLength = EncInfo.getEncryptionHeader().getKeySize();
			if (FKeyLength == 0)
				FKeyLength = 40;
		}
		finally
		{
			Object __Tmpobj[] = new Object[1];
			__Tmpobj[0] = EncInfo;
			SBUtils.freeAndNil(__Tmpobj);
			EncInfo = (TElOfficeEncryptionInfoV2)__Tmpobj[0];
		}

	}
	
	
	/**
	 * Writes the encryption header and verifier. If none exist yet, it first generates them from
	 * the current password, which also locks the setters.
	 */
	@Override
	protected void saveToStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType) 
	{
		
		Object extraVar = null;
		if (((FSalt == null) ? 0 : FSalt.length) == 0)
			generateEncryptionInfo();
		TElOfficeEncryptionInfoV2 EncInfo = new TElOfficeEncryptionInfoV2();
		try 
		{
			// Flags are built in the outer field and then copied into the header at the copy step
			// below, because loadFromStream checks both copies.
			EncInfo.setEncryptionHeaderFlags(4);
			if (DocumentType.fpcOrdinal() != 1)
			{
				if (!FEncryptDocumentProperties)
					EncInfo.setEncryptionHeaderFlags(EncInfo.getEncryptionHeaderFlags() | 0x8);
			}
			else
			{
				if (FEncryptDocumentProperties)
					EncInfo.setEncryptionHeaderFlags(EncInfo.getEncryptionHeaderFlags() | 0x8);
			}

			if (FHardenedKeyGeneration)
				EncInfo.setEncryptionHeaderFlags(EncInfo.getEncryptionHeaderFlags() | 0x20);
			EncInfo.getEncryptionHeader().setFlags(EncInfo.getEncryptionHeaderFlags());
			EncInfo.getEncryptionHeader().setAlgID(0x6801);
			EncInfo.getEncryptionHeader().setAlgIDHash(0x8004);
			EncInfo.getEncryptionHeader().setKeySize(FKeyLength);
			EncInfo.getEncryptionHeader().setProviderType(1);
			EncInfo.getEncryptionHeader().setCSPName("Microsoft Strong Cryptographic Provider");
			EncInfo.getEncryptionVerifier().setSalt(FSalt);
			EncInfo.getEncryptionVerifier().setEncryptedVerifier(FEncryptedVerifier);
			EncInfo.getEncryptionVerifier().setEncryptedVerifierHash(FEncryptedVerifierHash);
			EncInfo.getEncryptionVerifier().setVerifierHashSize(20);
			EncInfo.saveToStream(Stream);
		}
		finally
		{
			Object __Tmpobj[] = new Object[1];
			__Tmpobj[0] = EncInfo;
			SBUtils.freeAndNil(__Tmpobj);
			EncInfo = (TElOfficeEncryptionInfoV2)__Tmpobj[0];
		}

	}
	
	
	/**
	 * Major version 3 signals hardened key generation and 2 signals plain generation; the minor
	 * version is always 2, which fits isEncryptionVersionSupported.
	 */
	@Override
	protected TSBOfficeVersion getEncryptionVersionInfo() 
	{
		
		TSBOfficeVersion result = new TSBOfficeVersion();
		if (!FHardenedKeyGeneration)
			result.Major = 2;
		else
			result.Major = 3;
		result.Minor = 2;
		return result;
	}
	
	
	/**
	 * Encryption is offered for every document type except ordinal 0.
	 */
	@Override
	protected boolean canEncrypt(TSBOfficeBinaryDocumentType DocumentType) 
	{
		
		boolean result = false;
		if (DocumentType.fpcOrdinal() != 0)
			result = true;
		else
			result = false;
		return result;
	}
	
	
	/**
	 * Lists the streams encrypted in place for document type ordinals 1, 2 and 3. Any other type
	 * reports no encrypted streams.
	 */
	@Override
	protected boolean isStreamEncrypted(String Path, TSBOfficeBinaryDocumentType DocumentType) 
	{
		
		boolean result = false;
		if (DocumentType.fpcOrdinal() != 1)
		{
			if (DocumentType.fpcOrdinal() != 2)
			{
				if (DocumentType.fpcOrdinal() != 3)
					result = false;
				else
				{
					if (system.fpc_unicodestr_compare_equal(Path, "/Pictures") == 0 || system.fpc_unicodestr_compare_equal(Path, "/PowerPoint Document") == 0)
						result = true;
					else
						result = false;
				}

			}
			else
			{
				if (system.fpc_unicodestr_compare_equal(Path, "/Workbook") == 0 || (SBStrUtils.stringStartsWith(Path, "/_SX_DB_CUR/") || system.fpc_unicodestr_compare_equal(Path, "/Revision Log") == 0))
					result = true;
				else
					result = false;
			}

		}
		else
		{
			if (system.fpc_unicodestr_compare_equal(Path, "/1Table") == 0 || system.fpc_unicodestr_compare_equal(Path, "/0Table") == 0 || (system.fpc_unicodestr_compare_equal(Path, "/WordDocument") == 0 || system.fpc_unicodestr_compare_equal(Path, "/Data") == 0))
				result = true;
			else
				result = false;
		}

		return result;
	}
	
	
	/**
	 * Summary-information streams, whose names begin with character 5, count only when document
	 * properties are encrypted. For ordinal 2 three further fixed paths always count.
	 */
	@Override
	protected boolean isStreamEncryptedInEncryptionStream(String Path, TSBOfficeBinaryDocumentType DocumentType) 
	{
		
		boolean result = false;
		if (FEncryptDocumentProperties && (system.fpc_unicodestr_compare_equal(Path, "/" + (char)5 + "DocumentSummaryInformation") == 0 || system.fpc_unicodestr_compare_equal(Path, "/" + (char)5 + "SummaryInformation") == 0))
			result = true;
		else
		{
			if (DocumentType.fpcOrdinal() != 2)
				result = false;
			else
			{
				if (system.fpc_unicodestr_compare_equal(Path, "/Ctls") == 0 || system.fpc_unicodestr_compare_equal(Path, "/List Data") == 0 || system.fpc_unicodestr_compare_equal(Path, "/XML") == 0)
					result = true;
				else
					result = false;
			}

		}

		return result;
	}
	
	
	/**
	 * For ordinal 2 only, any storage whose path begins with /MBD or /LNK counts as encrypted
	 * inside the encryption stream.
	 */
	@Override
	protected boolean isStorageEncryptedInEncryptionStream(String Path, TSBOfficeBinaryDocumentType DocumentType) 
	{
		
		boolean result = false;
		if (DocumentType.fpcOrdinal() != 2)
			result = false;
		else
		{
			if (SBStrUtils.stringStartsWith(Path, "/MBD") || SBStrUtils.stringStartsWith(Path, "/LNK"))
				result = true;
			else
				result = false;
		}

		return result;
	}
	
	
	/**
	 * Starts a new run at BlockNumber. Block size is 512 bytes for ordinal 1 and 1024 otherwise.
	 * Releasing the cached key makes the next encrypt or decrypt call derive the key for the new
	 * block and reinitialize the cipher.
	 */
	@Override
	protected void resetBlock(TSBOfficeBinaryDocumentType DocumentType, int BlockNumber, boolean AutoIncrementBlock) 
	{
		
		FBlock = BlockNumber;
		FAutoIncrementBlock = AutoIncrementBlock;
		if (DocumentType.fpcOrdinal() != 1)
			FBlockSize = 1024;
		else
			FBlockSize = 512;
		FBlockCount = FBlockSize;
		FBlockInBuffer = (byte[])system.fpc_setlength_dynarr_generic(FBlockInBuffer, new byte[FBlockSize], false, true);
		FBlockOutBuffer = (byte[])system.fpc_setlength_dynarr_generic(FBlockOutBuffer, new byte[FBlockSize], false, true);
		byte[][] __Tmparr = new byte[][]{FEncryptionKey};
		SBUtils.releaseArray(__Tmparr, true);
		FEncryptionKey = __Tmparr[0];
	}
	
	
	/**
	 * Decrypts Count bytes in chunks that never cross a block boundary. Example with 512-byte
	 * blocks and auto-increment: 700 bytes decrypt as 512 bytes with block n's key, then 188 bytes
	 * with block n+1's key, leaving FBlockCount at 324 for the next call.
	 */
	@Override
	protected void decryptBlock(TElStream Source, TElStream Dest, long Count, boolean IgnoreData) 
	{
		
		int Size = 0;
		int OutSize = 0;
		// isPasswordValid throws when no salt is loaded, so decryption requires loaded encryption
		// info as well as a correct password.
		if (!isPasswordValid())
			throw new EElOfficeSecurityError("Invalid password");
		if (!IgnoreData)
		{
			if ((Source.getLength() - Source.getPosition()) < Count)
				throw new EElOfficeSecurityError("Insufficient data");
		}

		if (FCrypto == null)
		{
			FKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			FCrypto = new TElRC4SymmetricCrypto(SBConstants.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
			FCrypto.setKeyMaterial(FKeyMaterial);
			FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		}

		// The key is re-derived when the cached key is empty, or when the cipher's key material is
		// still empty on first use. Otherwise the RC4 stream continues from the previous chunk of
		// the same block.
		while (Count > 0)
		{
			if (((FEncryptionKey == null) ? 0 : FEncryptionKey.length) != 0)
			{
				if (((FKeyMaterial.getKey() == null) ? 0 : FKeyMaterial.getKey().length) == 0)
				{
					FKeyMaterial.setKey(generateEncryptionKey(FBlock));
					FCrypto.initializeDecryption();
				}

			}
			else
			{
				FKeyMaterial.setKey(generateEncryptionKey(FBlock));
				FCrypto.initializeDecryption();
			}

			// Chunk size is the smaller of the bytes left in the block and the bytes requested.
			if (FBlockCount <= Count)
				Size = (int)FBlockCount;
			else
				Size = (int)Count;
			if (!IgnoreData)
				Size = Source.read(FBlockInBuffer, 0, Size);
			else
				SBUtils.fillChar(FBlockInBuffer, 0, (byte)(Size & 0xFF), 0);
			OutSize = FBlockSize;
			byte[][] __Tmparr = new byte[][]{FBlockOutBuffer};
			int decVar19 = FCrypto.decryptUpdate(FBlockInBuffer, 0, Size, __Tmparr, 0, OutSize);
			FBlockOutBuffer = __Tmparr[0];
			OutSize = decVar19;
			if (!IgnoreData)
				Dest.write(FBlockOutBuffer, 0, OutSize);
			// Count and FBlockCount drop by the bytes actually read, which may be fewer than
			// requested.
			Count -= Size;
			FBlockCount -= Size;
			// At a block boundary the counter restarts. With auto-increment the key is released
			// and FBlock advances, so the next chunk is keyed for the new block.
			if (FBlockCount == 0)
			{
				FBlockCount = FBlockSize;
				if (FAutoIncrementBlock)
				{
					byte[][] __Tmpkey = new byte[][]{FEncryptionKey};
					SBUtils.releaseArray(__Tmpkey, true);
					FEncryptionKey = __Tmpkey[0];
					FBlock++;
				}

			}

		}

	}
	
	
	/**
	 * Mirrors decryptBlock for encryption, with the same block-splitting and key-switching rules.
	 * On first use it creates the salt and verifier itself.
	 */
	@Override
	protected void encryptBlock(TElStream Source, TElStream Dest, long Count, boolean IgnoreData) 
	{
		
		int Size = 0;
		int OutSize = 0;
		if (((FSalt == null) ? 0 : FSalt.length) == 0)
		{
			generateEncryptionInfo();
			// generateEncryptionInfo may have cached the block-0 key in FEncryptionKey. Emptying
			// it here makes the loop below load the key into FCrypto and initialize encryption
			// rather than skip that step.
			FEncryptionKey = new byte[0];
			FEncryptionKeyIntermediateDigest = new byte[0];
		}

		if (!IgnoreData)
		{
			if ((Source.getLength() - Source.getPosition()) < Count)
				throw new EElOfficeSecurityError("Insufficient data");
		}

		if (FCrypto == null)
		{
			FKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			FCrypto = new TElRC4SymmetricCrypto(SBConstants.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
			FCrypto.setKeyMaterial(FKeyMaterial);
			FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		}

		while (Count > 0)
		{
			// Unlike decryptBlock, only an empty cached key triggers re-keying, since FCrypto is
			// initialized exactly when a key is derived here.
			if (((FEncryptionKey == null) ? 0 : FEncryptionKey.length) == 0)
			{
				FKeyMaterial.setKey(generateEncryptionKey(FBlock));
				FCrypto.initializeEncryption();
			}

			if (FBlockCount <= Count)
				Size = (int)FBlockCount;
			else
				Size = (int)Count;
			if (!IgnoreData)
				Size = Source.read(FBlockInBuffer, 0, Size);
			else
				system.fillchar(FBlockInBuffer, Size, (byte)0x0);
			OutSize = FBlockSize;
			byte[][] __Tmparr = new byte[][]{FBlockOutBuffer};
			int decVar20 = FCrypto.encryptUpdate(FBlockInBuffer, 0, Size, __Tmparr, 0, OutSize);
			FBlockOutBuffer = __Tmparr[0];
			OutSize = decVar20;
			if (!IgnoreData)
				Dest.write(FBlockOutBuffer, 0, OutSize);
			Count -= Size;
			FBlockCount -= Size;
			if (FBlockCount == 0)
			{
				FBlockCount = FBlockSize;
				if (FAutoIncrementBlock)
				{
					byte[][] __Tmpkey = new byte[][]{FEncryptionKey};
					SBUtils.releaseArray(__Tmpkey, true);
					FEncryptionKey = __Tmpkey[0];
					FBlock++;
				}

			}

		}

	}
	
	
	public TElOfficeBinaryRC4CryptoAPIEncryptionHandler(TObject Owner) 
	{
		super(Owner);
		
	}
	
	
	public TElOfficeBinaryRC4CryptoAPIEncryptionHandler() 
	{
		
	}
	
	
	/**
	 * Frees the cipher before the key material it references, then releases every buffer, the key
	 * and the password before the inherited cleanup.
	 */
	@Override
	public void Destroy() 
	{
		Object __Tmpobj[] = new Object[1];
		__Tmpobj[0] = FHashFunc;
		SBUtils.freeAndNil(__Tmpobj);
		FHashFunc = (TElHashFunction)__Tmpobj[0];
		Object __Tmpobj1[] = new Object[1];
		__Tmpobj1[0] = FCrypto;
		SBUtils.freeAndNil(__Tmpobj1);
		FCrypto = (TElRC4SymmetricCrypto)__Tmpobj1[0];
		Object __Tmpobj2[] = new Object[1];
		__Tmpobj2[0] = FKeyMaterial;
		SBUtils.freeAndNil(__Tmpobj2);
		FKeyMaterial = (TElSymmetricKeyMaterial)__Tmpobj2[0];
		byte[][] __Tmparr = new byte[][]{FSalt};
		SBUtils.releaseArray(__Tmparr);
		FSalt = __Tmparr[0];
		byte[][] __Tmparr1 = new byte[][]{FEncryptedVerifier};
		SBUtils.releaseArray(__Tmparr1);
		FEncryptedVerifier = __Tmparr1[0];
		byte[][] __Tmparr2 = new byte[][]{FEncryptedVerifierHash};
		SBUtils.releaseArray(__Tmparr2);
		FEncryptedVerifierHash = __Tmparr2[0];
		byte[][] __Tmparr3 = new byte[][]{FEncryptionKey};
		SBUtils.releaseArray(__Tmparr3, true);
		FEncryptionKey = __Tmparr3[0];
		byte[][] __Tmparr4 = new byte[][]{FEncryptionKeyIntermediateDigest};
		SBUtils.releaseArray(__Tmparr4);
		FEncryptionKeyIntermediateDigest = __Tmparr4[0];
		byte[][] __Tmparr5 = new byte[][]{FBlockInBuffer};
		SBUtils.releaseArray(__Tmparr5);
		FBlockInBuffer = __Tmparr5[0];
		byte[][] __Tmparr6 = new byte[][]{FBlockOutBuffer};
		SBUtils.releaseArray(__Tmparr6);
		FBlockOutBuffer = __Tmparr6[0];
		String[] __Tmpstr = new String[]{FPassword};
		SBUtils.releaseString(__Tmpstr, true);
		FPassword = __Tmpstr[0];
		super.Destroy();
	}
	
	
	public static String getName__fpcvirtualclassmethod__(Class c) 
	{
		
		String result = "";
		result = "Binary RC4 CryptoAPI Encryption";
		return result;
	}
	
	
	/**
	 * Restores default settings and empties salt and verifier, which unlocks the setters and
	 * forces new encryption info on the next save or encrypt.
	 */
	@Override
	public void reset() 
	{
		FKeyLength = 128;
		FEncryptDocumentProperties = false;
		FHardenedKeyGeneration = false;
		FPassword = "";
		FPasswordChecked = false;
		FSalt = new byte[0];
		FEncryptedVerifier = new byte[0];
		FEncryptedVerifierHash = new byte[0];
		byte[][] __Tmparr = new byte[][]{FEncryptionKey};
		SBUtils.releaseArray(__Tmparr, true);
		FEncryptionKey = __Tmparr[0];
		FEncryptionKeyIntermediateDigest = new byte[0];
	}
	
	
	/**
	 * Derives the block-0 key, decrypts the verifier and then its hash as one continuous RC4
	 * stream, and compares SHA-1 of the decrypted verifier with the decrypted hash. The outcome is
	 * cached until the password changes or reset runs. It throws if no salt exists.
	 */
	public final boolean isPasswordValid() 
	{
		
		byte[] Verifier = new byte[0];
		byte[] VerifierHash = new byte[0];
		byte[] Digest = new byte[0];
		boolean result = false;
		TElRC4SymmetricCrypto Crypto = null;
		TElSymmetricKeyMaterial KeyMaterial = null;
		TElHashFunction HashFunc = null;
		int OutSize = 0;
		try 
		{
			if (((FSalt == null) ? 0 : FSalt.length) != 0)
			{
				if (!FPasswordChecked)
				{
					KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
					Crypto = new TElRC4SymmetricCrypto(SBConstants.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
					try 
					{
						KeyMaterial.setKey(generateEncryptionKey(0));
						Crypto.setKeyMaterial(KeyMaterial);
						Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
						Crypto.initializeDecryption();
						// Output buffers are sized to the stored encrypted lengths, so
						// decryptUpdate can write the whole input.
						Verifier = (byte[])system.fpc_setlength_dynarr_generic(Verifier, new byte[((FEncryptedVerifier == null) ? 0 : FEncryptedVerifier.length)], false, true);
						OutSize = ((Verifier == null) ? 0 : Verifier.length);
						byte[][] __Tmparr = new byte[][]{Verifier};
						int decVar21 = Crypto.decryptUpdate(FEncryptedVerifier, 0, ((FEncryptedVerifier == null) ? 0 : FEncryptedVerifier.length), __Tmparr, 0, OutSize);
						Verifier = __Tmparr[0];
						OutSize = decVar21;
						VerifierHash = (byte[])system.fpc_setlength_dynarr_generic(VerifierHash, new byte[((FEncryptedVerifierHash == null) ? 0 : FEncryptedVerifierHash.length)], false, true);
						OutSize = ((VerifierHash == null) ? 0 : VerifierHash.length);
						byte[][] __Tmparr1 = new byte[][]{VerifierHash};
						int decVar22 = Crypto.decryptUpdate(FEncryptedVerifierHash, 0, ((FEncryptedVerifierHash == null) ? 0 : FEncryptedVerifierHash.length), __Tmparr1, 0, OutSize);
						VerifierHash = __Tmparr1[0];
						OutSize = decVar22;
					}
					finally
					{
						Object __Tmpobj[] = new Object[1];
						__Tmpobj[0] = Crypto;
						SBUtils.freeAndNil(__Tmpobj);
						Crypto = (TElRC4SymmetricCrypto)__Tmpobj[0];
						Object __Tmpobj1[] = new Object[1];
						__Tmpobj1[0] = KeyMaterial;
						SBUtils.freeAndNil(__Tmpobj1);
						KeyMaterial = (TElSymmetricKeyMaterial)__Tmpobj1[0];
					}

					HashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_SHA1, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
					try 
					{
						HashFunc.update(Verifier, 0, ((Verifier == null) ? 0 : Verifier.length));
						Digest = HashFunc.finish();
					}
					finally
					{
						Object __Tmpobj2[] = new Object[1];
						__Tmpobj2[0] = HashFunc;
						SBUtils.freeAndNil(__Tmpobj2);
						HashFunc = (TElHashFunction)__Tmpobj2[0];
					}

					// Compares as many bytes as the 20-byte SHA-1 digest holds.
					result = SBUtils.compareMem(VerifierHash, 0, Digest, 0, ((Digest == null) ? 0 : Digest.length));
					FPasswordValid = result;
					FPasswordChecked = true;
				}
				else
					result = FPasswordValid;
			}
			else
				throw new EElOfficeSecurityError("Document is not encrypted");
		}
		finally
		{
			SBUtils.releaseArray(new byte[][]{Verifier});
			SBUtils.releaseArray(new byte[][]{VerifierHash});
			SBUtils.releaseArray(new byte[][]{Digest});
		}

		return result;
	}
	
	
	public boolean getEncryptDocumentProperties() 
	{
		boolean result = false;
		result = FEncryptDocumentProperties;
		return result;
	}
	
	
	public boolean getHardenedKeyGeneration() 
	{
		boolean result = false;
		result = FHardenedKeyGeneration;
		return result;
	}
	
	
	public int getKeyLength() 
	{
		int result = 0;
		result = FKeyLength;
		return result;
	}
	
	
	public String getPassword() 
	{
		String result = "";
		result = FPassword;
		return result;
	}
	
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat) 
	{
		boolean result;
		result = TElOfficeBinaryCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
		return result;
	}
	
	
	protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) 
	{
		boolean result;
		result = TElOfficeBinaryCustomEncryptionHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}
	
	
	/**
	 * Target of the named-method lookup in create. It builds a plain instance with no owner.
	 */
	public static TElOfficeBinaryRC4CryptoAPIEncryptionHandler create__fpcvirtualclassmethod__(Class c) 
	{
		Object extraVar = null;
		TElOfficeBinaryRC4CryptoAPIEncryptionHandler result = new TElOfficeBinaryRC4CryptoAPIEncryptionHandler();
		return result;
	}
	
	
	/**
	 * Looks up the method named create__fpcvirtualclassmethod__ on class c and calls it, so the
	 * instance comes from c's version of that method.
	 */
	public static TElOfficeBinaryRC4CryptoAPIEncryptionHandler create(Class c) 
	{
		
			final class VirtualClassMethodProcVar extends FpcBaseProcVarType
		{
			
			public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
			{
				super(inst, methodName, argTypes);
			}

			
			public VirtualClassMethodProcVar(TMethod meth)
			{
				super(meth);
			}

			
			public VirtualClassMethodProcVar()
			{
				super();
			}

			
			public final TElOfficeBinaryRC4CryptoAPIEncryptionHandler invoke()
			{
				TElOfficeBinaryRC4CryptoAPIEncryptionHandler result = null;
				java.lang.Object[] args = new java.lang.Object[0];
				result = (TElOfficeBinaryRC4CryptoAPIEncryptionHandler)this.invokeObjectFunc(args);
				return result;
			}

		}
		
		VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
		TElOfficeBinaryRC4CryptoAPIEncryptionHandler result = null;
		new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { java.lang.Class.class}).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
	
	
	/**
	 * Delegates to the base class's getName, passing c along.
	 */
	public static String getName(Class c) 
	{
		String result;
		result = TElOfficeBinaryCustomEncryptionHandler.getName(c);
		return result;
	}
	
	
	protected static boolean isSignatureTypeSupported(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat) 
	{
		boolean result;
		result = TElOfficeBinaryCustomEncryptionHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
		return result;
	}
	
	
	public static void fpc_init_typed_consts_helper() 
	{
	}
	
	static 
	{
		fpc_init_typed_consts_helper();
	}
	
}
