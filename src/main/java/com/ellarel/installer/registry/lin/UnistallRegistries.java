/*
 * JAXB root element that holds the installed-software entries as a HashSet, written as repeated
 * uninstallRegistry elements through UninstallRegistryAdapter. Lookups by install path walk the
 * whole set, because the set is keyed by UninstallRegistry's own equality rather than by path.
 */
package com.ellarel.installer.registry.lin;

import com.ellarel.installer.registry.lin.adapter.UninstallRegistryAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.slf4j.LoggerFactory;

@XmlRootElement(name = "unistallRegistries")
public class UnistallRegistries {
  /**
   * Package-level shared object; UninstallRegistryHelper builds and loads its own instances
   * instead of using it.
   */
  private static final UnistallRegistries instance = new UnistallRegistries();
  private final Set<UninstallRegistry> registries = new HashSet<UninstallRegistry>();

  static UnistallRegistries getInstance() {
    return instance;
  }

  @XmlElement(name = "uninstallRegistry")
  @XmlJavaTypeAdapter(UninstallRegistryAdapter.class)
  public Set<UninstallRegistry> getUninstallRegistries() {
    return registries;
  }

  public boolean add(UninstallRegistry uninstallRegistry) {

    return registries.add(uninstallRegistry);
  }

  /**
   * Entries with a null xinstallPath are purged along the way. The method returns at the first
   * path match, and HashSet order is unspecified, so such entries are removed only if visited
   * before the match. Example: with A at "/a" and B with a null path, remove("/b") drops B and
   * returns true. A null element is logged but kept.
   */
  public boolean remove(String xinstallPath) {
    Iterator<UninstallRegistry> iter = getUninstallRegistries().iterator();
    boolean rc = false;
    while (iter.hasNext()) {
      UninstallRegistry regEntry = iter.next();
      if (regEntry == null || regEntry.getXinstallPath() == null) {
        LoggerFactory.getLogger(getClass()).debug("xinstallpath is null, removing UninstallRegistry:" + regEntry);
        if (regEntry != null) {
          iter.remove();
          rc = true;
        }
        continue;
      }

      if (regEntry.getXinstallPath().equals(xinstallPath)) {
        iter.remove();
        return true;
      }
    }
    
    return rc;
  }

  /**
   * Changes only the first entry whose path matches, in place; returns false when no entry
   * matches.
   */
  public boolean updateUninstallEntry(String xinstallPath, String version, String buildVersion) {

    for (UninstallRegistry entry : getUninstallRegistries()) {
      if (entry != null && entry.getXinstallPath() != null && entry.getXinstallPath().equals(xinstallPath)) {
        entry.setVersion(version);
        entry.setBuildVersion(buildVersion);
        return true;
      }
    }
    return false;
  }

  /**
   * The copy is sized to the set, and its order follows HashSet iteration, so it is not stable
   * between calls.
   */
  public List<UninstallRegistry> getXInstallEntries() {

    List<UninstallRegistry> list = new ArrayList<UninstallRegistry>(registries.size());
    list.addAll(registries);
    return list;
  }

  

  @Override
  public String toString() {
    return "UnistallRegistries [uninstallRegistries=" + registries + "]";
  }

}
