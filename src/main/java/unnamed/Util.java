/*
 * Gathers static helpers: a debug log, string and date formatting, text wrapping, big-endian byte
 * decoding, file access and URL encoding. Log entries are kept in memory and trimmed when free
 * memory runs low, until dumpLog writes them to _log.txt and switches log to writing straight to
 * that file. The file helpers call createFolder first, which makes the "SERC IM/" folder under the
 * first media directory if needed and returns its path. readFileRange can return the tail of an
 * XML file of bubbles rewrapped as a complete document. Callers share one Timer through
 * getSharedTimer.
 */
package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;

/*
    Some static util methods
*/
public class Util
{
    /**
     * Stays false until dumpLog has opened the log file; after that, log writes each entry
     * straight to the file instead of caching it.
     */
    private static boolean fileLogging = false;
    /**
     * Pending entries, each a string that starts with the time in milliseconds and a comma, which
     * dumpLog turns back into a readable date.
     */
    private static Vector logEntries = new Vector();
    /**
     * Stream to _log.txt in the first media directory, opened by dumpLog or lazily by log once
     * file logging is on.
     */
    private static OutputStream logOutput;

    /**
     * When true, log only prints to the console and returns before any file or cache work.
     */
    private static final boolean sdkPlatform;
    /**
     * Created on first use by getSharedTimer and not replaced afterwards.
     */
    private static Timer sharedTimer;
    
    static
    {
        sdkPlatform = System.getProperty("microedition.platform").indexOf("JAVASDK") > 0;
    }    
    
    /*
        Util.log()
        - write some debug text to the log file
        or keep it in a queue until we dump it
    */
    public static void log(String text,Throwable t)
    {
        // Console output comes first, whichever of the file or cache paths is taken below.
        if(SERC_IM.isConsoleLog())
        {
            System.out.println((t != null ? "error: " : "debug: ")+text);
            if(t != null) t.printStackTrace();
        }
        if(sdkPlatform)
        {
            return;
        }
        if(fileLogging)
        {
	    try
	    {
		// The file is opened only while no stream exists; deleting and recreating it means an
		// earlier log is replaced, not extended.
		if(logOutput == null)
		{                
		    String root = MediaDirs.getMediaDir(0);
		    FileConnection fc = (FileConnection)Connector.open(root+"_log.txt");

		    if(fc.exists()) fc.delete();
		    fc.create();

		    logOutput = fc.openOutputStream();
		}
		String timestamp =  new java.util.Date().toString()+", ";

		String fulltext = timestamp + (t != null ? "error: " : "debug: ")+text+"\n";
		logOutput.write(fulltext.getBytes());
		if(t != null)
		{
		    fulltext = timestamp + "Exception: " + t.toString() + "\n";
		    logOutput.write(fulltext.getBytes());
		}
                logOutput.flush();
                return;
            }
	    catch (Throwable e)
	    {
                // A failure while writing to the file drops the entry without falling back to the
                // cache.
                return;
	    }
        }
        try
        {
            // The check is against 10000 bytes of free memory; with 10 cached entries, 10 >> 2
            // removes 2 per pass, leaving 8.
            while(Runtime.getRuntime().freeMemory() < 10000)
            {
                int removed;
                int remains;
                int gcbefore;
                synchronized(Util.class)
                {
		        gcbefore = logEntries.size();
		        // drop the oldest quarter of the cached entries
		        removed = gcbefore >> 2;
		        for(int i = 0; i < removed; i ++)
                    {
			    logEntries.removeElementAt(0);
                    }
		        remains = logEntries.size();
                }
                System.gc();
                // The memory note goes in front of the entry being logged, so several passes stack
                // several notes before it.
                text = "!!!!Running gc to free up memory, free mem = "+Runtime.getRuntime().freeMemory()+", logtext size = "+remains+",before="+gcbefore+"!!!\n"+text;
                // With fewer than four entries the quarter is 0, nothing more can be freed, and
                // the loop stops even if memory is still low.
                if(removed == 0)
                {
                    break;
                }
            }
            // The raw millisecond count contains no comma, so dumpLog can split the entry at its
            // first comma.
            String timestamp =  new java.util.Date().getTime()+", ";
            String fulltext = timestamp + (t != null ? "error: " : "debug: ")+text;
            logEntries.addElement(fulltext);
            if(t != null)
            {
                fulltext = timestamp + "Exception: " + t.toString();
                logEntries.addElement(fulltext);
            }
        }
        catch (Exception ex)
        {
            // A failure here only prints to the console, and the entry is not cached.
            System.out.println("Error in Util.log, freeMemory="+Runtime.getRuntime().freeMemory());
            ex.printStackTrace();
        }
    }
    /**
        Util.dumpLog()
        - dump the cached log entries to log file

    */  
    public static void dumpLog()
    {

        // The dump runs at most once, since the flag set below stays true.
        if(fileLogging)
        {
            return;
        }
        try
        {
            String root = MediaDirs.getMediaDir(0);
            FileConnection fc = (FileConnection)Connector.open(root+"_log.txt");
            System.out.println("debug: dumping logfile to"+fc.getURL());
            if(fc.exists()) fc.delete();
            fc.create();
     
            logOutput = fc.openOutputStream();
            // Set before the cached entries are written, so later log calls append to the same
            // stream after them.
            fileLogging = true;

            for(int i = 0; i < logEntries.size(); i ++)
            {
                String s = (String)logEntries.elementAt(i);
                int ix = s.indexOf(',');
                // The number before the first comma becomes a Date, so each line reads as
                // Date.toString() followed by ", debug: text".
                Date d = new Date(Long.parseLong(s.substring(0,ix)));
                s = d.toString()+s.substring(ix)+"\n";
                logOutput.write(s.getBytes());
            }
            logOutput.flush();
            // The cache is cleared only after every entry was written and flushed; an earlier
            // failure leaves it in place.
            logEntries.removeAllElements();
        }
        catch (Throwable e)
        {
            return;
        }

    }


    public static void log(String text)
    {
        log(text,null);
    }

    /**
     * Replaces every occurrence by recursing on the new text, each call searching again from the
     * start, so replaceWith must not contain match unless the two are equal.
     */
    public static String replace(String text, String match, String replaceWith)
    {
        // Equal strings would otherwise recurse without end.
        if(match.equals(replaceWith)) return text;
        int i = text.indexOf(match);
        if(i < 0) return text;
        text = text.substring(0,i)+replaceWith+text.substring(i+match.length());
        return replace(text,match,replaceWith);
    }
   
    /**
     * Like replace but stops after the first occurrence: "a" to "b" in "aXa" gives "bXa".
     */
    public static String replaceOnce(String text, String match, String replaceWith)
    {
        if(match.equals(replaceWith)) return text;
        int i = text.indexOf(match);
        if(i < 0) return text;
        text = text.substring(0,i)+replaceWith+text.substring(i+match.length());
        return text;
    }

    public static String escapeXml(String s)
    {
        // "&" goes to this control character first and only then to "&amp;", because "&amp;" still
        // contains the "&" that replace would find again.
        char amp ='\003';
        s = replace(s,"&",""+amp);
        s = replace(s,""+amp,"&amp;");
        // Done after the ampersands so that the "&" in "&lt;" and "&gt;" is not escaped again.
        s = replace(s,"<","&lt;");
        s = replace(s,">","&gt;");
        return s;
    }    

    /**
     * Empty pieces at the start or between two separators are kept, a trailing one is not: "a,,b,"
     * gives ["a", "", "b"], and "" gives an empty Vector.
     */
    public static Vector split(String src, char separator)
    {
        Vector v = new Vector();
        int pos = 0;
        int ix = src.indexOf(separator,pos);
        while(ix >=0)
        {
            v.addElement(src.substring(pos,ix));
            pos = ix+1;
            ix = src.indexOf(separator,pos);
        }
        if(src.substring(pos).length() > 0)
        {
            v.addElement(src.substring(pos));
        }
        return v;
    }
    
    public static String normalizePath(String s)
    {
	if(s.startsWith("file:///"))
	{
	    s = s.substring(8);
	}
        // replace keeps collapsing until no "//" is left, so "///" also ends as "/".
        return replace(s,"//","/");
    }
    
    public static boolean isNumeric(String txt)
    {
        // Anything shorter than four characters is rejected; from the second character on, each
        // must be a digit.
        if(txt.length() < 4) return false;
        if(txt.charAt(0) != '+' && txt.charAt(0) < '0' || txt.charAt(0) > '9') return false;
        for(int i = 1; i < txt.length(); i ++)
        {
            if(txt.charAt(i) < '0' || txt.charAt(i) > '9')
            {
                return false;
            }
        }
        return true;
    }

    public static String formatDate(long stamp,boolean full)
    {
        return formatDateFull(stamp,full,false);
    }
    
    /**
     * A token ends at "-", ".", " ", ":" or the last character; it is matched against YYYY, MM,
     * DD, hh, mm and ss, and its value is appended with the separator that ended it.
     */
    public static String formatDatePattern(long d,String frmt)
    {
        int last = 0;    
    
        StringBuffer sb = new StringBuffer(20);
        Calendar c = Calendar.getInstance();
        c.setTime(new java.util.Date(d));
        String str = "";
        int len = frmt.length();
        for(int i = 0; i < len; i ++)
        {
            char c1 = frmt.charAt(i);
            // At the last character the token runs to the end of frmt and no separator is
            // appended.
            if(c1 == '-' || c1 == '.' || c1 == ' ' || c1 == ':' || i == len - 1)
            {
                String substr = frmt.substring(last, i < len - 1 ? i : i + 1);
                // MONTH counts from zero, so 1 is added; month, day, minute and second are padded
                // to two digits (month 3 gives "03"), the hour is not.
                if(substr.compareTo("YYYY") == 0) str = ""+c.get(Calendar.YEAR);
                else if(substr.compareTo("MM") == 0) {int k = c.get(Calendar.MONTH)+1;str = (k < 10 ? "0" : "")+k;}else if(substr.compareTo("DD") == 0) {int l = c.get(Calendar.DAY_OF_MONTH);str = (l < 10 ? "0" : "")+l;}else if(substr.compareTo("hh") == 0) str = ""+c.get(Calendar.HOUR_OF_DAY);else if(substr.compareTo("mm") == 0) {int i1 = c.get(Calendar.MINUTE);str = (i1 < 10 ? "0" : "")+i1;}else if(substr.compareTo("ss") == 0) {int j1 = c.get(Calendar.SECOND);str = (j1 < 10 ? "0" : "")+j1;}
                sb.append(str);
                sb.append(i < len - 1 ? ""+c1 : "");
                // The next token starts right after this separator.
                last = i + 1;
            }
        }

        return sb.toString();
    }
    
    public static String formatDateFull(long stamp, boolean full, boolean withMs)
    {
        try
        {
            Calendar c = Calendar.getInstance();
            c.setTime(new java.util.Date(stamp));

            String yr = ""+c.get(Calendar.YEAR);
            String mo = ""+(c.get(Calendar.MONTH)+1);
            String dy = ""+c.get(Calendar.DAY_OF_MONTH);
            String hr = ""+c.get(Calendar.HOUR_OF_DAY);
            String mi = ""+c.get(Calendar.MINUTE);
            String sc = ""+c.get(Calendar.SECOND);
            String ms = ""+c.get(Calendar.MILLISECOND);
            while(mo.length() < 2) mo = '0' + mo;
            while(dy.length() < 2) dy = '0' + dy;
            while(hr.length() < 2) hr = '0' + hr;
            while(mi.length() < 2) mi = '0' + mi;
            while(sc.length() < 2) sc = '0' + sc;
            while(ms.length() < 3) ms = '0' + ms;
            // withMs adds the milliseconds even when full is false, then directly after the date.
            return yr+'-'+mo+'-'+dy+(full ? (' '+hr+'.'+mi+'.'+sc) : "")
                 +(withMs ? '.'+ms : "");
        }
        catch(Exception ex)
        {
            Util.log("Error in Util.formatDate",ex);
        }
        return null;
    }
    
    /**
     * Greedy word wrap: the width of prefix counts against every line, but prefix is not part of
     * the returned lines.
     */
    public static Vector wrapText(String text, String prefix, Font font, int width)
    {
        Vector result = new Vector();
        wrapLine(result, text, prefix, font, width);
        return result;
    }

    private static void wrapLine(Vector result, String text, String prefix, Font font, int width)
    {
        // A piece of one character or less is kept even when too wide, which ends the recursion.
        if(font.stringWidth(prefix + text) <= width || text.length() <= 1)
        {
            result.addElement(text);
            return;
        }

        int spacePosition = text.lastIndexOf(' ');

        // Walks back through the spaces until the text before one fits; a space at index 0 is
        // never used as a break.
        while(spacePosition > 0 && font.stringWidth(prefix + text.substring(0, spacePosition)) > width)
        {
            spacePosition = text.lastIndexOf(' ', spacePosition - 1);
        }

        if(spacePosition > 0)
        {
            // The space at the break is dropped from both lines.
            result.addElement(text.substring(0, spacePosition));
            wrapLine(result, text.substring(spacePosition + 1), prefix, font, width);
            return;
        }

        // With no usable space the text is cut at the longest start that fits, keeping at least
        // one character so each call shortens it.
        int pos = text.length();
        while(pos > 1 && font.stringWidth(prefix + text.substring(0, pos)) > width) pos --;

        result.addElement(text.substring(0, pos));
        wrapLine(result, text.substring(pos), prefix, font, width);
    }
    
    public static int readShort(byte[] ba)
    {
        // Big-endian: bytes 0x01 and 0x02 give 258; masking stops negative bytes from
        // sign-extending, so the result lies in 0 to 65535.
        return (ba[0] & 0xff) << 8 | (ba[1] & 0xff);
    }
    public static long readInt(byte[] ba)
    {
        // The top byte is shifted as a long so results of 2^31 and above stay positive, up to
        // 4294967295.
        return ((long)(ba[0] & 0xff)) << 24
            | (ba[1] & 0xff) << 16
            | (ba[2] & 0xff) << 8
            | (ba[3] & 0xff);
    }
    
    /*
        Util.skipFully
        - skip x bytes from an InputStream
    */
    public static long skipFully(InputStream in, long len) throws IOException
    {
        // Returns the count from the last skip call, not the total, or -1 when skip returns 0
        // before len bytes are gone; a len of 0 returns 0.
        long skipped = 0;
        for(int pos = 0; pos < len; pos += skipped)
        {
            // Asks only for the bytes still missing, since skip may skip fewer than requested.
            if((skipped = in.skip(len - pos)) == 0)
            {
                skipped = -1;
                break;
            }
        }
        return skipped;
    }
    /*
        Util.readFile()
        - read the contents of a file from disk

    */ 
    public static String readFile(String name)
    {
	String result = "";
	FileConnection f = null;
	InputStream in = null;
        log("BEGIN Util.readFile: "+name);
	try
	{
	    String folder = createFolder();

	    f = (FileConnection)Connector.open(folder+name, Connector.READ);
	    if( ! f.exists())
	    {
		// A missing file gives the empty string, the same as a read error.
		return result;
	    }
	    in = f.openInputStream();
	    byte[] b = new byte[1000];
	    // decoded once all is read, so that no character is split between two reads
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	    while(true)
	    {
		int bytecount = in.read(b,0,b.length);
		if(bytecount < 0) break;
		bytes.write(b,0,bytecount);
	    }
	    // Decoded with the platform default encoding.
	    result = new String(bytes.toByteArray());
	}
	catch (Exception e)
	{
            log("Util.readFile",e);
	}
	finally
	{
	    // in or f may still be null when opening failed; that exception is swallowed like a failed
	    // close.
	    try
	    {
		in.close();
	    }
	    catch (Exception ex) {}
	    try
	    {
		f.close();
	    }
	    catch (Exception ex) {}
	}
        log("END Util.readFile");
	return result;
    }
    /*
        Util.readFileRange
        - read up to position end (the file size when end < 0),
        skipping the first end - maxLength bytes
    */
    public static String readFileRange(String name, int maxLength, int end)
    {
	String result = "";
	FileConnection f = null;
	InputStream in = null;
        log("BEGIN Util.readFile");
        // Becomes the first buffer's text up to and including its first line feed, character 10.
        String header = null;
        log("BEGIN Util.readFile: "+name);
	try
	{
	    String folder = createFolder();

	    f = (FileConnection)Connector.open(folder+name, Connector.READ);
	    if( ! f.exists())
	    {
		return result;
	    }
            if(end < 0)
            {
                // A negative end means read up to the file's current size.
                end = (int)f.fileSize();
            }
            int n = 0;
            // Example: end 2500 and maxLength 1000 give skip 1500, so bytes 1500 to 2499 are kept.
            int skip = end - maxLength;
            if(skip < 0) skip = 0;
            in = f.openInputStream();
	    byte[] b = new byte[1000];
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	    while(true)
	    {
		int bytecount = in.read(b,0,b.length);
		if(bytecount < 0) break;
		
                if(header == null)
                {
                    int q = (header = new String(b)).indexOf((char)10);
                    if(q > 0) header = header.substring(0,q+1);
                }
                // n counts bytes read so far; a buffer ending at or before skip is dropped whole.
                n += bytecount;
                if(n <= skip) continue;
                // Start of the kept part of this buffer: with reads of 1000, the second read gives
                // n 2000 and off 1000 - 500 = 500.
                int off = bytecount - (n - skip);
                if(off < 0) off = 0;
                // A buffer ending before end is kept from off on; the one that reaches end is cut
                // there and reading stops.
                if(n < end)
                {
                    if(n > skip) bytes.write(b,off,bytecount-off);
                    continue;
                }
		// On a third read of 500 with end 2500, n equals end, off is clamped to 0, and all 500
		// bytes are written.
		bytes.write(b,off,bytecount-(n-end)-off);
                break;
	    }
            result = new String(bytes.toByteArray());
            if(header != null && header.startsWith("<?xml"))
            {
                // The window may start inside an element, so text before the first "<bubble>" is
                // dropped and the rest is wrapped with the file's first line and a bubblelist
                // element.
                int ix = result.indexOf("<bubble>");
                if(ix >= 0) result = result.substring(ix);
                else result = "";
                result = header + "<bubblelist>"+result +"</bubblelist>";
            } 
	}
	catch (Exception e)
	{
            log("Util.readFile",e);
	}
	finally
	{
	    try
	    {
		in.close();
	    }
	    catch (Exception ex) {}
	    try
	    {
		f.close();
	    }
	    catch (Exception ex) {}
	}
        log("END Util.readFile");
	return result;
    } 
    
    /**
     * Writes value at the end of the file; when append is false an existing file is deleted and
     * recreated first, so value replaces its contents.
     */
    public static void writeFile(String name, String value, /* written only to a newly created file: */ String startTagForEmptyFile, boolean append)
    {
	FileConnection f = null;
	OutputStream out = null;
        log("BEGIN ContactList.writeFile");
        try
	{
	    String folder = createFolder();
	    f = (FileConnection)Connector.open(folder+name);
	    boolean added = false;
	    if( ! f.exists())
            {
		    f.create();
                    added = true;
            }
            else
            { 
                if(!append)
                {
                    f.delete();
                    f.create();
                    added = true;
                }
            }
            // Opening at fileSize puts the writes after any existing content; a new or recreated
            // file starts at 0.
            out = f.openOutputStream(f.fileSize());
            // The start tag goes only into a file created by this call, never on a plain append.
            if(added && startTagForEmptyFile != null)
            {
                out.write(startTagForEmptyFile.getBytes());
            }
            out.write(value.getBytes());
        }
	catch (Exception e)
	{
            log("ContactList.writeFile",e);
	}
	finally
	{
	    try
	    {
		out.close();
	    }
	    catch (Exception ex) {}
	    try
	    {
		f.close();
	    }
	    catch (Exception ex) {}
	}
        log("END ContactList.writeFile");
        
    }
    
    /*
        Util.backupFolder()
        - rename the SERC IM folder to a dated backup name
    */     
    public static void backupFolder()
    {
	FileConnection f = null;
	try
	{
            String root = MediaDirs.getMediaDir(0);
            if(root != null)
            {
                root += "SERC IM/";
            }
	    f = (FileConnection)Connector.open(root);
	    if(f.exists())
	    {
                // Renamed in place to "SERC IM Backup " plus the date and dotted time from
                // formatDateFull.
                f.rename("SERC IM Backup "+Util.formatDateFull(System.currentTimeMillis(),true, false));
            }
	}
	catch (Exception ex)
	{
            Util.log("Error when renaming folder",ex);
	}
	finally
	{
	    try
	    {
		f.close();
	    }
	    catch (Exception ex) {}
	}
    }
    
    /*
        Util.fileExists()
        - check if a file exists on disk
    */     
    public static boolean fileExists(String filename)
    {
        // Stays false when opening the file fails.
        boolean ok = false;
	FileConnection f = null;
	try
	{
            String root = MediaDirs.getMediaDir(0);
            if(root != null)
            {
                root += "SERC IM/";
            }
	    // Looks in the same folder as createFolder but does not create it.
	    f = (FileConnection)Connector.open(root + filename, Connector.READ);
            ok = f.exists();
	}
	catch (Exception ex)
	{
            Util.log("Error checking"+filename,ex);
	}
	finally
	{
	    try
	    {
		f.close();
	    }
	    catch (Exception ex) {}
	}
        return ok;
    }  

    /*
        Util.createFolder()
        - create the main folder for the IM store
    */        
    private static String createFolder()
    {
	FileConnection f = null;
        String result = null;
	try
	{
            String root = MediaDirs.getMediaDir(0);
            if(root != null)
            {
                // The trailing slash lets callers append a file name directly.
                root += "SERC IM/";
            }
	    f = (FileConnection)Connector.open(root);
	    if(! f.exists())
	    {
		f.mkdir();
	    }
            result = root;
	}
	catch (Exception e)
	{
            Util.log("ContactList.createFolder",e);
	    // On failure callers get "", so their file names are opened without the folder prefix.
	    result = "";
	}
	finally
	{
	    try
	    {
		f.close();
	    }
	    catch (Exception ex) {}
	}
        return result;
    }
    /**
     * Synchronized so concurrent first calls create just one Timer.
     */
    public static final synchronized Timer getSharedTimer()
    {
        if(sharedTimer == null)
        {
            sharedTimer = new Timer()
            {
                // Throws so that no caller can stop the tasks others have scheduled on this Timer.
                public final void cancel()
                {
                    throw new RuntimeException("This shared Timer cannot be cancelled");
                }
            };
        }
        return sharedTimer;
    }
    public static String urlEncode(String s)
    {
        // A null argument returns null.
        if(s != null)
        {
            StringBuffer b = new StringBuffer();
            int ix = 0;
            byte[] bytes;
            try
            {
                // each byte of the text in UTF-8, as urlDecode reads it
                bytes = s.getBytes("UTF-8");
            }
            catch (IOException ex)
            {
                // Returned if UTF-8 is not supported.
                return "";
            }
            while(true)
            {
                try
                {
                    char c = (char)(bytes[ix ++] & 0xff);
                    // Letters, digits and ". - * _" pass through unchanged; each other byte
                    // becomes "%" and two lowercase hex digits, so a space gives "%20".
                    if((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c == '.') || (c == '-') || (c == '*') || (c == '_') )
                    {
                        b.append(c);
                    }
                    else
                    {
                        b.append("%");
                        // Values up to 15 get a leading zero because toHexString gives one digit,
                        // so a line feed gives "%0a".
                        if(c <= 15)
                        {
                            b.append("0");
                        }
                        b.append(Integer.toHexString(c));
                    }
                }
                catch (Exception ex)
                {
                    // end of string reached
                    break;
                }
            }
	    return b.toString();
        }
        return null;
    }
    /** Undoes urlEncode: each %XX back to its byte, the bytes read as UTF-8. */
    public static String urlDecode(String s) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A "%" with fewer than two characters after it is kept as is; otherwise its two hex
            // digits become one byte, and a non-hex pair throws NumberFormatException.
            if (c == '%' && i + 2 < s.length())
            {
                c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            }
            b.write(c);
        }
        // Multi-byte characters are rebuilt only here, so "%C3%A9" gives the single character é.
        return new String(b.toByteArray(), "UTF-8");
    }
    public static boolean isSdkPlatform()
    {
        return sdkPlatform;
    }
}
