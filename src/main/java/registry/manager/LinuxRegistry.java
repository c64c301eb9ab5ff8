/*
 * Implements the registry backend for non-Windows systems by forwarding to one
 * UninstallRegistryHelper, which holds the uninstall entries. registerEdition turns the helper's
 * boolean into a RegistrationResult whose location is the install path, and registerEditionKey
 * returns that location. The raw key operations addEntry, deleteEntry and addEntries report false
 * without touching the helper, and scheduleDeletion reports true. clear reloads the helper so
 * later getRegistries calls see fresh entries.
 */
package registry.manager;

import com.ellarel.installer.data.RegistryEntry;
import com.ellarel.installer.registry.lin.UninstallRegistry;
import com.ellarel.installer.registry.lin.UninstallRegistryHelper;
import com.ellarel.installer.swig.RegistrationResult;
import com.ellarel.installer.swig.RegistryStatus;

import java.util.List;
import java.util.Set;

public class LinuxRegistry extends RegistryBase<UninstallRegistry> {
  /**
   * Eager singleton with a private constructor, so every caller, RegistryManager included, shares
   * this instance and its helper.
   */
  private static final LinuxRegistry INSTANCE = new LinuxRegistry();

  private final UninstallRegistryHelper linRegistry;

  private LinuxRegistry() {
    super();
    linRegistry = UninstallRegistryHelper.getInstance();
  }

  public static LinuxRegistry getInstance() {
    return INSTANCE;
  }

  @Override
  public List<UninstallRegistry> getRegistries() {
    // Returned without copying here; RegistryManager.getInstalledEditions copies it before
    // sorting.
    return linRegistry.getEntries();
  }

  @Override
  public void clear() {
    linRegistry.reload();
  }

  @Override
  public RegistrationResult registerEdition(int numPrefix, String entry, String topName, String topVersion,
      String topBuildVersion, String xUninstallStrPath, String displayIconPath, String xInstallPath,
      String releasePath, String xProgramGroupUrl, String xLaunchVlmString) {

    boolean result = linRegistry.addRegistry(numPrefix, entry, topName, topVersion, topBuildVersion,
        xUninstallStrPath, displayIconPath, xInstallPath, releasePath, xProgramGroupUrl, xLaunchVlmString);

    String status = result ? "OK" : "NOK";
    // A false from addRegistry is always reported as REG_EXISTS_E. This backend produces no other
    // failure code.
    RegistryStatus code = result ? RegistryStatus.REG_OK_E : RegistryStatus.REG_EXISTS_E;

    // The location is set after construction because EditionResult takes only status and code. It
    // is the install path whatever the outcome, so registerEditionKey gets it even when
    // addRegistry returned false.
    RegistrationResult e = new EditionResult(status, code);
    e.setLocation(xInstallPath);
    return e;
  }

  @Override
  public boolean isRegistered(String entry) {
    // The workflows call this to drop an old uninstall entry; here the entry name is the
    // xinstall path, so the entry is removed and true means it was there.
    return linRegistry.removeEntry(entry);
  }

  @Override
  public boolean scheduleDeletion(List<String> files) {
    // Reports success without acting on the list, since the base contract limits reboot-time
    // deletion to Windows.
    return true;
  }

  @Override
  public boolean hasEntry(String hkey, String subKey, String keyName) {
    // Called as (xinstall path, version, build version) to bring an existing entry up to date.
    return linRegistry.updateEntry(hkey, subKey, keyName);
  }

  @Override
  public boolean addEntry(String type, String hkey, String subKey, String key, String value) {
    // This backend has no key-value store behind it, so this is always false and RegistryManager
    // sees every raw add as failed.
    return false;

  }

  @Override
  public boolean deleteEntry(String type, String hkey, String subKey) {
    // Always false, so RegistryManager.deleteEntries also runs its parent-key retry, which fails
    // too, and it returns false for any non-empty set.
    return false;

  }

  @Override
  public String registerEditionKey(int numPrefix, String entry, String topName, String topVersion,
      String topBuildVersion, String xUninstallStrPath, String displayIconPath, String xInstallPath,
      String releasePath, String xProgramGroupUrl, boolean isHiddenPath, String xLaunchVlmString) {
    // isHiddenPath is dropped. The string returned is the xInstallPath passed in, because
    // registerEdition stores it as the location.
    return this.registerEdition(numPrefix, entry, topName, topVersion, topBuildVersion, xUninstallStrPath,
        displayIconPath, xInstallPath, releasePath, xProgramGroupUrl, xLaunchVlmString).getLocation();
  }

  @Override
  public boolean addEntries(Set<RegistryEntry> entries) {
    return false;
  }

  /**
   * Result built in Java rather than by native code. It keeps status, code and location in its own
   * fields and overrides the getters to return them.
   */
  private static class EditionResult extends RegistrationResult {

    private final String status;

    private final RegistryStatus code;

    private String location;

    @Override
    public void setLocation(String location) {
      this.location = location;
    }

    @Override
    public String getLocation() {
      return this.location;
    }

    public EditionResult(String status, RegistryStatus code) {
      // The superclass arguments are fixed, and none of the getters below read superclass state.
      super(-1l, false);
      this.code = code;
      this.status = status;

    }

    @Override
    public String getStatus() {
      return status;
    }

    @Override
    public RegistryStatus getCode() {
      return code;
    }
  }
}
