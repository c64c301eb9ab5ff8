/*
 * Keeps the list of installed software entries in memory and mirrors it to installedSW.xml under
 * RuntimeUtilities.REGISTRY_DIR using JAXB. The single, eagerly created instance loads the file
 * once. addRegistry, removeEntry and updateEntry change the UnistallRegistries set and rewrite the
 * whole file only when the set reports a change. reload re-reads the file on demand; a file that
 * fails to parse is replaced in memory by an empty set.
 */
package com.ellarel.installer.registry.lin;

import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UninstallRegistryHelper {
  private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.registry.lin.UninstallRegistryHelper");
  private static final File registryFile = new File(RuntimeUtilities.REGISTRY_DIR, "installedSW.xml");
  /**
   * Created when the class loads, so the file is read the first time the class is used.
   */
  private static final UninstallRegistryHelper instance = new UninstallRegistryHelper();
  private UnistallRegistries registries;

  private UninstallRegistryHelper() {
    // A missing file is treated as a fresh install. A file that cannot be read gets the same empty
    // set, and the next successful change writes that set over the file.
    try {
      if (registryFile.exists())
        load();
      else
        registries = new UnistallRegistries();
    } catch (JAXBException e) {
      String message = "Warning, could not find the registry file: " + registryFile + " this can be first acme SW installation.";

      logger.debug(message, e);
      registries = new UnistallRegistries();
    }

    logger.debug("Uninstall reg: " + registryFile);
  }

  /**
   * Writes the full set as indented XML through the jaxb.formatted.output property. Failures are
   * only logged, so callers still return true when the write failed.
   */
  private void save() {
    try {
      JAXBContext context = JAXBContext.newInstance(new Class[] { UnistallRegistries.class });
      Marshaller marshaller = context.createMarshaller();
      marshaller.setProperty("jaxb.formatted.output", Boolean.valueOf(true));

      try (FileOutputStream fOS = FileUtilities.openOutputStream(registryFile)) {
        marshaller.marshal(registries, fOS);
      }
    } catch (JAXBException e) {
      logger.error("", e);
    } catch (FileNotFoundException e) {
      logger.error("", e);
    } catch (IOException e) {
      logger.error("", e);
    }
  }

  /**
   * displayIcon appears only in the debug log and is not stored. regEntryName and xinstallPath
   * both take xinstallDir, the key that removeEntry and updateEntry match on.
   */
  public boolean addRegistry(final int size, final String refKey, final String editionName, final String version, final String buildVersion, final String uninstallExecutable, final String displayIcon, final String xinstallDir, final String installPath, final String progGroupFolder, final String launchVlmString) {
    UninstallRegistry uninstallRegistry = new UninstallRegistry();
    uninstallRegistry.setVersion(version);
    uninstallRegistry.setBuildVersion(buildVersion);
    uninstallRegistry.setDisplayName(editionName);
    uninstallRegistry.setInstalledPath(installPath);
    uninstallRegistry.setXinstallPath(xinstallDir);
    uninstallRegistry.setUninstallString(uninstallExecutable);
    uninstallRegistry.setSize(size);
    uninstallRegistry.setRefKey(refKey);
    uninstallRegistry.setProgGroupFolder(progGroupFolder);
    uninstallRegistry.setRegEntryName(xinstallDir);
    uninstallRegistry.setLaunchVlmString(launchVlmString);
    LoggerFactory.getLogger(getClass()).debug(String.format("refKey:%s, editionName:%s, version:%s, buildVersion:%s, uninstallExecutable:%s, displayIcon:%s, xinstallDir:%s, installPath:%s, progGroupFolder:%s, launchVlmString:%s", new Object[] { refKey, editionName, version, buildVersion, uninstallExecutable, displayIcon, xinstallDir, installPath, progGroupFolder, launchVlmString }));

    // HashSet.add returns false when an equal entry already exists, judged by UninstallRegistry's
    // equals; in that case nothing is saved.
    boolean isAdded = registries.add(uninstallRegistry);
    if (isAdded) {
      save();
    }
    return isAdded;
  }

  public boolean removeEntry(String xinstallPath) {
    // Also true when only entries with a null xinstallPath were purged, which still triggers a
    // save.
    boolean status = registries.remove(xinstallPath);
    if (status) {
      save();
    }
    return status;
  }

  public boolean updateEntry(String xinstallPath, String version, String buildVersion) {
    boolean status = registries.updateUninstallEntry(xinstallPath, version, buildVersion);
    if (status) {
      save();
    }
    return status;
  }

  public static UninstallRegistryHelper getInstance() {
    return instance;
  }

  private void load() throws JAXBException {
    // Unmarshals a new object that replaces the previous set instead of merging into it.
    registries = ((UnistallRegistries)JAXBContext.newInstance(new Class[] { UnistallRegistries.class }).createUnmarshaller().unmarshal(registryFile));
  }

  /**
   * Prints the given set as indented XML to standard output; on a JAXB error it prints the stack
   * trace.
   */
  private static void dump(UnistallRegistries regs)
  {
    Marshaller marshaller;
    try {
      JAXBContext context = JAXBContext.newInstance(new Class[] { UnistallRegistries.class });
      marshaller = context.createMarshaller();
      marshaller.setProperty("jaxb.formatted.output", Boolean.valueOf(true));

      marshaller.marshal(regs, System.out);
    } catch (JAXBException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns a fresh list on each call. Changing the list leaves the set alone, but the entries are
   * the same objects.
   */
  public List<UninstallRegistry> getEntries() {
    return registries.getXInstallEntries();
  }

  /**
   * With no file present, the current in-memory set is kept unchanged.
   */
  public void reload() {
    if (registryFile.exists())
      try {
        load();
      } catch (JAXBException e) {
        String message = "Warning, could not find the registry file: " + registryFile + " this can be first acme SW installation.";

        logger.debug(message, e);
        registries = new UnistallRegistries();
      }
  }
}
