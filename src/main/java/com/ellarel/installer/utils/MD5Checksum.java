package com.ellarel.installer.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;

/**
 * A basic MD5 Checksum utility class. 
 *
 */
public class MD5Checksum {

  private static final Logger logger = LogUtils.getLogger(MD5Checksum.class.getName());
  
  /**
   * Computes the MD5 hash for a given file
   * @param filePath The file to read and calculate the MD5 hash from
   * @return A byte array representing the MD5 hash
   * @throws IOException
   */
  public static byte[] computeMd5(String filePath) throws IOException {
    InputStream fis = new FileInputStream(filePath);

    byte[] buffer = new byte[1024];
    MessageDigest complete = null;
    try {
    try {
      complete = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      logger.error("Unexpected error, ", e);
    }
    
    if(complete == null) {
      return new byte[0];
    }
    int numRead;
    
    do {
      numRead = fis.read(buffer);
      if (numRead > 0) {
        complete.update(buffer, 0, numRead);
      }
    } while (numRead != -1);
    } finally {
      if (fis != null) {
        //always close the stream.
        fis.close();
      }
    }
    return complete.digest();
  }

  /**
   * Computes the MD5 hash for a given file and converts it to a hex string
   * @param filePath The file to read and calculate the MD5 hash from
   * @return A string of hex values representing the MD5 hash
   * @throws IOException
   */
  public static String computeMd5Hex(String filePath) throws IOException {
    return toHex(computeMd5(filePath));
  }

  private static final byte[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  
  /**
   * Converts a byte array to a string of hex values
   * @param m The byte array to convert
   * @return A string of hex values
   * @throws UnsupportedEncodingException
   */
  public static String toHex(byte[] m) throws UnsupportedEncodingException {
    byte[] hex = new byte[2 * m.length];
    int i = 0;
    for (final byte b : m) {
        final int v = b & 0xFF;
        hex[i++] = HEX_DIGITS[v >>> 4];
        hex[i++] = HEX_DIGITS[v & 0xF];
    }//end for
    return new String(hex, "ASCII");
  }
}
