/*
 * Signs and validates binary compound-file Office documents with an MD5 digest and an RSA PKCS#1
 * signature, and keeps the certificate, FILETIME-encoded sign and expire times, and signature
 * bytes for one document. generateSignatureHash walks the attached storage tree in sorted order,
 * and sign and validate both wrap that tree digest with the sign time to produce the final digest.
 * sign either signs it at once with the certificate's key or, in async mode, builds a remote
 * PKCS#1 request that completeAsyncSign later resolves into the signature. createCertificateInfo
 * and loadFromCertificateInfo move the same state to and from the record stored in the document,
 * and reset clears it all.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCBaseMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TName;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBPublicKeyCryptoEncoding;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeBinaryCryptoAPISignatureHandler extends TElOfficeBinaryCustomSignatureHandler
{
	/**
	 * The expire time is kept as a FILETIME long and converted to a Date on each read.
	 */
	public final Date getExpireTime()
    {
        Date result = null;
        result = SBUtils.fileTimeToDateTime(FExpireTime);
        return result;
    }
	
	public final Date getSignTime()
    {
        Date result = null;
        result = SBUtils.fileTimeToDateTime(FSignTime);
        return result;
    }

	/**
	 * Times can only change before the signature is calculated, because the sign time is part of
	 * the digest and a later change would invalidate it.
	 */
	public final void setExpireTime(Date Value)
	{
		if (!getIsCalculated())
			FExpireTime = SBUtils.dateTimeToFileTime(Value);
		else
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
	}

	public final void setSignTime(Date Value)
	{
		if (!getIsCalculated())
			FSignTime = SBUtils.dateTimeToFileTime(Value);
		else
			throw new EElOfficeSecurityError("Cannot modify signature properties (signature already calculated)");
	}

	/**
	 * Only a different instance triggers work; the old certificate is freed and Value is cloned
	 * into a new object, so the handler owns its own copy and Value must not be null.
	 */
	public final void setCertificate(TElX509Certificate Value)
	{
		if (FCertificate != Value)
		{
			Object[] certificateRef = new Object[] { FCertificate };
			SBUtils.freeAndNil(certificateRef);
			FCertificate = (TElX509Certificate) certificateRef[0];
			FCertificate = new TElX509Certificate(null);
			Value.clone(FCertificate, true);
		}
	}

	/**
	 * Builds the record that is written with the signature. If nothing has been calculated yet it
	 * signs first, so sign's preconditions apply here and FCertificate is set afterwards. The hash
	 * algorithm id written here must match the one loadFromCertificateInfo accepts.
	 */
	@Override
	protected TElOfficeCertificateInfo createCertificateInfo()
	{
		TElOfficeCertificateInfo result = null;
		TName name = null; 

		result = null;

		if (!getIsCalculated())
			sign();

		result = new TElOfficeCertificateInfo();
		result.setExpireTime(FExpireTime);
		result.setSignTime(FSignTime);
		result.setAlgIDHash(32771);
		// The certificate bytes are cloned so the record does not share the certificate's internal
		// buffer.
		result.setEncodedCertificate(SBUtils.cloneArray(FCertificate.getCertificateBinary()));
		result.setSignature(FSignature);
		result.setSerialNumber(FCertificate.getSerialNumber());
		result.setIssuerBlob(FCertificate.writeIssuer());

		// Subject and issuer names are deep-copied into fresh TName objects, and only their common
		// names go into the record.
		name = new TName();
		(FCertificate.getSubjectName()).fpcDeepCopy(name);
		result.setSignerName(name.CommonName);

		name = new TName();
		(FCertificate.getIssuerName()).fpcDeepCopy(name);
		result.setIssuerName(name.CommonName);

		return result;
	}

	/**
	 * Restores state from a stored record. The certificate is replaced only when the record
	 * carries certificate bytes, so an empty blob leaves any current certificate in place.
	 */
	@Override
	protected void loadFromCertificateInfo(TElOfficeCertificateInfo CertInfo, TElCompoundFileStreamEntry StreamEntry)
	{
		super.loadFromCertificateInfo(CertInfo, StreamEntry);
		if ((CertInfo.getEncodedCertificate() != null ? CertInfo.getEncodedCertificate().length : 0) > 0) 
		{
			FCertificate = new TElX509Certificate(null);
			FCertificate.loadFromBuffer(CertInfo.getEncodedCertificate(), 0, CertInfo.getEncodedCertificate() != null ? CertInfo.getEncodedCertificate().length : 0);
		}
		FExpireTime = CertInfo.getExpireTime();
		FSignTime = CertInfo.getSignTime();
		// Times are already assigned before this check, so a record with any other hash algorithm
		// id still updates them before the error is thrown.
		if (CertInfo.getAlgIDHash() == 32771)
			FSignature = CertInfo.getSignature();
		else
			throw new EElOfficeSecurityError("Invalid hash algorithm");
	}

	/**
	 * Feeds one storage level into HashFunc in a fixed order: the storage CLSID, then each kept
	 * stream (UTF-16LE name followed by content), then each kept child storage (name followed by a
	 * recursive pass). Sorting by printable name makes the digest independent of directory order,
	 * so signer and validator agree.
	 */
	protected final void generateSignatureHash(TElCompoundFileStorageEntry StorageEntry, TElHashFunction HashFunc)
	{
		byte[] Buf = null;
		boolean Found = false;
		TElCompoundFileCustomEntry CustomEntry = null;
		int I = 0;
		TElCompoundFileStreamEntry StreamEntry = null;
		TElCompoundFileVirtualStream VS = null;
		TEntriesSortByPrintableName EntriesSortByPrintableName = null;
		ArrayList StreamList = null;
		ArrayList StorageList = null;

		StreamList = null;
		StorageList = null;
		Buf = new byte[0];
		try 
		{
			StorageList = new ArrayList();
			StreamList = new ArrayList();
			try 
			{
				// Streams and storages are split into two lists because all streams of a level are
				// hashed before any substorage.
				for (CustomEntry = StorageEntry.getFirstChild(); CustomEntry != null; CustomEntry = StorageEntry.getNextEntry(CustomEntry))
				{
					if (!(CustomEntry instanceof TElCompoundFileStorageEntry))
					{
						Found = false;
						// Exclusions apply only to direct children of the root; entries with the
						// same names deeper in the tree are still hashed.
						if (FStorage.getRootEntry() == CustomEntry.getParent())
						{
							// The do-while checks indices 0 and 1 of the exclusion table and stops
							// at the first match, so only the first two names are ever compared.
							I = -1;
							do
							{
								I++;
								if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_CRYPTOAPI_SIG_STREAM_ENTRIES[I], 
									CustomEntry.getName()) == 0)
								{
									Found = true;
									break;
								}
							}
							while (!(I >= 1));
						}
						if (!Found)
							StreamList.add(CustomEntry);
					}
					else
					{
						Found = false;
						if (FStorage.getRootEntry() == CustomEntry.getParent())
						{
							I = -1;
							do
							{
								I++;
								if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_CRYPTOAPI_SIG_STORAGE_ENTRIES[I], 
									CustomEntry.getName()) == 0)
								{
									Found = true;
									break;
								}
							}
							while (!(I >= 1));
						}
						if (!Found)
							StorageList.add(CustomEntry);
					}
				}
				EntriesSortByPrintableName = new TEntriesSortByPrintableName();
				StreamList.sort(EntriesSortByPrintableName);
				StorageList.sort(EntriesSortByPrintableName);
                // The CLSID goes in first, so two storages with identical children but different
                // CLSIDs give different digests.
                Buf = SBUtils.guidToByteArray(StorageEntry.getCLSID());
                HashFunc.update(Buf, 0, (Buf != null ? Buf.length : 0));
				for (I = 0; I <= StreamList.getCount() - 1; I++)
				{
					StreamEntry = (TElCompoundFileStreamEntry) StreamList.getItem(I);
                    Buf = SBUtils.getBytesUTF16LEStr(StreamEntry.getName());
                    HashFunc.update(Buf, 0, (Buf != null ? Buf.length : 0));
					// Content
					if ((FStorage.getRootEntry() == StreamEntry.getParent()) && system.fpc_unicodestr_compare_equal(StreamEntry.getName(), "Workbook") == 0) 
					{
						VS = StreamEntry.getStream();
						try 
						{
                            // Each stream is rewound before hashing, because a stream position
                            // left over from earlier reads would skip leading bytes.
                            VS.setPosition(0);
                            SBOfficeSecurity.updateDigestForWorkbookStream(VS, HashFunc);
						}
						finally
						{
							// The virtual stream is closed in finally so it is released even if
							// hashing throws.
							VS.close();
						}
					}
					else
						if ((FStorage.getRootEntry() == StreamEntry.getParent()) && system.fpc_unicodestr_compare_equal(StreamEntry.getName(), "Current User") == 0 && FStorage.getRootEntry().streamExists("PowerPoint Document")) 
						{
							// the "Current User" stream of a presentation is not hashed
						}
						else
						{
							VS = StreamEntry.getStream();
							try 
							{
                                VS.setPosition(0);
                                // A root-level Current User stream is only skipped when a
                                // PowerPoint Document stream also exists; in any other document it
                                // is hashed like any other stream.
                                HashFunc.updateStream(VS, 0);
							}
							finally
							{ 
								VS.close();
							}
						}
				}
				for (I = 0; I <= StorageList.getCount() - 1; I++)
				{
					// The parameter is reused as the loop variable; this is harmless because the
					// stream loop that needed the original storage has already finished.
					StorageEntry = (TElCompoundFileStorageEntry) StorageList.getItem(I);
                    Buf = SBUtils.getBytesUTF16LEStr(StorageEntry.getName());
                    HashFunc.update(Buf, 0, (Buf != null ? Buf.length : 0));
					// The child storage's name is hashed before its contents, so renaming a
					// substorage changes the digest even if its contents stay the same.
					generateSignatureHash(StorageEntry, HashFunc);
				}
			}
			finally
			{ 
				Object[] streamListRef = new Object[] { StreamList };
				SBUtils.freeAndNil(streamListRef);
				StreamList = (ArrayList) streamListRef[0];
				Object[] storageListRef = new Object[] { StorageList };
				SBUtils.freeAndNil(storageListRef);
				StorageList = (ArrayList) storageListRef[0];
			}
		}
		finally
		{
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
	}

	/**
	 * Accepts only documents whose format has ordinal 1 and an exact match on this signature type
	 * string; anything else returns false.
	 */
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class _self_vmt, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;

        if (DocumentFormat.fpcOrdinal() != 1 || 
            system.fpc_unicodestr_compare_equal(SigType, "urn:schemas-eldos-com:signatures") != 0)
            result = false;
        else
            result = true;
		return result;
	}

	/**
	 * Field initializers run before this body, so FSignTime starts equal to the initialized
	 * FExpireTime value.
	 */
	public TElOfficeBinaryCryptoAPISignatureHandler(TObject Owner)
	{
		super(Owner);
	
		FSignTime = FExpireTime;
		FCertificate = null;
		FSignature = new byte[0];
		FAsyncMode = false;
		FAsyncState = null;
	}

	public TElOfficeBinaryCryptoAPISignatureHandler()
	{
        FSignTime = FExpireTime;
		FCertificate = null;
		FSignature = new byte[0];
		FAsyncMode = false;
		FAsyncState = null;
	}

	/**
	 * reset frees the certificate before the signature buffer is released and the base destructor
	 * runs.
	 */
	@Override
	public void Destroy()
	{
		reset();
        byte[][] signatureRef = new byte[][] { FSignature };
        SBUtils.releaseArray(signatureRef);
        FSignature = signatureRef[0];
		super.Destroy();
	}

	public static String getName__fpcvirtualclassmethod__(Class _self_vmt)
	{
		String result = "";
		result = "Binary CryptoAPI Digital Signature";
		return result;
	}

	/**
	 * Returns the handler to its unsigned state: no certificate, both times set to the OA date 0.0
	 * value, no signature and no async request. After this, sign's empty-signature guard passes
	 * again.
	 */
	@Override
	public void reset()
	{
		super.reset();
        Object[] certificateRef = new Object[] { FCertificate };
        SBUtils.freeAndNil(certificateRef);
        FCertificate = (TElX509Certificate) certificateRef[0];
        FExpireTime = SBUtils.dateTimeToFileTime(SBUtils.dateTimeFromOADate(0.0));
        FSignTime = FExpireTime;
        FSignature = new byte[0];
		FAsyncMode = false;
		FAsyncState = null;
	}

	/**
	 * Does nothing when a signature is already present, so it cannot overwrite a loaded or
	 * completed signature. The final digest is MD5(MD5(tree) || 8-byte sign time), and the same
	 * computation is repeated in validate.
	 */
	public final void sign()
	{
		TElHashFunction HashFunc = null;
		byte[] Digest = null;
		TElRSAPublicKeyCrypto Crypto = null;
		byte[] OutBuffer = null;
		final int cnInt64Size = 8;
		byte[] Buf = null;
		int OutSize = 0;
        
        Digest = new byte[0];
        OutBuffer = new byte[0];
        Buf = new byte[0];
		HashFunc = null;
		Crypto = null;
		OutSize = 0;
		if ((FSignature != null ? FSignature.length : 0) == 0)
		{
			// Checks run in order: attached storage, not yet calculated, usable certificate, no
			// protected-content stream, not a shared workbook. Each one throws before any hashing
			// starts.
			if (FStorage == null)
				throw new EElOfficeSecurityError("The signature handler is not attached to a document");
			if (getIsCalculated())
				throw new EElOfficeSecurityError("Cannot sign (signature already calculated)");
			// of the public key algorithms, only ids 0 and 12 are accepted here
			if ((FCertificate == null) || (FCertificate.getPublicKeyAlgorithm() != 0) 
                && (FCertificate.getPublicKeyAlgorithm() != 12))
				throw new EElOfficeSecurityError("No certificate");
			if (FStorage.getRootEntry().streamExists("\tDRMContent"))
				throw new EElOfficeSecurityError("Cannot sign protected document");
			if (SBOffice.isSharedWorkbook(FStorage))
				throw new EElOfficeSecurityError("Cannot sign shared workbook");
			try 
			{
                // When no sign time was set, the current UTC time is used. It must be fixed before
                // hashing because it is fed into the digest.
                if (SBUtils.dateTimeEquals(getSignTime(), SBUtils.emptyDateTime()))
                    setSignTime(SBUtils.utcNow());
				HashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_MD5, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
				try
                {
                    generateSignatureHash(FStorage.getRootEntry(), HashFunc);
                    Digest = HashFunc.finish();
                    // The tree digest is hashed again together with the sign time, so the signed
                    // value covers both the content and the time.
                    HashFunc.reset();
                    HashFunc.update(Digest, 0, (Digest != null ? Digest.length : 0));
                    // An 8-byte buffer holds the 64-bit FILETIME sign time. validate uses the same
                    // conversion, so both sides hash identical bytes.
                    Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[cnInt64Size], false, true);
                    byte[][] bufRef = new byte[][] { Buf };
                    SBOfficeBinaryCore.int64ToBuffer(bufRef, 0, FSignTime);
                    Buf = bufRef[0];
                    HashFunc.update(Buf, 0, (Buf != null ? Buf.length : 0));
                    Digest = HashFunc.finish();
                }  
				finally
				{ 
                    Object[] hashFuncRef = new Object[] { HashFunc };
                    SBUtils.freeAndNil(hashFuncRef);
                    HashFunc = (TElHashFunction) hashFuncRef[0];
				}
				// In synchronous mode the certificate's key material must include what
				// signDetached needs to produce a signature.
				if (!FAsyncMode)
				{
                    Crypto = new TElRSAPublicKeyCrypto(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION), FCryptoProviderManager, null);
					try
                    {
                        Crypto.setKeyMaterial(FCertificate.getKeyMaterial());
                        Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
                        Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
                        Crypto.setInputIsHash(true);
                        Crypto.setHashAlgorithm(SBConstants.SB_ALGORITHM_DGST_MD5);
                        // With InputIsHash and the algorithm prefix set, the MD5 digest is wrapped
                        // with its algorithm identifier before PKCS#1 signing. validate must use
                        // the same settings to verify.
                        Crypto.setUseAlgorithmPrefix(true);
                        Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                        OutSize = 0;
                        // The first call with OutSize 0 returns the required size, the buffer is
                        // allocated to that size, and the second call signs. The buffer is then
                        // trimmed to the length actually written.
                        OutSize = Crypto.signDetached(Digest, 0, (Digest != null ? Digest.length : 0), OutBuffer, 0, OutSize);
                        OutBuffer = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize], false, true);
                        OutSize = Crypto.signDetached(Digest, 0, (Digest != null ? Digest.length : 0), OutBuffer, 0, OutSize);
                        OutBuffer = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer, new byte[OutSize], false, true);
                        FSignature = OutBuffer;
                    }  
					finally
					{ 
						Object[] cryptoRef = new Object[] { Crypto };
						SBUtils.freeAndNil(cryptoRef);
						Crypto = (TElRSAPublicKeyCrypto) cryptoRef[0];
					}
				}
				else
				{
                    // In async mode nothing is signed locally; the digest goes into a PKCS#1 sign
                    // request, and the signature stays empty until completeAsyncSign fills it.
                    FAsyncState = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", Digest,
                        SBConstants.SB_ALGORITHM_DGST_MD5, false);
					FSignature = SBUtils.emptyArray();
				}
				// Marked as calculated in both modes, so a further sign() call with an empty async
				// signature throws instead of hashing again.
				FCalculated = true;
			}
			finally
			{
				byte[][] digestRef = new byte[][] { Digest };
				SBUtils.releaseArray(digestRef);
				Digest = digestRef[0];
				byte[][] outBufferRef = new byte[][] { OutBuffer };
				SBUtils.releaseArray(outBufferRef);
				OutBuffer = outBufferRef[0];
				byte[][] bufferRef = new byte[][] { Buf };
				SBUtils.releaseArray(bufferRef);
				Buf = bufferRef[0];
			}
		}
	}

	/**
	 * Applies the same attachment and calculated checks before setCertificate, so a failed call
	 * leaves the current certificate unchanged.
	 */
	public final void sign(TElX509Certificate Cert)
	{
		if ((FSignature != null ? FSignature.length : 0) == 0)
		{
			if (FStorage == null)
				throw new EElOfficeSecurityError("The signature handler is not attached to a document");
			if (getIsCalculated())
				throw new EElOfficeSecurityError("Cannot sign (signature already calculated)");
			setCertificate(Cert);
			sign();
		}
	}

	/**
	 * Recomputes the digest exactly as sign does and verifies FSignature against it. Results: an
	 * empty signature gives InvalidSignature, a missing certificate gives NoCertificate, otherwise
	 * the verification result decides. A license check comes first, and an unattached handler
	 * throws.
	 */
	public final TSBOfficeBinarySignatureValidationStatus validate()
	{
		TSBOfficeBinarySignatureValidationStatus result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
		byte[] Digest = null;
		TElHashFunction HashFunc = null;
		TElRSAPublicKeyCrypto Crypto = null;
		final int cnInt64Size = 8;
		byte[] Buf = null;
		TSBPublicKeyVerificationResult VR = TSBPublicKeyVerificationResult.pkvrSuccess;

		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) 
		throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. " +
			"Please check if you have a license for the components that you are trying to use.");
		if (FStorage != null)
		{
			if (!getIsCalculated())
				throw new EElOfficeSecurityError("Cannot validate (signature is not calculated)");
			Digest = new byte[0];
			Buf = new byte[0];
			try 
			{
				if ((FSignature != null ? FSignature.length : 0) != 0)
				{
					if (FCertificate != null)
					{
						HashFunc = new TElHashFunction(SBConstants.SB_ALGORITHM_DGST_MD5, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
						Crypto = new TElRSAPublicKeyCrypto(2, FCryptoProviderManager, null);
						try
                        {
                            generateSignatureHash(FStorage.getRootEntry(), HashFunc);
                            Digest = HashFunc.finish();
                            HashFunc.reset();
                            HashFunc.update(Digest, 0, (Digest != null ? Digest.length : 0));
                            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[cnInt64Size], false, true);
                            byte[][] bufRef = new byte[][] { Buf };
                            SBOfficeBinaryCore.int64ToBuffer(bufRef, 0, FSignTime);
                            Buf = bufRef[0];
                            HashFunc.update(Buf, 0, (Buf != null ? Buf.length : 0));
                            Digest = HashFunc.finish();
                            // Only the certificate's public key material is needed to verify; it
                            // mirrors the configuration used in sign.
                            Crypto.setKeyMaterial(FCertificate.getKeyMaterial());
                            Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
                            Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
                            Crypto.setInputIsHash(true);
                            Crypto.setHashAlgorithm(SBConstants.SB_ALGORITHM_DGST_MD5);
                            Crypto.setUseAlgorithmPrefix(true);
                            Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                            VR = Crypto.verifyDetached(Digest, 0, (Digest != null ? Digest.length : 0), FSignature, 0, (FSignature != null ? FSignature.length : 0));
                            // Verification result ordinal 0 maps to Valid and ordinal 2 to
                            // NoCertificate; every other result counts as an invalid signature.
                            if (VR.fpcOrdinal() == 0)
                                result = TSBOfficeBinarySignatureValidationStatus.bsvsValid;
                            else
                                if (VR.fpcOrdinal() == 2)
                                    result = TSBOfficeBinarySignatureValidationStatus.bsvsNoCertificate;
                                else
                                    result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
                        }  
						finally
						{ 
							Object[] cryptoRef = new Object[] { Crypto };
							SBUtils.freeAndNil(cryptoRef);
							Crypto = (TElRSAPublicKeyCrypto) cryptoRef[0];
							Object[] hashFuncRef = new Object[] { HashFunc };
							SBUtils.freeAndNil(hashFuncRef);
							HashFunc = (TElHashFunction) hashFuncRef[0];
						}
					}
					else
						result = TSBOfficeBinarySignatureValidationStatus.bsvsNoCertificate;
				}
				else
					result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
			}
			finally
			{
				byte[][] bufferRef = new byte[][] { Buf };
				SBUtils.releaseArray(bufferRef);
				Buf = bufferRef[0];
				byte[][] digestRef = new byte[][] { Digest };
				SBUtils.releaseArray(digestRef);
				Digest = digestRef[0];
			}
		}
		else
			throw new EElOfficeSecurityError("The signature handler is not attached to a document");
		return result;
	}

	/**
	 * Sets async mode and signs, which returns the request state to send out. If a signature
	 * already exists, sign does nothing and whatever FAsyncState holds is returned.
	 */
	public final TElDCAsyncState initiateAsyncSign()
	{
		TElDCAsyncState result = null;

		FAsyncMode = true;
		sign();
		result = FAsyncState;
		return result;
	}

	public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate)
	{
		TElDCAsyncState result = null;

		FAsyncMode = true;
		sign(Certificate);
		result = FAsyncState;
		return result;
	}

	/**
	 * Takes the signature from the first operation-response message in the returned state. A state
	 * without such a message throws and leaves FSignature as it was.
	 */
	@Override
	public void completeAsyncSign(TElDCAsyncState State)
	{
		TElDCBaseMessage Msg = null;

		Msg = State.findMessageByType(TElDCOperationResponseMessage.class);
		if (Msg != null)
			FSignature = ((TElDCOperationResponseMessage)(Object)Msg).getOperationResult();
		else
			throw new EElOfficeSecurityError("Bad asynchronous operation state");
	}

	public TElX509Certificate getCertificate()
	{
		TElX509Certificate result = null;

		result = FCertificate;
		return result;
	}

	public TElCustomCertStorage getIntermediateCertificatesStorage()
	{
		TElCustomCertStorage result = null;

		result = FIntermediateCertificatesStorage;
		return result;
	}

	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class _self_vmt, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;

        result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(_self_vmt, Version, 
            DocumentFormat);

		return result;
	}

	/**
	 * Owned copy of the signer certificate; it is freed by setCertificate and reset.
	 */
	TElX509Certificate FCertificate;
	/**
	 * Empty means unsigned, or an async request is still pending.
	 */
	byte[] FSignature;
	/**
	 * Times are stored as 64-bit FILETIME values, because this raw form is what gets hashed and
	 * written to the record.
	 */
	long FExpireTime =  SBUtils.dateTimeToFileTime( SBUtils. dateTimeFromOADate(0.0));
	long FSignTime;
	/**
	 * Holds the request built by sign in async mode, and is cleared by reset.
	 */
	TElDCAsyncState FAsyncState;
	boolean FAsyncMode;
	
	public static TElOfficeBinaryCryptoAPISignatureHandler create__fpcvirtualclassmethod__(Class _self_vmt)
	{
		TElOfficeBinaryCryptoAPISignatureHandler result;
		result = null;
		result = new TElOfficeBinaryCryptoAPISignatureHandler();
		
		return result;
	}
	
	protected static boolean isSignatureTypeSupported(Class aClass, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		return TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(aClass, SigType, DocumentFormat);
	}
	/**
	 * Dispatches through a method-pointer wrapper to the method named
	 * create__fpcvirtualclassmethod__ on the given class, so a subclass passed as _self_vmt can
	 * supply its own factory.
	 */
	public static TElOfficeBinaryCryptoAPISignatureHandler create(Class  _self_vmt)
	{
		__fpc_virtualclassmethod_pv_t378 result = new __fpc_virtualclassmethod_pv_t378();
		result = new  __fpc_virtualclassmethod_pv_t378(_self_vmt, "create__fpcvirtualclassmethod__",new Class[] {Class.class });
		return result.invoke();
	}
	/**
	 * Delegates to the base handler's dispatcher, which resolves the name for the given class
	 * rather than returning this class's text directly.
	 */
	public static String getName(Class  _self_vmt)
	{
		String result;
		result = "";
		result = TElOfficeBinaryCustomSignatureHandler.getName(_self_vmt);
		
		return result;
	}
	
	protected static boolean isEncryptionVersionSupported(Class  _self_vmt, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result;
		
		result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported(_self_vmt, Version, DocumentFormat);
		return result;
	}
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Wrapper that binds an object and a method name, and invokes that method reflectively for the
	 * create dispatch above.
	 */
	private static  final class __fpc_virtualclassmethod_pv_t378 extends FpcBaseProcVarType
	{
		 public __fpc_virtualclassmethod_pv_t378(Object _self, String name, Class<?>[] parameters)
         {
			 super(_self, name, parameters);
         }
         
         public __fpc_virtualclassmethod_pv_t378(TMethod value)
         {
        	 super(value);
         }
		 
         public __fpc_virtualclassmethod_pv_t378()
         {
         }
         /**
          * Invokes the bound method with no arguments and casts the returned object to this
          * handler type.
          */
         public final TElOfficeBinaryCryptoAPISignatureHandler invoke()
         {
			TElOfficeBinaryCryptoAPISignatureHandler result;
        	result = null;       	
        	
        	Object[] args = new Object[]{};
	 		
	 		result = (TElOfficeBinaryCryptoAPISignatureHandler)invokeObjectFunc(args);
 		      
	 		return result;
        }
		 
	}
	
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	
};
