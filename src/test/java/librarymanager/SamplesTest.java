/*
 * Runs the demo main methods of JsBeautifier and Utils with standard output captured, and checks
 * what they print.
 */
package librarymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import librarymanager.utils.JsBeautifier;
import librarymanager.utils.Utils;

import org.junit.jupiter.api.Test;

public class SamplesTest {

    /**
     * Swaps System.out for an autoflushing buffer and restores the old stream in finally, even if
     * main throws. The buffer is decoded with the platform charset.
     */
    static String printed(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void jsBeautifierMainPrintsTheFormattedSampleTwice() {
        // The expected output is the tab-indented sample, printed twice in a row.
        String sample = "function() {\n\tif (works) {\n\t\tthenWorks = !0;\n\t}\n\treturn lol;\n}\n";
        assertEquals(sample + sample, printed(() -> JsBeautifier.main(new String[0])));
    }

    @Test
    void utilsMainPrintsTwoThousandUniqueIds() {
        String[] lines = printed(() -> Utils.main(new String[0])).split("\n");
        // Drops the first and last printed lines. The set holds 2000 entries only if at least 2000
        // lines sit between them and none of them repeats.
        Set<String> ids = new HashSet<>(Arrays.asList(lines).subList(1, lines.length - 1));
        assertEquals(2000, ids.size());
        assertTrue(lines[1].matches("\\d+: 0, "), lines[1]);
        // The extra ids use the same "n: 0, " line format. The set reaches 102000 only if none of
        // the 100000 new ids repeats an earlier one or another new one.
        for (int i = 0; i < 100000; i++) {
            ids.add(Utils.getUnique() + ": 0, ");
        }
        assertEquals(102000, ids.size());
    }
}
