/*
 * Keeps process-wide caches of the install data and the update data, each loaded lazily from a
 * data file on first request. getInstallData runs load, which resolves the file with getIDataFile
 * and opens it either as plain XML or as an XML entry inside a zip archive. It unmarshals the data
 * with JAXB as UpdateData or InstallData depending on the file name, rebuilds the package list
 * from relinked deep clones and then clears the selection of unselected read-only modules. The
 * static file path and the NEW_WAY system property are shared by getIDataFile, getInputStream and
 * getUpdateData; getUpdateData swaps the path only while its own load runs.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.api.InstallPaths;
import com.ellarel.installer.data.adapters.LoadException;
import com.ellarel.installer.data.adapters.XmlAdapter;
import com.ellarel.installer.utils.ObjectCloner;
import com.ellarel.installer.utils.LogConfig;
import com.ellarel.installer.utils.BundleKeyException;
import com.ellarel.installer.utils.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.log4j.Logger;

/**
 * This class is to cache the install data, rather than each one manages it. Can have only one single instance of
 * InstallData.
 */

public enum IDataManager {
  INSTANCE;
  private final static Logger LOGGER = LogConfig.getLogger(IDataManager.class.getName());

  /**
   * Cached result of getInstallData; null means not loaded yet. When the file is an update file,
   * the UpdateData read from it is stored here as well.
   */
  private InstallData install = null;
  private UpdateData update = null;
  /**
   * Resolved data file shared by all loads. Once it is set, getIDataFile returns it without
   * checking the disk again.
   */
  private static File absIDataFile = null;

  /**
   * Turns any failure of unMarshal into a BundleKeyException whose message carries the cause's
   * text, after logging the original exception.
   */
  private static void load() throws BundleKeyException {
    try {
      unMarshal();
      LOGGER.debug("idata is now ready after completing necessary adjustments.");
    } catch (FileNotFoundException e) {
      String msg = "Fatal error, could not find the idata file. ";
      LOGGER.error(msg, e);
      throw new BundleKeyException(msg + e.getMessage());
    } catch (JAXBException e) {
      String msg = "Fatal error while loading the idata file.";
      LOGGER.error(msg, e);
      throw new BundleKeyException(msg + ", " + e);
    } catch (Exception e) {
      String msg = "Fatal error while loading the idata file.";
      LOGGER.error(msg, e);
      throw new BundleKeyException(msg + " " + e.getMessage());
    }
  }

  private static void unMarshal() throws JAXBException, FileNotFoundException, Exception {
    long start = System.currentTimeMillis();

    boolean isUpdate = false;

    JAXBContext jaxbContext;
    Unmarshaller jaxbUnmarshaller;
    Object obj = null;
    InstallData idata = null;
    // Opening the stream resolves the file first, which may set NEW_WAY, so the name check below
    // sees the same file the stream was opened on.
    InputStream in = getInputStream();

    File check = getIDataFile();
    // The file name alone decides the root type: a name containing udata.dat is unmarshalled as
    // UpdateData, anything else as InstallData.
    isUpdate = check.getName().contains("udata.dat");
    try {
      if (isUpdate) {
        Class<UpdateData> clazz = UpdateData.class;
        LOGGER.trace("Loading: " + clazz);
        jaxbContext = JAXBContext.newInstance(clazz);
      } else {
        Class<InstallData> clazz = InstallData.class;
        LOGGER.trace("Loading: " + clazz);
        jaxbContext = JAXBContext.newInstance(clazz);
      }

      jaxbUnmarshaller = jaxbContext.createUnmarshaller();

      LOGGER.trace("Loading the idata file: " + check);
      obj = jaxbUnmarshaller.unmarshal(in);
      long loaded = System.currentTimeMillis();

      long diffLoaded = loaded - start;

      // Splits the elapsed milliseconds into whole minutes and remaining seconds; for example,
      // 75,300 ms gives 1 min and 75 − 60 = 15 sec.
      String loadedStr = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(diffLoaded), TimeUnit.MILLISECONDS.toSeconds(diffLoaded) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffLoaded)));

      LOGGER.debug("Loaded the idata file: " + check + " in " + loadedStr);

      if (isUpdate) {
        idata = (UpdateData) obj;
      } else {
        // UpdateData is assignable to InstallData, so both branches end in the same install cache.
        idata = (InstallData) obj;
      }

      INSTANCE.install = fixIData(idata);
      long fixed = System.currentTimeMillis();

      long diffFixed = fixed - loaded;

      String fixedStr = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(diffFixed), TimeUnit.MILLISECONDS.toSeconds(diffFixed) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffFixed)));

      LOGGER.debug("fixed idata file: " + check + " in " + fixedStr);

      // Top-level packages are handled first, then each product's packages. The package list is
      // reused and cleared for each product.
      List<Package> toFix = new ArrayList<Package>(INSTANCE.install.getPackages());
      fixModuleSelection(toFix);

      List<Package> packages = new ArrayList<Package>();
      for (Product product: INSTANCE.install.getProducts()) {
        packages.clear();
        for (IDataEltDecorator<Package> packageDec: product.getPackages()) {
          packages.add(packageDec.getElement());
        }
        fixModuleSelection(packages);
      }
      long adjusted = System.currentTimeMillis();
      long diffAdjusted = adjusted - fixed;
      String adjustedStr = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(diffAdjusted), TimeUnit.MILLISECONDS.toSeconds(diffAdjusted) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffAdjusted)));
      LOGGER.debug("Adjusted idata file: " + check + " in " + adjustedStr);
    } finally {
      // The stream is closed on every path, and close errors are ignored so they cannot replace
      // the load result.
      if (in != null) {
        try {
          in.close();
        } catch (Throwable t) {}
      }
    }

  }

  // Fixes the shared Package references: the packages are replaced by deep clones whose
  // upgrade references point to the cloned packages.
  @SuppressWarnings("unchecked")
  private static <T extends InstallData> T fixIData(T idata) {
    // Snapshot of the original package list, kept so it can be restored if cloning fails; the live
    // list is emptied before cloning starts.
    final List<Package> packagesClone = new ArrayList<Package>(idata.getPackages());

    List<Package> replacedPacks = null;

    idata.getPackages().clear();
    try {
      replacedPacks = fixPackages(packagesClone);
      idata.getPackages().addAll(replacedPacks);
    } catch (ObjectCloner.CloneException ce) {
      LOGGER.debug("Could not clone the idata, will use the original one.", ce);
      idata.setPackages(packagesClone);
    }

    return idata;
  }

  @SuppressWarnings("unchecked")
  private static <T extends InstallData> List<Package> fixPackages(final List<Package> originalPackagesClone) throws ObjectCloner.CloneException {
    Map<String, Package> clonedRefs = new HashMap<String, Package>();
    List<Package> packagesClone = new ArrayList<Package>();

    for (Package pack: originalPackagesClone) {
      Package pClone = pack.deepClone();
      // Compares the first module with its clone; the result is not used.
      List<IDataEltDecorator<SWModuleInfo>> sWModules = pack.getSWModules();
      List<IDataEltDecorator<SWModuleInfo>> sWModulesClone = pClone.getSWModules();
      boolean equals = !sWModules.isEmpty() && !sWModulesClone.isEmpty() && sWModules.get(0).equals(sWModulesClone.get(0));
      // With duplicate ref keys, the later clone replaces the earlier one in the index, while both
      // remain in the returned list.
      clonedRefs.put(pClone.getRefKey(), pClone);
      packagesClone.add(pClone);
    }

    // Example: if clone A lists B as an upgrade target, the B object inside A is swapped for the
    // clone stored under B's key. A key with no clone in the index yields a null entry.
    for (Package pClone: clonedRefs.values()) {
      List<Package> copyPacks = new ArrayList<Package>(pClone.getToUpgradeToPackages());
      pClone.getToUpgradeToPackages().clear();
      Package pack;
      for (Package copyPack: copyPacks) {
        pack = clonedRefs.get(copyPack.getRefKey());
        pClone.getToUpgradeToPackages().add(pack);
      }
    }

    return packagesClone;

  }

  /**
   * Any failure other than a LoadException, including a missing data file, is wrapped in a
   * LoadException.
   */
  private static InputStream getInputStream() throws LoadException {
    try {
      return getInputStream(getIDataFile());
    } catch (LoadException le) {
      throw le;
    } catch (Throwable t) {
      throw new LoadException("Unexpected error while reading the idate", t);
    }
  }

  private static InputStream getInputStream(File zipFile) throws LoadException {

    try {
      // When NEW_WAY is set (getIDataFile sets it for a user path ending in .xml), the file is
      // read directly as XML with no archive handling.
      if (System.getProperty("NEW_WAY") != null) {
        return new FileInputStream(zipFile);
      }
      ZipFile idataZip = new ZipFile(zipFile);
      // The entry name follows the archive name, for example idata.dat becomes idata.xml. If that
      // entry is absent, udata.xml is tried.
      String idataFileInZip = zipFile.getName().replace(".dat", ".xml");

      if (idataZip.isEncrypted()) {
        idataZip.setPassword("ZIP_PASSWORD_PLACEHOLDER".toCharArray());

      }

      FileHeader fileHeader = idataZip.getFileHeader(idataFileInZip);
      if (fileHeader == null) {
        idataFileInZip = "udata.xml";
        fileHeader = idataZip.getFileHeader(idataFileInZip);
      }

      if (fileHeader == null) {
        throw new LoadException(idataFileInZip + " does not exists the " + zipFile + ".");
      }

      // A directory entry with the expected name is rejected as well.
      if (fileHeader.isDirectory()) {
        throw new LoadException(idataFileInZip + " is not a file in the " + zipFile + ".");
      }
      // The stream reads from inside the archive; the caller owns it and must close it.
      return idataZip.getInputStream(fileHeader);
    } catch (LoadException le) {
      throw le;
    } catch (Throwable t) {
      throw new LoadException("Unexpected error while reading the idate", t);
    }

  }

  /**
   * Fix the selection of read only modules
   */
  private static void fixModuleSelection(List<Package> products) {
    // Only a package's direct module nodes are checked. An unselected read-only node has its
    // selection cleared down its tree, and setAllSelected still skips read-only descendants.
    for (Package pack: products) {
      for (IDataEltDecorator<SWModuleInfo> swMdec: pack.getSWModules()) {
        if (swMdec.isReadOnly()) {
          if (!swMdec.isSelected()) {
            swMdec.setAllSelected(false);
          }
        }
      }
      for (IDataEltDecorator<DeviceModuleInfo> devMdec: pack.getDeviceModules()) {
        if (devMdec.isReadOnly()) {
          if (!devMdec.isSelected()) {
            devMdec.setAllSelected(false);
          }
        }
      }
    }
  }

  /**
   * Writes the data as indented XML to standard output; JAXB errors are printed, not thrown.
   */
  public static void dump(InstallData idata) {

    JAXBContext jaxbContext;
    try {
      jaxbContext = JAXBContext.newInstance(InstallData.class);

      Marshaller marshaller = jaxbContext.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      marshaller.marshal(idata, System.out);
    } catch (JAXBException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Loads on the first call only; later calls return the cached object until setInstall replaces
   * it. Setting null makes the next call load again.
   */
  public static InstallData getInstallData() throws BundleKeyException {
    if (INSTANCE.install == null) {
      load();
    }

    return INSTANCE.install;
  }

  /**
   * @param install the install to set
   */
  public static void setInstall(InstallData install) {
    INSTANCE.install = install;
  }

  @SuppressWarnings("unchecked")
  public static UpdateData getUpdateData(File file) throws BundleKeyException {
    if (INSTANCE.update == null) {
      File currIDataFileName = absIDataFile;
      absIDataFile = file;
      InputStream in = null;
      try {
        XmlAdapter.reset();

        JAXBContext jaxbContext;
        Unmarshaller jaxbUnmarshaller;
        UpdateData obj = null;

        Class<UpdateData> clazz = UpdateData.class;
        LOGGER.debug("Loading: " + clazz);
        jaxbContext = JAXBContext.newInstance(clazz);
        jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        in = getInputStream(file);
        obj = (UpdateData) jaxbUnmarshaller.unmarshal(in);
        INSTANCE.update = fixIData(obj);
      } catch (JAXBException e) {
        String msg = "Fatal error while loading the udata file.";
        LOGGER.error(msg, e);
        throw new BundleKeyException(msg + ", " + e.getMessage());
      } catch (Exception e) {
        String msg = "Fatal error while loading the udata file.";
        LOGGER.error(msg, e);
        throw new BundleKeyException(msg + ", " + e.getMessage());
      } finally {
        absIDataFile = currIDataFileName;
        if (in != null) {
          try {
            in.close();
          } catch (Throwable t) {}
        }
      }
    }

    return INSTANCE.update;
  }

  public static File getIDataFile() throws FileNotFoundException {
    // Resolves the file once. A user-configured path wins; otherwise install path/data/idata.dat
    // is used. If the chosen file does not exist, install path/data/udata.dat is tried before
    // FileNotFoundException is thrown.
    if (absIDataFile == null) {
      LOGGER.debug("Checking to see if IDATA_LOCATION_FROM_USER is set.");
      String idataUserProvided = Settings.getSetting(Settings.BuildSettings.IDataLocation);
      if (idataUserProvided != null) {
        LOGGER.debug("IDATA_LOCATION_FROM_USER is set to " + idataUserProvided);
        absIDataFile = new File(idataUserProvided);
        if (absIDataFile.getName().endsWith(".xml")) {
          // Marks the data as plain XML so getInputStream skips zip handling; the property is
          // process-wide.
          System.setProperty("NEW_WAY", "true");
        }
      } else {
        absIDataFile = new File(InstallPaths.getInstallPath());
        absIDataFile = new File(absIDataFile, "data");
        absIDataFile = new File(absIDataFile, "idata.dat");
      }
      if (absIDataFile.exists()) {
        LOGGER.debug("idata file found, " + absIDataFile);
        return absIDataFile;
      } else {
        absIDataFile = new File(InstallPaths.getInstallPath());
        absIDataFile = new File(absIDataFile, "data");
        absIDataFile = new File(absIDataFile, "udata.dat");
        if (absIDataFile.exists()) {
          LOGGER.debug("udata file found, " + absIDataFile);
          return absIDataFile;
        }
        throw new FileNotFoundException("The idata file not found in " + absIDataFile);
      }
    } else {
      return absIDataFile;
    }
  }

  /**
   * Sets the file path directly so getIDataFile skips its lookup, then loads the data and prints
   * it.
   */
  public static void main(String... args) throws Throwable {

    absIDataFile = new File("h:\\junk\\idata.dat");
    InstallData load = getInstallData();
    System.out.println(load);
  }
}
