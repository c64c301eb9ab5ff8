package com.ellarel.installer.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class MD5Checksum {
  private final static Logger logger =
      LogConfig.getLogger("com.ellarel.installer.utils.MD5Checksum");

  //
  // Static Helpers
  //

  /**
   * Computes the MD5 checksum for the file at the given filepath. Note: Utilizes a fixed size byte
   * array.
   * 
   * @param filepath The full filepath to the file to compute the checksum for.
   * @return A byte array containing the MD5 checksum for the file at the given filepath.
   * @throws IOException
   */
  public static byte[] computeFileMd5(String filepath) throws IOException {
    InputStream is = new FileInputStream(filepath);
    byte[] bytes = new byte[1024];
    MessageDigest md = null;

    try {
      try {
        md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e1) {
        // This should never happen
        logger.error("Unexpected error, ", e1);
      }

      // We could not instantiate a message digest, we can't compute an MD5,
      // return an empty set
      if (md == null) {
        return new byte[0];
      }

      int bytesRead = 0;
      while (true) {
        bytesRead = is.read(bytes);
        if (bytesRead > 0) {
          md.update(bytes, 0, bytesRead);
        }

        if (bytesRead == -1)
          break;
      }
    } finally {
      is.close();
    }

    return md.digest();
  }

  /**
   * Same as {@link #computeFileMd5(String)}, but returns a lowercase hex representation.
   */
  public static String computeFileMd5Hex(String filepath) throws IOException {
    return toHex(computeFileMd5(filepath));
  }

  //
  // Hex Helpers
  //

  // For hex to string conversion.
  private static final byte[] HEX_DIGITS = {
      0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x61, 0x62,
      0x63, 0x64, 0x65, 0x66};

  /**
   * Converts a byte array to a lowercase ASCII hex string.
   * 
   * @param bytes The byte array to convert to hex.
   * @return A String representation of the hex bytes.
   * @throws UnsupportedEncodingException
   */
  public static String toHex(byte[] bytes)
      throws UnsupportedEncodingException {
    byte[] hex = new byte[2 * bytes.length];
    int index = 0;

    for (byte b : bytes) {
      int v = b & 0xFF;
      hex[index++] = HEX_DIGITS[v >>> 4];
      hex[index++] = HEX_DIGITS[v & 0xF];
    }

    return new String(hex, "ASCII");
  }

}
