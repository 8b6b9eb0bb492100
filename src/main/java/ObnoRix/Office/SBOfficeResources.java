/*
 * Holds fixed English message texts for errors raised in the Office document code. They cover
 * package parts, compound-file storage entries, encryption headers and digital signatures. Each
 * member is a public static final String, so it is a compile-time constant and the class has no
 * state or behaviour. Texts that contain %d or %s are format patterns that expect arguments in
 * that order; the rest are complete messages.
 */
package ObnoRix.Office;

/**
 * The class is final, so it cannot be subclassed. It declares no constructor, so Java supplies a
 * default public one even though every member is static.
 */
public final class SBOfficeResources 
{
  /**
   * %d takes an integer, so String.format(SFOfficeIndexOutOfBounds, 5) gives "Index out of bounds
   * (5)".
   */
  public static final String SFOfficeIndexOutOfBounds = "Index out of bounds (%d)";
  public static final String SFOfficeInvalidLogicalItemSuffixName = "Invalid suffix name for a logical item (%s)";
  /**
   * Two %s specifiers are filled in order, the first inside the parentheses and the second inside
   * the braces, so arguments "a" and "b" give "Cannot create part (a) the part {b} already
   * exists".
   */
  public static final String SFOfficeCannotCreatePartExists = "Cannot create part (%s) the part {%s} already exists";
  public static final String SFOfficeStreamExists = "The stream already exists (%s)";
  public static final String SFOfficeDuplicatePart = "Duplicate part (%s)";
  public static final String SFOfficePackagePartNotFound = "Package part not found (%s)";
  /**
   * This constant and the next one share the same text. This one takes the algorithm as an integer
   * through %d, and the next takes it as a string through %s. Passing a String where %d is
   * expected makes String.format throw IllegalFormatConversionException, so the variant must match
   * the argument type.
   */
  public static final String SFOfficeUnsupportedAlgorithmInt = "Unsupported algorithm (%d)";
  public static final String SFOfficeUnsupportedAlgorithmStr = "Unsupported algorithm (%s)";
  /**
   * These use the same Int and Str pairing as the algorithm messages above, but for hash
   * algorithms.
   */
  public static final String SFOfficeUnsupportedHashAlgorithmInt = "Unsupported hash algorithm (%d)";
  public static final String SFOfficeUnsupportedHashAlgorithmStr = "Unsupported hash algorithm (%s)";
  public static final String SFOfficePackageEntryNotFound = "Package entry not found (%s)";
  /**
   * From here to the end of the class, the constants named with the SOffice prefix contain no
   * format specifiers. Each SFOffice constant above takes at least one argument.
   */
  public static final String SOfficeNotImplemented = "Not implemented";
  public static final String SOfficeNoStreamAvailable = "No Stream Available";
  public static final String SOfficeNoXMLElementAvailable = "No XML element available";
  public static final String SOfficeInvalidXMLElement = "Invalid XML element";
  public static final String SOfficeNoXMLDocumentAvailable = "No XML document available";
  /**
   * These "No ... available" texts differ only in the noun, which names the kind of object that
   * was absent.
   */
  public static final String SOfficeNoPackagePartAvailable = "No package part available";
  public static final String SOfficeNoSignedPartAvailable = "No signed part available";
  public static final String SOfficeNoSignedEntryAvailable = "No signed entry available";
  public static final String SOfficeNoSignatureDefinitionAvailable = "No signature definition available";
  public static final String SOfficeNoCertificate = "No certificate";
  public static final String SOfficeNoKeyData = "No key data";
  public static final String SOfficeInvalidKeyEncryptorXMLElement = "Invalid key encryptor XML element";
  /**
   * The four "too long" messages name which string field exceeded its limit. The limit itself is
   * not stated in the text.
   */
  public static final String SOfficeVersionStringTooLong = "Version string is too long";
  public static final String SOfficeSignatureCommentsStringTooLong = "Signature comments string is too long";
  public static final String SOfficeSignatureProviderURLStringTooLong = "Signature provider url string is too long";
  public static final String SOfficeSignatureTextStringTooLong = "Signature text string is too long";
  public static final String SOfficePositiveIntegerExpected = "A positive integer is expected";
  public static final String SOfficeSecurityHandlerAlreadyRegistered = "Security handler already registered";
  public static final String SOfficeSecurityHandlerNotFound = "Security handler not found";
  /**
   * The messages from here through the encryption-handler ones describe document state conflicts.
   * A signed document cannot be encrypted, an encrypted one cannot be signed, and an encrypted one
   * cannot be encrypted again.
   */
  public static final String SOfficeDocumentNotOpened = "Document is not opened";
  public static final String SOfficeDocumentNotEncrypted = "Document is not encrypted";
  public static final String SOfficeCannotEncryptSignedDocument = "Cannot encrypt signed document";
  public static final String SOfficeCannotSignEncryptedDocument = "Cannot sign encrypted document";
  public static final String SOfficeCannotEncryptEncryptedDocument = "Cannot encrypt encrypted document";
  public static final String SOfficeEncryptionHandlerCannotEncryptDocument = "Cannot encrypt document using this encryption handler";
  public static final String SOfficeInvalidEncryptionHandler = "Invalid encryption handler";
  public static final String SOfficeInvalidSignatureHandler = "Invalid signature handler";
  public static final String SOfficeInvalidDocumentFormat = "Invalid document format";
  public static final String SOfficeInvalidDocumentType = "Invalid document type";
  public static final String SOfficeUnsupportedOperationDocumentFormat = "Operation is not supported for this document format";
  public static final String SOfficeCannotChangeEncryptionHandler = "Cannot change encryption handler";
  public static final String SOfficeCannotSignSharedWorkbook = "Cannot sign shared workbook";
  public static final String SOfficeCannotSignProtectedDocument = "Cannot sign protected document";
  public static final String SOfficeNothingToSign = "Nothing to sign";
  /**
   * The compound-file entry names in these messages keep their exact spelling and casing, such as
   * EncryptedPackage and DataSpaceMap, so a reader can match the text to the entry that was looked
   * up.
   */
  public static final String SOfficeEncryptedPackageEntryNotFound = "EncryptedPackage stream entry not found";
  /**
   * The doubled backslash is a Java escape, so the message text holds a single backslash between
   * the storage name and the stream name.
   */
  public static final String SOfficeDataSpacesVersionEntryNotFound = "DataSpaces\\Version stream entry not found";
  public static final String SOfficeDataSpaceMapEntryNotFound = "DataSpaceMap stream entry not found";
  public static final String SOfficeDataSpaceInfoEntryNotFound = "DataSpaceInfo storage entry not found";
  public static final String SOfficeStrongEncryptionDataSpaceEntryNotFound = "StrongEncryptionDataSpace stream entry not found";
  public static final String SOfficeInvalidDataSpaceDefinitionTransformReferenceEntry = "Invalid DataSpaceDefinition TransformReference entry";
  public static final String SOfficeDataSpacesTransformInfoEntryNotFound = "DataSpaces\\TransformInfo storage entry not found";
  /**
   * These paths nest three or four levels: TransformInfo inside DataSpaces,
   * StrongEncryptionTransform inside that, and the Primary stream at the deepest level. Each level
   * is separated by one backslash in the text.
   */
  public static final String SOfficeDataSpacesStrongEncryptionTransformNotFound = "DataSpaces\\TransformInfo\\StrongEncryptionTransform storage entry not found";
  public static final String SOfficeDataSpacesStrongEncryptionTransformPrimaryNotFound = "DataSpaces\\TransformInfo\\StrongEncryptionTransform\\Primary stream entry not found";
  public static final String SOfficeInvalidTransformInfoHeader = "Invalid TransformInfoHeader";
  public static final String SOfficeEncryptionInfoEntryNotFound = "EncryptionInfo stream entry not found";
  /**
   * These four read-only texts tell apart creating or deleting a part from creating or deleting a
   * part stream. All four end with the same parenthesised reason.
   */
  public static final String SOfficeFailedToCreatePartReadOnly = "Failed to create part (package is read-only)";
  public static final String SOfficeFailedToDeletePartReadOnly = "Failed to delete part (package is read-only)";
  public static final String SOfficeFailedToCreatePartStreamReadOnly = "Failed to create part stream (package is read-only)";
  public static final String SOfficeFailedToDeletePartStreamReadOnly = "Failed to delete part stream (package is read-only)";
  public static final String SOfficeFailedToOpenStreamForWriting = "Failed to open part stream for writing";
  public static final String SOfficeContentTypesStreamNotFound = "Content Types stream not found";
  public static final String SOfficePackageDirectoryNotExists = "The package directory does not exists";
  public static final String SOfficeInvalidPackagePartContentType = "Invalid package part content type";
  public static final String SOfficeFailedToReadData = "Failed to read data";
  public static final String SOfficeFailedToReadValue = "Failed to read value";
  public static final String SOfficeFailedToWriteValue = "Failed to write value";
  /**
   * These are field-level validation messages for binary structures. Each one names the structure
   * and the field, such as length, version, size or reserved value, whose check failed.
   */
  public static final String SOfficeInvalidDataSpacesFeatureIdentifier = "Invalid DataSpaces feature identifier";
  public static final String SOfficeInvalidDataSpacesReaderVersion = "Invalid DataSpaces reader version";
  public static final String SOfficeInvalidDataSpaceMapHeaderLength = "Invalid DataSpacesMap header length";
  public static final String SOfficeInvalidDataSpaceMapEntryLength = "Invalid DataSpacesMapEntry length";
  public static final String SOfficeInvalidDataSpaceDefinitionHeaderLength = "Invalid DataSpacesDefinition header length";
  public static final String SOfficeInvalidTransformInfoHeaderTransformLength = "Invalid TransformInfoHeader transform length";
  public static final String SOfficeInvalidReservedValue = "Invalid reserved value";
  public static final String SOfficeInvalidEncryptionHeaderSizeExtra = "Invalid EncryptionHeader size extra value";
  public static final String SOfficeInvalidEncryptionVerifierSaltSize = "Invalid EncryptionVerifier salt size";
  public static final String SOfficeInvalidEncryptionHeaderLength = "Invalid EncryptionHeader length";
  public static final String SOfficeInvalidCertificateInfoSize = "Invalid CertificateInfo size";
  public static final String SOfficeInvalidCertificateInfoVersion = "Invalid CertificateInfo version";
  public static final String SOfficeInvalidCertificateInfoSignerNameLength = "Invalid CertificateInfo signer name length";
  public static final String SOfficeInvalidCertificateInfoIssuerNameLength = "Invalid CertificateInfo issuer name length";
  /**
   * The certificate-store messages name the store record and whether its version, file type or
   * size was rejected.
   */
  public static final String SOfficeInvalidDocSigSerializedCertStoreVersion = "Invalid DocSigSerializedCertStore version";
  public static final String SOfficeInvalidDocSigSerializedCertStoreFileType = "Invalid DocSigSerializedCertStore file type";
  public static final String SOfficeInvalidCertStoreCertificateGroupSize = "Invalid CertStoreCertificateGroup size";
  public static final String SOfficeInvalidEndElementMarkerEntry = "Invalid EndElementMarkerEntry";
  public static final String SOfficeInvalidIntermediateCertificatesStoreSize = "Invalid IntermediateCertificatesStore size";
  public static final String SOfficeInvalidPersistDirectoryEntry = "Invalid PersistDirectoryEntry";
  /**
   * The record and atom messages name the binary record whose size or contents did not match what
   * was expected.
   */
  public static final String SOfficeInvalidRecordSize = "Invalid record size";
  public static final String SOfficeInvalidOfficeArtBStoreContainerFileBlock = "Invalid OfficeArtBStoreContainerFileBlock";
  public static final String SOfficeUnsupportedOfficeArtBStoreContainerFileBlock = "Unsupported OfficeArtBStoreContainerFileBlock";
  public static final String SOfficeInvalidUserEditAtom = "Invalid UserEditAtom";
  public static final String SOfficeInvalidPersistDirectoryAtom = "Invalid PersistDirectoryAtom";
  public static final String SOfficeWorkbookBOFRecordNotFound = "Workbook BOF record not found";
  public static final String SOfficeInvalidCurrentUserStreamSize = "Invalid Current User stream size";
  public static final String SOfficeInvalidEncryptedStreamNameLength = "Invalid encrypted stream name length";
  public static final String SOfficeUnsupportedParameter = "Unsupported parameter";
  /**
   * The password messages distinguish a wrong password from one outside the allowed length range.
   */
  public static final String SOfficeInvalidPassword = "Invalid password";
  public static final String SOfficePasswordTooShort = "Password is too short";
  public static final String SOfficePasswordTooLong = "Password is too long";
  public static final String SOfficeInvalidCipherMode = "Invalid cipher mode";
  public static final String SOfficeInvalidEncryptionStream = "Invalid encryption stream";
  /**
   * Reading and writing the EncryptedPackage data size have separate messages, so the text shows
   * the direction of the failure.
   */
  public static final String SOfficeFailedToReadDataSizeEncryptedPackage = "Failed to read data size from EncryptedPackage";
  public static final String SOfficeFailedToWriteDataSizeEncryptedPackage = "Failed to write data size to EncryptedPackage";
  public static final String SOfficeInvalidEncryptedPackageStreamSizeValue = "Invalid EncryptedPackage stream size value";
  public static final String SOfficeInvalidEncryptionHeaderFlags = "Invalid EncryptionHeader flags";
  public static final String SOfficeInvalidEncryptionAlgorithm = "Invalid encryption algorithm";
  public static final String SOfficeInvalidHashAlgorithm = "Invalid hash algorithm";
  /**
   * Each of these names one cryptographic parameter whose value was rejected: key size, salt,
   * block, hash, spin count, verifier hash, key length or HMAC key.
   */
  public static final String SOfficeInvalidEncryptionAlgorithmKeySize = "Invalid encryption algorithm key size";
  public static final String SOfficeInvalidSaltSize = "Invalid salt size";
  public static final String SOfficeInvalidBlockSize = "Invalid block size";
  public static final String SOfficeInvalidHashSize = "Invalid hash size";
  public static final String SOfficeInvalidSpinCount = "Invalid spin count";
  public static final String SOfficeInvalidVerifierHashSize = "Invalid verifier hash size";
  public static final String SOfficeInvalidKeyLength = "Invalid key length";
  public static final String SOfficeInvalidHMACKeySize = "Invalid HMAC key size";
  /**
   * The parenthesised reasons in these signature messages spell out the order of states. Attaching
   * is refused once a signature is attached or calculated. Signing, detaching, or changing signed
   * parts or signature properties is refused once the signature is calculated. Validating needs a
   * calculated signature.
   */
  public static final String SOfficeCannotAttachSignature = "Cannot attach (signature already attached)";
  public static final String SOfficeCannotAttachSignatureCalculated = "Cannot attach (signature already calculated)";
  public static final String SOfficeCannotDetachSignatureCalculated = "Cannot detach (signature already calculated)";
  public static final String SOfficeCannotSignSignatureCalculated = "Cannot sign (signature already calculated)";
  public static final String SOfficeCannotCompleteAsyncSignNoSignature = "Cannot complete async sign (no signature)";
  public static final String SOfficeCannotValidateSignatureNotCalculated = "Cannot validate (signature is not calculated)";
  public static final String SOfficeCannotModifySignedParts = "Cannot modify signed parts (signature already calculated)";
  public static final String SOfficeCannotModifySignatureProperties = "Cannot modify signature properties (signature already calculated)";
  /**
   * These two describe a broken link in the chain from document to signature handler to signed
   * part. A handler must be attached to a document, and a signed part must be attached to a
   * handler.
   */
  public static final String SOfficeSignatureHandlerNotAttached = "The signature handler is not attached to a document";
  public static final String SOfficeSignedPartNotAttached = "The signed part is not attached to a signature handler";
  public static final String SOfficeSignedPartExists = "Signed part already exists";
  public static final String SOfficeSignedRelPartExists = "Signed relationship part already exists";
  /**
   * These are the encryption counterparts of the signature lock messages. Handler properties and
   * key encryptors can no longer change once the document is encrypted.
   */
  public static final String SOfficeCannotModifyEncryptionHandlerProperties = "Cannot modify encryption handler properties (document already encrypted)";
  public static final String SOfficeCannotModifyKeyEncryptors = "Cannot modify key encryptors (document already encrypted)";
  public static final String SOfficeDataIntegrityError = "Data integrity error";
  public static final String SOfficeInsufficientData = "Insufficient data";
  /**
   * These XML signature messages refer to the package-specific Object and Manifest elements, and
   * to unsupported canonicalization or certificate key algorithms.
   */
  public static final String SOfficePackageObjectElementNotFound = "The package-specific Object element not found";
  public static final String SOfficeInvalidPackageObjectElement = "Invalid package-specific Object element";
  public static final String SOfficeInvalidTransformInPackageManifestElement = "Invalid transform in package-specific Manifest element";
  public static final String SOfficeUnsupportedCertificatePublicKeyAlg = "Unsupported certificate public key algorithm";
  public static final String SOfficeUnsupportedCanonicalizationMethod = "Unsupported canonicalization method";
  public static final String SOfficeNoRelationships = "No relationsips";
  /**
   * These not-found texts cover the signature origin part and the fixed document and fixed
   * document sequence parts.
   */
  public static final String SOfficeOriginPartNotFound = "Digital Signature Origin part not found";
  public static final String SOfficePackageSignatureCorrupted = "Package signature corrupted";
  public static final String SOfficeFixedDocumentPartNotFound = "Fixed Document part not found";
  public static final String SOfficeFixedDocumentSequencePartNotFound = "Fixed Document Sequence part not found";
  public static final String SOfficeInvalidSignatureDefinitionPart = "Invalid Signature Definitions part";
  public static final String SOfficeSignatureInfoV1RequiredElementMissing = "Required element is missing (in SignatureInfoV1 element)";
  /**
   * This is the text for an asynchronous operation used in the wrong state. It is separate from
   * the async-sign message above, which covers a missing signature.
   */
  public static final String SOfficeBadAsyncState = "Bad asynchronous operation state";
  /**
   * The last group refers to the manifest and MIME media type streams and to file entries. Its
   * signed-entry texts mirror the signed-part ones above.
   */
  public static final String SOfficeManifestStreamNotFound = "Manifest stream not found";
  public static final String SOfficeMimetypeStreamNotFound = "MIME Media Type stream not found";
  public static final String SOfficeFileEntryNotEncrypted = "File entry is not encrypted";
  public static final String SOfficeInvalidFileEntrySizeValue = "Invalid file entry size value";
  public static final String SOfficeSignedEntryExists = "Signed entry already exists";
  public static final String SOfficeCannotModifySignedEntries = "Cannot modify signed entries (signature already calculated)";
}
