/*
 * Collects static helpers used around the cryptography code: stream copying, directory deletion
 * and counting, big-endian char, int and long byte conversion, boxed-primitive serialization, and
 * byte-array concatenation. copy and copyNclose share one instance buffer, so one Utils instance
 * should serve one copy at a time. objToBytes relies on sizeObject to reject unknown types before
 * typeFromObj picks the switch case. copyTogetherNwipeO turns each value into bytes and then
 * delegates to copyTogetherNwipeB.
 */
package com.fh.crococryptmirror.utils;

import com.fh.crococryptmirror.crypto.Crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Utils{

  /**
   * Constant names match the boxed classes' simple names, because typeFromObj maps a value with
   * JTYPE.valueOf(getSimpleName()).
   */
  public static enum JTYPE {
    Long,
    Integer,
    Byte,
    Short,
    Double,
    Float,
    Character
  }

  public static final String UTF8="UTF-8";
  public static final int ZIPBUFFERSIZE= 4096 << 10;// 0x400000=4 MB
  /**
   * ZIPBUFFERSIZE >> 2 is 1,048,576 bytes, a quarter of the 4 MB constant.
   */
  public final byte[] DUMMYBUFFER= new byte[ZIPBUFFERSIZE >> 2];

  private final byte[] buffer = new byte[ZIPBUFFERSIZE >> 2];

  /**
   * Writes exactly the count each read returns until read gives -1. Neither stream is closed. On
   * any exception it prints and returns false, and output may already be partly written.
   */
  public boolean copy(final InputStream in, final OutputStream out){
    try {
      int bytes;
      while((bytes=in.read(buffer))>-1)
        out.write(buffer, 0, bytes);
      return true;
    } catch (Exception e) {
      System.err.println("error reading or writing: "+e.getMessage());  
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Same loop as copy, but both streams are closed in every case, and a failure to close out
   * returns false. If in.close() throws in the finally block, out is not closed there.
   */
  public boolean copyNclose(final InputStream in, final OutputStream out){
    try {
      int bytes;
      while((bytes=in.read(buffer))>-1)
        out.write(buffer, 0, bytes);
      out.close();
      return true;
    } catch (Exception e) {
      System.err.println("error reading or writing: "+e.getMessage());  
      e.printStackTrace();
    }finally {
      try {
        in.close();
        out.close();
      }catch(Exception e) {
      }
    }
    return false;
  }

  private static final Class[] classes={Long.class, Integer.class, Byte.class,
      Short.class, Double.class, Float.class, Character.class};

  /**
   * Subdirectories are tested with NOFOLLOW_LINKS, so a link to a directory is deleted as an entry
   * rather than descended into. A nested failure is caught inside that nested call, so the parent
   * goes on with its other entries.
   */
  public static final void deltree(final java.nio.file.Path thedir) {
    try {
      try(DirectoryStream<Path> ds=Files.newDirectoryStream(thedir)){
        for(final Path p:ds) {
          if(Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
            deltree(p);
          else
            Files.delete(p);
        }
        // Runs only after the loop, when the directory should be empty; otherwise the IOException
        // is printed and the directory stays.
        Files.delete(thedir);
      }
    }catch(final IOException x) {
      x.printStackTrace();
    }
  }

  /**
   * Counts direct entries of any kind, without recursion. If the directory can't be opened it
   * returns 0.
   */
  public static final int noOfFiles(final java.nio.file.Path thedir) {
    int ret=0;
    try {
      try(DirectoryStream<Path> ds=Files.newDirectoryStream(thedir)){
        for(final Path p:ds) {
          ret++;
        }
      }
    }catch(final IOException x) {
      x.printStackTrace();
    }
    return ret;
  }

  /**
   * Writes two bytes per UTF-16 char, high byte first: "A" (0x0041) becomes {0x00, 0x41}. A
   * surrogate pair gives four bytes.
   */
  public static final byte[] stringToBytes(final String str){
    final byte[] b = new byte[str.length()<<1];
    int bpos; 
    for(int i=0;i<str.length();i++){
      final char strChar = str.charAt(i);
      bpos=i<<1;
      b[bpos] = (byte) ((strChar&0xFF00)>>8);
      b[bpos + 1] = (byte) (strChar & 0xFF);
    }
    return b;
  }

  public static final byte[] charsToBytes(final char[] chars){
    final byte[] b=new byte[chars.length<<1];
    for(int i=0;i < chars.length;i++){
      final char strChar = chars[i];
      final int bpos = i << 1;
      b[bpos] = (byte) ((strChar&0xFF00)>>8);
      b[bpos + 1] = (byte) (strChar&0xFF);
    }
    return b;
  }

  public static final char[] bytesToChars(final byte[] bytes){
    // Odd-length input drops its last byte: 5 bytes give 2 chars.
    final char[] buffer = new char[bytes.length >> 1];
    for(int i = 0;i < buffer.length;i++){
      final int bpos = i << 1;
      // Masking with 0x00FF undoes sign extension: byte 0xC3 reads as -61 and becomes 195 after
      // the mask.
      final char c = (char) (((bytes[bpos]&0x00FF)<<8)+(bytes[bpos+1]&0x00FF));
      buffer[i] = c;
    }
    return buffer;
  }

  public static final String bytesToString(final byte[] bytes){
    return new String(bytesToChars(bytes));
  }

  /**
   * Unknown types yield the single byte {1}, the same marker copyTogetherNwipeO uses for null.
   * Integer 5 becomes {0,0,0,5} in ByteBuffer's default big-endian order.
   */
  public static final byte[] objToBytes(final Object o){
    final int size = sizeObject(o);
    if(size<=0){
      System.err.println("OBJ unknown");
      return new byte[] {1};
    }
    final ByteBuffer buffer = ByteBuffer.allocate(size);

    // Execution reaches this only for one of the seven classes with a positive size, so
    // typeFromObj returns a non-null constant here.
    switch (typeFromObj(o)) {
    case Long:
      buffer.putLong(((Long) o).longValue());
      break;
    case Integer:
      buffer.putInt(((Integer) o).intValue());
      break;
    case Byte:
      buffer.put(((Byte) o).byteValue());
      break;
    case Short:
      buffer.putShort(((Short) o).shortValue());
      break;
    case Double:
      buffer.putDouble(((Double) o).doubleValue());
      break;
    case Float:
      buffer.putFloat(((Float) o).floatValue());
      break;
    case Character:
      buffer.putChar(((Character) o).charValue());
      break;
    default:
      System.err.println("OBJ unknown");
    }
    return buffer.array();
  }

  /**
   * Matches either the boxed class or its primitive class through the TYPE field. SIZE is in bits:
   * Long.SIZE 64 gives 8 and Character.SIZE 16 gives 2. Any other class gives -1.
   */
  public static final int sizeObject(final Class type){
    try{
      for(final Class c:classes){
        Field size = null;
        Field ptype = null;
        try{
          size = c.getField("SIZE");
          ptype = c.getField("TYPE");
        } catch (final Exception e){
        }
        if(size==null||ptype==null)continue;
        if(c==type||ptype.get(null)==type){
          return (size.getInt(null))/8;
        }
      }
    }catch(final Exception e){
      e.printStackTrace();
    }

    return -1;
  }

  public static final int sizeObject(final Object obj){
    return sizeObject(obj.getClass());
  }

  /**
   * Returns null when the class has no canonical name or lies outside java.lang. For another
   * java.lang class, such as String, valueOf throws IllegalArgumentException.
   */
  public static final JTYPE typeFromObj(final Object obj){
    final Class c = obj.getClass();
    if(c.getCanonicalName()==null||!c.getName().startsWith("java.lang"))return null;
    return JTYPE.valueOf(obj.getClass().getSimpleName());
  }


  /**
   * Each null argument becomes {1}. A call like (5, null) gives {0,0,0,5,1}.
   */
  public static final byte[] copyTogetherNwipeO(final Object... arr){
    final byte[][] b = new byte[arr.length][];
    for(int i = 0;i < arr.length;i++){
      if(arr[i]!=null)
        b[i] = objToBytes(arr[i]);
      else
        b[i] = new byte[] {1};
    }
    return copyTogetherNwipeB(b);
  }

  /**
   * Null entries are skipped in both the length and the copy. Each non-null input is passed to
   * Crypto.kill right after copying, so callers must not reuse those arrays: {1,2} and {3} give
   * {1,2,3}.
   */
  public static final byte[] copyTogetherNwipeB(final byte[]... arr){
    int len = 0;
    for(final byte[] b:arr){
      if(b!=null)
        len+=b.length;
    }

    final byte[] ret = new byte[len];

    int start = 0;
    for(final byte[] b:arr){
      if(b!=null) {
        System.arraycopy(b, 0, ret, start, b.length);
        start+=b.length;
        Crypto.kill(b);
      }
    }
    return ret;
  }

  /**
   * Big-endian: longToBytes(1) gives seven zero bytes, then 1.
   */
  public static final byte[] longToBytes(final long x){
    final ByteBuffer buffer = ByteBuffer.allocate(8);
    buffer.putLong(x);
    return buffer.array();
  }

  /**
   * Input must be exactly 8 bytes. A longer array overflows the buffer, and a shorter one leaves
   * too few bytes after flip for getLong.
   */
  public static final long bytesToLong(final byte[] bytes){
    final ByteBuffer buffer = ByteBuffer.allocate(8);
    buffer.put(bytes);
    buffer.flip(); // need flip
    return buffer.getLong();
  }

  public static final byte[] intToBytes(final int x){
    final ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.putInt(x);
    return buffer.array();
  }

  /**
   * Input must be exactly 4 bytes, for the same reason as bytesToLong.
   */
  public static final int bytesToInt(final byte[] bytes){
    final ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.put(bytes);
    buffer.flip(); // need flip 
    return buffer.getInt();
  }
  
  /**
   * toRealPath resolves links and makes the path absolute, so a relative path or one holding "."
   * also compares unequal and gives true. Errors such as a missing file print and give false.
   */
  public static final boolean isJunction(final java.nio.file.Path p) {
    boolean isJunction=false;
    try {
      isJunction = p.compareTo(p.toRealPath())!=0;
    }catch(Exception e) {
      e.printStackTrace();
    }
    return isJunction;
  }
  
  /**
   * Same check as the Path overload, after Paths.get.
   */
  public static final boolean isJunction(final String file) {
    final java.nio.file.Path p=Paths.get(file);
    boolean isJunction=false;
    try {
      isJunction = p.compareTo(p.toRealPath())!=0;
    }catch(Exception e) {
      e.printStackTrace();
    }
    return isJunction;
  }
  
  /**
   * Same check as the Path overload, after File.toPath.
   */
  public static final boolean isJunction(final File file) {
    final java.nio.file.Path p=file.toPath();
    boolean isJunction=false;
    try {
      isJunction = p.compareTo(p.toRealPath())!=0;
    }catch(Exception e) {
      e.printStackTrace();
    }
    return isJunction;
  }

}
