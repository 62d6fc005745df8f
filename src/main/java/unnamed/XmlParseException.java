/*
 * Reports an XML parse error naming the element, or the whole definition if null, and line.
 */
package unnamed;

public final class XmlParseException extends RuntimeException
{
	public XmlParseException(String element, int line, String message)
	{
		super("XML Parse Exception during parsing of " + ((element == null) ? "the XML definition" : ("a " + element
				+ " element")) + " at line " + line + ": " + message);
	}
}
