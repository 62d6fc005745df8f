/*
 * Converts bytes to and from Base64 text over the alphabet A–Z, a–z, 0–9, '+' and '/', with '='
 * padding. Encoding packs each group of three bytes into four 6-bit alphabet indexes. Decoding
 * strips trailing '=' and maps each character back through a 128-entry table built in the static
 * block, then reassembles the bytes. Malformed input to decode raises IllegalArgumentException.
 */
package unnamed;

public final class Base64 {
	
	//_____________ Static methods

	public static char[] encode(byte[] source) {
		return encode(source, source.length);
	}

	public static char[] encode(byte[] source, int length) {
		// This counts the output characters that carry data. For length 4 it is (16+2)/3 = 6, so
		// the last 2 of the 8 allocated slots become '='.
		int finalLength = (length * 4 + 2) / 3;
		final char[] coded = new char[((length + 2) / 3) * 4];
		
		for (int u = 0, r = 0; u < length;) {
			int p1 = source[u++] & 0xFF;
			int p2 = u < length? source[u++] & 0xFF : 0;
			int p3 = u < length? source[u++] & 0xFF : 0;
			
			int o1 = p1 >>> 2;
			int o2 = ((p1 & 3) << 4) | (p2 >>> 4);
			int o3 = ((p2 & 15) << 2) | (p3 >>> 6);
			int o4 = p3 & 63;
			
			coded[r++] = alphabet[o1];
			coded[r++] = alphabet[o2];
			coded[r] = r < finalLength? alphabet[o3] : '=';
			r++;
			coded[r] = r < finalLength? alphabet[o4] : '=';
			r++;
		}
		
		return coded;
	}

	public static byte[] decode(String source) {
		return decode(source.toCharArray());
	}
	
	public static byte[] decode(char[] coded) {
		int endIndex = coded.length, max = endIndex;
		
		if (max % 4 != 0)
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		while (max > 0 && coded[max-1] == '=')
			max--;
		
		// The output size is taken after the padding is stripped: "QUI=" gives max 3, so 9/4 = 2
		// bytes.
		byte[] result = new byte[(max * 3) / 4];
		
		for (int u = 0, r = 0; u < max;) {
			char c1 = coded[u++];
			char c2 = coded[u++];
			// A missing third or fourth character is treated as 'A', which decodes to 0 and adds
			// no bits.
			char c3 = u < max? coded[u++] : 'A';
			char c4 = u < max? coded[u++] : 'A';
			byte o1, o2, o3, o4;
			
			if (c1 > 127 || c2 > 127 || c3 > 127 || c4 > 127)
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			
			o1 = decodeTable[c1];
			o2 = decodeTable[c2];
			o3 = decodeTable[c3];
			o4 = decodeTable[c4];
			
			if (o1 < 0 || o2 < 0 || o3 < 0 || o4 < 0)
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			
			int bit1 = (o1 << 2) | (o2 >>> 4);
			int bit2 = ((o2 & 15) << 4) | (o3 >>> 2);
			int bit3 = ((o3 & 3) << 6) | o4;
			
			result[r++] = (byte)bit1; 
			// These length checks drop the trailing zero bits that would otherwise turn into extra
			// bytes after a padded group.
			if (r < result.length) result[r++] = (byte)bit2; 
			if (r < result.length) result[r++] = (byte)bit3;
		}
		
		return result;
	}
	
	private static char[] alphabet = new char[64];
	private static byte[] decodeTable;
	
	static {
		int pos = 0;
		for (char c = 'A'; c <= 'Z'; c++) alphabet[pos++] = c;
		for (char c = 'a'; c <= 'z'; c++) alphabet[pos++] = c;
		for (char c = '0'; c <= '9'; c++) alphabet[pos++] = c;
		alphabet[pos++] = '+';
		alphabet[pos] = '/';

		decodeTable = new byte[128];
		
		// Every character outside the alphabet maps to -1, which decode rejects.
		for (int u = 0; u < decodeTable.length; u++) decodeTable[u] = -1;
		for (int u = 0; u < 64; u++) decodeTable[alphabet[u]] = (byte)u;
	}
	
	// Prevent instanciation
	private Base64() {
	}
}
