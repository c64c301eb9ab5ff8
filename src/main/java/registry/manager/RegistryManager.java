/*
 * Chooses the Windows or Linux registry backend once, when the class loads, and exposes it through
 * a single instance. Query methods take editions either from getInstalledEditions, a
 * version-sorted copy of the backend list, or from a list the caller passes. They filter those
 * editions by ref key, version and build version, and findInstalled also requires an install
 * directory that exists on disk. hasNewerBuild compares the numeric version parts produced by
 * parseVersion. The remaining methods, together with equals, hashCode and toString, forward to the
 * chosen backend.
 */
package registry.manager;

import app.notify.XicActions;
import com.ellarel.installer.data.RegistryEntry;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.xic.data.Notification;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * 
 * Manages registry entries
 * 
 */
public class RegistryManager {

	/**
	 * Created when the class loads, so the OS check in the constructor runs exactly once.
	 */
	private static final RegistryManager INSTANCE = new RegistryManager();

	/**
	 * Fixed for the life of the process; every forwarding method below uses it.
	 */
	private final RegistryBase<? extends InstalledEditionInfo> registry;

	private final static Logger LOGGER = LogUtils
			.getLogger("com.ellarel.installer.registry.RegistryManager");

	private RegistryManager() {
		if (RuntimeUtilities.IS_WINDOWS) {
			registry = WindowsRegistry.getInstance();
		} else {
			registry = LinuxRegistry.getInstance();
		}

	}

	public static RegistryManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Same as the three-argument form, with installed versions compared whole.
	 */
	public List<InstalledEditionInfo> findApplicable(Notification notif,
			List<? extends InstalledEditionInfo> list) {
		return findApplicable(notif, false, list);
	}

	/**
	 * Compares the notification to the given list of installed editions to see
	 * if it applies
	 * 
	 * @param notif
	 *            notification to search for
	 * @param trunkVersion
	 *            whether the version should be trunked to the minor tuple
	 */
	public List<InstalledEditionInfo> findApplicable(Notification notif,
			boolean trunkVersion, List<? extends InstalledEditionInfo> list) {

		// Builds a new list in the input's order and leaves the input unchanged.
		List<InstalledEditionInfo> ret = new ArrayList<InstalledEditionInfo>();
		for (InstalledEditionInfo iei : list) {

			if (XicActions.isXicIgnored(iei)) {
				continue;
			}

			List<String> notifEds = notif.getAppliesToEditions();

			// An empty applies-to list matches every edition. Otherwise the ref key may match as
			// stored or with each '@' turned into a space, because WindowsRegistry stores ref keys
			// with spaces replaced by '@'.
			if (notifEds.isEmpty()
					|| notifEds.contains(iei.getRefKey())
					|| notifEds.contains(iei.getRefKey().replaceAll("@", " "))) {
				// Edition matches
			} else {
				continue;
			}

			String installedVersion = iei.getVersion();

			if (trunkVersion) {
				// Example: "2019.1.3" becomes "2019.1". A two-part "2019.1" is left whole, so the
				// notification's versions must be major.minor in this mode.
				String[] split = installedVersion.split("\\.");
				if (split.length >= 3) {
					installedVersion = split[0] + "." + split[1];
				}
			}

			// The version list and the build list each narrow the match only when non-empty; an
			// empty list accepts any value.
			if ((!notif.getAppliesToVersions().isEmpty() && !notif
					.getAppliesToVersions().contains(installedVersion))

					|| (!notif.getAppliesToBuildVersion().isEmpty() && !notif
							.getAppliesToBuildVersion().contains(
									iei.getBuildVersion()))) {
				continue;
			}
			ret.add(iei);

		}

		return ret;

	}

	/**
	 * True when an installed edition has the notified build or a newer one; parts are compared
	 * most significant first. A length mismatch, including a parse failure that yields an empty
	 * array, ends the whole search with false.
	 */
	public boolean hasNewerBuild(final Notification n,
			List<? extends InstalledEditionInfo> list) {

		String notifVersion = n.getVersion();
		String notifBuildVersion = n.getBuildVersion();

		for (String refKey : n.getAppliesToEditions()) {
			// Example: "Tool_PCKG" is searched as "Tool".
			if (refKey.endsWith("_PCKG")) {
				refKey = refKey.substring(0, refKey.indexOf("_PCKG"));
			}

			// Goes through the singleton, which is this same instance.
			List<InstalledEditionInfo> editions = RegistryManager.getInstance()
					.filterByRefKey(refKey, list);

			for (InstalledEditionInfo installed : editions) {

				String installedVersion = installed.getVersion();

				if (installedVersion.equals(n.getVersion())) {
					// Version matches, check build
					String installedBuildVersion = installed.getBuildVersion();

					if (!notifBuildVersion.equals(installedBuildVersion)) {
						// Example: notified build "5.2" and installed "5.3" tie at part 0, then 3
						// > 2 at part 1 gives true. An installed "5.1" breaks out, and the next
						// edition is tried.
						int[] versionBuild = parseVersion(notifBuildVersion);
						int[] installedVersionBuild = parseVersion(installedBuildVersion);

						if (versionBuild.length != installedVersionBuild.length) {
							return false;
						}

						for (int i = 0; i < versionBuild.length; i++) {
							if (installedVersionBuild[i] > versionBuild[i]) {
								return true;
							}
							if (installedVersionBuild[i] < versionBuild[i]) {
								break;
							}
						}
					} else {
						return true;
					}

				} else {
					// Compare version
					int[] versionBuild = parseVersion(notifVersion);
					// For a different version, a newer version counts as a newer build. Example:
					// notified "2.1" with installed "3.0" gives true at part 0, while installed
					// "2.0" breaks at part 1. Parts that are all equal, such as "02" against "2",
					// fall through to the next edition.
					int[] installedVersionBuild = parseVersion(installedVersion);

					if (versionBuild.length != installedVersionBuild.length) {
						return false;
					}

					for (int i = 0; i < versionBuild.length; i++) {
						if (installedVersionBuild[i] > versionBuild[i]) {
							return true;
						}
						if (installedVersionBuild[i] < versionBuild[i]) {
							break;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Turns a version into int parts. With '_' it splits on '_' and takes pieces 2 and 3 when
	 * there are four or more, else pieces 1 and 2: "a_b_12_3" gives [12, 3] and "a_7_2" gives [7,
	 * 2]. Without '_' it splits on '.', so "1.10.2" gives [1, 10, 2]. A non-numeric piece or too
	 * few pieces returns an empty array.
	 */
	private static int[] parseVersion(String version) {
		int[] versionBuild = null;
		Integer major = null;
		Integer minor = null;
		if (version.contains("_")) {
			try {
				String majorString;
				String minorString;
				String[] versionSplit = version.split("_");
				if (versionSplit.length >= 4) {
					majorString = versionSplit[2];
					minorString = versionSplit[3];
				} else {
					majorString = versionSplit[1];
					minorString = versionSplit[2];
				}
				versionBuild = new int[] { Integer.parseInt(majorString),
						Integer.parseInt(minorString) };
			} catch (Throwable e) {
				return new int[0];
			}
		} else {
			String[] versionSplit = version.split("\\.");
			versionBuild = new int[versionSplit.length];
			for (int i = 0; versionBuild != null && i < versionSplit.length; i++) {
				try {
					versionBuild[i] = Integer.parseInt(versionSplit[i]);
				} catch (Throwable e) {
					return new int[0];
				}
			}
		}
		return versionBuild;
	}

	/**
	 * Unlike findApplicable, an empty versions set matches nothing, while an empty buildVersions
	 * set accepts any build. A match also needs its xinstall path to exist as a directory at call
	 * time, and the HashSet merges editions that compare equal.
	 */
	public Set<InstalledEditionInfo> findInstalled(Set<String> versions,
			Set<String> buildVersions, List<String> editions) {
		Set<InstalledEditionInfo> ret = new HashSet<InstalledEditionInfo>();
		for (InstalledEditionInfo installed : getInstalledEditions()) {
			if (versions.contains(installed.getVersion())) {
				if (!buildVersions.isEmpty()
						&& !buildVersions.contains(installed.getBuildVersion())) {
					continue;
				}
				if (editions.contains(installed.getRefKey())
						|| editions.contains(installed.getRefKey().replace(
								'@', ' '))) {
					File xisDir = new File(installed.getXinstallPath());
					if (xisDir.exists() && xisDir.isDirectory()) {
						ret.add(installed);
					}
				}
			}
		}

		return ret;
	}

	public List<InstalledEditionInfo> findByRefKey(String refKey) {

		// Searches the sorted list, so results come in ascending version-string order.
		return filterByRefKey(refKey, getInstalledEditions());
	}

	/**
	 * Returns all installed editions which match the given RefKey
	 * 
	 * @param refKey
	 *            of the InstalledEdition to search for
	 */
	public List<InstalledEditionInfo> filterByRefKey(String refKey,
			List<? extends InstalledEditionInfo> list) {

		List<InstalledEditionInfo> ret = new ArrayList<InstalledEditionInfo>();

		for (InstalledEditionInfo iei : list) {
			// Exact comparison with no '@' or space normalisation, unlike findApplicable and
			// findInstalled.
			if (refKey.equals(iei.getRefKey())) {
				ret.add(iei);
			}
		}

		return ret;
	}

	/**
	 * Returns all of the currently installed editions, sorted by their version
	 * string
	 */
	public List<InstalledEditionInfo> getInstalledEditions() {
		// Copied so sorting never reorders the backend's own list; WindowsRegistry can also return
		// an immutable empty list.
		List<InstalledEditionInfo> installedEditionsUnsorted = new ArrayList<InstalledEditionInfo>(registry
				.getRegistries());
		// Sorts a copy by plain string order, so "2019.10" comes before "2019.2".
		Collections.sort(installedEditionsUnsorted,
				new Comparator<InstalledEditionInfo>() {

					private int compareVersions(InstalledEditionInfo i1,
							InstalledEditionInfo i2) {
						return i1.getVersion().compareTo(i2.getVersion());
					}

					@Override
					public int compare(InstalledEditionInfo arg0,
							InstalledEditionInfo arg1) {
						return compareVersions(arg0, arg1);
					}

				});

		return installedEditionsUnsorted;
	}

	/**
	 * Returns whatever key the backend chooses: a new uninstall subkey name on Windows, the
	 * install path on Linux.
	 */
	public String registerEditionKey(int numPrefix, String entry,
			String topName, String topVersion, String topBuildVersion,
			String xUninstallStrPath, String displayIconPath,
			String xInstallPath, String releasePath, String xProgramGroupUrl,
			boolean isHiddenPath, String xLaunchVlmString) {

		return registry.registerEditionKey(numPrefix, entry, topName,
				topVersion, topBuildVersion, xUninstallStrPath, displayIconPath,
				xInstallPath, releasePath, xProgramGroupUrl, isHiddenPath,
				xLaunchVlmString);

	}

	/**
	 * Hashing follows the backend, which keeps it consistent with equals below.
	 */
	public int hashCode() {
		return registry.hashCode();
	}

	public boolean isRegistered(String entry) {
		return registry.isRegistered(entry);
	}

	public boolean scheduleDeletion(List<String> files) {
		return registry.scheduleDeletion(files);
	}

	public boolean hasEntry(String hkey, String subKey, String keyName) {
		return registry.hasEntry(hkey, subKey, keyName);
	}

	/**
	 * findByRefKey is sorted, so this is the match with the lowest version string, or null when
	 * there is none.
	 */
	public InstalledEditionInfo findFirstByRefKey(String refKey) {
		InstalledEditionInfo first = null;
		List<InstalledEditionInfo> installed = findByRefKey(refKey);
		if (!installed.isEmpty()) {
			first = installed.get(0);
		}
		return first;
	}

	public boolean addEntries(Set<RegistryEntry> entries) {
		return registry.addEntries(entries);
	}

	public boolean deleteEntries(Set<RegistryEntry> entries) {
		// The result reflects only first attempts, so an entry whose retry succeeds still makes
		// the method return false. An empty set returns true, and every entry is tried even after
		// a failure.
		boolean result = true;
		LOGGER.debug("Deleting REG ENTRIES associated with modules...");
		for (RegistryEntry t : entries) {
			LOGGER.debug("REG_ENTRY: " + t.toString());
			boolean deleted = registry.deleteEntry(t.getHkey(), t.getPath(),
					t.getFieldName());

			result = result && deleted;
			if (!deleted) {
				// If the deletion fails, try again, this time delete parent KEY
				deleted = registry.deleteEntry(t.getHkey(), t.getTrimmedPath(),
						t.getLeafOfPath());
				if (!deleted) {
					LOGGER.warn("Failed to delete(retry) registry key:" + t.toString());
				}
			} else {
				LOGGER.debug("Deleted - " + t.toString());
			}
		}
		return result;
	}

	public boolean equals(Object object) {
		return this == object || (object instanceof RegistryManager
				&& registry.equals(((RegistryManager) object).registry));
	}

	public String toString() {
		return registry.toString();
	}

	/**
	 * On Linux this reloads the entries; on Windows the base default does nothing.
	 */
	public void clear() {
		registry.clear();
	}
}
