/*
 * Loads the installer's native libraries once per JVM and calls ModuleRegistry.initialize.
 * loadNatives first tries libraries on the system library path; if that fails it extracts a
 * platform-specific native jar into a folder and loads librdi_install from there. LOCK guards the
 * loaded flag so concurrent callers load at most once. If neither route succeeds,
 * NativeLoadException is thrown.
 */
package com.ellarel.installer.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import natives.ModuleRegistry;

import org.apache.log4j.Logger;

public class NativeUtils {
	
  private final static Logger logger = LogConfig.getLogger("com.ellarel.installer.utils.NativeUtils");

	/**
	 * Written only under LOCK; once true, later calls return at once. A failed attempt leaves it
	 * false, so the next call retries both routes.
	 */
	private static boolean nativesLoaded = false;

	private static final Object LOCK = new Object();

	public static void loadNatives() throws NativeLoadException {
		synchronized (LOCK) {
			if (nativesLoaded)
				return;

			nativesLoaded = loadSystemLibraries();
			try {
				// Short-circuits: the jar is not touched when the system libraries loaded.
				nativesLoaded = nativesLoaded || loadFromJar();
			} catch (URISyntaxException | IOException e) {
				// Logged at trace only; the flag stays false and the exception below is thrown
				// instead.
				logger.trace("Could not load native from jar, will try to load from the default directory.", e);
			}

			if (!nativesLoaded) {
				throw new NativeLoadException("Unable to load native libs.");
			}
		}
	}

	/**
	 * Either returns true or throws; there is no false return.
	 */
	private static boolean loadFromJar() throws URISyntaxException, IOException {

		String nativeJar;
		// Example: a 64-bit Linux OS with a 64-bit JVM gives "lin64_native.jar"; a 32-bit JVM
		// forces "32", so Windows then gives "win32_native.jar". Any non-Linux OS gets the "win"
		// prefix.
		if (Settings.getProperty("os.arch").contains("64")) {
			nativeJar = "64";
		} else {
			nativeJar = "32";
		}
		if (!Settings.isJvm64Bit()) {
			nativeJar = "32";
		}
		if (Settings.isLinux) {
			nativeJar = "lin" + nativeJar + "_native.jar";
		} else {
			nativeJar = "win" + nativeJar + "_native.jar";
		}

		// Only a default branch exists, so every platform takes this path.
		switch (Settings.platform) {
		default:
			String nativesPath = Settings.getProperty("NATIVE_TMP_DIR", Settings.getProperty("user.dir"));
			File f = new File(nativesPath);
			f.mkdirs();

			String extension = Settings.isWindows ? ".dll" : ".so";
			final String ext = extension;
			// Existing .dll or .so files in the target folder are deleted so the copies extracted
			// below take their place.
			File[] files = f.listFiles(new FileFilter() {
				public boolean accept(File p) {
					return p.getName().endsWith(ext);
				}
			});
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}

			// found in the class path, look for the jar in there
			File lj = null;
			String cp = Settings.getProperty("java.class.path");
			// Finds the first occurrence of the jar name and walks back to the last path separator
			// before it. Example with ':' separators: "a.jar:/opt/lib/lin64_native.jar:b.jar"
			// yields "/opt/lib/lin64_native.jar"; if the name sits in the first entry the
			// substring starts at 0.
			if (cp.contains(nativeJar)) {
				logger.debug("found native jar in cp");
				int index = cp.indexOf(nativeJar);
				int index2 = cp.indexOf(File.pathSeparatorChar);
				if (index2 != -1 && index > index2) {
					while (index2 != -1) {
						int index3 = cp.indexOf(File.pathSeparatorChar, index2 + 1);
						if (index3 != -1 && index3 <= index) {

							index2 = index3;
						} else {
							break;
						}
					}

					lj = new File(cp.substring(index2 + 1, index + nativeJar.length()));
				} else {
					lj = new File(cp.substring(0, index + nativeJar.length()));
				}
				// A missing classpath candidate is dropped so the code-source folder is tried
				// instead.
				if (!lj.exists()) {
					logger.debug(lj + " does not exits");
					lj = null;
				}
			}

			// get the jar URL
			if (lj == null) {

				// running in a jar: get the native jar in the same folder
				ProtectionDomain pd = NativeUtils.class.getProtectionDomain();
				CodeSource cs = pd.getCodeSource();
				// Parent of the location this class was loaded from, e.g. the folder holding the
				// installer jar.
				String root = new File(cs.getLocation().toURI()).getParentFile().getPath(); // the folder of this jar
				lj = new File(root, nativeJar);
			}

			JarFile jar = null;
			final List<File> loadedFiles = new ArrayList<>();
			try {
				// Only FileNotFoundException is caught, and it is rethrown below with the path;
				// other IOExceptions go to loadNatives.
				jar = new JarFile(lj);
			} catch (FileNotFoundException e) {
				logger.trace("Could not find the natvie jar bundle, en");
			}
			if (jar == null) {
				throw new FileNotFoundException("Could not find native bundle looked in: " + lj);
			}
			try {
				Enumeration<JarEntry> e = jar.entries();
				while (e.hasMoreElements()) {
					JarEntry je = e.nextElement();
					// Each entry is written to nativesPath plus its entry name; directories are
					// created, and files are marked deleteOnExit and also recorded for the
					// shutdown hook.
					File fl = new File(nativesPath + File.separatorChar + je.getName());
					fl.delete();
					if (je.isDirectory()) {
						fl.mkdirs();
						continue;
					}
					fl.deleteOnExit();

					if (je.isDirectory()) {
						fl.mkdirs();
						continue;
					}

					InputStream is = null;
					FileOutputStream fos = null;
					try {
						is = jar.getInputStream(je); // get the input stream
						fos = new FileOutputStream(fl);
						byte[] array = new byte[5120];
						int n;
						while ((n = is.read(array)) != -1) {
							fos.write(array, 0, n);
							array = new byte[5120];
						}

						loadedFiles.add(fl);
					} finally {
						if (fos != null)
							fos.close();
						if (is != null)
							is.close();
					}
				}
			} finally {
				jar.close();
			}

			File libFile = null;
			switch (Settings.platform) {
			case WIN32:
			case WIN64:
				// Expects the jar to hold the library at its top level, since it is looked up
				// directly in the extraction folder.
				libFile = new File(f, "librdi_install.dll");
				break;
			default:
				libFile = new File(f, "librdi_install.so");
			}

			// System.load needs an absolute path, unlike loadLibrary.
			System.load(libFile.getAbsolutePath());

			// call the ModuleRegistry.initialize function
			ModuleRegistry.initialize();

			// set the shutdown hook

			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					for (File file : loadedFiles) {
						logger.trace("Deleted " + file + " => " + file.delete());
					}
				}
			});
			return true;
		}

	}

	/**
	 * Windows loads the two helper libraries before librdi_install, in that order; elsewhere
	 * loadLibrary("rdi_install") maps to the platform file name, e.g. librdi_install.so on Linux.
	 * Any Throwable, including UnsatisfiedLinkError or one from initialize, is logged and gives
	 * false.
	 */
	private static boolean loadSystemLibraries() {
		try {
			switch (Settings.platform) {
			case WIN32:
			case WIN64:
				System.loadLibrary("libInst_7z");
				System.loadLibrary("libInst_Client7z");
				System.loadLibrary("librdi_install");

				// call the ModuleRegistry.initialize function
				ModuleRegistry.initialize();

				break;
			default:
				System.loadLibrary("rdi_install");

				// call the ModuleRegistry.initialize function
				ModuleRegistry.initialize();
			}
		} catch (Throwable t) {
			logger.warn("Could not load native code", t);
			return false;
		}

		return true;

	}

	/**
	 * Checked exception thrown by loadNatives when neither loading route succeeded.
	 */
	public static class NativeLoadException extends Exception {
		private static final long serialVersionUID = 1L;

		public NativeLoadException(String msg) {
			super(msg);
		}
	}
}
