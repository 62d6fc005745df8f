/*
 * Loads a tab-separated key and value table from a classpath resource chosen by language and
 * serves lookups with placeholder replacement. loadTexts must run first; until a table is loaded,
 * every lookup returns its key unchanged. getText and getTextWith pass nulls for the unused
 * arguments to getTextWithAll.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public final class UiTexts {
	private static Hashtable texts;
	private static String language = "";
	
	public static void loadTexts(Object lookup, String language) {
		InputStream inputStream = null;
		try {
			UiTexts.language = language;
			// Looks up /texts_<language>.txt through the lookup object's class and falls back to
			// /texts_en.txt; if neither exists, the table from any earlier load stays in place.
			inputStream = lookup.getClass().getResourceAsStream("/texts_" + language + ".txt");
			if(inputStream == null) {
				language = "en";
				inputStream = lookup.getClass().getResourceAsStream("/texts_en.txt");
				UiTexts.language = language;
			}
			if(inputStream == null) {
				return;
			}
			int ch;
			int context = 0;
			String key = "";
			String value = "";
			texts = new Hashtable();
			// Each byte becomes one character, so the file is read as single-byte text; the first
			// tab switches to the value and later tabs are dropped, carriage returns are ignored,
			// and a line with no tab maps its key to an empty string.
			while ((ch = inputStream.read()) >= 0) {
				switch (ch) {
				case '\t':
					context = 1;
					break;
				case '\n':
					texts.put(key, value);
					key = "";
					value = "";
					context = 0;
					break;
				case '\r':
					break;
				default:
					if (context == 0)
						key += (char) ch;
					else if (context == 1)
						value += (char) ch;
					break;
				}
			}
			// the last line may end without a newline
			if (key.length() > 0)
				texts.put(key, value);

		} catch (Exception e) {
			Util.log("Error reading UI texts", e);
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static String getLanguage() {
		return language;
	}
	
	public static String getText(String key) {
		return getTextWithAll(key, null, null, null, null);
	}
	
	public static String getTextWith(String key, String search, String replace) {
		return getTextWithAll(key, search, replace, null, null);
	}
	
	/**
	 * Literal backslash-n pairs in the stored text become newlines before the two optional
	 * replacements, and a null replacement is passed as an empty string.
	 */
	public static String getTextWithAll(String key, String search1, String replace1, String search2, String replace2) {
		if(texts == null)
			return key;
		String text = (String) texts.get(key);
		if(text == null)
			return key;
		text = Util.replace(text, "\\n", "\n");
		if(search1 != null) {
			text = Util.replace(text, search1, replace1 != null ? replace1 : "");
		}
		if(search2 != null) {
			text = Util.replace(text, search2, replace2 != null ? replace2 : "");
		}
		return text;
	}
}
