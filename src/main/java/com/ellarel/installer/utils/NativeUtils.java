/*
 * Loads the installer's native libraries once per JVM. It tries the system library path first and,
 * if that fails, unpacks a platform-specific native jar into a directory and loads from there.
 * loadNativeLibs guards both attempts with a lock and a loaded flag, so calls after a success
 * return at once. The jar path removes old .dll or .so files, extracts each entry, loads
 * librdi_install by absolute path and registers a shutdown hook that deletes the extracted files.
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import registry.manager.RegistryManager;

import org.slf4j.Logger;

public class NativeUtils {
    
    private static final Logger logger = LogUtils.getLogger(NativeUtils.class.getName());
    
    private static boolean loaded = false;
    
    private static final Object LOCK = new Object();

    public static void loadNativeLibs() throws NativeLoadException {
        synchronized (LOCK) {
            if (loaded) {
                return;
            }
            loaded = loadSystemLibraries();
            try {
                // Short-circuit: the jar is tried only when the system load failed. An Error from
                // System.load is not caught here and leaves loaded false.
                loaded = loaded || loadFromJar();
            } catch (URISyntaxException | IOException e) {
                logger.trace("Could not load native from jar, will try to load from the default directory.", e);
            }
            if (!loaded) {
                throw new NativeLoadException("Unable to load native libs.");
            }
        }
    }
    
    private static boolean loadFromJar() throws URISyntaxException, IOException {

        String bitmap = RuntimeUtilities.getSystemSetting("os.arch");
        
        // Any arch containing 64, such as amd64, maps to 64; others, such as x86, map to 32.
        if(bitmap.contains("64")) {
          bitmap = "64"; //64bits case 
        } else {
          bitmap = "32";//32bits case
        }
        
        // With native libs disabled, the 32-bit jar is chosen whatever the arch.
        if(!RuntimeUtilities.isNativeLibsEnabled()) {
          bitmap  = "32";
        }
        
        String nativeJarName;

        if (RuntimeUtilities.IS_LINUX) {
            // For example, a 64-bit Linux run looks for lin64_native.jar, and any non-Linux run
            // looks for win64_native.jar.
            nativeJarName = "lin" + bitmap + "_native.jar"; //Linux case
        } else {
            nativeJarName = "win" + bitmap + "_native.jar"; // windows case
        }
        
        switch (RuntimeUtilities.platform) {
            default: {
                break;
            }
        }

        // Extraction and load directory, from the NATIVE_TMP_DIR setting with user.dir passed as
        // the fallback.
        String nativeTmpDir = RuntimeUtilities.getSetting("NATIVE_TMP_DIR", RuntimeUtilities.getSystemSetting("user.dir"));
        File tmpDir = new File(nativeTmpDir);
        tmpDir.mkdirs();
        final String extension = ((RuntimeUtilities.IS_WINDOWS)? ".dll" : ".so");
        //first delete all dll or so file 
        File[] fs = tmpDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // only delete native libs
                return (f.getName().endsWith(extension));
            }
        });
        
        //try to remove any previous native libraries to make sure old files aren't used
        if (fs != null) {
            for (File f : fs) {
                f.delete();
            }
        }

        File fromJar = null;
        String cp = RuntimeUtilities.getSystemSetting("java.class.path"); //$NON-NLS-1$
        // Finds the classpath entry that holds the jar name; that entry starts after the last path
        // separator before the match. With ':' as separator and cp a.jar:/opt/lin64_native.jar,
        // the match is at 11 and the last separator before it is at 5, which gives
        // /opt/lin64_native.jar.
        if (cp.contains(nativeJarName)) {
            logger.debug("found native jar in cp");
            int jarIdx = cp.indexOf(nativeJarName);
            int cpStart = cp.indexOf(File.pathSeparatorChar);
            // Either there is no separator or the match lies in the first entry, so the entry
            // starts at index 0.
            if (cpStart == -1 || jarIdx < cpStart) {
                fromJar = new File(cp.substring(0, jarIdx + nativeJarName.length()));
            } else {
                int temp = cpStart;
                while (temp != -1) {
                    temp = cp.indexOf(File.pathSeparatorChar, cpStart + 1);
                    if (temp == -1 || temp > jarIdx) {
                        break;
                    } else {
                        cpStart = temp;
                    }
                }
                fromJar = new File(cp.substring(cpStart + 1, jarIdx + nativeJarName.length()));
            }
            if (!fromJar.exists()) {
                logger.debug(fromJar + " does not exits");
                fromJar = null;
            }
        }
        
        // Fallback: the jar is expected beside the jar or classes directory that NativeUtils was
        // loaded from.
        if (fromJar == null) {
            CodeSource src = NativeUtils.class.getProtectionDomain().getCodeSource();
            String parent = new File(src.getLocation().toURI()).getParentFile().getPath();
            fromJar = new File(parent, nativeJarName);
        }
        
        JarFile jar = null;
        final List<File> extractedFiles = new ArrayList<File>();

        try {
            jar = new JarFile(fromJar);
        } catch (FileNotFoundException fnfe) {
            logger.trace("Could not find the natvie jar bundle, en");
        }
        
        // A missing jar becomes a FileNotFoundException, which loadNativeLibs catches as an
        // IOException and logs.
        if (jar == null) {
            throw new FileNotFoundException("Could not find native bundle looked in: " + fromJar);
        }
        
        try {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Each entry goes to the same relative path under the extraction directory,
                // replacing any file already there.
                File f = new File(nativeTmpDir + File.separatorChar + entry.getName());
                f.delete();
                // Directory entries only create the directory; file entries are also marked for
                // deletion at JVM exit.
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
        
                f.deleteOnExit();                
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = jar.getInputStream(entry);
                    out = new FileOutputStream(f);
                    byte[] buf = new byte[1024 * 5];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        buf = new byte[1024 * 5];
                    }
                    
                    // Only fully copied files are recorded for the shutdown hook.
                    extractedFiles.add(f);
                    
                } finally {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
            }
        } finally {
            jar.close();
        }
        
        File rdiInstallLibFile = null;
        // Windows loads the .dll and every other platform the .so, from the extraction directory;
        // no other extracted library is loaded explicitly here.
        switch (RuntimeUtilities.platform) {
            case WIN32:
            case WIN64: {
                rdiInstallLibFile = new File(tmpDir, "librdi_install.dll");
                break;
            }
            default: {
                rdiInstallLibFile = new File(tmpDir, "librdi_install.so");
                break;
            }
        }
        // System.load needs an absolute path, and a failure throws UnsatisfiedLinkError out of
        // loadNativeLibs.
        System.load(rdiInstallLibFile.getAbsolutePath());
        RegistryManager.getInstance();
        
      //cleanup the extracted libs on exit
        Runtime.getRuntime().addShutdownHook(new Thread(){
            @Override
            public void run(){
                for(File f : extractedFiles){
                    logger.trace("Deleted " + f + " => " + f.delete());
                }
            }
        });
        return true;
    }
    
    /**
     * Uses System.loadLibrary, so names resolve through java.library.path, and on Linux
     * rdi_install maps to librdi_install.so. Any Throwable, such as a missing library, yields
     * false so that the jar path is tried. On Windows, a failure after the first library can leave
     * earlier ones already loaded.
     */
    private static boolean loadSystemLibraries() {
        try {
            switch (RuntimeUtilities.platform) {
                case WIN32:
                case WIN64: {
                    System.loadLibrary("libInst_7z");
                    System.loadLibrary("libInst_Client7z");
                    System.loadLibrary("librdi_install");
                    RegistryManager.getInstance();
                    break;
                }
                default: {
                    System.loadLibrary("rdi_install");
                    break;
                }
            }
            return true;
        } catch (Throwable t) {
            logger.warn("Could not load native code", t);
            return false;
        }
    }
    
    /**
     * Thrown by loadNativeLibs when neither load attempt succeeds.
     */
    public static class NativeLoadException extends Exception {
        
        private static final long serialVersionUID = 1L;
        
        public NativeLoadException(String msg) {
            super(msg);
        }
        
    }
}
