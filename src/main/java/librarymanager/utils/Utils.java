package librarymanager.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

/**
* Utility methods for javascript and HTML.
* Has a main method for test cases.
*/
public class Utils {


	/**
	* State for the unique id generator.
	*/
	private static long twoTo43 = 8796093022208l;
	private static long twoTo53 = 9007199254740992l;
	private static long jsMax = twoTo53;

	static long random = (long) (twoTo53 * (new Random().nextLong() / Long.MAX_VALUE));
	private static long _starter = System.currentTimeMillis() << 10;
	private static volatile int counter = 0;
	private final static int filt = 1023;
	private static long[] table = new long[filt + 1];

	/**
	* Splits an HTML page into its script parts.
	* 
	* Returns a list of pairs {content, kind}, where kind is
	* "script-url" for the src attribute of a script tag,
	* "script" for inline script code,
	* or "html" for the markup around the scripts.
	* 
	* @param html the page source, may be null
	*/
	public static List<String[]> filterScriptsFromHTML(String html){
		List<String[]> toReturn = new ArrayList<String[]>();
		if(html == null){return toReturn;}
		//length of the opening tag name
		int fsl = "<script".length();
		String tagName = "<script";
		int start = -1, next = -1, nextNext = -1, lastHtml = 0;
		Object[] tagEnd;
		String src;
		boolean selfClosingTag = false;
		do{
	        next = html.indexOf(tagName, start + 1);
        	if(next >= 0){
	        	// The scan starts at the last letter of "<script". tagEnd[0] is the index just past
	        	// the tag end, and tagEnd[1] says whether the tag ended in "/>".
	        	tagEnd = searchClosingTagBracket(html, next + fsl - 1);
	        	String tag = html.substring(next, (Integer)tagEnd[0]);
	        	nextNext = (Integer)tagEnd[0];
	        	src = getAttribute(tag, "src");
	        	if(src != null){
	        		// The url entry is added before the html chunk that precedes its tag.
	        		toReturn.add(new String[]{src, "script-url"});
	        	}
	        	selfClosingTag = (Boolean)tagEnd[1];
	        	if(selfClosingTag){
			        start = nextNext - 1;
		        	//a self-closing tag has no body, search on after it
		        	continue;
	        	}
		        
	        	start = html.indexOf("</script>", nextNext);
	        	// With no closing tag, the loop stops and everything from lastHtml on, including
	        	// the open tag, is emitted as html.
	        	if(start < nextNext){
	        		break;
	        	}
				if(lastHtml != next && next != -1){
					//markup between the previous script and this tag
					toReturn.add(new String[]{html.substring(lastHtml, next), "html"});
				}
				toReturn.add(new String[]{html.substring(nextNext, start), "script"});
				lastHtml = start + "</script>".length();
        	}
		}while(next >= 0 && start >= 0);
        
        if(lastHtml <= html.length()){
			// Trailing markup is always added, even when empty, so an empty page gives one empty
			// html pair.
			toReturn.add(new String[]{html.substring(lastHtml, html.length()), "html"});
        }
        return toReturn;
	}
	
	private static String getAttribute(String context, String attribute){
		// Splits on single spaces only, so spaces around '=' hide the attribute. The first quote
		// kind found wins, and an unquoted value returns null.
		String[] tokens = context.split(" ");
		for(String token : tokens){
			int eqIdx = token.indexOf("=");
			if(eqIdx == -1){continue;}
			if(attribute.equals(token.substring(0, eqIdx))){
				String thisSourcePart = token.substring(eqIdx);
				int firstQ = thisSourcePart.indexOf("'");
				int lastQ = thisSourcePart.lastIndexOf("'");
				int firstQQ = thisSourcePart.indexOf("\"");
				int lastQQ = thisSourcePart.lastIndexOf("\"");
				if(firstQ == -1 || ((firstQQ != -1) && (firstQ > firstQQ))){
					firstQ = firstQQ;
					lastQ = lastQQ;
				}
				if(firstQ + 1 <= lastQ){
					return thisSourcePart.substring(firstQ + 1, lastQ);
				}
			}
		}
		return null;
	}

	private static Object[] searchClosingTagBracket(String is){
		return searchClosingTagBracket(is, 0);
	}
	/**
	*	Pass in the position of the search to start from. Finds the end of the tag, ignoring brackets inside quotes.
	*	Returns the position after the tag end and whether the tag is self-closing.
	*/
	private static Object[] searchClosingTagBracket(String is, int begin){
		int single = 0, dubs = 0;
		Boolean sClosed = false;
		for(int j = begin; j < is.length(); j += 1){
			char tmp = is.charAt(j);
			if(tmp == '\''){
				single +=1;
			}else if(tmp == '\"'){
				dubs +=1;
			}else if(tmp == '>' || tmp == '/'){
				if(single % 2 == 0 && dubs % 2 == 0){
					if(tmp == '>'){
						return new Object[]{j + 1, sClosed};
					}else if(j < is.length() - 1 && tmp == '/'){//safe to try for />
						if(is.charAt(j + 1) == '>'){
				        	sClosed = true;
							return new Object[]{j + 2, sClosed};
						}else{
							// An unquoted '/' not followed by '>' ends the scan, and the tag is
							// taken to run to the end of the string.
							break;
						}
					}
				}
			}
		}
		return new Object[]{is.length(), sClosed};
	}

	/**
	* Replace ${expression} with jscode to get it from the model.
	* 
	* The tokens template is split on '#' and joined with the quoted expression.
	* Inside a string literal the result is concatenated into the literal.
	* Comments are copied through without replacement.
	*
	*/
	public static String replaceTokenWithGetter(String is, String tokens){
		StringBuilder toRet = new StringBuilder();
		StringBuilder currentChunk = new StringBuilder();
		
		// Example: tokens "model.get(#)" with ${name} give model.get("name"). Inside 'a ${x}' the
		// output is 'a ' + model.get("x") + ''.
		String[] getterParts = tokens.split("#");
		boolean inToken = false;
		boolean inString = false;
		boolean ignoreEscaping = false;
		boolean jS = true;
		char lS = 0;
		
		String commentKind = "";

		for(int k = 0; k < is.length(); k += 1){
			char c = is.charAt(k);
			if(!inString){
				if(jS && c == '/' && k + 1 < is.length() && is.charAt(k + 1) == '/'){
					jS = false;
					commentKind = "//";
				}
				if(jS && c == '/' && k + 1 < is.length() && is.charAt(k + 1) == '*'){
					jS = false;
					commentKind = "/*";
				}
				if(!jS){
					if(c == '\n'&& commentKind.equals("//")){
						jS = true;
						commentKind = "";
					}
					if(commentKind.equals("/*") && c == '*' && k + 1 < is.length() && is.charAt(k + 1) == '/'){
						jS = true;
						commentKind = "";
					}
					else{
						toRet.append(c);
						continue;
					}
				}
			}

			// ignoreEscaping is read before it is updated, so a quote right after a backslash
			// neither opens nor closes a string.
			if(!ignoreEscaping){
				if(!inString && (c == '\"' || c == '\'')){
					lS = c;
					inString = true;
				}else if(inString && c == lS){
					inString = false;
				}
			}

			//a backslash escapes the next character
			if(!ignoreEscaping && c == '\\'){
				ignoreEscaping = true;
			}else{
				ignoreEscaping = false;
			}

			if(c == '$' && k < is.length() - 2 && is.charAt(k + 1) == '{'){
				inToken = true;
				k += 2;
				c = is.charAt(k);
			}
			if(inToken && jS){
				if(c == '}'){
					inToken = false;
					//currentChunk is now an ident we want to replace.
					String replacement = StringUtils.join(getterParts, "\"" + currentChunk + "\"" );
					if(inString){
						toRet.append(lS);
						toRet.append(" + ");
					}
					toRet.append(replacement);
					if(inString){
						toRet.append(" + ");
						toRet.append(lS);
					}
					currentChunk = new StringBuilder();
				}else {
						currentChunk.append(c);
				}
			}else{
				toRet.append(c);
			}
		}

		return toRet.toString();
	}

	



	/**
	* Returns an id built from the current time and a rotating counter.
	*/
	public static long getUnique(){
		long ts = System.currentTimeMillis();
		// Keeping counter within 0..1023 lets it index table and fill exactly the low 10 bits of
		// the id.
		counter &= filt;
		// This slot was last used in this same millisecond, so ts is replaced by a value masked
		// below 2^43. With the 10 counter bits that stays within 2^53, the largest integer a
		// JavaScript number holds exactly.
		// The slot keeps the real time, so a third pass in the same millisecond is replaced too.
		if(table[counter] == ts){
			long unr = (long) (twoTo53 * (new Random().nextLong() / (double) Long.MAX_VALUE));
			ts = ts << 10;
			ts = ts * unr;
			ts = ts & (twoTo43 - 1);
		}else{
			table[counter] = ts;
		}
		// Example: ts 3 and counter 5 give 3 * 1024 + 5 = 3077.
		long toReturn = (ts << 10) + counter;
		counter ++;
		return toReturn;
	}

	public static String emptyForNull(String in) {
		return in == null ? "" : in;
	}
	
	/*
	* for testing things.
	*/
	public static void main(String[] args){
		System.out.println("{");
		StringBuilder tmp = new StringBuilder();
		for (int i = 0; i < 2000; i++){
			tmp.append(Utils.getUnique() + ": 0, \n");
		}
		System.out.println(tmp + "}");
	}

	
}
