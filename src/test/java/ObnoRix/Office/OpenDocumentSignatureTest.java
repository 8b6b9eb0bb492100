/*
 * Signs a copy of sample.odt over the whole document, saves and reopens it, and checks the
 * validation results. A clean file is all valid; an edited content entry shows an invalid digest
 * while the signature stays valid; an edited signature file shows an invalid signature; and a
 * removed signature is gone after saving. signedCopy builds the signed file for each test, and
 * change edits one package entry of an open document and flushes it.
 */
package ObnoRix.Office;

import static ObnoRix.Office.Fixtures.certificate;
import static ObnoRix.Office.Fixtures.copy;
import static ObnoRix.Office.Fixtures.text;
import static ObnoRix.Office.Fixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TestLicense;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An .odt made by LibreOffice is signed through TElOfficeDocument, reopened and validated. */
class OpenDocumentSignatureTest {
  /**
   * A fresh folder per test, so each test signs its own copy.
   */
  @TempDir
  Path dir;

  /** A copy of sample.odt signed over the whole document and saved; the document is closed. */
  Path signedCopy() throws Exception {
    TestLicense.grant();
    Path file = copy("sample.odt", dir);
    TElX509Certificate cert = certificate();

    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(file.toString());
    assertFalse(doc.getIsSigned());
    assertTrue(doc.getSignable());
    TElOpenOfficeSignatureHandler handler = new TElOpenOfficeSignatureHandler();
    // The handler is attached to the document, told by addDocument to cover the whole document,
    // then signs with the certificate; flush writes the signature into the file.
    doc.addSignature(handler, true);
    handler.addDocument();
    handler.sign(cert);
    doc.flush();
    doc.close();
    return file;
  }

  /**
   * Fails unless the document is signed, then returns handler 0 as an OpenOffice signature
   * handler.
   */
  static TElOpenOfficeSignatureHandler firstSignature(TElOfficeDocument Doc) {
    assertTrue(Doc.getIsSigned());
    return (TElOpenOfficeSignatureHandler) Doc.getSignatureHandler(0);
  }

  @Test
  void signedDocumentValidatesAfterReopening() throws Exception {
    Path file = signedCopy();
    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(file.toString(), true);
    assertEquals(TSBOfficeDocumentFormat.dfOpenDocument, doc.getDocumentFormat());
    TElOpenOfficeSignatureHandler handler = firstSignature(doc);
    assertEquals(TSBOpenOfficeSignatureValidationStatus.osvsValid, handler.validate());
    assertTrue(handler.isDocumentSigned());
    for (int i = 0; i < handler.getSignedEntryCount(); i++)
      assertEquals(TSBOpenOfficeEntryValidationStatus.oevsValid, handler.getSignedEntry(i).getValidationStatus());
    doc.close();
  }

  /** Replaces Old with New in a package entry of an open document. */
  static void change(TElOfficeDocument Doc, String Path, String Old, String New) {
    TElOpenOfficePackage pkg = Doc.getOpenDocument().getPackage();
    TElStream stream = pkg.getStream(Path, false);
    String text = text(stream);
    // Ensures Old is present, so the test cannot pass by saving an unchanged entry.
    assertTrue(text.contains(Old));
    write(stream, text.replace(Old, New));
    // The stream goes back to the package before flush saves the document.
    pkg.closeStream(stream);
    Doc.flush();
  }

  @Test
  void changedContentIsReportedAsInvalidEntry() throws Exception {
    Path file = signedCopy();
    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(file.toString());
    change(doc, "content.xml", "Hello from a tiny text file.", "Changed after signing.");
    doc.close();

    doc.open(file.toString(), true);
    TElOpenOfficeSignatureHandler handler = firstSignature(doc);
    // The signature itself still verifies, but one signed entry no longer matches its digest.
    assertEquals(TSBOpenOfficeSignatureValidationStatus.osvsValidButNotEntries, handler.validate());
    // Only /content.xml, the edited entry, must report an invalid digest; every other signed entry
    // stays valid.
    for (int i = 0; i < handler.getSignedEntryCount(); i++)
      assertEquals(handler.getSignedEntry(i).getPath().equals("/content.xml")
          ? TSBOpenOfficeEntryValidationStatus.oevsInvalidDigest : TSBOpenOfficeEntryValidationStatus.oevsValid,
          handler.getSignedEntry(i).getValidationStatus(), handler.getSignedEntry(i).getPath());
    doc.close();
  }

  @Test
  void changedSignedInfoIsReportedAsInvalidSignature() throws Exception {
    Path file = signedCopy();
    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(file.toString());
    // Editing a Reference inside the signature file changes the signed data, so the signature
    // value no longer verifies.
    change(doc, "META-INF/documentsignatures.xml", "<Reference URI=\"mimetype\">", "<Reference URI=\"./mimetype\">");
    doc.close();

    doc.open(file.toString(), true);
    assertEquals(TSBOpenOfficeSignatureValidationStatus.osvsInvalidSignature, firstSignature(doc).validate());
    doc.close();
  }

  @Test
  void removedSignatureIsGoneAfterReopening() throws Exception {
    Path file = signedCopy();
    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(file.toString());
    firstSignature(doc);
    // The removal shows at once and, after flush, persists in the reopened file.
    doc.removeSignature(0);
    assertFalse(doc.getIsSigned());
    doc.flush();
    doc.close();

    doc.open(file.toString(), true);
    assertFalse(doc.getIsSigned());
    doc.close();
  }
}
