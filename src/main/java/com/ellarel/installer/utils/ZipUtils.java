/*
 * Writes a Serializable object to a file with Java object serialization and can replace that file
 * with a zip of it. The zip is written with zip4j, using DEFLATE at the fastest level and AES
 * encryption by default. writeSerializedAndZip creates the directory and writes the object; when
 * asked to zip, it stores the result next to the file as name.z and deletes the plain file. Errors
 * there are logged, not thrown, so callers learn nothing of a failed write.
 */
package com.ellarel.installer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.slf4j.Logger;

public class ZipUtils {

	private static final Logger log = LogUtils.getLogger("com.ellarel.installer.utils.ZipUtils");
	
	/**
	 * Always takes the zip path, so what remains on disk is filename plus ".z" and the plain file
	 * is removed.
	 */
	public static void writeSerialized(Serializable ser, String dirPath, String filename) {
		
		writeSerializedAndZip(ser, dirPath, filename, true);
	}
	
	public static void writeSerializedAndZip(Serializable ser, String dirPath, String filename, boolean encrypt) {
		
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			
			File targetFile = new File(dir, filename);
			targetFile.delete();
			
			try ( FileOutputStream fos = new FileOutputStream(targetFile); ) { 
				// Closing the object stream also flushes and closes fos, so the file is complete
				// before it is zipped.
				try ( ObjectOutputStream oos = new ObjectOutputStream(fos) ) {oos.writeObject(ser);}
				if(encrypt) {
					zipFile(targetFile);
					targetFile.delete();
				}
			} catch (IOException ioex) { log.warn("Could not serialize InstallData to " + targetFile + ", ignoring", ioex); log.debug("Could not serialize InstallData to " + targetFile + ", ignoring", ioex); }
			
		} catch (Throwable ex) { log.warn("Could not serialize InstallData to " + dirPath + "/" + filename + ", ignoring", ex); log.debug("Could not serialize InstallData to " + dirPath + "/" + filename + ", ignoring", ex); }
	}
	
	/**
	 * Writes the file into a password-protected zip next to it, named after the file with a ".z" suffix.
	 */
	public static void zipFile(File target) throws IOException, FileNotFoundException {
		ZipParameters params = createZipParameters();
		byte[] readBuffer = new byte[4096];
		int bytesRead = -1;
		// The zip sits beside the input, e.g. idata.ser becomes idata.ser.z holding one entry
		// named idata.ser.
		File zipped = new File(target.getAbsolutePath() + ".z");
		
		try ( ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipped), "ZIP_PASSWORD_PLACEHOLDER".toCharArray()); ) { 
			// A stored entry needs its size before its data is written; createZipParameters
			// selects DEFLATE, so this is skipped for its parameters.
			if(params.getCompressionMethod() == CompressionMethod.STORE) {
				params.setEntrySize(target.length());
			}
			
			params.setFileNameInZip(target.getName());
			out.putNextEntry(params);
			try ( InputStream is = new FileInputStream(target); ) { 
				while ((bytesRead = is.read(readBuffer)) != -1) { out.write(readBuffer, 0, bytesRead); }
				is.close();
			}
			out.closeEntry();
		}
	}
	
	public static ZipParameters createZipParameters() {
		ZipParameters params = new ZipParameters();
		
		params.setCompressionMethod(CompressionMethod.DEFLATE);
		
		params.setCompressionLevel(CompressionLevel.FASTEST);
		
		// Encryption is on only when the ENCRYPT_ZIP lookup yields exactly "true", which is also
		// the default passed in.
		params.setEncryptFiles("true".equals(RuntimeUtilities.getEnvOrProperty("ENCRYPT_ZIP", "true")));
		
		params.setEncryptionMethod(EncryptionMethod.AES);
		
		return params;
	}

	/**
	 * Zips a fixed sample file path.
	 */
	public static void main(String []args) throws Exception {
		
		zipFile(new File("/tmp/test-idata/new/idata.ser"));
		
	}
}
