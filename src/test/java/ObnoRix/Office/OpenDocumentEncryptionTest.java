/*
 * Encrypts the plain sample.odt with a password through TElOfficeDocument and an OpenOffice
 * encryption handler, then decrypts it and compares every entry with the original. A
 * LibreOffice-encrypted sample is decrypted too, and a wrong password is checked to be refused.
 * The files helper lists package entries with java.util.zip, so the comparison does not rest on
 * the library's own reader.
 */
package ObnoRix.Office;

import static ObnoRix.Office.Fixtures.bytes;
import static ObnoRix.Office.Fixtures.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TestLicense;
import org.junit.jupiter.api.Test;

/**
 * OpenDocument encryption through TElOfficeDocument. The library encrypts with Blowfish CFB;
 * sample-pw.odt was made by LibreOffice (AES-256-CBC, SHA-256 start key, PBKDF2), password "pw".
 */
class OpenDocumentEncryptionTest {
  /** The files of a ZIP package (no directories, no manifest), read with java.util.zip. */
  static Map<String, byte[]> files(byte[] Zip) throws Exception {
    // TreeMap keeps the names sorted, so key sets compare regardless of entry order.
    Map<String, byte[]> result = new TreeMap<>();
    // ZipFile needs a real file, so the bytes go to a temporary file that the finally block
    // deletes even when reading fails.
    Path file = Files.createTempFile("j8", ".zip");
    Files.write(file, Zip);
    try (ZipFile zip = new ZipFile(file.toFile())) {
      // The manifest is left out because encryption writes each entry's encryption data into it,
      // so its bytes differ from the plain package.
      for (ZipEntry e : Collections.list(zip.entries()))
        if (!e.isDirectory() && !e.getName().equals("META-INF/manifest.xml"))
          result.put(e.getName(), zip.getInputStream(e).readAllBytes());
    } finally {
      Files.delete(file);
    }
    return result;
  }

  static TElOfficeDocument open(byte[] Data) {
    TElOfficeDocument result = new TElOfficeDocument();
    result.open(new TElMemoryStream(new ByteArrayInputStream(Data)), true, true);
    return result;
  }

  /**
   * Returns sample.odt encrypted with password Secret#1 as bytes; bytes(out) rewinds the memory
   * stream before reading it.
   */
  static byte[] encryptSample() throws Exception {
    TElOfficeDocument doc = open(resource("sample.odt"));
    assertFalse(doc.getIsEncrypted());
    TElOpenOfficeEncryptionHandler handler = new TElOpenOfficeEncryptionHandler();
    handler.setPassword("Secret#1");
    doc.setEncryptionHandler(handler);
    TElMemoryStream out = new TElMemoryStream();
    doc.encryptTo(out);
    doc.close();
    return bytes(out);
  }

  /** Opens an encrypted package and decrypts it with Password into a new package. */
  static byte[] decrypt(byte[] Data, String Password) {
    // open picks the handler for the encrypted package, and the password is set on that handler
    // before decryptTo runs.
    TElOfficeDocument doc = open(Data);
    assertTrue(doc.getIsEncrypted());
    assertTrue(doc.getEncryptionHandler() instanceof TElOpenOfficeEncryptionHandler);
    ((TElOpenOfficeEncryptionHandler) doc.getEncryptionHandler()).setPassword(Password);
    TElMemoryStream out = new TElMemoryStream();
    doc.decryptTo(out);
    return bytes(out);
  }

  @Test
  void encryptedDocumentDecryptsToTheOriginalEntries() throws Exception {
    TestLicense.grant();
    byte[] original = resource("sample.odt");
    byte[] encrypted = encryptSample();
    Map<String, byte[]> plain = files(original), enc = files(encrypted);
    assertEquals(plain.keySet(), enc.keySet());
    // Encryption has to change content.xml, not just copy it.
    assertFalse(Arrays.equals(plain.get("content.xml"), enc.get("content.xml")));
    TElOpenOfficeXMLManifestFileEntry entry = open(encrypted).getOpenDocument().getPackage().getManifest().getFileEntryByFullPath("content.xml");
    assertEquals("Blowfish CFB", entry.getEncryptionData().getAlgorithm().getAlgorithmName());

    Map<String, byte[]> decrypted = files(decrypt(encrypted, "Secret#1"));
    assertEquals(plain.keySet(), decrypted.keySet());
    for (String name : plain.keySet())
      assertTrue(Arrays.equals(plain.get(name), decrypted.get(name)), name);
  }

  @Test
  void libreOfficeAes256DocumentDecrypts() throws Exception {
    TestLicense.grant();
    byte[] encrypted = resource("sample-pw.odt");
    TElOpenOfficeXMLManifestFileEntry entry = open(encrypted).getOpenDocument().getPackage().getManifest().getFileEntryByFullPath("content.xml");
    // LibreOffice names the algorithm by its XML Encryption URI, not by a short name like the
    // library's own Blowfish CFB.
    assertEquals("http://www.w3.org/2001/04/xmlenc#aes256-cbc", entry.getEncryptionData().getAlgorithm().getAlgorithmName());

    Map<String, byte[]> decrypted = files(decrypt(encrypted, "pw"));
    assertEquals(files(encrypted).keySet(), decrypted.keySet());
    // The manifest entry records the plain size, which must match the decrypted content.xml.
    assertEquals(entry.getSize(), decrypted.get("content.xml").length);
    assertTrue(new String(decrypted.get("content.xml"), StandardCharsets.UTF_8).contains("Hello from a tiny text file."));
  }

  @Test
  void wrongPasswordIsRefused() throws Exception {
    TestLicense.grant();
    // The password differs from Secret#1 only in the case of its first letter, and is still
    // refused.
    EElOfficeSecurityError e = assertThrows(EElOfficeSecurityError.class, () -> decrypt(encryptSample(), "secret#1"));
    assertEquals("Invalid checksum", e.getMessage());
  }
}
