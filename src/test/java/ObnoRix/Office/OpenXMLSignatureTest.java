/*
 * Signs copies of sample documents through TElOfficeDocument and checks, after reopening, what the
 * signature handlers report. Each test copies a sample into the per-test temporary directory,
 * signs it with the certificate loaded in setUp and saves with flush and close. It then opens the
 * file again, so validation runs on what was written. tamper rewrites one ZIP entry to change a
 * part, a relationship or a signature, and partStatuses then shows which signed parts fail. The
 * tests cover whole-document and single-part signing, certificate embedding, counter-signatures
 * and their removal, signature lines with signature info, and OpenXPS signature definitions.
 */
package ObnoRix.Office;

import static ObnoRix.Office.Fixtures.certificate;
import static ObnoRix.Office.Fixtures.copy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TestLicense;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OpenXML and OpenXPS signatures through TElOfficeDocument. */
class OpenXMLSignatureTest {
  /**
   * JUnit supplies a new directory for each test, so files from one test never reach another.
   */
  @TempDir
  Path dir;
  /**
   * Reloaded before each test; the same certificate signs, and it also validates where it was not
   * embedded.
   */
  TElX509Certificate cert;

  @BeforeEach
  void setUp() throws Exception {
    TestLicense.grant();
    cert = certificate();
  }

  static TElOfficeDocument open(Path file) {
    TElOfficeDocument result = new TElOfficeDocument();
    result.open(file.toString());
    return result;
  }

  static void save(TElOfficeDocument doc) {
    // flush writes the changes into the file before close releases it; the tests reopen the file
    // afterwards.
    doc.flush();
    doc.close();
  }

  /** Signs the whole document of file, or only the part named, with the given embedding and saves it. */
  void signDocument(Path file, TSBOfficeOpenXMLEmbedCertificate embed, String partOnly) {
    TElOfficeDocument doc = open(file);
    TElOfficeOpenXMLSignatureHandler handler = new TElOfficeOpenXMLSignatureHandler();
    // The handler is added to the document before any parts are chosen and before sign is called.
    doc.addSignature(handler, true);
    if (partOnly == null)
      handler.addDocument();
    else
      handler.addPart(partOnly);
    // The signature is made here, but the file only changes in save.
    handler.sign(cert, embed);
    save(doc);
  }

  static Map<String, TSBOfficeOpenXMLPartValidationStatus> partStatuses(TElOfficeOpenXMLBaseSignatureHandler handler) {
    Map<String, TSBOfficeOpenXMLPartValidationStatus> result = new HashMap<>();
    // Keyed by part URI; if two signed parts shared a URI, the later status would win.
    for (int i = 0; i < handler.getSignedPartCount(); i++)
      result.put(handler.getSignedPart(i).getURI(), handler.getSignedPart(i).getValidationStatus());
    return result;
  }

  /** Rewrites one entry of a ZIP package as another program would. */
  static void tamper(Path file, String entry, UnaryOperator<String> change) throws Exception {
    Path out = file.resolveSibling("tampered.zip");
    // Every entry is copied into a sibling file under a new ZipEntry, so only name and data are
    // kept and each entry is recompressed with the default method; only the named entry is decoded
    // as UTF-8 and changed.
    try (ZipFile zip = new ZipFile(file.toFile()); ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(out))) {
      for (ZipEntry e : Collections.list(zip.entries())) {
        byte[] data = zip.getInputStream(e).readAllBytes();
        if (e.getName().equals(entry))
          data = change.apply(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        z.putNextEntry(new ZipEntry(e.getName()));
        z.write(data);
      }
    }
    // The rewritten package replaces the original, so later opens see the altered file.
    Files.move(out, file, StandardCopyOption.REPLACE_EXISTING);
  }

  @Test
  void openXmlDocumentIsSignedReopenedAndValidated() throws Exception {
    Path file = copy("sample.docx", dir);
    signDocument(file, TSBOfficeOpenXMLEmbedCertificate.ecInSignature, null);

    TElOfficeDocument doc = open(file);
    assertTrue(doc.getIsSigned());
    assertEquals(1, doc.getSignatureHandlerCount());
    TElOfficeOpenXMLSignatureHandler handler = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    // validate runs before the signer certificate and the part statuses are read.
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValid, handler.validate());
    assertTrue(Arrays.equals(cert.getCertificateBinary(), handler.getSignerCertificate().getCertificateBinary()));
    assertTrue(handler.isDocumentSigned());
    Map<String, TSBOfficeOpenXMLPartValidationStatus> parts = partStatuses(handler);
    // containsAll leaves room for further signed parts beyond these five, but every signed part
    // must still be valid.
    assertTrue(parts.keySet().containsAll(Arrays.asList("/_rels/.rels", "/word/_rels/document.xml.rels",
        "/word/document.xml", "/word/styles.xml", "/docProps/core.xml")), parts.toString());
    assertTrue(parts.values().stream().allMatch(s -> s == TSBOfficeOpenXMLPartValidationStatus.pvsValid), parts.toString());
    doc.close();
  }

  @Test
  void tamperedPartsAndRelationshipsAreReportedEachByStatus() throws Exception {
    Path file = copy("sample.docx", dir);
    signDocument(file, TSBOfficeOpenXMLEmbedCertificate.ecInSignature, null);
    // Adds an empty paragraph to the body, which changes the bytes of the main part.
    tamper(file, "word/document.xml", s -> s.replace("</w:body>", "<w:p/></w:body>"));
    // Retargets the styles relationship; only the relationships part changes, so styles.xml itself
    // still validates.
    tamper(file, "word/_rels/document.xml.rels", s -> s.replace("Target=\"styles.xml\"", "Target=\"fontTable.xml\""));

    TElOfficeDocument doc = open(file);
    TElOfficeOpenXMLSignatureHandler handler = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    // The signature value still verifies, while each changed part is reported with its own status.
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValidButNotParts, handler.validate());
    Map<String, TSBOfficeOpenXMLPartValidationStatus> parts = partStatuses(handler);
    assertEquals(TSBOfficeOpenXMLPartValidationStatus.pvsInvalidDigest, parts.get("/word/document.xml"));
    assertEquals(TSBOfficeOpenXMLPartValidationStatus.pvsInvalidDigest, parts.get("/word/_rels/document.xml.rels"));
    assertEquals(TSBOfficeOpenXMLPartValidationStatus.pvsValid, parts.get("/word/styles.xml"));
    assertEquals(TSBOfficeOpenXMLPartValidationStatus.pvsValid, parts.get("/_rels/.rels"));
    doc.close();

    // A changed signature (here its signing time) breaks the package object it signs.
    tamper(file, "_xmlsignatures/sig1.xml", s -> s.replaceFirst("<Value>....", "<Value>1999"));
    doc = open(file);
    handler = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    // The change sits in the package object the signature references, so validation reports that
    // reference's digest.
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidPackageObjectReferenceDigest, handler.validate());
    doc.close();
  }

  @Test
  void certificateIsFoundWhereItWasEmbeddedAndSinglePartsCanBeSigned() throws Exception {
    // In a signed certificate part: found without help, and the part itself is signed.
    Path file = copy("sample.docx", dir);
    // With the certificate in its own signed part, a part whose URI ends in .cer appears among the
    // signed parts.
    signDocument(file, TSBOfficeOpenXMLEmbedCertificate.ecInSignedCertificatePart, null);
    TElOfficeDocument doc = open(file);
    TElOfficeOpenXMLSignatureHandler handler = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValid, handler.validate());
    assertTrue(partStatuses(handler).keySet().stream().anyMatch(uri -> uri.endsWith(".cer")));
    doc.close();

    // Not embedded, one part only: the validator needs the certificate, and the document is not signed whole.
    file = copy("sample.docx", dir);
    signDocument(file, TSBOfficeOpenXMLEmbedCertificate.ecNone, "/word/document.xml");
    doc = open(file);
    handler = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    // Without an embedded certificate, validate with no arguments cannot check the signature;
    // validate(cert) supplies the certificate.
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsNoCertificate, handler.validate());
    assertNull(handler.getSignerCertificate());
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValid, handler.validate(cert));
    // Only the named part was signed, so the map holds exactly that one entry.
    assertEquals(Map.of("/word/document.xml", TSBOfficeOpenXMLPartValidationStatus.pvsValid), partStatuses(handler));
    assertFalse(handler.isDocumentSigned());
    doc.close();
  }

  @Test
  void counterSignatureCoversTheSignatureAndSeesItRemoved() throws Exception {
    Path file = copy("sample.docx", dir);
    signDocument(file, TSBOfficeOpenXMLEmbedCertificate.ecInSignature, null);

    TElOfficeDocument doc = open(file);
    TElOfficeOpenXMLSignatureHandler first = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    TElOfficeOpenXMLSignatureHandler counter = new TElOfficeOpenXMLSignatureHandler();
    doc.addSignature(counter, true);
    // The counter-signature covers the first signature's part, so that part appears among its
    // signed parts.
    counter.addCounterSignature(first.getSignaturePart());
    counter.sign(cert);
    save(doc);

    doc = open(file);
    // Both handlers are read back in the order they were added, with the first at index 0.
    assertEquals(2, doc.getSignatureHandlerCount());
    first = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    counter = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(1);
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValid, first.validate());
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValid, counter.validate());
    String firstPart = first.getSignaturePart().getURI();
    assertEquals(TSBOfficeOpenXMLPartValidationStatus.pvsValid, partStatuses(counter).get(firstPart));

    // Removing the first signature deletes its part and its origin relationship once the document
    // is saved.
    doc.removeSignature(0);
    save(doc);
    try (ZipFile zip = new ZipFile(file.toFile())) {
      // ZIP entry names carry no leading slash, so the URI is trimmed by one character.
      assertNull(zip.getEntry(firstPart.substring(1)));
      String origin = new String(zip.getInputStream(zip.getEntry("_xmlsignatures/_rels/origin.sigs.rels")).readAllBytes(), StandardCharsets.UTF_8);
      // The part's file name, the text after the last slash, must no longer appear in the origin
      // relationships.
      assertFalse(origin.contains(firstPart.substring(firstPart.lastIndexOf('/') + 1)), origin);
    }
    doc = open(file);
    assertEquals(1, doc.getSignatureHandlerCount());
    counter = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    // The counter-signature itself still verifies, but the part it covered is now reported as
    // missing.
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValidButNotParts, counter.validate());
    assertEquals(TSBOfficeOpenXMLPartValidationStatus.pvsPartIsMissing, partStatuses(counter).get(firstPart));

    // The remaining signature is now at index 0; removing it leaves the document unsigned.
    doc.removeSignature(0);
    save(doc);
    doc = open(file);
    assertFalse(doc.getIsSigned());
    doc.close();
  }

  @Test
  void signatureLineCarriesSignatureInfoV1() throws Exception {
    Path file = copy("signature-line.docx", dir);
    TElOfficeDocument doc = open(file);
    TElOfficeOpenXMLDocument xml = doc.getOpenXMLDocument();
    assertEquals(1, xml.getSignatureLineCount());
    TElOfficeOpenXMLSignatureLine line = xml.getSignatureLine(0);
    assertEquals("Test Signer", line.getSuggestedSigner());
    TElOfficeOpenXMLSignatureHandler handler = new TElOfficeOpenXMLSignatureHandler();
    doc.addSignature(handler, true);
    // Linking the line to the handler before signing ties the signature info to that line.
    line.setSignatureHandler(handler);
    TElOfficeXMLSignatureInfoV1 info = handler.getSignatureInfoV1();
    // Type, text and both images are set before sign, so they become part of what is signed.
    info.setSignatureType(2);
    info.setSignatureText("Test Signer");
    info.setValidSignatureLnImage(new byte[] {1, 2, 3});
    info.setInvalidSignatureLnImage(new byte[] {4, 5, 6});
    handler.addDocument();
    handler.addCoreProperties();
    handler.sign(cert);
    save(doc);

    doc = open(file);
    xml = doc.getOpenXMLDocument();
    handler = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValid, handler.validate());
    assertTrue(handler.isCorePropertiesSigned());
    line = xml.getSignatureLine(0);
    // After reopening, the line and the handler point at each other again.
    assertSame(handler, line.getSignatureHandler());
    assertSame(line, handler.getSignatureLine());
    info = handler.getSignatureInfoV1();
    assertTrue(info.getIncluded());
    // The setup ID in the signature info matches the signature line's ID.
    assertEquals(line.getID(), info.getSetupID());
    assertEquals("Test Signer", info.getDelegateSuggestedSigner());
    assertEquals("Test Signer", info.getSignatureText());
    assertEquals(2, info.getSignatureType());
    assertTrue(Arrays.equals(new byte[] {1, 2, 3}, info.getValidSignatureLnImage()));
    doc.close();

    // A changed signature info is caught by its own reference.
    tamper(file, "_xmlsignatures/sig1.xml", s -> s.replace(">Test Signer</", ">Someone Else</"));
    doc = open(file);
    handler = (TElOfficeOpenXMLSignatureHandler) doc.getSignatureHandler(0);
    // The signature info has a reference of its own, so the change shows up as a reference digest
    // failure.
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidReferenceDigest, handler.validate());
    doc.close();
  }

  @Test
  void openXpsDocumentIsSignedForItsSignatureDefinitionAndValidated() throws Exception {
    Path file = copy("sample.oxps", dir);
    TElOfficeDocument doc = open(file);
    assertEquals(TSBOfficeDocumentFormat.dfOpenXPS, doc.getDocumentFormat());
    TElOfficeOpenXPSDocument xps = doc.getOpenXPSDocument();
    // addSignatureDefinition returns the index of the new definition, which is used here to fetch
    // it.
    TElOfficeOpenXPSSignatureDefinition definition = xps.getSignatureDefinition(
        xps.addSignatureDefinition("Approved", "Test Signer", "Here", new Date()));
    TElOfficeOpenXPSSignatureHandler handler = new TElOfficeOpenXPSSignatureHandler();
    doc.addSignature(handler, true);
    // The handler is tied to the definition before signing; addSignatureOrigin also brings the
    // signature origin part under the signature.
    definition.setSignatureHandler(handler);
    handler.addDocument();
    handler.addCoreProperties();
    handler.addSignatureOrigin();
    handler.sign(cert);
    // The spot ID is kept before save and compared with the one read after reopening.
    String spot = definition.getSpotID();
    save(doc);

    doc = open(file);
    xps = doc.getOpenXPSDocument();
    assertTrue(doc.getIsSigned());
    assertEquals(1, xps.getSignatureDefinitionCount());
    handler = (TElOfficeOpenXPSSignatureHandler) doc.getSignatureHandler(0);
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValid, handler.validate());
    assertEquals(spot, handler.getSignatureDefinition().getSpotID());
    assertSame(handler, xps.getSignatureDefinition(0).getSignatureHandler());
    assertTrue(handler.isDocumentSigned());
    assertTrue(handler.isCorePropertiesSigned());
    assertTrue(handler.isSignatureOriginSigned());
    Map<String, TSBOfficeOpenXMLPartValidationStatus> parts = partStatuses(handler);
    assertTrue(parts.keySet().containsAll(Arrays.asList("/FixedDocSeq.fdseq", "/Documents/1/FixedDoc.fdoc",
        "/Documents/1/Pages/1.fpage")), parts.toString());
    assertTrue(parts.values().stream().allMatch(s -> s == TSBOfficeOpenXMLPartValidationStatus.pvsValid), parts.toString());
    doc.close();

    // Changes a color value in the page markup, so only that page's digest breaks.
    tamper(file, "Documents/1/Pages/1.fpage", s -> s.replace("#FF000000", "#FFFF0000"));
    doc = open(file);
    handler = (TElOfficeOpenXPSSignatureHandler) doc.getSignatureHandler(0);
    assertEquals(TSBOfficeOpenXMLSignatureValidationStatus.svsValidButNotParts, handler.validate());
    assertEquals(TSBOfficeOpenXMLPartValidationStatus.pvsInvalidDigest, partStatuses(handler).get("/Documents/1/Pages/1.fpage"));
    doc.close();
  }
}
