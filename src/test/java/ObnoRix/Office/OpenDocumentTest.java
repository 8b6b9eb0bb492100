/*
 * Opens samples of each document format through TElOfficeDocument and checks the format and type
 * it reports, with check asserting the same unencrypted, unsigned state for all of them. Drawing
 * variants are made from sample.odt by swapping its mimetype entry. Input that is no document has
 * to raise an invalid-format error. The encrypted sample checks that open takes its handler from
 * the static SBOffice registry: none after unregistering, one again after registering.
 */
package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TestLicense;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TElOfficeDocument.open tells the four formats apart and reports what it found; also the
 * security handler registry that open takes the handlers from, and the SBOffice *ToString helpers.
 * The .doc, .xls, .ppt and sample-pw.doc (password "pw") samples were made by LibreOffice.
 */
class OpenDocumentTest {
  @BeforeAll
  static void licence() {
    TestLicense.grant();
  }

  /**
   * Turns the resource URL into a file system path, which needs the resources to be plain files on
   * disk.
   */
  static String file(String Name) throws Exception {
    return Path.of(OpenDocumentTest.class.getResource("/" + Name).toURI()).toString();
  }

  static InputStream input(String Name) {
    return OpenDocumentTest.class.getResourceAsStream("/" + Name);
  }

  /**
   * Asks the binary, Open XML and OpenDocument views in turn and treats anything else as XPS, e.g.
   * one fixed document gives "1 fixed document".
   */
  static String type(TElOfficeDocument Doc) {
    if (Doc.getBinaryDocument() != null)
      return SBOffice.binaryDocumentTypeToString(Doc.getBinaryDocument().getDocumentType());
    if (Doc.getOpenXMLDocument() != null)
      return SBOffice.openXMLDocumentTypeToString(Doc.getOpenXMLDocument().getDocumentType());
    if (Doc.getOpenDocument() != null)
      return SBOffice.openDocumentTypeToString(Doc.getOpenDocument().getDocumentType());
    return Doc.getOpenXPSDocument().getFixedDocumentCount() + " fixed document";
  }

  /** Format, type, encrypted, signed, encryptable, signable, handlers of the open document. */
  static void check(TElOfficeDocument Doc, String Format, String Type, boolean Encryptable) {
    assertEquals(Format, SBOffice.documentFormatToString(Doc.getDocumentFormat()));
    assertEquals(Type, type(Doc));
    assertFalse(Doc.getIsEncrypted());
    assertFalse(Doc.getIsSigned());
    assertEquals(Encryptable, Doc.getEncryptable());
    assertTrue(Doc.getSignable());
    assertNull(Doc.getEncryptionHandler());
    assertEquals(0, Doc.getSignatureHandlerCount());
    Doc.close();
  }

  @Test
  void eachFormatIsIdentified() throws Exception {
    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(file("sample.doc"), true);
    check(doc, "Binary", "Document", true);
    doc.open(file("sample.xls"), true);
    check(doc, "Binary", "Spreadsheet", true);
    doc.open(file("sample.ppt"), true);
    check(doc, "Binary", "Presentation", true);
    doc.open(input("sample.docx"), new ByteArrayOutputStream());
    check(doc, "Office Open XML", "Document", true);
    doc.open(input("sample.odt"));
    check(doc, "OpenDocument", "Text", true);
    doc.open(new ByteArrayInputStream(withMimeType("application/vnd.oasis.opendocument.graphics")));
    check(doc, "OpenDocument", "Drawing", true);
    doc.open(new ByteArrayInputStream(withMimeType("application/vnd.oasis.opendocument.graphics-template")));
    check(doc, "OpenDocument", "Drawing Template", true);
    doc.open(new TElMemoryStream(input("sample.oxps")), true);
    // XPS is the only format here that is expected to be not encryptable.
    check(doc, "Office Open XPS", "1 fixed document", false);
  }

  /** sample.odt with another mimetype entry, as a drawing or drawing template carries it. */
  static byte[] withMimeType(String MimeType) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipInputStream in = new ZipInputStream(input("sample.odt")); ZipOutputStream zip = new ZipOutputStream(out)) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        byte[] data = in.readAllBytes();
        zip.putNextEntry(new ZipEntry(e.getName()));
        zip.write(e.getName().equals("mimetype") ? MimeType.getBytes(StandardCharsets.US_ASCII) : data);
      }
    }
    return out.toByteArray();
  }

  @Test
  void otherInputIsAnInvalidDocumentFormat() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("readme.txt"));
      out.write("a ZIP that is no package".getBytes(StandardCharsets.UTF_8));
    }
    // Plain text and a ZIP with no package contents must both fail with the same message.
    for (byte[] data : new byte[][] {"plain text, no document".getBytes(StandardCharsets.UTF_8), zip.toByteArray()}) {
      EElOfficeDocumentError e = assertThrows(EElOfficeDocumentError.class,
          () -> new TElOfficeDocument().open(new ByteArrayInputStream(data)));
      assertEquals("Invalid document format", e.getMessage());
    }
  }

  @Test
  void anEncryptedDocumentGetsItsHandlerFromTheRegistry() throws Exception {
    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(file("sample-pw.doc"), true);
    assertTrue(doc.getIsEncrypted());
    // The document is already encrypted, so it is reported as not encryptable.
    assertFalse(doc.getEncryptable());
    assertInstanceOf(TElOfficeBinaryRC4EncryptionHandler.class, doc.getEncryptionHandler());
    doc.close();

    // The handler is registered already, so registering it a second time is refused.
    EElOfficeSecurityError e = assertThrows(EElOfficeSecurityError.class,
        () -> SBOffice.registerSecurityHandler(TElOfficeBinaryRC4EncryptionHandler.class));
    assertEquals("Security handler already registered", e.getMessage());
    // With the handler unregistered, the document is still detected as encrypted but gets no
    // handler.
    SBOffice.unregisterSecurityHandler(TElOfficeBinaryRC4EncryptionHandler.class);
    try {
      doc.open(file("sample-pw.doc"), true);
      assertTrue(doc.getIsEncrypted());
      assertNull(doc.getEncryptionHandler());
      doc.close();
    } finally {
      // Registers the handler again even if an assertion fails, since the registry is shared
      // static state and later opens depend on it.
      SBOffice.registerSecurityHandler(TElOfficeBinaryRC4EncryptionHandler.class);
    }
    doc.open(file("sample-pw.doc"), true);
    assertInstanceOf(TElOfficeBinaryRC4EncryptionHandler.class, doc.getEncryptionHandler());
    doc.close();
  }
}
