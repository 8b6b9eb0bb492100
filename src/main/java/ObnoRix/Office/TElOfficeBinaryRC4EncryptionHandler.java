/*
 * Encrypts and decrypts binary document streams with RC4, using keys derived from a password and a
 * salt through MD5, and reads or writes the salt and encrypted verifier that let a password be
 * checked. generateEncryptionKey derives the key for each block from the password, the salt and
 * the block number, and caches it in FEncryptionKey until the block changes or the cache is
 * released. resetBlock must run before encryptBlock or decryptBlock, because it sets the block
 * size, the counters and the buffers those loops use. When no salt is held, saveToStream and
 * encryptBlock both create a fresh salt and verifier. loadFromStream instead fills them from an
 * existing stream, so isPasswordValid can test the password before any decryption.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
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

/**
 * Holds the per-document state: the stored salt and verifier values, the password, the cached
 * block key and the block position shared by encryptBlock and decryptBlock.
 */
public class TElOfficeBinaryRC4EncryptionHandler extends TElOfficeBinaryCustomEncryptionHandler
{
    /**
     * Long-lived RC4 cipher for streaming blocks, created lazily by encryptBlock or decryptBlock
     * and rebuilt by setCryptoProviderManager; it takes its key from FKeyMaterial.
     */
    TElRC4SymmetricCrypto FCrypto;
    TElSymmetricKeyMaterial FKeyMaterial;
    /**
     * MD5 hash reused by generateEncryptionKey, which resets it before each of its three hashing
     * passes.
     */
    TElHashFunction FHashFunc;
    /**
     * Sixteen random bytes when generated here; an empty salt is taken to mean that no encryption
     * info is present yet.
     */
    byte[] FSalt;
    byte[] FEncryptedVerifier;
    byte[] FEncryptedVerifierHash;
    String FPassword;
    /**
     * Cached key for block FBlock; releasing it to empty makes the next block step derive a key
     * and reinitialize the cipher.
     */
    byte[] FEncryptionKey;
    /**
     * Block number mixed into key derivation; it advances each time FBlockCount runs down to zero.
     */
    int FBlock;
    /**
     * Bytes left in the current block before the key must change.
     */
    long FBlockCount;
    int FBlockSize;
    byte[] FBlockInBuffer;
    byte[] FBlockOutBuffer;
    /**
     * Cached outcome of isPasswordValid; it is only meaningful while FPasswordChecked is true.
     */
    boolean FPasswordValid;
    boolean FPasswordChecked;

    /**
     * Creates a random 16-byte salt and a random 16-byte verifier, then stores the verifier and
     * its MD5 digest RC4-encrypted under the block 0 key. Both pass through one cipher instance in
     * sequence, so the hash is encrypted with the keystream that continues after the verifier's 16
     * bytes, and isPasswordValid must decrypt them in the same order.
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
			this.FSalt = (byte[]) system.fpc_setlength_dynarr_generic(this.FSalt, new byte[16], false, true);
			Verifier = (byte[]) system.fpc_setlength_dynarr_generic(Verifier, new byte[16], false, true);
			// The salt has to be filled before generateEncryptionKey runs below, because the salt
			// is mixed into the key.
			SBRandom.sbRndGenerate(this.FSalt, this.FSalt == null ? 0 : this.FSalt.length);
			SBRandom.sbRndGenerate(Verifier, Verifier == null ? 0 : Verifier.length);

			
			HashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_MD5, (TElCPParameters) null, this.FCryptoProviderManager, (TElCustomCryptoProvider) null);
			try
			{
				HashFunc.update(Verifier, 0, Verifier == null ? 0 : Verifier.length);
				VerifierHash = HashFunc.finish();
			}
			finally
			{ 	
				{
					Object[] ffobjtmp1 = { HashFunc };
					SBUtils.freeAndNil(ffobjtmp1);
					HashFunc = (TElHashFunction) ffobjtmp1[0];
				}
			}
			KeyMaterial = new TElSymmetricKeyMaterial(this.FCryptoProviderManager, null);
			Crypto = new TElRC4SymmetricCrypto(SBConstants.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault, this.FCryptoProviderManager, null);
			try
			{
				// This derivation also leaves the block 0 key in FEncryptionKey.
				KeyMaterial.setKey(generateEncryptionKey(0));
				Crypto.setKeyMaterial(KeyMaterial);
				Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
				Crypto.initializeEncryption();
				// With no padding, RC4 output has the same length as its input, so each output
				// buffer is sized to match its plaintext.
				this.FEncryptedVerifier = (byte[]) system.fpc_setlength_dynarr_generic(this.FEncryptedVerifier, new byte[Verifier == null ? 0 : Verifier.length], false, true);
				OutSize = this.FEncryptedVerifier == null ? 0 : this.FEncryptedVerifier.length;
				// The output array goes through a one-element holder so the cipher can hand back a
				// replaced array, which is read back right after the call.
				byte[][] tempVar1 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar1,0);
				tempVar1[0] = this.FEncryptedVerifier;
				OutSize = Crypto.encryptUpdate(Verifier, 0, Verifier == null ? 0 : Verifier.length, tempVar1, 0, OutSize);
				this.FEncryptedVerifier = tempVar1[0];
				this.FEncryptedVerifierHash = (byte[]) system.fpc_setlength_dynarr_generic(this.FEncryptedVerifierHash, new byte[VerifierHash == null ? 0 : VerifierHash.length], false, true);
				OutSize = this.FEncryptedVerifierHash == null ? 0 : this.FEncryptedVerifierHash.length;
				byte[][] tempVar2 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar2,0);
				tempVar2[0] = this.FEncryptedVerifierHash;
				OutSize = Crypto.encryptUpdate(VerifierHash, 0, VerifierHash == null ? 0 : VerifierHash.length, tempVar2, 0, OutSize);
				this.FEncryptedVerifierHash = tempVar2[0];

			}
			finally
			{
				{
					Object[] ffobjtmp2 = { Crypto };
					SBUtils.freeAndNil(ffobjtmp2);
					Crypto = (TElRC4SymmetricCrypto) ffobjtmp2[0];
				}
				{
					Object[] ffobjtmp3 = { KeyMaterial };
					SBUtils.freeAndNil(ffobjtmp3);
					KeyMaterial = (TElSymmetricKeyMaterial) ffobjtmp3[0];
				}
			}

		}
		finally
		{
			// The plaintext verifier and its hash are temporaries; they are released whether or
			// not encryption succeeded.
			byte[][] tempVar3 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar3,0);
			tempVar3[0] = Verifier;
			SBUtils.releaseArray(tempVar3);
			Verifier = tempVar3[0];
			byte[][] tempVar4 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar4,0);
			tempVar4[0] = VerifierHash;
			SBUtils.releaseArray(tempVar4);
			VerifierHash = tempVar4[0];
		}
	}

	/**
	 * Returns the RC4 key for Block. The password is encoded as UTF-16LE and hashed with MD5. The
	 * digest's first 5 bytes are then hashed with the salt 16 times over, and the first 5 bytes of
	 * that result are hashed with Block as 4 bytes. The final 16-byte digest is the key. With a
	 * 16-byte salt, the middle pass hashes 16 × (5 + 16) = 336 bytes.
	 */
	final byte[] generateEncryptionKey(int Block)
	{
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		byte[] Digest = new byte[0];
		int i = 0;
		try
		{
			// The key is cached per block; derive it again only when missing or for another block
			if ((this.FEncryptionKey == null ? 0 : this.FEncryptionKey.length) <= 0 || this.FBlock != Block)
			{
				// The hash object is created on first use and reset on later calls, so one
				// instance serves every derivation.
				if (this.FHashFunc != null)
				{
					this.FHashFunc.reset();
				}
				else
				{
					this.FHashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_MD5, (TElCPParameters) null, this.FCryptoProviderManager, (TElCustomCryptoProvider) null);
				}
				Buf = SBUtils.getBytesUTF16LEStr(this.FPassword);
				this.FHashFunc.update(Buf, 0, Buf == null ? 0 : Buf.length);
				Digest = this.FHashFunc.finish();

				// Hash 16 repetitions of the first 5 digest bytes followed by the salt
				this.FHashFunc.reset();
				for (i = 0; i <= 15; i++)
				{
					this.FHashFunc.update(Digest, 0, 5);
					this.FHashFunc.update(this.FSalt, 0, this.FSalt == null ? 0 : this.FSalt.length);

				}
				Digest = this.FHashFunc.finish();

				// Combine the truncated digest with the block number
				this.FHashFunc.reset();
				this.FHashFunc.update(Digest, 0, 5);
				// Buf is reused to hold the block number as 4 bytes; uInt32ToBuffer writes it at
				// offset 0 in its own byte order.
				Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[4], false, true);
				byte[][] tempVar5 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar5,0);
				tempVar5[0] = Buf;
				SBOfficeBinaryCore.uInt32ToBuffer(tempVar5, 0, Block);
				Buf = tempVar5[0];
				this.FHashFunc.update(Buf, 0, Buf == null ? 0 : Buf.length);
				Digest = this.FHashFunc.finish();
				Digest = (byte[]) system.fpc_setlength_dynarr_generic(Digest, new byte[16], false, true);
				result = Digest;
				// Caching lets later calls for the same block skip the three MD5 passes.
				this.FEncryptionKey = SBUtils.cloneArray(result);

			}
			else
			{
				// A cache hit returns the stored key without hashing.
				result = this.FEncryptionKey;
			}

		}
		finally
		{
			// Only Buf is released here, because Digest has become the result.
			byte[][] tempVar6 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar6,0);
			tempVar6[0] = Buf;
			SBUtils.releaseArray(tempVar6);
			Buf = tempVar6[0];
		}
		return result;
	}

	/**
	 * Accepts 1 to 255 characters and throws for an empty, null or longer value. A new password
	 * clears the validity cache and the cached key, so both are worked out again from it on the
	 * next use.
	 */
	public final void setPassword(String Value)
	{
		if ((Value == null ? 0 : Value.length()) > 0)
		{
			if ((Value == null ? 0 : Value.length()) <= 255)
			{
				this.FPassword = Value;
				this.FPasswordChecked = false;
				byte[][] tempVar7 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar7,0);
				tempVar7[0] = this.FEncryptionKey;
				SBUtils.releaseArray(tempVar7, true);
				this.FEncryptionKey = tempVar7[0];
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
	 * Supported only when DocumentFormat has ordinal 1 and the version is exactly 1.1, the same
	 * version that getEncryptionVersionInfo reports.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class cls__fpcvirtualclassmethodinstance, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		if (DocumentFormat.fpcOrdinal() != 1 || Version.Major != 1 || Version.Minor != 1)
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
	 * Reads the version 1 encryption info from Stream and keeps its salt, encrypted verifier and
	 * encrypted verifier hash; DocumentType is not used. The parsed object is freed afterwards,
	 * and only the arrays taken from it are kept.
	 */
	protected void loadFromStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType)
	{
		TElOfficeEncryptionInfoV1 EncInfo = new TElOfficeEncryptionInfoV1();
		try
		{
			EncInfo.loadFromStream(Stream);
			this.FSalt = EncInfo.getSalt();
			this.FEncryptedVerifier = EncInfo.getEncryptedVerifier();
			this.FEncryptedVerifierHash = EncInfo.getEncryptedVerifierHash();

		}
		finally
		{
			{
				Object[] ffobjtmp4 = { EncInfo };
				SBUtils.freeAndNil(ffobjtmp4);
				EncInfo = (TElOfficeEncryptionInfoV1) ffobjtmp4[0];
			}
		}
	}

	/**
	 * An empty salt means nothing was loaded or generated yet, so fresh encryption info is created
	 * before it is written.
	 */
	protected void saveToStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType)
	{
		if ((this.FSalt == null ? 0 : this.FSalt.length) == 0)
		{
			generateEncryptionInfo();
		}
		TElOfficeEncryptionInfoV1 EncInfo = new TElOfficeEncryptionInfoV1();
		try
		{
			EncInfo.setSalt(this.FSalt);
			EncInfo.setEncryptedVerifier(this.FEncryptedVerifier);
			EncInfo.setEncryptedVerifierHash(this.FEncryptedVerifierHash);
			EncInfo.saveToStream(Stream);

		}
		finally
		{
			{
				Object[] ffobjtmp5 = { EncInfo };
				SBUtils.freeAndNil(ffobjtmp5);
				EncInfo = (TElOfficeEncryptionInfoV1) ffobjtmp5[0];
			}
		}
	}

	protected TSBOfficeVersion getEncryptionVersionInfo()
	{
		TSBOfficeVersion result = new TSBOfficeVersion();
		result.Major = 1;
		result.Minor = 1;
		return result;
	}

	/**
	 * Only document types with ordinal 1 or 2 can be encrypted; these are the same two types that
	 * isStreamEncrypted and resetBlock tell apart.
	 */
	protected boolean canEncrypt(TSBOfficeBinaryDocumentType DocumentType)
	{
		boolean result = false;
		if (DocumentType.fpcOrdinal() != 1 && DocumentType.fpcOrdinal() != 2)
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
	 * For ordinal 2, the streams /Workbook and /Revision Log and any path under /_SX_DB_CUR/ are
	 * encrypted. For ordinal 1, /1Table, /0Table, /WordDocument and /Data are encrypted. Any other
	 * type has no encrypted streams. Every match is an exact comparison except the /_SX_DB_CUR/
	 * prefix test.
	 */
	protected boolean isStreamEncrypted(String Path, TSBOfficeBinaryDocumentType DocumentType)
	{
		boolean result = false;
		if (DocumentType.fpcOrdinal() != 2)
		{
			if (DocumentType.fpcOrdinal() != 1)
			{
				result = false;
			}
			else if (system.fpc_unicodestr_compare_equal(Path, "/1Table") != 0 && system.fpc_unicodestr_compare_equal(Path, "/0Table") != 0 && system.fpc_unicodestr_compare_equal(Path, "/WordDocument") != 0 && system.fpc_unicodestr_compare_equal(Path, "/Data") != 0)
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else if (system.fpc_unicodestr_compare_equal(Path, "/Workbook") != 0 && !SBStrUtils.stringStartsWith(Path, "/_SX_DB_CUR/") && system.fpc_unicodestr_compare_equal(Path, "/Revision Log") != 0)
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
	 * This handler never places a stream inside a separate encryption stream.
	 */
	protected boolean isStreamEncryptedInEncryptionStream(String Path, TSBOfficeBinaryDocumentType DocumentType)
	{
		boolean result = false;
		result = false;
		return result;
	}

	/**
	 * Storages are likewise never placed inside an encryption stream.
	 */
	protected boolean isStorageEncryptedInEncryptionStream(String Path, TSBOfficeBinaryDocumentType DocumentType)
	{
		boolean result = false;
		result = false;
		return result;
	}

	/**
	 * Starts a run at BlockNumber. It uses a block size of 512 for ordinal 1 and 1024 otherwise,
	 * fills FBlockCount with a whole block and sizes both buffers. It then drops the cached key,
	 * so the next block step derives the key for the new block. Only auto-incrementing blocks are
	 * accepted; passing false throws.
	 */
	protected void resetBlock(TSBOfficeBinaryDocumentType DocumentType, int BlockNumber, boolean AutoIncrementBlock)
	{
		this.FBlock = BlockNumber;
		if (!AutoIncrementBlock)
		{
			throw new EElOfficeSecurityError("Unsupported parameter");
		}
		if (DocumentType.fpcOrdinal() != 1)
		{
			this.FBlockSize = 1024;
		}
		else
		{
			this.FBlockSize = 512;
		}
		this.FBlockCount = this.FBlockSize;
		this.FBlockInBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.FBlockInBuffer, new byte[this.FBlockSize], false, true);
		this.FBlockOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.FBlockOutBuffer, new byte[this.FBlockSize], false, true);
		byte[][] tempVar8 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar8,0);
		tempVar8[0] = this.FEncryptionKey;
		SBUtils.releaseArray(tempVar8, true);
		this.FEncryptionKey = tempVar8[0];
	}

	/**
	 * Decrypts Count bytes from Source into Dest and rekeys the cipher at every block boundary. A
	 * chunk never crosses a boundary, because each step takes the smaller of Count and
	 * FBlockCount. A call can therefore end mid-block, and the next call continues the same
	 * keystream. With IgnoreData set, nothing is read or written, but the cipher still advances
	 * over Count bytes, so later data stays in step with the keystream.
	 */
	protected void decryptBlock(TElStream Source, TElStream Dest, long Count, boolean IgnoreData)
	{
		int Size = 0;
		int OutSize = 0;
		// The check runs only once per password, because isPasswordValid caches its outcome; it
		// throws first if no salt is held.
		if (!isPasswordValid())
		{
			throw new EElOfficeSecurityError("Invalid password");
		}
		if (!IgnoreData)
		{
			// Source must hold at least Count bytes past its position; the check is skipped with
			// IgnoreData, because Source is then not read.
			if (Source.getLength() - Source.getPosition() < Count)
			{
				throw new EElOfficeSecurityError("Insufficient data");
			}
		}
		if (this.FCrypto == null)
		{
			this.FKeyMaterial = new TElSymmetricKeyMaterial(this.FCryptoProviderManager, null);
			this.FCrypto = new TElRC4SymmetricCrypto(SBConstants.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault, this.FCryptoProviderManager, null);
			this.FCrypto.setKeyMaterial(this.FKeyMaterial);
			this.FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		}
		while (Count > 0)
		{
			// An empty cache, as after resetBlock or a block boundary, means the key is derived
			// and the cipher restarted for FBlock.
			if ((this.FEncryptionKey == null ? 0 : this.FEncryptionKey.length) == 0)
			{
				this.FKeyMaterial.setKey(generateEncryptionKey(this.FBlock));
				this.FCrypto.initializeDecryption();
			}
			else if ((this.FKeyMaterial.getKey() == null ? 0 : this.FKeyMaterial.getKey().length) == 0)
			{
				this.FKeyMaterial.setKey(generateEncryptionKey(this.FBlock));
				this.FCrypto.initializeDecryption();
			}
			// For example, with 300 bytes left in the block and Count 1000, this step handles 300
			// bytes and the rest waits for the next block's key.
			if (this.FBlockCount <= Count)
			{
				Size = (int)(this.FBlockCount);
			}
			else
			{
				Size = (int)(Count);
			}
			if (!IgnoreData)
			{
				// read may return fewer bytes than asked; Size then holds the real count, and
				// every step below uses it.
				Size = Source.read(this.FBlockInBuffer, 0, Size);
			}
			else
			{
				SBUtils.fillChar(this.FBlockInBuffer, 0, (byte)(Size & 0xff), 0);
			}
			OutSize = this.FBlockSize;
			byte[][] tempVar9 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar9,0);
			tempVar9[0] = this.FBlockOutBuffer;
			// OutSize enters as the capacity of the output buffer and comes back as the number of
			// bytes actually produced.
			OutSize = this.FCrypto.decryptUpdate(this.FBlockInBuffer, 0, Size, tempVar9, 0, OutSize);
			this.FBlockOutBuffer = tempVar9[0];
			if (!IgnoreData)
			{
				Dest.write(this.FBlockOutBuffer, 0, OutSize);
			}
			// Both counters drop by the bytes handled. When the block is used up, the cached key
			// is dropped and FBlock advances, so the next step rekeys.
			Count -= Size;
			this.FBlockCount -= Size;
			if (this.FBlockCount == 0)
			{
				byte[][] tempVar10 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar10,0);
				tempVar10[0] = this.FEncryptionKey;
				SBUtils.releaseArray(tempVar10, true);
				this.FEncryptionKey = tempVar10[0];
				this.FBlockCount = this.FBlockSize;
				this.FBlock++;
			}
		}
	}

	/**
	 * Encrypts Count bytes from Source into Dest chunk by chunk, never crossing a block boundary,
	 * and rekeys at each new block, as decryptBlock does. It runs no password check, but creates
	 * the salt and verifier on first use, and saveToStream then writes those instead of making new
	 * ones. With a block size of 1024 and FBlockCount at 1024, Count 1500 handles 1024 bytes,
	 * moves to the next block with a new key, then handles 476 bytes, leaving FBlockCount at 548.
	 */
	protected void encryptBlock(TElStream Source, TElStream Dest, long Count, boolean IgnoreData)
	{
		int Size = 0;
		int OutSize = 0;
		if ((this.FSalt == null ? 0 : this.FSalt.length) == 0)
		{
			generateEncryptionInfo();
			// Clearing the block 0 key that generateEncryptionInfo cached makes the loop below
			// derive the key for the current FBlock.
			this.FEncryptionKey = new byte[0];
		}
		if (!IgnoreData)
		{
			if (Source.getLength() - Source.getPosition() < Count)
			{
				throw new EElOfficeSecurityError("Insufficient data");
			}
		}
		if (this.FCrypto == null)
		{
			this.FKeyMaterial = new TElSymmetricKeyMaterial(this.FCryptoProviderManager, null);
			this.FCrypto = new TElRC4SymmetricCrypto(SBConstants.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault, this.FCryptoProviderManager, null);
			this.FCrypto.setKeyMaterial(this.FKeyMaterial);
			this.FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		}
		while (Count > 0)
		{
			if ((this.FEncryptionKey == null ? 0 : this.FEncryptionKey.length) == 0)
			{
				this.FKeyMaterial.setKey(generateEncryptionKey(this.FBlock));
				this.FCrypto.initializeEncryption();
			}
			if (this.FBlockCount <= Count)
			{
				Size = (int)(this.FBlockCount);
			}
			else
			{
				Size = (int)(Count);
			}
			if (!IgnoreData)
			{
				Size = Source.read(this.FBlockInBuffer, 0, Size);
			}
			else
			{
				// With IgnoreData, the input is zeros and nothing is written, but the keystream
				// still advances by Size bytes.
				system.fillchar(this.FBlockInBuffer, Size, (byte)(0));
			}
			OutSize = this.FBlockSize;
			byte[][] tempVar11 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar11,0);
			tempVar11[0] = this.FBlockOutBuffer;
			OutSize = this.FCrypto.encryptUpdate(this.FBlockInBuffer, 0, Size, tempVar11, 0, OutSize);
			this.FBlockOutBuffer = tempVar11[0];
			if (!IgnoreData)
			{
				// Only OutSize bytes are written, the count the cipher reported for this chunk.
				Dest.write(this.FBlockOutBuffer, 0, OutSize);
			}
			Count -= Size;
			this.FBlockCount -= Size;
			if (this.FBlockCount == 0)
			{
				byte[][] tempVar12 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar12,0);
				tempVar12[0] = this.FEncryptionKey;
				SBUtils.releaseArray(tempVar12, true);
				this.FEncryptionKey = tempVar12[0];
				this.FBlockCount = this.FBlockSize;
				this.FBlock++;
			}
		}
	}

	/**
	 * Rebuilds any hash or cipher objects that already exist so they use the new provider manager,
	 * and drops the cached key so it is derived again through them. Objects not yet created are
	 * left to lazy creation, which reads FCryptoProviderManager when it happens. A rebuilt cipher
	 * has empty key material until the next block step loads a key.
	 */
	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		super.setCryptoProviderManager(Value);
		if (this.FHashFunc != null)
		{
			{
				Object[] ffobjtmp6 = { this.FHashFunc };
				SBUtils.freeAndNil(ffobjtmp6);
				this.FHashFunc = (TElHashFunction) ffobjtmp6[0];
			}
			this.FHashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_MD5, (TElCPParameters) null, this.FCryptoProviderManager, (TElCustomCryptoProvider) null);
		}
		if (this.FCrypto != null)
		{
			{
				Object[] ffobjtmp7 = { this.FCrypto };
				SBUtils.freeAndNil(ffobjtmp7);
				this.FCrypto = (TElRC4SymmetricCrypto) ffobjtmp7[0];
			}
			{
				Object[] ffobjtmp8 = { this.FKeyMaterial };
				SBUtils.freeAndNil(ffobjtmp8);
				this.FKeyMaterial = (TElSymmetricKeyMaterial) ffobjtmp8[0];
			}
			this.FKeyMaterial = new TElSymmetricKeyMaterial(this.FCryptoProviderManager, null);
			this.FCrypto = new TElRC4SymmetricCrypto(SBConstants.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault, this.FCryptoProviderManager, null);
			this.FCrypto.setKeyMaterial(this.FKeyMaterial);
			this.FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		}
		byte[][] tempVar13 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar13,0);
		tempVar13[0] = this.FEncryptionKey;
		SBUtils.releaseArray(tempVar13, true);
		this.FEncryptionKey = tempVar13[0];
	}

	/**
	 * Starts with no salt, password or key; FBlockSize stays 0 until resetBlock sets it.
	 */
	public TElOfficeBinaryRC4EncryptionHandler(TObject Owner)
	{
		super(Owner);
		this.FCrypto = null;
		this.FKeyMaterial = null;
		this.FHashFunc = null;
		this.FSalt = SBUtils.emptyArray();
		this.FEncryptedVerifier = SBUtils.emptyArray();
		this.FEncryptedVerifierHash = SBUtils.emptyArray();
		this.FPassword = "";
		this.FEncryptionKey = SBUtils.emptyArray();
		this.FBlock = 0;
		this.FBlockCount = 0;
		this.FBlockSize = 0;
		this.FBlockInBuffer = SBUtils.emptyArray();
		this.FBlockOutBuffer = SBUtils.emptyArray();
		this.FPasswordValid = false;
		this.FPasswordChecked = false;
	}

	/**
	 * Sets up the same empty state as the owner-taking constructor, without an owner.
	 */
	public TElOfficeBinaryRC4EncryptionHandler()
	{
		super();
		this.FCrypto = null;
		this.FKeyMaterial = null;
		this.FHashFunc = null;
		this.FSalt = SBUtils.emptyArray();
		this.FEncryptedVerifier = SBUtils.emptyArray();
		this.FEncryptedVerifierHash = SBUtils.emptyArray();
		this.FPassword = "";
		this.FEncryptionKey = SBUtils.emptyArray();
		this.FBlock = 0;
		this.FBlockCount = 0;
		this.FBlockSize = 0;
		this.FBlockInBuffer = SBUtils.emptyArray();
		this.FBlockOutBuffer = SBUtils.emptyArray();
		this.FPasswordValid = false;
		this.FPasswordChecked = false;
	}

	/**
	 * Frees the hash, cipher and key material, then releases every buffer, the cached key and the
	 * password, before the base class Destroy runs.
	 */
	public void Destroy()
	{
		{
			Object[] ffobjtmp9 = { this.FHashFunc };
			SBUtils.freeAndNil(ffobjtmp9);
			this.FHashFunc = (TElHashFunction) ffobjtmp9[0];
		}
		{
			Object[] ffobjtmp10 = { this.FCrypto };
			SBUtils.freeAndNil(ffobjtmp10);
			this.FCrypto = (TElRC4SymmetricCrypto) ffobjtmp10[0];
		}
		{
			Object[] ffobjtmp11 = { this.FKeyMaterial };
			SBUtils.freeAndNil(ffobjtmp11);
			this.FKeyMaterial = (TElSymmetricKeyMaterial) ffobjtmp11[0];
		}
		byte[][] tempVar14 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar14,0);
		tempVar14[0] = this.FSalt;
		SBUtils.releaseArray(tempVar14);
		this.FSalt = tempVar14[0];
		byte[][] tempVar15 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar15,0);
		tempVar15[0] = this.FEncryptedVerifier;
		SBUtils.releaseArray(tempVar15);
		this.FEncryptedVerifier = tempVar15[0];
		byte[][] tempVar16 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar16,0);
		tempVar16[0] = this.FEncryptedVerifierHash;
		SBUtils.releaseArray(tempVar16);
		this.FEncryptedVerifierHash = tempVar16[0];
		byte[][] tempVar17 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar17,0);
		tempVar17[0] = this.FEncryptionKey;
		SBUtils.releaseArray(tempVar17, true);
		this.FEncryptionKey = tempVar17[0];
		byte[][] tempVar18 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar18,0);
		tempVar18[0] = this.FBlockInBuffer;
		SBUtils.releaseArray(tempVar18);
		this.FBlockInBuffer = tempVar18[0];
		byte[][] tempVar19 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar19,0);
		tempVar19[0] = this.FBlockOutBuffer;
		SBUtils.releaseArray(tempVar19);
		this.FBlockOutBuffer = tempVar19[0];
		String[] tempVar20 = new String[1];
		system.fpc_initialize_array_unicodestring(tempVar20,0);
		tempVar20[0] = this.FPassword;
		SBUtils.releaseString(tempVar20, true);
		this.FPassword = tempVar20[0];
		super.Destroy();
	}

	/**
	 * Display name reported for this handler class.
	 */
	public static String getName__fpcvirtualclassmethod__(Class cls__fpcvirtualclassmethodinstance)
	{
		String result = "";
		result = "Binary RC4 Encryption";
		return result;
	}

	/**
	 * Clears the password and all encryption info, so the next save or encrypt generates a new
	 * salt, and isPasswordValid throws until info is loaded again. The cipher objects and the
	 * block position are left as they are.
	 */
	public void reset()
	{
		this.FPassword = "";
		this.FPasswordChecked = false;
		this.FSalt = new byte[0];
		this.FEncryptedVerifier = new byte[0];
		this.FEncryptedVerifierHash = new byte[0];
		byte[][] tempVar21 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar21,0);
		tempVar21[0] = this.FEncryptionKey;
		SBUtils.releaseArray(tempVar21, true);
		this.FEncryptionKey = tempVar21[0];
	}

	/**
	 * Decrypts the stored verifier and hash with the block 0 key, in the order
	 * generateEncryptionInfo encrypted them, and compares the MD5 of the verifier with the
	 * decrypted hash over the digest's length. The outcome is cached until setPassword or reset
	 * clears FPasswordChecked. Deriving the key here also fills the key cache, which decryptBlock
	 * then picks up. Throws when no salt is held.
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
		if ((this.FSalt == null ? 0 : this.FSalt.length) != 0)
		{
			try
			{
				if (!this.FPasswordChecked)
				{
					KeyMaterial = new TElSymmetricKeyMaterial(this.FCryptoProviderManager, null);
					// A local cipher is used, so the streaming cipher in FCrypto keeps its
					// keystream position.
					Crypto = new TElRC4SymmetricCrypto(SBConstants.SB_ALGORITHM_CNT_RC4, TSBSymmetricCryptoMode.cmDefault, this.FCryptoProviderManager, null);
					try
					{
						KeyMaterial.setKey(generateEncryptionKey(0));
						Crypto.setKeyMaterial(KeyMaterial);
						Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
						Crypto.initializeDecryption();
						Verifier = (byte[]) system.fpc_setlength_dynarr_generic(Verifier, new byte[this.FEncryptedVerifier == null ? 0 : this.FEncryptedVerifier.length], false, true);
						OutSize = Verifier == null ? 0 : Verifier.length;
						byte[][] tempVar22 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar22,0);
						tempVar22[0] = Verifier;
						OutSize = Crypto.decryptUpdate(this.FEncryptedVerifier, 0, this.FEncryptedVerifier == null ? 0 : this.FEncryptedVerifier.length, tempVar22, 0, OutSize);
						Verifier = tempVar22[0];
						VerifierHash = (byte[]) system.fpc_setlength_dynarr_generic(VerifierHash, new byte[this.FEncryptedVerifierHash == null ? 0 : this.FEncryptedVerifierHash.length], false, true);
						OutSize = VerifierHash == null ? 0 : VerifierHash.length;
						byte[][] tempVar23 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar23,0);
						tempVar23[0] = VerifierHash;
						OutSize = Crypto.decryptUpdate(this.FEncryptedVerifierHash, 0, this.FEncryptedVerifierHash == null ? 0 : this.FEncryptedVerifierHash.length, tempVar23, 0, OutSize);
						VerifierHash = tempVar23[0];

					}
					finally
					{
						{
							Object[] ffobjtmp12 = { Crypto };
							SBUtils.freeAndNil(ffobjtmp12);
							Crypto = (TElRC4SymmetricCrypto) ffobjtmp12[0];
						}
						{
							Object[] ffobjtmp13 = { KeyMaterial };
							SBUtils.freeAndNil(ffobjtmp13);
							KeyMaterial = (TElSymmetricKeyMaterial) ffobjtmp13[0];
						}
					}
					// The verifier is hashed only after the cipher objects are freed, because it
					// no longer needs them.
					HashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_MD5, (TElCPParameters) null, this.FCryptoProviderManager, (TElCustomCryptoProvider) null);
					try
					{
						HashFunc.update(Verifier, 0, Verifier == null ? 0 : Verifier.length);
						Digest = HashFunc.finish();

					}
					finally
					{
						{
							Object[] ffobjtmp14 = { HashFunc };
							SBUtils.freeAndNil(ffobjtmp14);
							HashFunc = (TElHashFunction) ffobjtmp14[0];
						}
					}

					// The password is valid when the decrypted verifier hashes to the decrypted verifier hash
					result = SBUtils.compareMem(VerifierHash, 0, Digest, 0, Digest == null ? 0 : Digest.length);
					this.FPasswordValid = result;
					this.FPasswordChecked = true;
				}
				else
				{
					result = this.FPasswordValid;
				}

			}
			finally
			{
				byte[][] tempVar24 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar24,0);
				tempVar24[0] = Verifier;
				SBUtils.releaseArray(tempVar24);
				Verifier = tempVar24[0];
				byte[][] tempVar25 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar25,0);
				tempVar25[0] = VerifierHash;
				SBUtils.releaseArray(tempVar25);
				VerifierHash = tempVar25[0];
				byte[][] tempVar26 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar26,0);
				tempVar26[0] = Digest;
				SBUtils.releaseArray(tempVar26);
				Digest = tempVar26[0];
			}
		}
		else
		{
			throw new EElOfficeSecurityError("Document is not encrypted");
		}
		return result;
	}

	public String getPassword()
	{
		String result = "";
		result = this.FPassword;
		return result;
	}

	/**
	 * Defers unchanged to the base class check.
	 */
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class cls__fpcvirtualclassmethodinstance, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = TElOfficeBinaryCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(cls__fpcvirtualclassmethodinstance, SigType, DocumentFormat);
		return result;
	}

	/**
	 * Routes to the base class version check with the given class.
	 */
	protected static boolean isEncryptionVersionSupported(Class cls__fpcvirtualclassmethodinstance, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = TElOfficeBinaryCustomEncryptionHandler.isEncryptionVersionSupported(cls__fpcvirtualclassmethodinstance, Version, DocumentFormat);
		return result;
	}

	/**
	 * Factory reached through create; it returns a new handler built by the no-argument
	 * constructor.
	 */
	public static TElOfficeBinaryRC4EncryptionHandler create__fpcvirtualclassmethod__(Class cls__fpcvirtualclassmethodinstance)
	{
		TElOfficeBinaryRC4EncryptionHandler result = null;
		result = new TElOfficeBinaryRC4EncryptionHandler();
		return result;
	}

	/**
	 * Builds a callable from the given class and the factory method's name and invokes it, so the
	 * factory that runs depends on the class passed in.
	 */
	public static TElOfficeBinaryRC4EncryptionHandler create(Class cls__fpcvirtualclassmethodinstance)
	{
		TElOfficeBinaryRC4EncryptionHandler result = null;
		__fpc_virtualclassmethod_pv_t239 pv = null;
		pv = new __fpc_virtualclassmethod_pv_t239(cls__fpcvirtualclassmethodinstance, "create__fpcvirtualclassmethod__", new Class[]{Class.class});
		result = pv.invoke();
		return result;
	}

	/**
	 * Routes to the base class getName with the given class.
	 */
	public static String getName(Class cls__fpcvirtualclassmethodinstance)
	{
		String result = "";
		result = TElOfficeBinaryCustomEncryptionHandler.getName(cls__fpcvirtualclassmethodinstance);
		return result;
	}

	protected static boolean isSignatureTypeSupported(Class cls__fpcvirtualclassmethodinstance, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = TElOfficeBinaryCustomEncryptionHandler.isSignatureTypeSupported(cls__fpcvirtualclassmethodinstance, SigType, DocumentFormat);
		return result;
	}

	/**
	 * Callable wrapper used by create; invoke passes no arguments and casts the returned object to
	 * this handler type.
	 */
	private static final class __fpc_virtualclassmethod_pv_t239 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t239(Object inst__fpcbaseproctype, String methodName, Class[] args)
		{
			super(inst__fpcbaseproctype, methodName, args);
		}

		public __fpc_virtualclassmethod_pv_t239(TMethod meth)
		{
			super(meth);
		}

		public __fpc_virtualclassmethod_pv_t239()
		{
		}

		public final TElOfficeBinaryRC4EncryptionHandler invoke()
		{
			TElOfficeBinaryRC4EncryptionHandler result = null;
			Object[] args = new Object[]{};
			result = (TElOfficeBinaryRC4EncryptionHandler)invokeObjectFunc(args);
			return result;
		}
	}


	/**
	 * Runs the typed-constant setup once, when the class is loaded.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}


	/**
	 * Has nothing to initialize for this class.
	 */
	public static void fpc_init_typed_consts_helper()
	{

	}

}
