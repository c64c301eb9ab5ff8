/*
 * Declares the operations the installer needs from a per-OS registry: listing installed editions
 * of type T, registering an edition, checking, adding and deleting entries, and scheduling
 * deletions. RegistryManager holds one backend chosen at startup and calls it through this type
 * without knowing the OS.
 */
package registry.manager;

import com.ellarel.installer.data.RegistryEntry;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.swig.RegistrationResult;

import java.util.List;
import java.util.Set;

public abstract class RegistryBase<T extends InstalledEditionInfo> {

  public abstract List<T> getRegistries();

  /**
   * Returns a result object rather than a boolean, so callers get a status, a code and a location.
   */
  public abstract RegistrationResult registerEdition(int numPrefix, String entry,
      String topName, String topVersion, String topBuildVersion,
      String xUninstallStrPath, String displayIconPath, String xInstallPath,
      String releasePath, String xProgramGroupUrl, String xLaunchVlmString);

  public abstract boolean isRegistered(String entry);

  /**
   * Registers files for deletion upon next system reboot. Only applies for
   * Windows systems
   */
  public abstract boolean scheduleDeletion(List<String> files);

  public abstract boolean hasEntry(String keyName, String subKey, String subPath);

  public abstract boolean addEntry(String hkey, String subKey, String subPath,
      String value, String method);

  public abstract boolean deleteEntry(String h_key, String sub_key, String val_name);

  public abstract String registerEditionKey(int numPrefix, String entry,
      String topName, String topVersion, String topBuildVersion,
      String xUninstallStrPath, String displayIconPath, String xInstallPath,
      String releasePath, String xProgramGroupUrl, boolean isHiddenPath,
      String xLaunchVlmString);
  
  
public abstract boolean addEntries(Set<RegistryEntry> entries);
  
 /**
  * Default for backends with no cached state to drop. LinuxRegistry overrides it; WindowsRegistry
  * keeps this one.
  */
 public void clear(){
	 //do nothing;
 }
}
