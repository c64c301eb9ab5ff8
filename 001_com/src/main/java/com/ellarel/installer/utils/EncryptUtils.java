/*
 * Encrypts and decrypts strings and files with a PBEWithMD5AndDES cipher that createCipher builds
 * from one fixed passphrase, salt and iteration count of 2, so output of the encrypt methods can
 * be read back by the decrypt methods. Strings become Base64 text of the ciphertext; for files and
 * streams the cipher stream sits over a Base64 stream, so the file on disk holds Base64 text. Each
 * encryption or decryption builds a fresh Cipher. String failures are swallowed and logged:
 * encrypt returns null, decrypt returns its input unchanged.
 */
package com.ellarel.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.log4j.Logger;

public class EncryptUtils {
  private final static Logger logger =
      LogConfig.getLogger("com.ellarel.installer.utils.EncryptUtils");

  /**
   * Encrypts the UTF-8 bytes in one doFinal call and Base64-encodes the result; any failure,
   * including a null str, is logged and yields null.
   */
  public static String encrypt(String str) {
    try {
      Cipher c = createCipher(Cipher.ENCRYPT_MODE,
          "PASSPHRASE_PLACEHOLDER",
          "CHANGEME".getBytes(), 2);

      // Encode the string into bytes using utf-8
      byte[] utf8 = str.getBytes("UTF8");

      // Encrypt
      byte[] enc = c.doFinal(utf8);

      return Base64.getEncoder().encodeToString(enc);
    } catch (Exception e) {

      logger.error("Error", e);

      return null;
    }
  }

  /**
   * Reverses encrypt: Base64-decode, decrypt, read as UTF-8. Any failure, such as invalid Base64
   * or a bad padding block, is logged and the input is returned as given rather than null.
   */
  public static String decrypt(String str) {
    try {
      // Create encrypter/decrypter class

      Cipher dcCipher = createCipher(Cipher.DECRYPT_MODE,
          "PASSPHRASE_PLACEHOLDER",
          "CHANGEME".getBytes(), 2);

      // Decode base64 to get bytes
      byte[] dec = Base64.getDecoder().decode(str);

      // Decrypt
      byte[] utf8 = dcCipher.doFinal(dec);

      // Decode using utf-8
      return new String(utf8, "UTF8");
    } catch (Exception e) {

      logger.error("Error", e);
      return str;
    }
  }

  /**
   * A missing source is logged and the method returns without throwing; missing parent folders of
   * the target are created.
   */
  public static void encryptFile(String sourcePath, String targetPath) throws Exception {
    CipherOutputStream cout = null;
    Cipher cipher = createCipher(Cipher.ENCRYPT_MODE,
        "PASSPHRASE_PLACEHOLDER",
        "CHANGEME".getBytes(), 2);

    File destFile = new File(sourcePath);
    if (!destFile.exists()) {
      logger.error("source file not exists: " + sourcePath);
      return;
    }
    InputStream in = new FileInputStream(destFile);

    File target = new File(targetPath);
    if (target.getParentFile() != null && !target.getParentFile().exists()) {
      target.getParentFile().mkdirs();
    }
    try {

      FileOutputStream fout = new FileOutputStream(target);
      // Data flows cipher, then Base64, then file, so the file is Base64 text of the ciphertext;
      // createDecryptingStream unwraps in the reverse order.
      cout = new CipherOutputStream(new Base64OutputStream(fout), cipher);
      int len = 1024;
      byte[] buff = new byte[len];
      int offset = 0;

      while ((offset = in.read(buff)) != -1) {
        cout.write(buff, 0, offset);
      }

    } finally {
      if (cout != null) {
        // Closing the CipherOutputStream runs the cipher's final step and writes the last padded
        // block; without the close the output would lack that block.
        cout.flush();
        cout.close();
      }
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * The caller owns the returned stream and must close it so the final cipher block and Base64
   * tail reach the file.
   */
  public static OutputStream createEncryptingStream(String targetFile) throws Exception {
    OutputStream fout = null;
    File target = new File(targetFile);
    if (target.getParentFile() != null && !target.getParentFile().exists()) {
      target.getParentFile().mkdirs();
    }
    Cipher cipher = createCipher(Cipher.ENCRYPT_MODE,
        "PASSPHRASE_PLACEHOLDER",
        "CHANGEME".getBytes(), 2);
    fout = new FileOutputStream(target);
    return new CipherOutputStream(new Base64OutputStream(fout), cipher);
  }

  /**
   * Does nothing when the source is missing; a null or blank target defaults to .Ellarel/idata.dat
   * under java.io.tmpdir.
   */
  public static void decryptFile(String sourcePath, String targetPath) throws Exception {
    FileOutputStream fout = null;
    File f = new File(sourcePath);

    if (f.exists()) {
      if (targetPath == null || targetPath.trim().isEmpty()) {
        targetPath = System.getProperty("java.io.tmpdir") + File.separatorChar
            + ".Ellarel" + File.separatorChar + "idata.dat";
      }

      // Load the content and decrypt it
      InputStream cin = createDecryptingStream(f);

      // Write the content to disk
      try {
        File target = new File(targetPath);
        if (target.getParentFile() != null && !target.getParentFile().exists()) {
          target.getParentFile().mkdirs();
        }
        fout = new FileOutputStream(target);
        int len = 1024;
        byte[] buff = new byte[len];
        int offset = 0;

        // Reads plaintext: the underlying stream strips the Base64 layer and the cipher stream
        // decrypts it.
        while ((offset = cin.read(buff)) != -1) {
          fout.write(buff, 0, offset);
        }
      } finally {
        if (fout != null) {
          fout.flush();
          fout.close();
        }
        if (cin != null)
          cin.close();
      }
    }
  }

  /**
   * Mirror of createEncryptingStream; the caller must close it to release the file.
   */
  public static InputStream createDecryptingStream(File decryptFile) throws Exception {
    Cipher cipher = createCipher(Cipher.DECRYPT_MODE,
        "PASSPHRASE_PLACEHOLDER",
        "CHANGEME".getBytes(), 2);
    return new CipherInputStream(new Base64InputStream(new FileInputStream(decryptFile)), cipher);
  }

  /**
   * The same salt and iteration count go into the key spec and the PBEParameterSpec, and the
   * cipher is looked up by the key's own algorithm name so factory and cipher agree. Changing the
   * passphrase, salt or count leaves data written earlier undecryptable.
   */
  private static Cipher createCipher(int cipherMode, String passPhrase, byte[] saltBytes,
      int iterations)
      throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, InvalidAlgorithmParameterException {
    KeySpec keySpec = createKeySpec(passPhrase, saltBytes, iterations);
    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
    SecretKey key = factory.generateSecret(keySpec);
    Cipher cipher = Cipher.getInstance(key.getAlgorithm());
    cipher.init(cipherMode, key, new PBEParameterSpec(saltBytes, iterations));
    return cipher;
  }

  private static KeySpec createKeySpec(String pass, byte[] salt, int iterations) {
    return new PBEKeySpec(pass.toCharArray(), salt, iterations);
  }

}
