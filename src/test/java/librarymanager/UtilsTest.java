/*
 * Checks Utils.filterScriptsFromHTML, which splits html into markup, inline scripts and script
 * URLs, and Utils.replaceTokenWithGetter, which rewrites ${token} placeholders.
 */
package librarymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import librarymanager.utils.Utils;

import org.junit.jupiter.api.Test;

public class UtilsTest {

    /**
     * Renders each part as kind:text, taking the kind from p[1] and the text from p[0], and joins
     * the parts with " | ".
     */
    static String split(String html) {
        List<String[]> parts = Utils.filterScriptsFromHTML(html);
        return parts.stream().map(p -> p[1] + ":" + p[0]).collect(Collectors.joining(" | "));
    }

    @Test
    void htmlIsSplitIntoMarkupScriptsAndScriptUrls() {
        assertEquals("html:<p>a</p> | script:go(); | html:<i>b</i>",
                split("<p>a</p><script>go();</script><i>b</i>"));
        // A script with src gives a script-url part that comes first, then an empty script part
        // and an empty trailing html part.
        assertEquals("script-url:x.js | html:<p>a</p> | script: | html:",
                split("<p>a</p><script src=\"x.js\"></script>"));
        // A script that is never closed stays in the html, and empty input still gives one empty
        // html part.
        assertEquals("html:<p>a</p><script>never closed",
                split("<p>a</p><script>never closed"));
        assertEquals("html:", split(""));
    }

    @Test
    void tokensBecomeGettersOutsideComments() {
        String getter = "this.valueForToken(#)";
        // The # in the getter template becomes the quoted token. Inside a string literal, the
        // literal is closed and the getter concatenated in. Tokens in comments are left alone.
        assertEquals("f(this.valueForToken(\"a\"));", Utils.replaceTokenWithGetter("f(${a});", getter));
        assertEquals("s = 'x ' + this.valueForToken(\"a\") + '';", Utils.replaceTokenWithGetter("s = 'x ${a}';", getter));
        assertEquals("// ${a}\n/* ${b} */x", Utils.replaceTokenWithGetter("// ${a}\n/* ${b} */x", getter));
        assertEquals("f(this.valueForToken(\"a\")); /* end */", Utils.replaceTokenWithGetter("f(${a}); /* end */", getter));
    }
}
