/*
 * Opens a copy of sample.odt as a TElOpenOfficePackage and checks its entries, mimetype and
 * manifest. It then rewrites content.xml, adds an entry listed in the manifest, closes, reopens
 * and reads the changes back. Finally the saved file is checked with java.util.zip and, where an
 * unzip program is on PATH, with unzip -t.
 */
package ObnoRix.Office;

import static ObnoRix.Office.Fixtures.copy;
import static ObnoRix.Office.Fixtures.text;
import static ObnoRix.Office.Fixtures.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An .odt made by LibreOffice is read, changed and saved through TElOpenOfficePackage. */
class OpenOfficePackageTest {
  @TempDir
  Path dir;

  /**
   * Walks the ZIP directory tree depth-first, adding each entry's path before its children's
   * paths.
   */
  static void list(TElZipArchiveDirectoryEntry Dir, List<String> Paths) {
    for (int i = 0; i < Dir.getEntriesCount(); i++) {
      TElZipArchiveDirectoryEntry entry = Dir.tElZipArchiveDirectoryEntry$Entries$public$getter$407(i);
      Paths.add(entry.getPath());
      list(entry, Paths);
    }
  }

  /**
   * Opens the file read-write; the test expects changes made through the package to be in the file
   * after close.
   */
  static TElOpenOfficePackage open(Path File) {
    TElOpenOfficePackage result = new TElOpenOfficePackage();
    result.open(new TElFileStream(File.toString(), "rw", false), true);
    return result;
  }

  @Test
  void changedEntryIsSavedAndReadBack() throws Exception {
    Path file = copy("sample.odt", dir);
    TElOpenOfficePackage pkg = open(file);
    List<String> paths = new ArrayList<>();
    list(pkg.getZipReader().getDirectory(), paths);
    assertTrue(paths.containsAll(List.of("mimetype", "content.xml", "styles.xml", "META-INF/manifest.xml")), paths.toString());
    assertEquals("application/vnd.oasis.opendocument.text", pkg.getMimeType());
    TElOpenOfficeXMLManifest manifest = pkg.getManifest();
    assertEquals("application/vnd.oasis.opendocument.text", manifest.getFileEntryByFullPath("/").getMediaType());
    assertEquals("text/xml", manifest.getFileEntryByFullPath("content.xml").getMediaType());

    TElStream content = pkg.getStream("content.xml", false);
    String original = text(content);
    String changed = original.replace("Hello from a tiny text file.", "Changed by the test.");
    // Guards against a sample text that no longer matches, which would leave nothing changed.
    assertNotEquals(original, changed);
    write(content, changed);
    pkg.closeStream(content);
    write(pkg.createStream("Pictures/note.txt", 0), "a new entry");
    manifest.add("Pictures/note.txt", "text/plain");
    // The entry count after adding is compared after reopening, so no manifest entry is lost or
    // doubled.
    int entries = manifest.getCount();
    pkg.close();

    pkg = open(file);
    assertEquals(changed, text(pkg.getStream("content.xml")));
    assertEquals("a new entry", text(pkg.getStream("Pictures/note.txt")));
    assertEquals("text/plain", pkg.getManifest().getFileEntryByFullPath("Pictures/note.txt").getMediaType());
    assertEquals(entries, pkg.getManifest().getCount());
    pkg.close();

    // The mimetype entry stays first and stored, and every entry's data checks out.
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
      ZipEntry first = zip.getNextEntry();
      assertEquals("mimetype", first.getName());
      assertEquals(ZipEntry.STORED, first.getMethod());
      for (ZipEntry e = first; e != null; e = zip.getNextEntry())
        zip.readAllBytes();
    }
    // The external check runs only when an executable unzip is found in a PATH folder; otherwise
    // it is skipped.
    boolean hasUnzip = List.of(System.getenv("PATH").split(File.pathSeparator)).stream()
        .anyMatch(p -> Files.isExecutable(Paths.get(p, "unzip")));
    if (hasUnzip) {
      Process unzip = new ProcessBuilder("unzip", "-t", file.toString()).redirectErrorStream(true).start();
      String report = new String(unzip.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // unzip -t exits with 0 when every entry tests fine, and its output serves as the failure
      // message.
      assertEquals(0, unzip.waitFor(), report);
    }
  }
}
