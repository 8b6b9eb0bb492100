package ObnoRix.Office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TestLicense;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: an .odt made by LibreOffice is signed through TElOfficeDocument, reopened and validated. */
class OpenDocumentSignatureTest {
  @TempDir
  Path dir;

  /** A copy of sample.odt signed over the whole document and saved; the document is closed. */
  Path signedCopy() throws Exception {
    TestLicense.grant();
    Path file = dir.resolve("sample.odt");
    try (InputStream in = getClass().getResourceAsStream("/sample.odt")) {
      Files.copy(in, file);
    }
    byte[] pfx = getClass().getResourceAsStream("/test.pfx").readAllBytes();
    TElX509Certificate cert = new TElX509Certificate(null);
    assertEquals(0, cert.loadFromBufferAuto(pfx, 0, pfx.length, "test"));

    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(file.toString());
    assertFalse(doc.getIsSigned());
    assertTrue(doc.getSignable());
    TElOpenOfficeSignatureHandler handler = new TElOpenOfficeSignatureHandler();
    doc.addSignature(handler, true);
    handler.addDocument();
    handler.sign(cert);
    doc.flush();
    doc.close();
    return file;
  }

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
    byte[] data = new byte[(int) stream.getLength()];
    stream.read(data, 0, data.length);
    String text = new String(data, StandardCharsets.UTF_8);
    assertTrue(text.contains(Old));
    data = text.replace(Old, New).getBytes(StandardCharsets.UTF_8);
    stream.setPosition(0);
    stream.write(data, 0, data.length);
    stream.setLength(data.length);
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
    assertEquals(TSBOpenOfficeSignatureValidationStatus.osvsValidButNotEntries, handler.validate());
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
    doc.removeSignature(0);
    assertFalse(doc.getIsSigned());
    doc.flush();
    doc.close();

    doc.open(file.toString(), true);
    assertFalse(doc.getIsSigned());
    doc.close();
  }
}
