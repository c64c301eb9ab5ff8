/*
 * Base for JAXB adapters that write a referenced data element as its refKey and read it back from
 * the entry of that name in the idata zip file. Loaded objects are kept in one static map shared
 * by every subclass until reset clears it. Static helpers also locate save folders under the
 * install definition root and store an element's language properties there.
 */
package com.ellarel.installer.data.adapters;

import com.ellarel.installer.data.IDataManager;
import com.ellarel.installer.data.ReferenceableElement;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.log4j.Logger;

@SuppressWarnings({ "rawtypes", "unchecked", "nls" })
public abstract class XmlAdapter<T extends ReferenceableElement<?>> extends javax.xml.bind.annotation.adapters.XmlAdapter<String, T>{

  /** Folder names of the referenceable xml files. */
  final public static String[] ALL_FOLDERS = { 
      "packages", "packages", 
      "modules", "fileDefs", 
      "fileDefs", "scripts", 
      "shortcuts", "registries", 
      "archives", "installer", 
      "images", "images"
    };
  
  public static final String ROOT_FOLDER_KEY = "INSTALL_DEF_ROOT";
  // Read once when the class loads; for user name U and no INSTALL_DEF_ROOT property it is
  // /tmp/U/jaxb-test.
  public static final String DEFAULT_ROOT_DIR = System.getProperty(ROOT_FOLDER_KEY, "/tmp/" + System.getProperty("user.name") + "/jaxb-test");

  public static File getIDataFile() throws FileNotFoundException {
    return IDataManager.getIDataFile();
  }
  
  // Uses the element's own save root and folder name.
  public static File getRootFolder(ReferenceableElement<?> elt) {
    return getRootFolder(elt.getSaveRoot(), elt.getSaveFolderName());
  }
  
  /**
   * Returns the given folder under the install definition root directory.
   */
  public static File getRootFolder(String dataElementsPath, String objectDirectoryPath) {
    // A null root falls back to the INSTALL_DEF_ROOT system property, and to DEFAULT_ROOT_DIR when
    // that property is unset.
    if (dataElementsPath == null) {
      dataElementsPath = System.getProperty(ROOT_FOLDER_KEY, DEFAULT_ROOT_DIR);
    }
    File root = new File(dataElementsPath);
    return new File(root, objectDirectoryPath);
  }

  // Keyed by refKey and shared by all subclasses; nothing is evicted, so entries stay until reset.
  protected static Map<String, Object> refKeyToObjectMap = new HashMap<String, Object>();
  
  // Writes the element's language properties to refKey.lang in its save folder, only when there
  // are any; failures are logged, not thrown.
  protected static void saveLanguageProps(ReferenceableElement<?> elt) {
    if (elt != null && elt.getLanguageProps() != null && !elt.getLanguageProps().isEmpty()) {
      try (FileOutputStream output = new FileOutputStream(new File(getRootFolder(elt), elt.getRefKey() + ".lang"))) {
        elt.getLanguageProps().store(output, "SRS AUTO GENERATED");
      } catch (Throwable t) {
        Logger.getLogger(XmlAdapter.class).error("ERROR trying to save language prop", t);
      }
    }
  }
  
  // Every failure, including a LoadException from the zip lookup, is wrapped in a new
  // LoadException with the original as its cause.
  public static InputStream getInputStream(String fileName) throws LoadException {
    InputStream is = null;
    try {
      File idataFile = getIDataFile();
      if(RuntimeUtilities.getEnvOrProperty("NEW_WAY", null) != null){
        is = null;
      } else {
        is = getInputStreamOldWay(idataFile, fileName);
      }
      return is;
    } catch (Throwable t) {
      throw new LoadException("Unexpected error while reading the idate", t);
    }
  }
  
  // An encrypted archive gets its password before the lookup; a missing entry or a directory entry
  // is reported as a LoadException that passes through unchanged, while other errors are wrapped.
  private static InputStream getInputStreamOldWay(File idataFile, String fileName) throws LoadException {
    try {
      ZipFile file = new ZipFile(idataFile);
      if (file.isEncrypted()) {
        file.setPassword("<IDATA_ZIP_PASSWORD>".toCharArray());
      }
      FileHeader fileHeader = file.getFileHeader(fileName);
      if (fileHeader == null) {
        throw new LoadException(fileName+" refkey, does not exists the "+idataFile+".");
      } else {
        if (fileHeader.isDirectory()) {
          throw new LoadException(fileName+" refkey, is not a file in the "+idataFile+".");
        }
      }
      return file.getInputStream(fileHeader);
    } catch (LoadException e) {
      throw e;
    } catch (Throwable t) {
      throw new LoadException("Unexpected error while reading the idate", t);
    }
  }
  
  // Null streams and close errors are ignored, so it can be called from finally blocks whether or
  // not opening succeeded.
  public void close(InputStream stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (Throwable t) {
        // do nothing
      }
    }
  }
  
  // Only the refKey is written, which is the key unmarshal later uses to find the entry.
  @Override
  public String marshal(T v) throws LoadException, Exception {
    return v.getRefKey();
  }

  // Clears the cached objects so later unmarshal calls load fresh instances.
  public static void reset() {
    refKeyToObjectMap.clear();
  }

}
