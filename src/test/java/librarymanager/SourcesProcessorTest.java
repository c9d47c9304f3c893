/*
 * Exercises SourcesProcessor on a temporary libraries folder by writing libraries with saveLibrary
 * and reading them back. Each step builds a new processor over the same folders, so nothing
 * carries over from one call to the next except the files on disk. The tests cover which libraries
 * forEachLibrary visits, how nested version folders map to versions and masters, and that awkward
 * text survives a write and a read unchanged.
 */
package librarymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import librarymanager.data.Library;
import librarymanager.data.Parameter;
import librarymanager.data.Vendor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SourcesProcessorTest {

    @TempDir
    File libs;

    /**
     * The template folder is resolved relative to the working directory.
     */
    SourcesProcessor processor() {
        return new SourcesProcessor(libs, new File("template"));
    }

    /**
     * Gives the script the library's name, so the visited libraries can be told apart. Pre and
     * post are empty strings rather than null.
     */
    Library library(String name, String version, String sourcesLocation) {
        Library library = new Library();
        library.name = name;
        library.version = version;
        library.sources_location = sourcesLocation;
        library.script = name + "();";
        library.pre = "";
        library.post = "";
        return library;
    }

    @Test
    void forEachLibraryHandsEachTopLevelLibraryToExec() throws Exception {
        // With a null sources_location, the folder follows from the vendor and the lowercased
        // name; the assertion below expects "ven/a".
        processor().saveLibrary(library("A", "current", null), "ven", false);
        processor().saveLibrary(library("B", "current", null), "ven", false);
        // A version saved into a folder nested under B's folder. The expected list holds only A
        // and B, so forEachLibrary must not hand nested versions to Exec.
        processor().saveLibrary(library("B", "2", "ven/b/2"), "ven", false);
        Vendor vendor = new Vendor();
        vendor.location = "ven";

        List<String> seen = new ArrayList<>();
        processor().forEachLibrary(vendor, library -> seen.add(library.sources_location + " " + library.script));
        // Sorted because the order of a directory listing is not fixed.
        seen.sort(null);

        assertEquals(Arrays.asList("ven/a A();", "ven/b B();"), seen);
    }

    @Test
    void nestedFoldersAreVersionsOfTheTagFolder() throws Exception {
        processor().saveLibrary(library("Tag", "current", null), "ven", false);
        processor().saveLibrary(library("Tag", "2.0", "ven/tag/2/0"), "ven", false);
        // A nested folder with no Tag.js must not count as a version, so only two libraries are
        // expected.
        new File(libs, "ven/tag/3").mkdirs();

        List<Library> found = processor().getLibrariesFromDirectory(new File(libs, "ven/tag"), "ven");
        found.sort((a, b) -> a.sources_location.compareTo(b.sources_location));

        assertEquals(2, found.size());
        assertEquals("current ven/tag", found.get(0).version + " " + found.get(0).sources_location);
        assertEquals("2.0 ven/tag/2/0", found.get(1).version + " " + found.get(1).sources_location);
        // The version's masterLibrary must be the very object read from the tag folder, not an
        // equal copy.
        assertSame(found.get(0), found.get(1).masterLibrary);
        // The path of the version folder below the tag folder becomes a dotted version, and the
        // trailing slash is ignored: "/1/2/" gives "1.2".
        assertEquals("1.2", processor().getVersion("/v/tag", "/v/tag/1/2/"));
    }

    @Test
    void savedChunksReadBackUnchanged() throws Exception {
        // Quotes in the name, and a backslash, CRLF and tab in the html, check the escaping on
        // write against the lenient JSON read.
        Library saved = library("Odd \"Tag\"", "current", null);
        saved.html = "<p class=\"x\">a\\b\r\n\tc</p>";
        saved.description = "tab\there";
        // The script holds a comment-like string and ends in a line comment; both must come back
        // exactly.
        saved.script = "var s = '/* not a marker */';\n// ends in a comment";
        saved.pre = "pre();";
        Parameter parameter = new Parameter();
        parameter.token = "t";
        parameter.uv = "user.id";
        parameter.canHaveDefaultValue = true;
        saved.parameters = Arrays.asList(parameter);
        processor().saveLibrary(saved, "ven", false);

        Library read = processor().getLibraryFromDirectory(new File(libs, "ven/oddtag"), new File(libs, "ven/oddtag"), "ven");

        assertEquals(saved.name, read.name);
        assertEquals(saved.html, read.html);
        assertEquals(saved.description, read.description);
        assertEquals(saved.script, read.script);
        assertEquals(saved.pre, read.pre);
        // An empty post must read back as an empty string, not null.
        assertEquals("", read.post);
        // The token, uv and default-value flag of the parameter must all survive the round trip.
        assertEquals("t user.id true", read.parameters.get(0).token + " " + read.parameters.get(0).uv + " " + read.parameters.get(0).canHaveDefaultValue);
    }
}
