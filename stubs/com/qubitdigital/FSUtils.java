/*
 * Stand-in for FSUtils of the com.qubitdigital utility library, which no package registry
 * serves. It holds only the members that SourcesProcessor calls and does their work for real
 * on UTF-8 text files.
 */
package com.qubitdigital;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FSUtils {

    /**
     * Gives the text between the first two occurrences of the marker in the file, or null when
     * the file does not hold the marker twice.
     */
    public static String readChunkOfFile(File file, String marker) throws IOException {
        String text = Files.readString(file.toPath());
        int start = text.indexOf(marker);
        int end = (start < 0) ? -1 : text.indexOf(marker, start + marker.length());
        if (end < 0) {
            return null;
        }
        return text.substring(start + marker.length(), end);
    }

    /**
     * Puts the chunk between the first two occurrences of the marker in the file in place of
     * what stood there. A file that does not hold the marker twice is left as it is.
     */
    public static void replaceChunkWithString(String marker, String chunk, File file) throws IOException {
        String text = Files.readString(file.toPath());
        int start = text.indexOf(marker);
        int end = (start < 0) ? -1 : text.indexOf(marker, start + marker.length());
        if (end >= 0) {
            Files.writeString(file.toPath(), text.substring(0, start + marker.length()) + chunk + text.substring(end));
        }
    }

    /**
     * Replaces every occurrence of from in the file with to; from is a regular expression when
     * regex is true, else plain text.
     */
    public static void replaceStringInFile(String from, String to, File file, boolean regex) throws IOException {
        String text = Files.readString(file.toPath());
        Files.writeString(file.toPath(), regex ? text.replaceAll(from, to) : text.replace(from, to));
    }
}
