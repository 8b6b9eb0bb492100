/*
 * Tests CryptoAPI and XML signatures on a LibreOffice .doc held in a memory stream. Each test
 * signs through a document opened on that stream, then reopens it. Reopening flushes and closes
 * the old document, so the signatures are written back into the same bytes that the next open
 * reads. Tampering flips one byte of the WordDocument stream, so a test can check that validation
 * then fails, or that it names the changed entry.
 */
package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TestLicense;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** CryptoAPI and XML signatures of a binary (.doc) document made by LibreOffice. */
class BinarySignatureTest {
  private TElX509Certificate cert;
  private TElMemoryStream data;

  @BeforeEach
  void setUp() throws Exception {
    // The grant is repeated before each test because gated calls throw EElLicenseError without it,
    // and another test class may have revoked it.
    TestLicense.grant();
    cert = Fixtures.certificate();
    // Signing writes into this in-memory copy, so the resource file is never changed.
    data = new TElMemoryStream(getClass().getResourceAsStream("/sample.doc"));
  }

  /** Opens the in-memory copy of the document again. */
  private TElOfficeDocument reopen(TElOfficeDocument Old) {
    // On the first open there is no old document; later, flushing before closing keeps signatures
    // and tampering made through the old document.
    if (Old != null) {
      Old.flush();
      Old.close();
    }
    TElOfficeDocument result = new TElOfficeDocument();
    // The previous document leaves the position wherever its last write ended, so it is rewound
    // before reading.
    data.setPosition(0);
    result.open(data, false, false);
    return result;
  }

  /** Flips one byte of the WordDocument stream. */
  private static void tamper(TElOfficeDocument Doc) {
    TElCompoundFileVirtualStream vs = Doc.getBinaryDocument().getStorage().getRootEntry().getStream("WordDocument").getStream();
    byte[] b = new byte[1];
    // Offset 600 lies inside data covered by the signatures, so one changed bit must break the
    // digest.
    vs.setPosition(600);
    vs.read(b, 0, 1);
    b[0] ^= 1;
    vs.setPosition(600);
    vs.write(b, 0, 1);
    vs.close();
  }

  @Test
  void cryptoAPISignatureValidatesAfterReopenAndBreaksWhenAStreamChanges() {
    TElOfficeDocument doc = reopen(null);
    TElOfficeBinaryCryptoAPISignatureHandler handler = new TElOfficeBinaryCryptoAPISignatureHandler();
    doc.addSignature(handler);
    // Storing the signer certificate here is why the reopened handler reports exactly one
    // intermediate certificate.
    handler.getIntermediateCertificatesStorage().add(cert, false);
    handler.sign(cert);

    doc = reopen(doc);
    assertTrue(doc.getIsSigned());
    TElOfficeBinaryCryptoAPISignatureHandler loaded = (TElOfficeBinaryCryptoAPISignatureHandler) doc.getSignatureHandler(0);
    assertEquals(1, loaded.getIntermediateCertificatesStorage().getCount());
    assertEquals(TSBOfficeBinarySignatureValidationStatus.bsvsValid, loaded.validate());
    tamper(doc);
    // No reopen is needed: validate() reads the stream as it now is, after tamper changed it.
    assertEquals(TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature, loaded.validate());
  }

  @Test
  void xmlSignaturesByCertificateCertStorageAndKeyDataValidateAfterReopen() {
    TElOfficeDocument doc = reopen(null);
    TElOfficeBinaryXMLSignatureHandler byCert = new TElOfficeBinaryXMLSignatureHandler();
    doc.addSignature(byCert);
    byCert.sign(cert);
    TElOfficeBinaryXMLSignatureHandler byStorage = new TElOfficeBinaryXMLSignatureHandler();
    doc.addSignature(byStorage);
    TElMemoryCertStorage storage = new TElMemoryCertStorage(null);
    storage.add(cert, true);
    byStorage.sign(storage);
    TElOfficeBinaryXMLSignatureHandler byKey = new TElOfficeBinaryXMLSignatureHandler();
    doc.addSignature(byKey);
    TElXMLKeyInfoX509Data keyData = new TElXMLKeyInfoX509Data(false, null, null);
    keyData.setCertificate(cert);
    byKey.sign(keyData, (short) 2, false);

    doc = reopen(doc);
    assertEquals(3, doc.getSignatureHandlerCount());
    int withoutKey = 0;
    for (int i = 0; i < 3; i++) {
      TElOfficeBinaryXMLSignatureHandler h = (TElOfficeBinaryXMLSignatureHandler) doc.getSignatureHandler(i);
      assertTrue(h.getSignedEntryCount() > 0);
      // When the caller supplies the certificate, every one of the three signatures validates,
      // including the one signed without embedded key data.
      assertEquals(TSBOfficeBinarySignatureValidationStatus.bsvsValid, h.validate(keyData));
      // the key-data signature carries no key, so only it needs one from the caller
      if (h.validate() == TSBOfficeBinarySignatureValidationStatus.bsvsNoCertificate)
        withoutKey++;
      else
        assertEquals(TSBOfficeBinarySignatureValidationStatus.bsvsValid, h.validate());
    }
    // Only the key-data signature lacks a key of its own, so exactly one of the three returns
    // bsvsNoCertificate.
    assertEquals(1, withoutKey);
  }

  @Test
  void xmlSignatureReportsTheChangedStream() {
    TElOfficeDocument doc = reopen(null);
    TElOfficeBinaryXMLSignatureHandler handler = new TElOfficeBinaryXMLSignatureHandler();
    doc.addSignature(handler);
    handler.sign(cert);
    doc = reopen(doc);
    tamper(doc);
    // Reopening after tamper loads both the signature and the changed stream from the flushed
    // bytes.
    doc = reopen(doc);

    TElOfficeBinaryXMLSignatureHandler loaded = (TElOfficeBinaryXMLSignatureHandler) doc.getSignatureHandler(0);
    assertEquals(TSBOfficeBinarySignatureValidationStatus.bsvsValidButNotEntries, loaded.validate());
    // The signature itself still checks out, and only the /WordDocument entry has a bad digest,
    // which is why the overall status is bsvsValidButNotEntries.
    for (int i = 0; i < loaded.getSignedEntryCount(); i++)
      assertEquals(loaded.getSignedEntry(i).getPath().equals("/WordDocument")
          ? TSBOfficeBinaryEntryValidationStatus.bevsInvalidDigest : TSBOfficeBinaryEntryValidationStatus.bevsValid,
          loaded.getSignedEntry(i).getValidationStatus());
  }

  @Test
  void removedXmlSignatureIsGoneAfterReopen() {
    TElOfficeDocument doc = reopen(null);
    TElOfficeBinaryXMLSignatureHandler handler = new TElOfficeBinaryXMLSignatureHandler();
    doc.addSignature(handler);
    handler.sign(cert);
    doc = reopen(doc);
    assertTrue(doc.getIsSigned());

    // Index 0 is the only signature, so removing it must leave the reopened document unsigned.
    doc.removeSignature(0);
    doc = reopen(doc);
    assertFalse(doc.getIsSigned());
  }
}
