/*
 * Encrypts and decrypts strings and files with a password-based cipher whose parameters all come
 * from CryptoConstants, and stores the ciphertext as Base64. Each method builds a fresh cipher
 * through createCipher. Because the password, salt and iteration count never vary, data written by
 * any encrypting method can be read back by the matching decrypting one. The file methods stack
 * streams so that the file holds Base64 text of the ciphertext.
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
import org.slf4j.Logger;

public class EncryptUtils {

	private static final Logger logger = LogUtils.getLogger(EncryptUtils.class.getName());

	/**
	 * Returns null on any failure, including a null argument, after logging it.
	 */
	public static String encrypt(String plainText) {
		try {
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, CryptoConstants.ERROR_MESSAGE, CryptoConstants.KEY.getBytes(), CryptoConstants.ITERATIONS);
			byte[] encryptedText = cipher.doFinal(plainText.getBytes("UTF8"));
			// Uses the standard Base64 alphabet, the same one decrypt's decoder expects.
			return Base64.getEncoder().encodeToString(encryptedText);
		} catch (Exception e) {
			logger.error("Error", e);
		}
		return null;
	}

	/**
	 * On any failure, such as input that is not Base64 or does not decrypt, the input comes back
	 * unchanged, so a plain value passes through as itself.
	 */
	public static String decrypt(String encryptedText) {
		try {
			Cipher cipher = createCipher(Cipher.DECRYPT_MODE, CryptoConstants.ERROR_MESSAGE, CryptoConstants.KEY.getBytes(), CryptoConstants.ITERATIONS);
			byte[] plainTextBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedText));
			return new String(plainTextBytes, "UTF8");
		} catch (Exception e) {
			logger.error("Error", e);
		}
		return encryptedText;
	}

	public static void encryptFile(String sourceFileName, String targetFileName) throws Exception {

		// The cipher is built before the existence check; a missing source is only logged, and the
		// method returns without creating the target.
		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, CryptoConstants.ERROR_MESSAGE, CryptoConstants.KEY.getBytes(), CryptoConstants.ITERATIONS);

		File sourceFile = new File(sourceFileName);
		if (!sourceFile.exists()) {
			logger.error("source file not exists: " + sourceFileName);
			return;
		}
		try (InputStream in = new FileInputStream(sourceFile)) {
			File targetFile = new File(targetFileName);
			if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
				targetFile.getParentFile().mkdirs();
			}
			try (FileOutputStream out = new FileOutputStream(targetFile)) {
				// Bytes flow through the cipher, then Base64, then the file;
				// openDecryptedInputStream reverses this order.
				CipherOutputStream cos = new CipherOutputStream(new Base64OutputStream(out), cipher);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					cos.write(buffer, 0, len);
				}
				cos.flush();
				// closing writes the final cipher block and the base64 tail
				cos.close();
			}
		}

	}

	/**
	 * The caller owns the returned stream and must close it so the last cipher block and the
	 * Base64 tail are written.
	 */
	public static OutputStream openEncryptedOutputStream(String targetFileName) throws Exception {

		File targetFile = new File(targetFileName);
		if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
			targetFile.getParentFile().mkdirs();
		}
		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, CryptoConstants.ERROR_MESSAGE, CryptoConstants.KEY.getBytes(), CryptoConstants.ITERATIONS);

		FileOutputStream out = new FileOutputStream(targetFile);
		Base64OutputStream bOut = new Base64OutputStream(out);
		CipherOutputStream cOut = new CipherOutputStream(bOut, cipher);
		return cOut;

	}

	public static void decryptFile(String sourceFileName, String targetFileName) throws Exception {
		FileOutputStream out = null;
		File sourceFile = new File(sourceFileName);
		if (sourceFile.exists()) {
			// A null or blank target falls back to .Installer/idata.dat under java.io.tmpdir; a
			// missing source makes the whole method a no-op.
			if (targetFileName==null||targetFileName.trim().isEmpty()) {
				targetFileName = System.getProperty("java.io.tmpdir") + File.separatorChar + ".Installer" + File.separatorChar + "idata.dat";
			}

			// Opened before the try, so a failure while creating the target still closes it in the
			// finally.
			InputStream in = openDecryptedInputStream(sourceFile);

			try {
				File targetFile = new File(targetFileName);
				if (targetFile.getParentFile() != null && !targetFile.getParentFile().exists()) {
					targetFile.getParentFile().mkdirs();
				}
				out = new FileOutputStream(targetFile);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {

				if (out != null) {
					out.flush();
					out.close();
				}
				in.close();
			}
		}

	}

	/**
	 * The caller owns and must close this stream; reading from it yields the plain bytes.
	 */
	public static InputStream openDecryptedInputStream(File sourceFile) throws Exception {
		Cipher cipher = createCipher(Cipher.DECRYPT_MODE, CryptoConstants.ERROR_MESSAGE, CryptoConstants.KEY.getBytes(), CryptoConstants.ITERATIONS);

		FileInputStream in = new FileInputStream(sourceFile);
		Base64InputStream bIn = new Base64InputStream(in);
		CipherInputStream cIn = new CipherInputStream(bIn, cipher);
		return cIn;
	}

	/**
	 * The cipher algorithm is taken from the generated key, and the same salt and iteration count
	 * are passed again as init parameters.
	 */
	private static Cipher createCipher(int opcode, String secretKey, byte[] salt, int iterations) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		KeySpec keySpec = createKeySpec(secretKey, salt, iterations);
		SecretKey key = SecretKeyFactory.getInstance(CryptoConstants.ALGORITHM).generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		cipher.init(opcode, key, new PBEParameterSpec(salt, iterations));
		return cipher;
	}

	private static KeySpec createKeySpec(String secretKey, byte[] salt, int iterations) {
		return new PBEKeySpec(secretKey.toCharArray(), salt, iterations);
	}

}
