package ObnoRix.Office;

import ObnoRix.Base.SBConstants;
import java.util.Arrays;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

/**
 * Password key encryptor of the Agile scheme. A key is derived from the password: the hash of
 * salt and UTF-16LE password, rehashed SpinCount times with a 4-byte little-endian counter in
 * front, then hashed with a block key and cut (or padded with 0x36) to the key size. Three such
 * keys encrypt a random verifier, the hash of that verifier and the package key; the salt,
 * padded with 0x36 to the block size, is the IV of all three.
 */
public class TElOfficeOpenXMLPasswordKeyEncryptor extends TElOfficeOpenXMLKeyEncryptor
{
	static final int DEFAULT_SPIN_COUNT = 100000;

	String FPassword = "";
	int FSpinCount;
	int FHashAlgorithm;
	int FHashSize;
	int FCipherAlgorithm;
	TSBSymmetricCryptoMode FCipherChaining;
	int FKeyBits;
	int FBlockSize;
	byte[] FSaltValue = new byte[0];
	byte[] FEncryptedVerifierHashInput = new byte[0];
	byte[] FEncryptedVerifierHashValue = new byte[0];
	byte[] FEncryptedKeyValue = new byte[0];

	public TElOfficeOpenXMLPasswordKeyEncryptor(TElOfficeOpenXMLAgileEncryptionHandler Handler)
	{
		super(Handler);
		FSpinCount = DEFAULT_SPIN_COUNT;
	}

	/** A new password must be checked again before its key is used. */
	public void setPassword(String Value)
	{
		FPassword = Value;
		FUserInfoChecked = false;
		FUserInfoValid = false;
	}

	/**
	 * Wraps the package key with the handler's current cipher and hash settings and a fresh salt
	 * and verifier.
	 */
	protected void encryptEncryptionKey(byte[] ek)
	{
		byte[] Verifier;
		byte[] VerifierHash;
		FHashAlgorithm = FHandler.FHashAlgorithm;
		FHashSize = FHandler.FHashSize;
		FCipherAlgorithm = FHandler.FCipherAlgorithm;
		FCipherChaining = FHandler.FCipherChaining;
		FKeyBits = FHandler.FKeyBits;
		FBlockSize = FHandler.FBlockSize;
		FSpinCount = DEFAULT_SPIN_COUNT;
		FSaltValue = new byte[FHandler.FSaltSize];
		SBRandom.sbRndGenerate(FSaltValue, FSaltValue.length);
		Verifier = new byte[FSaltValue.length];
		SBRandom.sbRndGenerate(Verifier, Verifier.length);
		VerifierHash = hash(Verifier);
		FEncryptedVerifierHashInput = crypt(true, SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY, Verifier);
		FEncryptedVerifierHashValue = crypt(true, SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY, VerifierHash);
		FEncryptedKeyValue = crypt(true, SBOfficeSecurity.AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY, ek);
		// the encryptor that wrapped the key knows the password is right
		FUserInfoChecked = true;
		FUserInfoValid = true;
	}

	/**
	 * Checks the password against the stored verifier. Returns the package key, or an empty array
	 * when the password is wrong.
	 */
	protected byte[] decryptEncryptionKey()
	{
		byte[] result = new byte[0];
		byte[] Verifier;
		byte[] VerifierHash;
		FUserInfoChecked = true;
		FUserInfoValid = false;
		Verifier = crypt(false, SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_INPUT_BLOCK_KEY, FEncryptedVerifierHashInput);
		VerifierHash = crypt(false, SBOfficeSecurity.AGILE_ENCRYPTED_VERIFIER_HASH_VALUE_BLOCK_KEY, FEncryptedVerifierHashValue);
		if (Verifier.length >= FSaltValue.length && VerifierHash.length >= FHashSize)
		{
			Verifier = Arrays.copyOf(Verifier, FSaltValue.length);
			if (SBUtils.compareMem(hash(Verifier), 0, VerifierHash, 0, FHashSize))
			{
				FUserInfoValid = true;
				result = crypt(false, SBOfficeSecurity.AGILE_ENCRYPTED_KEY_VALUE_BLOCK_KEY, FEncryptedKeyValue);
				if (result.length > (FKeyBits >>> 3))
					result = Arrays.copyOf(result, FKeyBits >>> 3);
			}
		}
		return result;
	}

	protected TElOfficeXMLKeyEncryptor createXMLKeyEncryptor()
	{
		TElOfficeXMLPasswordKeyEncryptor result;
		result = new TElOfficeXMLPasswordKeyEncryptor();
		result.setSpinCount(FSpinCount);
		result.setSaltSize(FSaltValue.length);
		result.setBlockSize(FBlockSize);
		result.setKeyBits(FKeyBits);
		result.setHashSize(FHashSize);
		result.setCipherAlgorithm(SBOfficeSecurity.agileEncryptionCipherAlgorithmToString(FCipherAlgorithm));
		result.setCipherChaining(SBOfficeSecurity.agileEncryptionCipherChainingToString(FCipherChaining));
		result.setHashAlgorithm(SBOfficeSecurity.agileEncryptionHashAlgorithmToString(FHashAlgorithm));
		result.setSaltValue(FSaltValue);
		result.setEncryptedVerifierHashInput(FEncryptedVerifierHashInput);
		result.setEncryptedVerifierHashValue(FEncryptedVerifierHashValue);
		result.setEncryptedKeyValue(FEncryptedKeyValue);
		return result;
	}

	/**
	 * Takes the parameters of a loaded password key encryptor; AES key sizes 192 and 256 select
	 * their own algorithm constants, as in the handler.
	 */
	protected void loadFromXMLKeyEncryptor(TElOfficeXMLKeyEncryptor Src)
	{
		TElOfficeXMLPasswordKeyEncryptor XmlEnc;
		if (!(Src instanceof TElOfficeXMLPasswordKeyEncryptor))
			throw new EElOfficeSecurityError("Unsupported key encryptor");
		XmlEnc = (TElOfficeXMLPasswordKeyEncryptor) Src;
		FSpinCount = XmlEnc.getSpinCount();
		if (FSpinCount < 0 || FSpinCount > 10000000)
			throw new EElOfficeSecurityError("Invalid spin count");
		FHashAlgorithm = SBOfficeSecurity.agileEncryptionStringToHashAlgorithm(XmlEnc.getHashAlgorithm());
		FHashSize = SBUtils.getDigestSizeBits(FHashAlgorithm) >>> 3;
		if (XmlEnc.getHashSize() != FHashSize)
			throw new EElOfficeSecurityError("Invalid hash size");
		FCipherAlgorithm = SBOfficeSecurity.agileEncryptionStringToCipherAlgorithm(XmlEnc.getCipherAlgorithm());
		if (FCipherAlgorithm == SBConstants.SB_ALGORITHM_CNT_AES128)
		{
			if (XmlEnc.getKeyBits() == 192)
				FCipherAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES192;
			else if (XmlEnc.getKeyBits() == 256)
				FCipherAlgorithm = SBConstants.SB_ALGORITHM_CNT_AES256;
		}
		FCipherChaining = SBOfficeSecurity.agileEncryptionStringToCipherChaining(XmlEnc.getCipherChaining());
		FKeyBits = XmlEnc.getKeyBits();
		FBlockSize = XmlEnc.getBlockSize();
		if (FKeyBits <= 0 || (FKeyBits & 7) != 0 || FBlockSize <= 0)
			throw new EElOfficeSecurityError("Invalid encryption algorithm key size");
		FSaltValue = SBUtils.cloneArray(XmlEnc.getSaltValue());
		if (FSaltValue.length < 1 || FSaltValue.length != XmlEnc.getSaltSize())
			throw new EElOfficeSecurityError("Invalid salt size");
		FEncryptedVerifierHashInput = SBUtils.cloneArray(XmlEnc.getEncryptedVerifierHashInput());
		FEncryptedVerifierHashValue = SBUtils.cloneArray(XmlEnc.getEncryptedVerifierHashValue());
		FEncryptedKeyValue = SBUtils.cloneArray(XmlEnc.getEncryptedKeyValue());
		FUserInfoChecked = false;
		FUserInfoValid = false;
	}

	final byte[] hash(byte[] Data)
	{
		byte[] result;
		TElHashFunction HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters) null, FHandler.getCryptoProviderManager(), (TElCustomCryptoProvider) null);
		try
		{
			HashFunc.update(Data, 0, Data.length);
			result = HashFunc.finish();
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] {HashFunc});
		}
		return result;
	}

	/** The key for one block key, derived from the password as described above. */
	final byte[] deriveKey(byte[] BlockKey)
	{
		byte[] result;
		byte[] Digest;
		byte[] Password;
		byte[] Counter = new byte[4];
		int i;
		TElHashFunction HashFunc = new TElHashFunction(FHashAlgorithm, (TElCPParameters) null, FHandler.getCryptoProviderManager(), (TElCustomCryptoProvider) null);
		try
		{
			Password = SBUtils.getBytesUTF16LEStr(FPassword);
			HashFunc.update(FSaltValue, 0, FSaltValue.length);
			HashFunc.update(Password, 0, Password.length);
			Digest = HashFunc.finish();
			for (i = 0; i < FSpinCount; i++)
			{
				HashFunc.reset();
				SBUtils.getByteArrayFromDWordLE(i, Counter, 0);
				HashFunc.update(Counter, 0, 4);
				HashFunc.update(Digest, 0, Digest.length);
				Digest = HashFunc.finish();
			}
			HashFunc.reset();
			HashFunc.update(Digest, 0, Digest.length);
			HashFunc.update(BlockKey, 0, BlockKey.length);
			Digest = HashFunc.finish();
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] {HashFunc});
		}
		result = pad(Digest, FKeyBits >>> 3);
		return result;
	}

	/** Cuts Data to Size bytes or fills it up with 0x36. */
	static byte[] pad(byte[] Data, int Size)
	{
		byte[] result;
		int i;
		result = Arrays.copyOf(Data, Size);
		for (i = Data.length; i < Size; i++)
			result[i] = 0x36;
		return result;
	}

	/**
	 * Encrypts (Data zero-padded to whole blocks) or decrypts with the key for BlockKey and the
	 * salt as IV, without cipher padding.
	 */
	final byte[] crypt(boolean Encrypt, byte[] BlockKey, byte[] Data)
	{
		byte[] result;
		byte[] Input;
		byte[][] OutRef;
		int OutSize;
		TElSymmetricCryptoFactory Factory;
		TElSymmetricCrypto Crypto = null;
		TElSymmetricKeyMaterial KeyMaterial;
		Input = Data;
		if (Encrypt && FBlockSize > 1 && Input.length % FBlockSize != 0)
			Input = Arrays.copyOf(Input, (Input.length + FBlockSize - 1) / FBlockSize * FBlockSize);
		KeyMaterial = new TElSymmetricKeyMaterial(FHandler.getCryptoProviderManager(), null);
		Factory = new TElSymmetricCryptoFactory();
		try
		{
			Factory.setCryptoProviderManager(FHandler.getCryptoProviderManager());
			// RC4 is a stream cipher and takes no chaining mode
			Crypto = Factory.createInstance(FCipherAlgorithm, FCipherAlgorithm == SBConstants.SB_ALGORITHM_CNT_RC4 ? TSBSymmetricCryptoMode.cmDefault : FCipherChaining);
			if (Crypto == null)
				throw new EElOfficeSecurityError("Unsupported algorithm (%d)", new Object[] {FCipherAlgorithm});
			KeyMaterial.setKey(deriveKey(BlockKey));
			KeyMaterial.setIV(pad(FSaltValue, FBlockSize));
			Crypto.setKeyMaterial(KeyMaterial);
			Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
			OutSize = Input.length;
			OutRef = new byte[][] {new byte[OutSize]};
			if (Encrypt)
				OutSize = Crypto.encrypt(Input, 0, Input.length, OutRef, 0, OutSize);
			else
				OutSize = Crypto.decrypt(Input, 0, Input.length, OutRef, 0, OutSize);
			result = Arrays.copyOf(OutRef[0], OutSize);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[] {Crypto});
			SBUtils.freeAndNil(new Object[] {Factory});
			SBUtils.freeAndNil(new Object[] {KeyMaterial});
		}
		return result;
	}
}
