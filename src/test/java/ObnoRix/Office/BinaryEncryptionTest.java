package ObnoRix.Office;

import static ObnoRix.Office.Fixtures.bytes;
import static ObnoRix.Office.Fixtures.resource;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TestLicense;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Binary RC4 and binary RC4 CryptoAPI encryption of LibreOffice .doc/.xls/.ppt files. */
class BinaryEncryptionTest {
  static final String SUMMARY = "\u0005SummaryInformation";

  @BeforeAll
  static void licence() {
    TestLicense.grant();
  }

  static TElMemoryStream stream(byte[] Data) {
    TElMemoryStream result = new TElMemoryStream();
    result.write(Data, 0, Data.length);
    result.setPosition(0);
    return result;
  }

  /** The streams of the root storage of a compound file, by name. */
  static Map<String, byte[]> streams(byte[] File) {
    TElCompoundFileStorage storage = new TElCompoundFileStorage();
    storage.open(new TElMemoryStream(new ByteArrayInputStream(File)));
    TElCompoundFileStorageEntry root = storage.getRootEntry();
    Map<String, byte[]> result = new TreeMap<>();
    for (TElCompoundFileCustomEntry e = root.getFirstChild(); e != null; e = root.getNextEntry(e))
      if (e instanceof TElCompoundFileStreamEntry)
        result.put(e.getName(), bytes(((TElCompoundFileStreamEntry) e).getStream()));
    return result;
  }

  static void assertSameStreams(Map<String, byte[]> Expected, Map<String, byte[]> Actual) {
    assertEquals(Expected.keySet(), Actual.keySet());
    for (String name : Expected.keySet())
      assertArrayEquals(Expected.get(name), Actual.get(name), name);
  }

  static byte[] encrypt(byte[] Plain, TElOfficeBinaryCustomEncryptionHandler Handler) {
    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(stream(Plain));
    doc.setEncryptionHandler(Handler);
    TElMemoryStream out = new TElMemoryStream();
    doc.encryptTo(out);
    return bytes(out);
  }

  /** Opens an encrypted file, checks the handler it reports and decrypts it with the password. */
  static byte[] decrypt(byte[] Encrypted, Class<?> HandlerClass, String Password) {
    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(stream(Encrypted));
    assertTrue(doc.getIsEncrypted());
    assertInstanceOf(HandlerClass, doc.getEncryptionHandler());
    if (doc.getEncryptionHandler() instanceof TElOfficeBinaryRC4EncryptionHandler)
      ((TElOfficeBinaryRC4EncryptionHandler) doc.getEncryptionHandler()).setPassword(Password);
    else
      ((TElOfficeBinaryRC4CryptoAPIEncryptionHandler) doc.getEncryptionHandler()).setPassword(Password);
    TElMemoryStream out = new TElMemoryStream();
    doc.decryptTo(out);
    return bytes(out);
  }

  static String mainStream(String Ext) {
    return Ext.equals("doc") ? "WordDocument" : Ext.equals("xls") ? "Workbook" : "PowerPoint Document";
  }

  @ParameterizedTest
  @ValueSource(strings = {"doc", "xls"})
  void rc4EncryptedDocumentDecryptsToTheOriginal(String Ext) throws Exception {
    byte[] plain = resource("sample." + Ext);
    TElOfficeBinaryRC4EncryptionHandler handler = new TElOfficeBinaryRC4EncryptionHandler();
    handler.setPassword("Secret#1");
    byte[] encrypted = encrypt(plain, handler);

    assertFalse(Arrays.equals(streams(plain).get(mainStream(Ext)), streams(encrypted).get(mainStream(Ext))));
    assertSameStreams(streams(plain), streams(decrypt(encrypted, TElOfficeBinaryRC4EncryptionHandler.class, "Secret#1")));
  }

  @ParameterizedTest
  @ValueSource(strings = {"doc", "xls"})
  void documentEncryptedByLibreOfficeDecrypts(String Ext) throws Exception {
    Map<String, byte[]> expected = streams(resource("sample." + Ext));
    Map<String, byte[]> actual = streams(decrypt(resource("sample-pw." + Ext), TElOfficeBinaryRC4EncryptionHandler.class, "pw"));
    if (Ext.equals("doc")) {
      // fcStshfOrig (FIB offset 154) is undefined and must be ignored (MS-DOC); LibreOffice moves it when encrypting
      Arrays.fill(expected.get("WordDocument"), 154, 158, (byte) 0);
      Arrays.fill(actual.get("WordDocument"), 154, 158, (byte) 0);
    }
    assertSameStreams(expected, actual);
  }

  @ParameterizedTest
  @CsvSource({"doc, 40, true", "xls, 128, false", "ppt, 56, true"})
  void cryptoApiEncryptedDocumentDecryptsToTheOriginal(String Ext, int KeyLength, boolean EncryptProperties) throws Exception {
    byte[] plain = resource("sample." + Ext);
    TElOfficeBinaryRC4CryptoAPIEncryptionHandler handler = new TElOfficeBinaryRC4CryptoAPIEncryptionHandler();
    handler.setPassword("Secret#1");
    handler.setKeyLength(KeyLength);
    handler.setEncryptDocumentProperties(EncryptProperties);
    byte[] encrypted = encrypt(plain, handler);

    Map<String, byte[]> encryptedStreams = streams(encrypted);
    assertFalse(Arrays.equals(streams(plain).get(mainStream(Ext)), encryptedStreams.get(mainStream(Ext))));
    if (EncryptProperties)
      assertNull(encryptedStreams.get(SUMMARY));
    else
      assertArrayEquals(streams(plain).get(SUMMARY), encryptedStreams.get(SUMMARY));
    if (Ext.equals("ppt"))
      assertEquals(0xF, cryptSessionRecordVersion(encryptedStreams.get("PowerPoint Document")));

    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(stream(encrypted));
    TElOfficeBinaryRC4CryptoAPIEncryptionHandler read = (TElOfficeBinaryRC4CryptoAPIEncryptionHandler) doc.getEncryptionHandler();
    assertEquals(KeyLength, read.getKeyLength());
    assertEquals(EncryptProperties, read.getEncryptDocumentProperties());
    assertSameStreams(streams(plain), streams(decrypt(encrypted, TElOfficeBinaryRC4CryptoAPIEncryptionHandler.class, "Secret#1")));
  }

  /** The record version of the CryptSession10Container (type 0x2F14, encryption version 2.2), or -1. */
  static int cryptSessionRecordVersion(byte[] Stream) {
    for (int i = 0; i + 12 <= Stream.length; i++)
      if (Stream[i + 2] == 0x14 && Stream[i + 3] == 0x2F && Stream[i + 8] == 2 && Stream[i + 9] == 0 && Stream[i + 10] == 2 && Stream[i + 11] == 0)
        return Stream[i] & 0x0F;
    return -1;
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void wrongPasswordIsRefused(boolean CryptoApi) throws Exception {
    byte[] encrypted = CryptoApi
        ? encrypt(resource("sample.xls"), cryptoApi("pw"))
        : resource("sample-pw.xls");
    TElOfficeDocument doc = new TElOfficeDocument();
    doc.open(stream(encrypted));
    TElOfficeCustomEncryptionHandler handler = doc.getEncryptionHandler();
    assertNotNull(handler);
    boolean valid;
    if (CryptoApi) {
      ((TElOfficeBinaryRC4CryptoAPIEncryptionHandler) handler).setPassword("PW");
      valid = ((TElOfficeBinaryRC4CryptoAPIEncryptionHandler) handler).isPasswordValid();
    } else {
      ((TElOfficeBinaryRC4EncryptionHandler) handler).setPassword("PW");
      valid = ((TElOfficeBinaryRC4EncryptionHandler) handler).isPasswordValid();
    }
    assertFalse(valid);
    assertThrows(EElOfficeSecurityError.class, () -> doc.decryptTo(new TElMemoryStream()));
  }

  /** A presentation saved with a second edit is encrypted as one edit, which decrypts. */
  @Test
  void presentationWithTwoEditsDecryptsAfterEncryption() throws Exception {
    byte[] plain = resource("sample.ppt");
    byte[] encrypted = encrypt(withSecondEdit(plain), cryptoApi("Secret#1"));
    assertSameStreams(streams(plain), streams(decrypt(encrypted, TElOfficeBinaryRC4CryptoAPIEncryptionHandler.class, "Secret#1")));
  }

  /** Ppt with a second edit appended: a copy of the persist directory and a UserEditAtom pointing back to the first. */
  static byte[] withSecondEdit(byte[] Ppt) {
    TElMemoryStream file = stream(Ppt);
    TElCompoundFileStorage storage = new TElCompoundFileStorage();
    storage.open(file);
    TElCompoundFileVirtualStream user = storage.getRootEntry().getStream("Current User").getStream();
    TElCompoundFileVirtualStream document = storage.getRootEntry().getStream("PowerPoint Document").getStream();
    ByteBuffer current = ByteBuffer.wrap(bytes(user)).order(ByteOrder.LITTLE_ENDIAN);
    ByteBuffer main = ByteBuffer.wrap(bytes(document)).order(ByteOrder.LITTLE_ENDIAN);
    int edit = current.getInt(16), editLength = 8 + main.getInt(edit + 4);
    int directory = main.getInt(edit + 20), directoryLength = 8 + main.getInt(directory + 4);
    ByteBuffer appended = ByteBuffer.allocate(directoryLength + editLength).order(ByteOrder.LITTLE_ENDIAN);
    appended.put(main.array(), directory, directoryLength).put(main.array(), edit, editLength);
    appended.putInt(directoryLength + 16, edit).putInt(directoryLength + 20, main.capacity());
    document.setPosition(main.capacity());
    document.write(appended.array(), 0, appended.capacity());
    current.putInt(16, main.capacity() + directoryLength);
    user.setPosition(0);
    user.write(current.array(), 0, current.capacity());
    user.close();
    document.close();
    storage.flush();
    storage.close();
    return bytes(file);
  }

  /** A PowerPoint persist directory entry grows at either end and keeps each id on its own offset. */
  @Test
  void persistDirectoryKeepsEachIdOnItsOffset() {
    TElOfficePowerPointPersistDirectoryAtom atom = new TElOfficePowerPointPersistDirectoryAtom();
    atom.addPersistId(11, 1100);
    atom.addPersistId(10, 1000);
    atom.addPersistId(12, 1200);
    assertEquals(1, atom.getCount());
    for (int id = 10; id <= 12; id++)
      assertEquals(id * 100, atom.getOffsetById(id));
  }

  static TElOfficeBinaryRC4CryptoAPIEncryptionHandler cryptoApi(String Password) {
    TElOfficeBinaryRC4CryptoAPIEncryptionHandler result = new TElOfficeBinaryRC4CryptoAPIEncryptionHandler();
    result.setPassword(Password);
    return result;
  }
}
