/*
 * Static helpers an installer uses on the local file system: tree copy and recursive delete
 * through java.nio walks, reading and writing text files, size formatting, mapping POSIX
 * permissions, looking up UNC paths for mapped Windows drives, and deferred deletion. For deferred
 * deletion on Windows, a batch script is written to the temp directory. The script polls until the
 * lock file tied to a given class is gone, removes the listed entries and then deletes itself. On
 * other systems deferred deletion relies on File.delete and deleteOnExit. The only shared mutable
 * state is the static drive-to-UNC cache that toUncPath fills.
 */
package com.ellarel.installer.utils;

import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import validators.DiskSpaceResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * This file utilities class is here to make working with file utility methods easy. please read the Files class as most of
 * the IO should be handled by these methods. The Files object in nio should be used for IO tasks.
 */

public class FileUtilities  {
	private static final Logger log = LogUtils.getLogger("com.ellarel.installer.utils.FileUtilities");
	//Caches the UNC path per drive so "net use" runs only once for each drive.
	private static HashMap<String,String> uncPathCache = new HashMap<String,String>();
	/**
	 * Batch script prefix: command echo off, then a REM banner, with each line ended by the
	 * runtime line separator; scheduleCleanup starts every Windows cleanup script with it.
	 */
	public static final String BATCH_HEADER = "@echo off\n" +
		"REM #################################################################" +
		RuntimeUtilities.LINE_SEPARATOR +
		"REM # Copyright (c) 1986-" + RuntimeUtilities.YEAR_STRING + " Example Corp.  All rights reserved.    #" +
		RuntimeUtilities.LINE_SEPARATOR +
		"REM #################################################################" +
		RuntimeUtilities.LINE_SEPARATOR +
		RuntimeUtilities.LINE_SEPARATOR;
	
	/**
	 * The same banner written as '#' comment lines ending in '\n', for files that use '#'
	 * comments.
	 */
	public static final String COPYRIGHT_HEADER = "##############################################################\n" +
			"# Copyright (c) 1986-" + RuntimeUtilities.YEAR_STRING + " Example Corp.  All rights reserved. #\n" +
			"##############################################################\n" +
			"\n";
	/**
	 * Placeholder in both lock-wait scripts; scheduleCleanup replaces it with the lock file's
	 * absolute path.
	 */
	private static final String LOCK_FILE_TOKEN = "@{LOCK_FILE}";
	
	/**
	 * Batch loop that waits 10 seconds with timeout and checks again for as long as the lock file
	 * exists. Once the file is gone it falls through, so the delete commands appended after it
	 * run.
	 */
	private static final String CHECK_LOCK_TIMEOUT_SCRIPT =
			RuntimeUtilities.LINE_SEPARATOR +
			":checkRunnig" +
			RuntimeUtilities.LINE_SEPARATOR + 
			"IF EXIST \"" + LOCK_FILE_TOKEN + "\" (" +
					RuntimeUtilities.LINE_SEPARATOR +
					"timeout /t 10" +
					RuntimeUtilities.LINE_SEPARATOR +
					"@ECHO Testing" + 
					RuntimeUtilities.LINE_SEPARATOR +
					"goto checkRunnig  "  + 
					RuntimeUtilities.LINE_SEPARATOR + 
					") ELSE (" +
					RuntimeUtilities.LINE_SEPARATOR +
					"@ECHO file is not there" + 
					RuntimeUtilities.LINE_SEPARATOR +
					")" +
					RuntimeUtilities.LINE_SEPARATOR ;
	/**
	 * Same loop, but it waits with ten pings of the loopback address; scheduleCleanup picks it
	 * when the Windows version is NotWindows or Unknown.
	 */
	private static final String CHECK_LOCK_PING_SCRIPT =
			RuntimeUtilities.LINE_SEPARATOR +
			":checkRunnig" +
			RuntimeUtilities.LINE_SEPARATOR + 
			"IF EXIST \"" + LOCK_FILE_TOKEN + "\" (" +
					RuntimeUtilities.LINE_SEPARATOR +
					"ping -n 10 127.0.0.1 >NUL" +
					RuntimeUtilities.LINE_SEPARATOR +
					"@ECHO Testing" + 
					RuntimeUtilities.LINE_SEPARATOR +
					"goto checkRunnig  "  + 
					RuntimeUtilities.LINE_SEPARATOR + 
					") ELSE (" +
					RuntimeUtilities.LINE_SEPARATOR +
					"@ECHO file is not there" + 
					RuntimeUtilities.LINE_SEPARATOR +
					")" +
					RuntimeUtilities.LINE_SEPARATOR ;
	/**
	 * /F also deletes read-only files and /Q skips the confirmation prompt; the target is appended
	 * exactly as given.
	 */
	private static final String DELETE_FILE_CMD = "DEL /F /Q ";
	/**
	 * /S removes the whole tree and /Q skips the confirmation prompt.
	 */
	private static final String REMOVE_DIR_CMD = "RD /S /Q ";
	
	/**
	 * Script file name in the temp directory; scheduleCleanup writes to this name for both file
	 * and directory cleanup, truncating any earlier script of that name.
	 */
	public static String REMOVE_FILE_SCRIPT_NAME = ".xinstall_remove_file.bat";
	public static String REMOVE_DIR_SCRIPT_NAME = ".xinstall_remove_dir.bat";
	
	/**
	 * Executable that scheduleCleanup looks for in the installer root's bin folder and hands the
	 * script path to.
	 */
	public static final String CLEANUP_EXE_NAME = "_xInstallerCleanup.exe";
	public static final String SETUP_BAT_NAME = "xsetup.bat";
	
	/**
	 * Selects which of the three permission triplets posixPermissions fills.
	 */
	public enum PosixRole {
		Owner, Group, Other
	}

	/**
	 * Copies the tree under source into dest, following symbolic links and keeping relative paths,
	 * with each directory created before its contents. A directory or file that already exists at
	 * the target is kept, not replaced. A file whose bare name equals an entry of excluded is
	 * skipped; directory names are not compared.
	 */
	public static void copyTreeExcept(final Path source, final Path dest, final String... excluded) throws IOException {
		Files.walkFileTree(source, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
			
			   @Override
		        public FileVisitResult preVisitDirectory(final Path dir,
		                final BasicFileAttributes attrs) throws IOException {
		            return copyDirectory(dir,attrs);
		        }

		        @Override
		        public FileVisitResult visitFile(final Path file,
		                final BasicFileAttributes attrs) throws IOException {
		            return copyFile(file,attrs);
		        }

				public FileVisitResult copyDirectory(Path in, BasicFileAttributes attr) throws IOException {
		        	// Maps the visited path into dest, e.g. source/a/b becomes dest/a/b.
		        	Path destFile = source.relativize(in);
		        	Path out = dest.resolve(destFile);
		        	try {
		        		// Files.copy on a directory creates an empty directory only; its entries
		        		// arrive later through visitFile.
		        		Files.copy(in, out);
		        	}catch(FileAlreadyExistsException fileAlreadyExistsException) {
		        	}
		        	
		        	return FileVisitResult.CONTINUE;
				}

				public FileVisitResult copyFile(Path in, BasicFileAttributes attr) throws IOException {
					Path out = dest.resolve(source.relativize(in));
					try {
						for(String ex:excluded) {
							// Only the last name element is compared, so an entry "x.log" excludes
							// every x.log at any depth.
							if(in.getFileName().toString().equals(ex)) {
								return FileVisitResult.CONTINUE;
							}
						}
						Files.copy(in, out);
					}catch(NoSuchFileException ns) {
						// A file that vanishes between listing and copying is logged, and the walk
						// continues.
						log.warn(ns.getMessage());
					}catch(FileAlreadyExistsException fileAlreadyExistsException) {
						
		        	}
					return FileVisitResult.CONTINUE;
				}
			});
	}
		
	/**
	 * Overwrites existing files. The walk visits each directory before its contents, so
	 * copyFileReplacing creates it before its files are copied. A failed copy is only logged.
	 * Exceptions from the walk itself are thrown as IOException.
	 */
	public static void copyTree(final Path source, final Path target) throws IOException {
		// Files.walk holds open directory handles until the stream is closed, hence
		// try-with-resources.
		try (Stream<Path> walk = Files.walk(source)) {
			walk.forEach(s -> copyFileReplacing(s, target.resolve(source.relativize(s))));
		} catch (UncheckedIOException ex) {
			// The stream reports walk errors as UncheckedIOException; rethrowing the cause gives
			// callers the checked IOException.
			throw ex.getCause();
		}
	}

	private static void copyFileReplacing(Path s,Path d)
	{
		try
		{
			// createDirectories accepts an already existing directory, so copying onto an existing
			// tree works; files are copied with REPLACE_EXISTING.
			if (s.toFile().isDirectory()) Files.createDirectories(d);
			else Files.copy(s, d,StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e)
		{
			log.warn("Failed copying from: " + s.toString() + " to: " + d.toString(), e);
		}
	}
	
	/**
	 * Best-effort delete of path and everything beneath it. Each failure is logged at debug level
	 * and the walk goes on, so parts can remain when the method returns. A path that does not
	 * exist is a no-op.
	 */
	public static void deleteRecursively(Path path) throws IOException {
		log.debug("Deleting Download image " + path.toString());
		
		if(path.toFile().exists()){
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				
			
		        @Override
		        public FileVisitResult postVisitDirectory(final Path dir,
		                final IOException exc) throws IOException {
		            // Runs after every entry of dir was visited, so the directory is normally
		            // empty by the time it is deleted.
		            return deleteDirectory(dir, exc);
		        }

		        @Override
		        public FileVisitResult visitFile(final Path file,
		                final BasicFileAttributes attrs) throws IOException {
		            return deleteFile(file, attrs);
		        }

		        @Override
		        public FileVisitResult visitFileFailed(final Path file,
		                final IOException exc) throws IOException {
		            log.debug("Could not visit " + file + ". " + exc.getMessage());
		            return FileVisitResult.CONTINUE;
		        }
		       
		        public FileVisitResult deleteFile(Path file, BasicFileAttributes attr) throws IOException {
		        	try {
		        		// If the first delete fails, for instance on a read-only file, it is
		        		// retried once after setting the file writable; only the first error's
		        		// message is logged.
		        		Files.delete(file);
		        	}catch(IOException ex) {
		        		try {
		        			file.toFile().setWritable(true);
		        			Files.delete(file);
		        		}catch(Throwable t) {
			        		log.debug("Could not delete " + file + ". " + ex.getMessage());
		        		}
		        	}
		        	return FileVisitResult.CONTINUE;

		        }
		      
		        public FileVisitResult deleteDirectory(Path dir, IOException exc) throws IOException {
		        	// exc is non-null when listing dir failed, so its contents may remain; the
		        	// directory delete is then not attempted.
		        	if (exc == null) {
		        		try {
		        			Files.delete(dir);
		        		}catch(IOException e) {
		        			log.debug("Could not delete " + dir + ". " + e.getMessage());
		        		}
		        	} else {
		        		log.debug("Did not delete " + dir + ", an error occurred deleting its content." + exc.getMessage());
		        	}

		        	return FileVisitResult.CONTINUE;
				}
		    });
		}
	}

	/**
	 * Walk visitor that counts every directory, including the start directory, plus every file; a
	 * directory holding two files counts as 3.
	 */
	private static class FileCounter extends SimpleFileVisitor<Path> {

		int count = 0;

		@Override
		public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
			return countFile(file, attrs);
		}

		@Override
		public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
			return countDirectory(dir, attrs);
		}

		public FileVisitResult countDirectory(Path dir, BasicFileAttributes attr) throws IOException {
			count++;
			return FileVisitResult.CONTINUE;
		}

		public FileVisitResult countFile(Path file, BasicFileAttributes attr) throws IOException {
			count++;
			return FileVisitResult.CONTINUE;

		}

		public int getCount() {
			return count;
		}

	}

	/**
	 * Returns the FileCounter total, or 0 if the walk throws, e.g. when path does not exist or an
	 * entry cannot be read; the stack trace goes to standard error.
	 */
	public static int countFiles(Path path) {
		int count = 0;
		try {
			FileCounter fc = new FileCounter();
			Files.walkFileTree(path, fc);
			count = fc.getCount();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Reads with the platform default charset; lines come back without terminators, and an empty
	 * file gives an empty list.
	 */
	public static List<String> readLines(String filename) throws IOException {
		List<String> lines = new ArrayList<String>();

		File index = new File(filename);
		BufferedReader in = new BufferedReader(new FileReader(index));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			in.close();
		}

		return lines;
	}

	/**
	 * Joins lines with '\n' whatever the file's own line endings and adds '\n' after the last line
	 * too; "a\r\nb" becomes "a\nb\n", and an empty file gives "".
	 */
	public static String readText(String filename) throws IOException {
		StringBuilder sb = new StringBuilder();
		File config = new File(filename);
		BufferedReader in = new BufferedReader(new FileReader(config));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			in.close();
		}

		return sb.toString();
	}

	public static void writeTextToPath(String pathname, String text) throws IOException {
		File file = new File(pathname);
		writeText(file, text);
	}

	/**
	 * Replaces the file's content with text, written in the platform default charset.
	 */
	public static void writeText(File file, String text) throws IOException {
		BufferedWriter output = null;
		try {
			output = new BufferedWriter(new FileWriter(file));
			output.write(text);
			// Together these two calls leave write permission for the owner only: the first
			// removes it for everyone, the second grants it back to the owner.
			file.setWritable(false, false);
			file.setWritable(true, true);
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Appends lines to dest in reverse natural order, one per line with the platform separator;
	 * [b, a, c] is written as c, b, a. The list is sorted in place, so it must be modifiable and
	 * the caller sees the new order.
	 */
	public static void appendLines(File dest, List<String> lines) throws IOException {
		Collections.sort(lines, Collections.reverseOrder());
		BufferedWriter output = null;
		try {
			output = new BufferedWriter(new FileWriter(dest, true));
			for (String line : lines) {
				output.write(line);
				output.newLine();
			}
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Missing parent directories are created first; if that fails, the FileOutputStream
	 * constructor reports it as FileNotFoundException.
	 */
	public static FileOutputStream openOutputStream(File file) throws FileNotFoundException {
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		return new FileOutputStream(file);
	}

	/**
	 * Returns true when the path exists or mkdirs creates it, and records that in result's exists
	 * flag. When false, result's message holds a localized reason. An exception stores a message
	 * with the exception text and leaves the exists flag unset.
	 */
	public static boolean createDirectories(String path, DiskSpaceResult result) {
		boolean success = false;
		File f = new File(path);
		try {
			success = f.exists() || f.mkdirs();
			result.setExists(success);
			if (!success) {
				result.setMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNABLE_TO_CREATE_DIRECTORY_FOR_UNKNOW_REASON, true, path));
			}
		} catch (Throwable t) {
			result.setMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNEXPECTED_ERROR_WHILE_CREATING_DIRECTORY, true, path, t.getMessage()));
			return false;
		}

		return success;
	}

	/**
	 * Removes parent if it is an empty directory whose path string starts with rootPath, then
	 * repeats for its parent. Example with root /opt/app: an empty /opt/app/a/b goes, then
	 * /opt/app/a if now empty, then /opt/app itself if empty; /opt fails the prefix test. A failed
	 * delete also ends the climb.
	 */
	public static void deleteEmptyParents(File parent, String rootPath) {
		if (parent.exists() && parent.isDirectory() && parent.getPath().startsWith(rootPath)) {
			File[] files = parent.listFiles();
			// listFiles returns null on an I/O error, which is treated like a non-empty directory.
			if (files != null && files.length == 0) {
				log.debug("Remove empty directory: " + parent.getAbsolutePath());
				if (parent.delete()) {
					deleteEmptyParents(parent.getParentFile(), rootPath);
				}
			}
		}
	}

	/**
	 * Immutable pair of a size value and the unit it is counted in, as produced by toReadableSize.
	 */
	public static class FileSize {
		final SizeUnit unit;
		final double size;

		public FileSize(SizeUnit unit, double size) {
			super();
			this.unit = unit;
			this.size = size;
		}

		public SizeUnit getUnit() {
			return unit;
		}

		public double getSize() {
			return size;
		}

		@Override
		public String toString() {
			return "size=" + size + " " + unit;
		}
	};

	/**
	 * Divides by 1024 while the value is at least 1024 of the current unit, stopping at GB, then
	 * rounds half-even to two decimals. 1,572,864 bytes becomes 1536 KB, then 1.5 MB. A terabyte
	 * or more stays in GB, e.g. 2048 GB.
	 */
	public static FileSize toReadableSize(double bytes) {
		SizeUnit unit = SizeUnit.Byte;
		if (bytes / (double) SizeUnit.KB.getBytes() >= 1) {
			bytes = bytes / (double) SizeUnit.KB.getBytes();
			unit = SizeUnit.KB;
			if (bytes / (double) SizeUnit.KB.getBytes() >= 1) {
				bytes = bytes / (double) SizeUnit.KB.getBytes();
				unit = SizeUnit.MB;
				if (bytes / (double) SizeUnit.KB.getBytes() >= 1) {
					bytes = bytes / (double) SizeUnit.KB.getBytes();
					unit = SizeUnit.GB;
				}
			}
		}

		BigDecimal adjustedSize = new BigDecimal(bytes);
		adjustedSize = adjustedSize.setScale(2, BigDecimal.ROUND_HALF_EVEN);

		return new FileSize(unit, adjustedSize.doubleValue());
	}

	/**
	 * Charset names in the form java.nio.charset.Charset.forName accepts.
	 */
	public static enum Encoding {
		ISO8859_1("ISO-8859-1"), UTF8("UTF-8"), UTF16("UTF-16");
		private String charsetName;

		Encoding(String charsetName) {
			this.charsetName = charsetName;
		}

		public String getCharsetName() {
			return charsetName;
		}
	}

	/**
	 * Byte multiplier of each unit; both scaling methods divide by KB's 1024 at each step.
	 */
	public static enum SizeUnit {
		Byte(1), KB(1024), MB(1024 * 1024), GB(1024 * 1024 * 1024), Unknown(1024);

		private long bytes;

		SizeUnit(long byteCount) {
			bytes = byteCount;
		}

		public long getBytes() {
			return bytes;
		}

		/**
		 * Same scaling and rounding as toReadableSize, returned as text such as "1.5 MB"; the enum
		 * name is used, so plain bytes read as "Byte".
		 */
		public static String formatSize(double bytes) {

			SizeUnit unit = SizeUnit.Byte;
			if (bytes / (double) SizeUnit.KB.getBytes() >= 1) {
				bytes = bytes / (double) SizeUnit.KB.getBytes();
				unit = SizeUnit.KB;
				if (bytes / (double) SizeUnit.KB.getBytes() >= 1) {
					bytes = bytes / (double) SizeUnit.KB.getBytes();
					unit = SizeUnit.MB;
					if (bytes / (double) SizeUnit.KB.getBytes() >= 1) {
						bytes = bytes / (double) SizeUnit.KB.getBytes();
						unit = SizeUnit.GB;
					}
				}
			}

			BigDecimal adjustedSize = new BigDecimal(bytes);
			adjustedSize = adjustedSize.setScale(2, BigDecimal.ROUND_HALF_EVEN);
			return adjustedSize.doubleValue() + " " + unit.name();
		}
	}

	/**
	 * Wraps a path that contains a space in double quotes, unless it is already quoted. Null is
	 * returned as null.
	 */
	public static String quotePath(String path) {
		if (path != null && path.contains(" ") && !(path.startsWith("\"") && path.endsWith("\""))) {
			return "\"" + path + "\"";
		}
		return path;
	}

	/**
	 * Works on non-Linux systems for a path whose second character is ':'. It asks "net use" for
	 * the drive's remote name, taking the trimmed text after "Remote name" up to the next newline,
	 * caches it per drive and puts it in front of the rest of the path. If net use exits non-zero,
	 * the drive itself is cached, so the command is not run again, and the path is returned
	 * unchanged. Null, Linux and other paths come back as given.
	 */
	public static String toUncPath(String path) {
		if (path != null && !RuntimeUtilities.IS_LINUX) {
			if (path.toCharArray()[1] == ':') {
				String result = path;
				String driveSpecifier = path.substring(0, 2);
				try {
					result = path.substring(2, path.length());
					String uncPath;
					if (uncPathCache.containsKey(driveSpecifier)) {
						uncPath = uncPathCache.get(driveSpecifier);
					} else {
						CmdResult response = RuntimeUtilities.executeOnWindows("net use " + driveSpecifier, RuntimeUtilities.getTempDir(), new ArrayList<String>(), false);
						if (response.getExitCode() == 0) {
							String stdout = response.getStdout();
							log.trace("net use output: " + stdout);
							int beg = stdout.indexOf("Remote name");
							uncPath = stdout.substring((beg + "Remote name".length()), stdout.indexOf("\n", (beg + 1))).trim();
							uncPathCache.put(driveSpecifier, uncPath);
						} else {
							log.trace("could not get the unc path for: " + driveSpecifier + result);
							uncPathCache.put(driveSpecifier, driveSpecifier);
							return path;
						}
					}

					result = uncPath + File.separatorChar + result;
					log.debug("The UNC path for: " + path + " is: " + result);
				} catch (Throwable t) {
					log.debug("got unexpected exception converting: " + path + " to UNC path", t);
				}

				return result;
			}
		}

		return path;
	}

	/**
	 * Turns one octal permission digit into NIO permissions for role: 4 adds read, 2 write and 1
	 * execute, so 5 for Group gives GROUP_READ and GROUP_EXECUTE. 0 gives an empty immutable set;
	 * a value outside 0 to 7 gives an empty modifiable set.
	 */
	public static Set<PosixFilePermission> posixPermissions(int modeFromC, PosixRole role) {

		if (modeFromC == 0) {
			return Collections.emptySet();
		}

		Set<PosixFilePermission> result = new HashSet<>();

		switch (modeFromC) {
		case 1:
			switch (role) {
			case Other:
				result.add(PosixFilePermission.OTHERS_EXECUTE);
				break;
			case Owner:
				result.add(PosixFilePermission.OWNER_EXECUTE);
				break;
			case Group:
				result.add(PosixFilePermission.GROUP_EXECUTE);
				break;
			}
			break;
		case 2:
			switch (role) {
			case Other:
				result.add(PosixFilePermission.OTHERS_WRITE);
				break;
			case Owner:
				result.add(PosixFilePermission.OWNER_WRITE);
				break;
			case Group:
				result.add(PosixFilePermission.GROUP_WRITE);
				break;
			}
			break;
		case 3:
			switch (role) {
			case Other:
				result.add(PosixFilePermission.OTHERS_WRITE);
				result.add(PosixFilePermission.OTHERS_EXECUTE);
				break;
			case Owner:
				result.add(PosixFilePermission.OWNER_WRITE);
				result.add(PosixFilePermission.OWNER_EXECUTE);
				break;
			case Group:
				result.add(PosixFilePermission.GROUP_WRITE);
				result.add(PosixFilePermission.GROUP_EXECUTE);
				break;
			}
			break;
		case 4:
			switch (role) {
			case Other:
				result.add(PosixFilePermission.OTHERS_READ);
				break;
			case Owner:
				result.add(PosixFilePermission.OWNER_READ);
				break;
			case Group:
				result.add(PosixFilePermission.GROUP_READ);
				break;
			}
			break;
		case 5:
			switch (role) {
			case Other:
				result.add(PosixFilePermission.OTHERS_READ);
				result.add(PosixFilePermission.OTHERS_EXECUTE);
				break;
			case Owner:
				result.add(PosixFilePermission.OWNER_READ);
				result.add(PosixFilePermission.OWNER_EXECUTE);
				break;
			case Group:
				result.add(PosixFilePermission.GROUP_READ);
				result.add(PosixFilePermission.GROUP_EXECUTE);
				break;
			}
			break;
		case 6:
			switch (role) {
			case Other:
				result.add(PosixFilePermission.OTHERS_READ);
				result.add(PosixFilePermission.OTHERS_WRITE);
				break;
			case Owner:
				result.add(PosixFilePermission.OWNER_READ);
				result.add(PosixFilePermission.OWNER_WRITE);
				break;
			case Group:
				result.add(PosixFilePermission.GROUP_READ);
				result.add(PosixFilePermission.GROUP_WRITE);
				break;
			}
			break;
		case 7:
			switch (role) {
			case Other:
				result.add(PosixFilePermission.OTHERS_READ);
				result.add(PosixFilePermission.OTHERS_WRITE);
				result.add(PosixFilePermission.OTHERS_EXECUTE);
				break;
			case Owner:
				result.add(PosixFilePermission.OWNER_READ);
				result.add(PosixFilePermission.OWNER_WRITE);
				result.add(PosixFilePermission.OWNER_EXECUTE);
				break;
			case Group:
				result.add(PosixFilePermission.GROUP_READ);
				result.add(PosixFilePermission.GROUP_WRITE);
				result.add(PosixFilePermission.GROUP_EXECUTE);
				break;
			}
			break;
		default:
			break;
		}

		return result;
	}

	public static void scheduleDeletion(final List<String> deletes, Class<?> target) {
		scheduleCleanup(deletes, target, false);
	}
	public static void scheduleDirectoryDeletion(final List<String> deletes, Class<?> target) {
		scheduleCleanup(deletes, target, true);
	}
	
	/**
	 * On Windows, builds a batch script that waits until the lock file for target is gone, removes
	 * each entry of deletes (as whole trees when directory is true) and deletes itself; the script
	 * is written to the temp directory and started. Entries go into the script as given, so the
	 * caller has to quote paths with spaces. On other systems each path is deleted at once and
	 * also registered with deleteOnExit.
	 */
	private static void scheduleCleanup(final List<String> deletes, Class<?> target, boolean directory) {
		
		if(RuntimeUtilities.IS_WINDOWS) {
			StringBuilder sb = new StringBuilder(BATCH_HEADER);
			File lockFile = RuntimeUtilities.getLockFile(target);
			
			// The ping wait is used for NotWindows and Unknown; every other version gets the
			// timeout wait.
			switch(RuntimeUtilities.windowsVersion) {
			case NotWindows:
			case Unknown:
				sb.append(CHECK_LOCK_PING_SCRIPT.replace(LOCK_FILE_TOKEN, lockFile.getAbsolutePath()));
				break;
			default:
				sb.append(CHECK_LOCK_TIMEOUT_SCRIPT.replace(LOCK_FILE_TOKEN, lockFile.getAbsolutePath()));
			}
				
			for(String s:deletes) {
				sb.append(directory ? REMOVE_DIR_CMD : DELETE_FILE_CMD).append(s).append(RuntimeUtilities.LINE_SEPARATOR);
			}
			// In a batch script %~f0 expands to the script's own full path, so removing itself is
			// its last step.
			sb.append("DEL \"%~f0\"");
			File toRemove = new File(RuntimeUtilities.getTempDir(),REMOVE_FILE_SCRIPT_NAME);
			try {
				FileUtilities.writeTextToPath(toRemove.getAbsolutePath(), sb.toString());
				toRemove.setExecutable(true, false);
				List<String> params = Collections.emptyList();
				String ins = RuntimeUtilities.InstallerSetting.InstallerRootDir.getValue();
				String cmd = toRemove.getAbsolutePath();
				// Quoting keeps a temp path that contains spaces together as one command token.
				if(cmd.contains(" ")) {
					cmd = "\"" + cmd + "\"";
				}
				// When the installer root is set, the script is launched through the cleanup
				// executable in its bin folder, with the script path as the argument; otherwise
				// the script path alone is the command.
				if(ins!=null) {
					cmd = (quotePath(ins + "\\bin\\" + CLEANUP_EXE_NAME) + " " + cmd);
				}
				log.debug("Cleanup cmd: " + cmd);
				RuntimeUtilities.executeOnWindows(cmd ,RuntimeUtilities.getTempDir() , params, false);
			}catch(Throwable t) {
			}
		}else {
			for(String f:deletes) {
				File file  = new File(f);
				file.deleteOnExit();
				file.delete();
			}
		}
		
	}
	
	/**
	 * Writes a fixed sample text to a fixed temporary path.
	 */
	public static void main(String...args) throws Exception{
		FileUtilities.writeTextToPath("/tmp/whyme.text", "WHY ME");
	}
}
