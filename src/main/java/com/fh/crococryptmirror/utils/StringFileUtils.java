/*
 * Static helpers that move bytes and text between streams, files and memory, build path strings
 * from parts, and write objects or strings to files. Most readers loop over a fixed-size buffer
 * until read returns -1, gather the bytes in memory, then close the stream themselves, so a caller
 * hands over any stream it passes in. createPlatformFile and createWebFile both go through
 * createFile, which uses normalizeFile to trim separators off each part. copy can be halted from
 * another thread through a ThreadRunner shared with the caller. Failures mostly show up as a null
 * result or a printed stack trace rather than as a thrown exception.
 */
package com.fh.crococryptmirror.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class StringFileUtils
{
    /**
     * Flag object shared between copy and another thread; calling stop() ends the copy loop before
     * its next read.
     */
    public static class ThreadRunner
    {
        /**
         * Starts true, so a fresh runner lets copy run to the end of the stream.
         */
        boolean run=true;
        public void stop(){run=false;}
    }

    /**
     * Copies in to the file dest in 16 KB chunks until end of stream or until tr.stop() is called.
     * Both streams are closed in finally, even on error, so in cannot be used afterwards. After a
     * stop, dest holds only the chunks written so far.
     */
    public static void copy(InputStream in,String dest,ThreadRunner tr)
    {
        FileOutputStream out=null;
        try
        {
            out=new FileOutputStream(dest);
            byte[] buffer=new byte[16384];
            int n_bytes;
            try
            {
                while(tr.run)
                {
                    n_bytes=in.read(buffer);
                    // read returns -1 at end of stream; a read of 0 bytes writes an empty chunk
                    // and the loop goes on.
                    if(n_bytes<=-1)
                    {
                        break;
                    }
                    out.write(buffer, 0, n_bytes);
                }
            }
            catch(Exception e)
            {
                // A read or write failure ends the loop but still reaches flush, so the bytes
                // written before the failure stay in dest.
                e.printStackTrace();
            }

            out.flush();
        }
        catch(Exception e)
        {
            System.out.println("error reading or writing");
            e.printStackTrace();
        }
        finally
        {
            if(in!=null)
            {
                try
                {
                    in.close();
                }
                catch(IOException ioe)
                {
                    System.out.println("close1 failed!");
                }
            }
            if(out!=null)
            {
                try
                {
                    out.close();
                }
                catch(IOException ioe)
                {
                    System.out.println("close2 failed!");
                }
            }

        }
    }

    /**
     * strips one leading and one trailing separator; returns "" for null, empty or a lone separator
     */
    public static String normalizeFile(String file)
    {
        // The lone-separator case returns early because stripping its trailing separator would
        // leave "" and charAt(0) would then throw. Only one separator comes off each end: with '/'
        // as separator, "/a/b/" becomes "a/b" and "//a//" becomes "/a/".
        if(file==null || file.length()==0 || file.equals(File.separator))
        {
            return "";
        }
        if(file.charAt(file.length()-1)==File.separatorChar)
        {
            file = file.substring(0, file.length()-1);
        }
        if(file.charAt(0)==File.separatorChar)
        {
            file = file.substring(1, file.length());
        }
        return file;
    }

    /**
     * Reads is to its end in 8 KB chunks and closes it. A read error is caught by the inner catch,
     * so the bytes gathered before it are returned.
     */
    public static byte[] readBytes(InputStream is)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            byte[] thearray=new byte[8192];
            int b=0;
            try
            {
                while((b=is.read(thearray))>=0)
                {
                    baos.write(thearray, 0, b);
                }
                is.close();
            }catch(Exception e1){;}
        }
        catch(Exception e)
        {
            try
            {
                is.close();
            }catch(Exception e1){;}
            return null;
        }
        finally
        {
            try
            {
                is.close();
            }catch(Exception e){;}
        }
        return baos.toByteArray();
    }

    public static byte[] readBytes(String file)
    {
        FileInputStream fis=null;
        File f = new File(file);
        // The result array is sized from File.length() before the file is opened. For a missing
        // file, FileInputStream throws, the outer catch runs and null is returned.
        byte[] ret = new byte[(int)f.length()];
        try
        {
            fis=new FileInputStream(f);
            byte[] thearray=new byte[16384];
            int b=0;
            int len = 0;
            try
            {
                while((b=fis.read(thearray))>=0)
                {
                    // Each chunk is copied at offset len. For example, a 20000-byte file may
                    // arrive as 16384 bytes at offset 0, then 3616 bytes at offset 16384.
                    System.arraycopy(thearray, 0, ret, len, b);
                    len += b;
                }
                fis.close();
            }catch(Exception e1){;}
        }
        catch(Exception e)
        {
            try
            {
                fis.close();
            }catch(Exception e1){;}
            return null;
        }
        finally
        {
            try
            {
                fis.close();
            }catch(Exception e){;}
        }
        return ret;
    }

    /**
     * Same result as readBytes(String), but it grows a ByteArrayOutputStream instead of presizing,
     * so it does not rely on File.length(). Returns null if the file cannot be opened.
     */
    public static byte[] readBytesOLD(String file)
    {
        FileInputStream fis=null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            fis=new FileInputStream(new File(file));
            byte[] thearray=new byte[16384];
            int b=0;
            try
            {
                while((b=fis.read(thearray))>=0)
                {
                    baos.write(thearray, 0, b);
                }
                fis.close();
            }catch(Exception e1){;}
        }
        catch(Exception e)
        {
            try
            {
                fis.close();
            }catch(Exception e1){;}
            return null;
        }
        finally
        {
            try
            {
                fis.close();
            }catch(Exception e){;}
        }

        return baos.toByteArray();
    }


	/**
	 * Joins the parts with the platform separator; where that is '/', {"a/", "/b"} gives "a/b".
	 */
	public static String createPlatformFile(String[] pathNfile)
	{
		return createFile(pathNfile,File.separator);
	}

	/**
	 * Joins with '/' on every platform, but each part is still trimmed of File.separatorChar, not
	 * of '/'.
	 */
	public static String createWebFile(String[] pathNfile)
	{
		return createFile(pathNfile,"/");
	}

	private static String createFile(String[] pathNfile, String sepChar)
	{
		// A null or empty array is rejected, but null elements are accepted because normalizeFile
		// maps them to "".
		if(pathNfile==null || pathNfile.length==0)
		{
			throw new NullPointerException("no path given");
		}
		String retVal = "";
		for(int i=0; i<pathNfile.length; i++)
		{
			// Empty parts are skipped. For {"a", "", "b"} with '/', retVal grows to "a/b/", and
			// the cut at the end leaves "a/b" rather than "a//b".
			String tmp = normalizeFile(pathNfile[i]);
			if(tmp.length()==0)
			{
				continue;
			}
			retVal += tmp + sepChar;
		}

		// If every part normalizes to empty, retVal is "" and is returned as it is.
		if(retVal.length()==0)
		{
			return retVal;
		}
		return retVal.substring(0, retVal.length()-1); //cut off last separator
	}


    /**
     * read a list file
     * skip lines which are empty or start with #
     * return null on error
     */
    public static String[] readLinesFromFile(String file)
    {
        // Lines are collected in a raw Vector. An IOException, including a missing file, gives
        // null instead of a partial list.
        Vector v = new Vector();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try
        {
            fis = new FileInputStream(new File(file));
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);

            // Reads until readLine() returns null at the end of the stream. Lines are decoded with
            // the platform default charset.
            String line;
            while((line=br.readLine())!=null)
            {
                // Trimming comes before the checks, so "   # note" is skipped and kept lines lose
                // their surrounding whitespace.
                String tmp = line.trim();
                if(tmp==null || tmp.length()==0)
                {
                    continue;
                }
                if(tmp.startsWith("#"))
                {
                    continue;
                }
                v.add(tmp);
            }
        }
        catch(IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                if(br!=null) br.close();
                if(isr!=null) isr.close();
                if(fis!=null) fis.close();
            }catch(IOException e){e.printStackTrace();}
        }
        return (String[])v.toArray(new String[v.size()]);
    }


    public static String readFile(String file)
    {
        return readFile(new File(file));
    }

    /**
     * Gathers all bytes first and decodes them as UTF-8 only at the end, so a multi-byte character
     * split across two 16 KB chunks still decodes whole. A missing file gives null, since
     * FileNotFoundException is an IOException.
     */
    public static String readFile(File file)
    {
        FileInputStream fis=null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            fis=new FileInputStream(file);
            byte[] thearray=new byte[16384];
            int b=0;
            try
            {
                while((b=fis.read(thearray))>=0)
                {
                    // A read error here is swallowed by the inner catch, so the text read before
                    // it is decoded and returned.
                    baos.write(thearray, 0, b);
                }
                fis.close();
            }catch(Exception e1){;}
        }
        catch(IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                if(fis!=null)
                {
                    fis.close();
                }
            }catch(Exception e){e.printStackTrace();}
        }
        try
        {
            // toString with a charset name declares UnsupportedEncodingException, hence the catch.
            return baos.toString("UTF-8");
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Works like readFile(File) but decodes with the caller's charset name; a name the JVM does
     * not support makes toString throw, and null is returned.
     */
    public static String readFile(File file,String encoding)
    {
        FileInputStream fis=null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            fis=new FileInputStream(file);
            byte[] thearray=new byte[16384];
            int b=0;
            try
            {
                while((b=fis.read(thearray))>=0)
                {
                    baos.write(thearray, 0, b);
                }
                fis.close();
            }catch(Exception e1){;}
        }
        catch(IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                if(fis!=null)
                {
                    fis.close();
                }
            }catch(Exception e){e.printStackTrace();}
        }
        try
        {
            return baos.toString(encoding);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Applies the same blank-line and '#' filtering as readLinesFromFile to a stream the caller
     * supplies, and closes that stream at the end. Lines are decoded with the platform default
     * charset.
     */
    public static String[] readLinesFromIs(InputStream file)
    {
        Vector v = new Vector();
        InputStream fis = file;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try
        {
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);

            String line;
            while((line=br.readLine())!=null)
            {
                String tmp = line.trim();
                if(tmp==null || tmp.length()==0)
                {
                    continue;
                }
                if(tmp.startsWith("#"))
                {
                    continue;
                }
                v.add(tmp);
            }
        }
        catch(IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                br.close();
                isr.close();
                fis.close();
            }catch(IOException e){e.printStackTrace();}
        }
        return (String[])v.toArray(new String[v.size()]);
    }


    /**
     * The stream is closed also when writeObject fails; only IOException is caught.
     */
    public static boolean serializeObject(String file,Object obj)
    {
        // An object that cannot be serialized throws NotSerializableException, an IOException, so
        // the result is false.
        try (FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos))
        {
            oos.writeObject(obj);
            return true;
        }
        catch (IOException e){return false;}
    }

    /**
     * Returns null on any failure, such as a missing file, a corrupt stream or an unknown class. A
     * file that holds a serialized null also returns null, so the two cases look the same.
     */
    public static Object deserializeObject(String file)
    {
        try (FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis))
        {
            return ois.readObject();
        }
        catch (Exception e){return null;}
    }

    /**
     * Decodes with the platform charset through one reader, so a multi-byte character that spans
     * a 1024-byte boundary stays whole.
     */
    public static String readSB(InputStream is)
    {
	    // The stream is closed when done; errors are swallowed, so partial text may be returned,
	    // and the result is never null.
	    char[] thearray=new char[1024];
	    StringBuffer s=new StringBuffer();
	    int b=0;
	    try
	    {
		    InputStreamReader isr = new InputStreamReader(is);
		    while((b=isr.read(thearray))>=0)
		    {
			    s.append(thearray, 0, b);
		    }
		    is.close();
	    }catch(Exception e){;}
	    s.trimToSize();
	    return s.toString();
    }

	/**
	 * Unlike readSB, this gathers all bytes first and then decodes them as UTF-8. It returns null
	 * for a null stream.
	 */
	public static  String read(InputStream is)
	{
		if(is==null)
		{
			return null;
		}
		byte[] thearray=new byte[16384];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b=0;
		try
		{
			while((b=is.read(thearray))>=0)
			{
				baos.write(thearray, 0, b);
			}
			is.close();
		}catch(Exception e){;}
        try
        {
            return baos.toString("UTF-8");
        }
        catch(Exception e)
        {
            return null;
        }
	}

    /**
     * Makes a single read call into a 1024-byte buffer, so the result holds at most 1024 bytes and
     * may hold fewer even if the stream has more. The rest of is is dropped when it is closed.
     * Returns null if the stream is already at its end or the read fails.
     */
    public static InputStream readFirstK(InputStream is)
    {
        byte[] thearray=new byte[1024];

        int b=0;
        ByteArrayInputStream bais = null;
        try
        {
            if((b=is.read(thearray))>=0)
            {
                bais = new ByteArrayInputStream(thearray,0,b);
            }
            is.close();
        }catch(Exception e){e.printStackTrace();}
        return bais;
    }

    /**
     * Buffers the whole stream in memory, closes is, and returns a new in-memory stream, which
     * supports mark and reset.
     */
    public static InputStream getByteStream(InputStream is)
    {
        byte[] thearray=new byte[1024];
        int b=0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            while((b=is.read(thearray))>=0)
            {
                baos.write(thearray, 0, b);
            }
            is.close();
        }catch(Exception e){;}
        return new ByteArrayInputStream(baos.toByteArray());
    }
    /**
     * FileWriter encodes with the platform default charset. writeFileUTF8 always writes UTF-8.
     */
    public static void writeFile(String string,String file)
    {
        // Replaces any existing file; errors are printed, not thrown.
        File outFile = new File(file);
        try (FileWriter out = new FileWriter(outFile))
        {
            out.write(string);
        }
        catch(Exception e){e.printStackTrace();}
    }
    public static void writeFileUTF8(String string,String file)
    {
        // Replaces any existing file with the UTF-8 bytes of string, written without a byte order
        // mark.
        try (FileOutputStream fos = new FileOutputStream(file))
        {
            fos.write(string.getBytes("UTF-8"));
        }
        catch(Exception e){e.printStackTrace();}
    }
}
