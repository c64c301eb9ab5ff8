/*
 * Fixed inputs for EncryptUtils key derivation: ERROR_MESSAGE supplies the password and the bytes
 * of KEY supply the salt.
 */
package com.ellarel.installer.utils;

public class CryptoConstants {
	
	public static final String KEY = "PLACEHLD";
	public static final String ERROR_MESSAGE = "PASSWORD_PLACEHOLDER";
	public static final String ALGORITHM = "PBEWithMD5AndDES";
	public static final int ITERATIONS = 2;
	
}
