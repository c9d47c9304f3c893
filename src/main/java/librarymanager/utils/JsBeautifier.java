package librarymanager.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

@SuppressWarnings("deprecation")
public class JsBeautifier {

	public static final String resource = "jsbeautifier-opt.js";

	private static String jsBeautifer = "";
	private static Context cx = null;
	private static Scriptable scope = null;
	static{
		// Loads the script once per class load and evaluates it into a shared scope, so
		// js_beautify exists before any of the methods below runs.
		InputStream inputStream = JsBeautifier.class.getClassLoader().getResourceAsStream(resource);
		StringWriter out = new StringWriter();
		try {

			Reader isr = new InputStreamReader(inputStream);
			int c = -1;
		      while ((c = isr.read()) != -1){
		    	  out.write(c);
		      }
			isr.close();
		} catch (IOException e) {
			throw new Error("Error reading beautify.js");
		}
		jsBeautifer = out.toString();

		cx = Context.enter();
		scope = cx.initStandardObjects();
		cx.evaluateString(scope, jsBeautifer, resource, 1, null);
	}

	/**
	 * Wrapper using an indent size of 1.
	 * @param jsCode the code to format
	 * @return the formatted code
	 */
	public static String jsBeautify(String jsCode){
		return jsBeautify(jsCode, 1);
	}

	/**
	 * Wrapper using tab indentation and a line length of 80.
	 * @param jsCode the code to format
	 * @param indentSize number of indent characters per level
	 * @return the formatted code
	 */
	public static String jsBeautify(String jsCode, int indentSize){
		return jsBeautify(jsCode, "indent_size:" + indentSize + ", indent_char: '	', wrap_line_length: 80");
	}

	/**
	 * Runs js_beautify on the code with the given options.
	 * @param jsCode the code to format
	 * @param options "indent_size:" + indentSize + ", indent_char: '	', wrap_line_length: 80"
	 * @return the formatted code
	 */
	public static String jsBeautify(String jsCode, String options){
		// The code goes in as a scope variable, not spliced into the script text, so quotes and
		// backslashes in it cannot break the evaluated source.
		scope.put("jsCode", scope, jsCode);
		// Options are pasted raw between braces, so they must be valid object-literal entries such
		// as "indent_size:1, wrap_line_length: 80".
		Object result = cx.evaluateString(scope, "js_beautify(jsCode, {" + options + "})", "inline", 1, null);
		return (String)result;
	}

	public static void main(String[] args){
		System.out.println(JsBeautifier.jsBeautify("function(){if (works){thenWorks = !0;}return lol;}"));
		System.out.println(JsBeautifier.jsBeautify("function(){if (works){thenWorks = !0;}return lol;}"));
	}
}
