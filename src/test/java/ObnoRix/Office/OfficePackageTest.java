/*
 * Exercises OPC packages held in a ZIP file and in an unpacked folder. Both go through the same
 * change helper, which adds a related text part, deletes a part and drops a package relationship.
 * The package is then flushed, reopened and checked by checkChanged through its own look-ups, and
 * checked again from outside with java.util.zip or the file system. The file also checks
 * percent-encoded part names, and core properties changed through TElOfficeDocument, whose
 * temporary streams are supplied and counted by the document's events.
 */
package ObnoRix.Office;

import static ObnoRix.Office.Fixtures.copy;
import static ObnoRix.Office.Fixtures.text;
import static ObnoRix.Office.Fixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TestLicense;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OPC packages kept in a ZIP file or in an unpacked folder, core properties, temporary streams. */
class OfficePackageTest {
  /**
   * Package relationship type that leads from the package to its main part.
   */
  static final String OFFICE_DOCUMENT = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";
  /**
   * Relationship type of the note part added by change; checkChanged follows it back to the note.
   */
  static final String NOTE = "urn:test:note";

  /**
   * JUnit supplies a fresh folder per test, so each test works on its own copy of the sample
   * files.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void licence() {
    TestLicense.grant();
  }

  /**
   * Part URIs in index order, used mostly as assertion messages.
   */
  static List<String> parts(TElOfficePackage Package) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < Package.getPartCount(); i++)
      result.add(Package.getParts(i).getURI());
    return result;
  }

  /** Creates /custom/.../note.txt related from the main part, and deletes /docProps/app.xml. */
  static void change(TElOfficePackage Package, String NoteURI) {
    TElOfficePackagePart main = Package.getPackageRelatedPartByType(OFFICE_DOCUMENT);
    assertEquals("/word/document.xml", main.getURI());
    TElOfficePackagePart note = Package.createPart(NoteURI, "text/plain");
    write(note.getStream(false), "a new part");
    // The target is relative to the main part's folder: /custom/note.txt seen from /word/ becomes
    // ../custom/note.txt, which the ZIP test then finds in document.xml.rels.
    main.getRelationships().add("rIdNote", SBOfficeXMLCore.getRelativePartURI(NoteURI, "/word/"), NOTE);
    Package.deletePart("/docProps/app.xml");
    TElOfficeOpenXMLRelationships rels = Package.getRelationships();
    // Runs from the end so that deleting index i does not shift relationships not yet visited.
    for (int i = rels.getCount() - 1; i >= 0; i--)
      if (rels.getRelationship(i).getID().equals("rId2"))
        rels.delete(i);
  }

  /** What change() did is read back, through the package's own look-ups. */
  static void checkChanged(TElOfficePackage Package, String NoteURI) {
    List<String> uris = parts(Package);
    assertTrue(uris.containsAll(List.of("/docProps/core.xml", "/word/document.xml", "/word/styles.xml", NoteURI)), uris.toString());
    assertFalse(uris.contains("/docProps/app.xml"), uris.toString());
    assertEquals("text/plain", Package.getContentType(NoteURI));
    // The note is reached only through the main part's NOTE relationship, so this also proves the
    // relationship was saved.
    TElOfficePackagePart note = Package.getRelatedPartByType(Package.getPackageRelatedPartByType(OFFICE_DOCUMENT), NOTE);
    assertEquals(NoteURI, note.getURI());
    assertEquals("a new part", text(note.getStream()));
    assertNull(Package.getRelationships().getRelationshipById("rId2"));
  }

  @Test
  void zipPackagePartsAreCreatedDeletedAndFlushedIntoTheArchive() throws Exception {
    Path file = copy("sample.docx", dir);
    TElOfficeZipPackage pkg = new TElOfficeZipPackage();
    pkg.open(new TElFileStream(file.toString(), "rw", false), true);
    // The sample holds six parts before change, app.xml among them.
    assertEquals(6, pkg.getPartCount(), parts(pkg).toString());
    assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml",
        pkg.getRelatedPartByType(pkg.getPackageRelatedPartByType(OFFICE_DOCUMENT),
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles").getContentType());
    change(pkg, "/custom/note.txt");
    // flush writes the changes into the archive; the package is then reopened from the same file.
    pkg.flush();
    pkg.close();

    pkg.open(new TElFileStream(file.toString(), "rw", false), true);
    checkChanged(pkg, "/custom/note.txt");
    pkg.close();
    // Reads the archive with java.util.zip, whose entry names carry no leading slash, to check the
    // saved file apart from the library.
    try (ZipFile zip = new ZipFile(file.toFile())) {
      assertNull(zip.getEntry("docProps/app.xml"));
      assertTrue(new String(zip.getInputStream(zip.getEntry("word/_rels/document.xml.rels")).readAllBytes(),
          StandardCharsets.UTF_8).contains("../custom/note.txt"));
    }
  }

  @Test
  void aPartNameMayPercentEncodeOnlyWhatIsNotUnreserved() throws Exception {
    TElOfficeZipPackage pkg = new TElOfficeZipPackage();
    pkg.open(new TElFileStream(copy("sample.docx", dir).toString(), "rw", false), true);
    // %20 encodes a space, which has to be encoded, so the name is kept as given; %41 encodes the
    // letter A, an unreserved character, so that name is refused.
    assertEquals("/customXml/item%20one.xml", pkg.createPart("/customXml/item%20one.xml", "application/xml").getURI());
    assertThrows(EElOfficePackageError.class, () -> pkg.createPart("/a%41b.xml", "application/xml"));
    pkg.close();
    // The static validator applies the same rule without a package.
    assertTrue(SBOfficeXMLCore.isValidPartIRI("/customXml/item%20one.xml"));
    assertFalse(SBOfficeXMLCore.isValidPartIRI("/a%41b.xml"));
  }

  @Test
  void directoryPackageReadsAndWritesTheFolder() throws Exception {
    Path folder = dir.resolve("unpacked");
    // Unpacks the sample into folder entry by entry; parent folders are created first because
    // entries sit in nested paths.
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(copy("sample.docx", dir)))) {
      for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
        Files.createDirectories(folder.resolve(e.getName()).getParent());
        Files.write(folder.resolve(e.getName()), zip.readAllBytes());
      }
    }
    TElOfficeDirectoryPackage pkg = new TElOfficeDirectoryPackage();
    pkg.open(folder.toString(), false);
    assertEquals(6, pkg.getPartCount(), parts(pkg).toString());
    assertEquals("Sample title", pkg.getCoreProperties().getTitle().getValue());
    change(pkg, "/custom/sub/note.txt");
    pkg.getCoreProperties().getTitle().setValue("Folder title");
    pkg.flush();
    pkg.close();

    // Reads the files on disk directly: the new part, the deleted part and the new part's listing
    // in the content types file.
    assertEquals("a new part", Files.readString(folder.resolve("custom/sub/note.txt")));
    assertFalse(Files.exists(folder.resolve("docProps/app.xml")));
    assertTrue(Files.readString(folder.resolve("[Content_Types].xml")).contains("/custom/sub/note.txt"));
    pkg.open(folder.toString(), true);
    checkChanged(pkg, "/custom/sub/note.txt");
    assertEquals("Folder title", pkg.getCoreProperties().getTitle().getValue());
    pkg.close();
  }

  @Test
  void corePropertiesAreChangedThroughTheDocumentWithTemporaryStreamsFromTheEvent() throws Exception {
    Path file = copy("sample.docx", dir);
    List<TElStream> created = new ArrayList<>(), closed = new ArrayList<>();
    TElOfficeDocument doc = new TElOfficeDocument();
    // Each temporary stream requested is a memory stream recorded in created, with FreeOnClose set
    // to false.
    doc.setOnCreateTemporaryStream(new TSBOfficeCreateTemporaryStreamEvent((Sender, Size, Params) -> {
      Params.Stream = new TElMemoryStream();
      Params.FreeOnClose = false;
      created.add(Params.Stream);
    }));
    // Records each stream the close event reports.
    doc.setOnCloseTemporaryStream(new TSBOfficeCloseTemporaryStreamEvent((Sender, Stream) -> closed.add(Stream)));
    doc.open(file.toString());
    TElOfficeOpenXMLCoreProperties props = doc.getOpenXMLDocument().getCoreProperties();
    assertEquals("Sample title", props.getTitle().getValue());
    assertEquals("Ada Lovelace", props.getCreator().getValue());
    props.getTitle().setValue("Changed title");
    doc.flush();
    doc.close();
    // Every part stream and the rebuilt archive came from the event and went back to it.
    assertTrue(created.size() > 1, created.toString());
    // Containment in both directions means the two lists hold the same streams.
    assertTrue(closed.containsAll(created) && created.containsAll(closed));

    // The changed title is read back, while the creator, which was not touched, stays as before.
    doc.open(file.toString(), true);
    props = doc.getOpenXMLDocument().getCoreProperties();
    assertEquals("Changed title", props.getTitle().getValue());
    assertEquals("Ada Lovelace", props.getCreator().getValue());
    doc.close();
  }
}
