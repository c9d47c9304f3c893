/*
 * Checks how Main rejects bad command-line options by starting Main in a child JVM, using the same
 * java binary and classpath, and comparing its exit status and trimmed standard error with the
 * expected message. Each case leaves out or misuses one option. The order of the messages shows
 * the order of the checks: template first, then the libraries directory, then the sync direction.
 */
package librarymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Wrong arguments make Main print its message and exit 1, so each case runs in its own JVM.
 */
public class MainArgumentsTest {

    /**
     * JUnit creates this empty folder and it exists, so it passes the --libraries-dir check
     * whenever it is given.
     */
    @TempDir
    File libs;

    /**
     * Returns the exit status and the trimmed stderr joined by a space, e.g. "1 Please specify
     * ...". Stderr is read to its end before waitFor, so the child cannot block on a full pipe
     * while the test waits for it.
     */
    static String runMain(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "librarymanager.Main"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        return process.waitFor() + " " + err;
    }

    @Test
    void wrongArgumentsPrintTheMessageAndExit1() throws Exception {
        // The later cases expect the template check to pass, so a template folder must exist under
        // the working directory.
        String template = new File("template").getPath();
        assertEquals("1 Please specify --template location that exists!",
                runMain("--libraries-dir", libs.getPath(), "--sync-from-database"));
        // A path inside the temp folder that was never created counts as missing and gets the same
        // message as leaving the option out.
        assertEquals("1 Please specify --template location that exists!",
                runMain("--template", new File(libs, "missing").getPath(), "--libraries-dir", libs.getPath(), "--sync-from-database"));
        assertEquals("1 Please specify --libraries-dir location that exists!",
                runMain("--template", template, "--sync-from-database"));
        // Giving neither sync option and giving both get the same message, so exactly one of them
        // is allowed.
        assertEquals("1 Please specify either --sync-from-database or --sync-to-database option!",
                runMain("--template", template, "--libraries-dir", libs.getPath()));
        assertEquals("1 Please specify either --sync-from-database or --sync-to-database option!",
                runMain("--template", template, "--libraries-dir", libs.getPath(), "--sync-from-database", "--sync-to-database"));
    }
}
