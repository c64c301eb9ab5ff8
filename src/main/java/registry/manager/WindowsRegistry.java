/*
 * Implements the registry backend for Windows by calling a shared NativeRegistry object.
 * getRegistries copies the native edition vector into a Java list. registerEditionKey picks a
 * unique uninstall subkey, writes the edition's values as string entries under HKEY_LOCAL_MACHINE
 * through addEntries and addEntry, and returns the subkey name. scheduleDeletion orders the paths
 * and hands them to native code for deletion at reboot. The other operations forward directly.
 */
package registry.manager;

import com.ellarel.installer.data.RegistryEntry;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.swig.InstalledEditionVector;
import com.ellarel.installer.swig.NativeRegistry;
import com.ellarel.installer.swig.RegistrationResult;
import com.ellarel.installer.swig.StringVector;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.NativeLogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class WindowsRegistry extends RegistryBase<InstalledEditionInfo> {

	private static final Logger LOGGER = LogUtils
			.getLogger("com.ellarel.installer.registry.WindRegistryHelper");

	/**
	 * Static, so every call shares one native object. It is initialised before INSTANCE, whose
	 * constructor does not use it.
	 */
	private static final NativeRegistry registry = new NativeRegistry(NativeLogHelper.getInstance());

	private static final WindowsRegistry INSTANCE = new WindowsRegistry();

	/**
	 * Every key that registerEditionKey writes sits under this path in HKEY_LOCAL_MACHINE.
	 */
	private static final String UNINSTALL_KEY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
	private static final String INSTALL_PATH_VALUE = "XInstallPath";
	private static final String DISPLAY_VERSION = "DisplayVersion";
	private static final String BUILD_VERSION = "BuildVersion";
	private static final String REF_KEY = "RefKey";
	private static final String URL_UPDATE_INFO = "URLUpdateInfo";
	private static final String URL_INFO_ABOUT = "URLInfoAbout";
	private static final String INSTALL_LOCATION = "InstallLocation";
	private static final String UNINSTALL_STRING = "UninstallString";
	private static final String LAUNCH_VLM_STRING = "LaunchVlmString";
	private static final String DISPLAY_ICON = "DisplayIcon";
	private static final String DISPLAY_NAME = "DisplayName";
	private static final String PUBLISHER = "Publisher";
	private static final String PROGRAM_GROUP_FOLDER = "ProgramGroupFolder";

	private static final String KEY_PREFIX = "Ellarel_";
	private static final String VENDOR_URL = "http://www.vendor.example";
	private static final String VENDOR_PUBLISHER = "Acme Corp.";

	private WindowsRegistry() {
		super();
	}

	public static WindowsRegistry getInstance() {
		return INSTANCE;
	}

	@Override
	public List<InstalledEditionInfo> getRegistries() {
		InstalledEditionVector reg = new InstalledEditionVector();
		registry.getInstalledEditions(reg);
		// An empty native vector yields an immutable list, so callers that sort must copy it
		// first, as RegistryManager does.
		if (reg.isEmpty()) {
			return Collections.emptyList();
		}
		// The count is a long, and each index is cast to int for the element lookup while copying
		// into a list sized to the count.
		long count = reg.size();
		ArrayList<InstalledEditionInfo> registries = new ArrayList<InstalledEditionInfo>(
				(int) count);
		for (long i = 0; i < count; i++) {
			registries.add(reg.get((int) i));
		}
		return registries;
	}

	@Override
	public RegistrationResult registerEdition(int instId, String hKey,
			String displayName, String displayVersion,
			String buildVersion, String uninstallPathStr,
			String displayIconPath, String installLocation,
			String installRootPath, String programGroupUrl, String launchStr) {
		// Forwarded unchanged; the native side builds the RegistrationResult.
		return registry.registerEdition(instId, hKey, displayName, displayVersion,
				buildVersion, uninstallPathStr, displayIconPath,
				installLocation, installRootPath, programGroupUrl, launchStr);
	}

	@Override
	public boolean isRegistered(String entry) {
		return registry.isRegistered(entry);

	}

	@Override
	public boolean hasEntry(String hkey, String subKey, String keyName) {
		return registry.hasEntry(hkey, subKey, keyName);
	}

	@Override
	public boolean scheduleDeletion(List<String> files) {
		// Reverse string order puts a path before any path it is a prefix of, e.g. C:\a\b before
		// C:\a, so files come before their folders. The caller's list is reordered in place.
		Collections.sort(files, Collections.reverseOrder());
		StringVector toBeDeletedList = new StringVector();
		for (String f : files) {
			LOGGER.debug("Adding to be deleted on reboot: " + f);
			toBeDeletedList.add(f);
		}
		return registry.deleteOnReboot(toBeDeletedList);
	}

	@Override
	public boolean addEntry(String hkey, String subKey, String key,
			String value, String type) {
		return registry.addEntry(hkey, subKey, key, value, type);
	}

	@Override
	public boolean deleteEntry(String type, String hkey, String subKey) {
		return registry.deleteEntry(type, hkey, subKey);
	}

	@Override
	public String registerEditionKey(int index, String refKey, String name,
			String version, String editor_Edition, String uninstall,
			String displayIcon, String xInstallRoot, String xInstallDir,
			String programGroup, boolean showPchPath, String launchCmd) {

		// Example: name "Tool" and version "1.0" give "Ellarel_Tool_1.0#", then the first free
		// suffix: "#0", "#1", and so on. The name is taken before the display prefix is added.
		String uid = "Ellarel_" + name + "_" + version + "#";
		// Checked against the entry names of the editions currently listed by native code.
		String uniqueRegKey = findUniqueKey(uid, 0, getRegistries());

		String regPath = UNINSTALL_KEY_PATH + "\\" + uniqueRegKey;

		Set<RegistryEntry> entries = new HashSet<RegistryEntry>();
		// The ref key is stored with spaces turned into '@'; RegistryManager's matchers turn them
		// back when comparing.
		entries.add(newStringEntry(regPath, REF_KEY,
				refKey.replace(' ', '@')));

		// showPchPath picks the display name. True adds the vendor prefix unless the name already
		// starts with it, while false builds a longer name that includes the version. The install
		// directory is then appended in parentheses.
		if (showPchPath) {
			if (!name.startsWith("Acme"))
				name = "Acme " + name;
		} else {
			name = "Acme Design Tools " + name + " " + version;
		}

		entries.add(newStringEntry(regPath, DISPLAY_NAME, name + " ("
				+ xInstallDir + ")"));

		entries.add(newStringEntry(regPath, DISPLAY_VERSION, version));

		entries.add(newStringEntry(regPath, BUILD_VERSION, editor_Edition));

		entries.add(newStringEntry(regPath, UNINSTALL_STRING, uninstall));
		entries.add(newStringEntry(regPath, LAUNCH_VLM_STRING, launchCmd));

		entries.add(newStringEntry(regPath, DISPLAY_ICON, displayIcon));

		entries.add(newStringEntry(regPath, INSTALL_PATH_VALUE, xInstallRoot));
		entries.add(newStringEntry(regPath, INSTALL_LOCATION, xInstallDir));

		entries.add(newStringEntry(regPath, PROGRAM_GROUP_FOLDER, programGroup));

		entries.add(newStringEntry(regPath, URL_INFO_ABOUT, VENDOR_URL));
		entries.add(newStringEntry(regPath, URL_UPDATE_INFO, VENDOR_URL));
		entries.add(newStringEntry(regPath, PUBLISHER, VENDOR_PUBLISHER));

		// The combined flag from addEntries is not checked, so the key is returned whatever the
		// writes did.
		this.addEntries(entries);
		return uniqueRegKey;

	}

	private RegistryEntry newStringEntry(String regPath, String regKey,
			String value) {
		// Every value written this way is REG_SZ under HKEY_LOCAL_MACHINE.
		return new RegistryEntry(regKey, RegistryEntry.FieldType.REG_SZ, value, regPath,
				RegistryEntry.HKeyType.HKEY_LOCAL_MACHINE, false);
	}

	/**
	 * Tries uid plus the number and, on a clash, recurses with the next number, rescanning all
	 * editions each time. With "#0" and "#1" taken it returns "#2", and the recursion depth grows
	 * with the number of taken suffixes.
	 */
	private String findUniqueKey(String uid, int version,
			List<? extends InstalledEditionInfo> regs) {

		String key = uid + version;

		for (InstalledEditionInfo iei : regs) {
			if (iei.getRegEntryName().equals(key)) {
				return findUniqueKey(uid, ++version, regs);
			}
		}
		return key;
	}

	@Override
	public boolean addEntries(Set<RegistryEntry> entries) {
		// Add registry entries for installed modules;
		boolean result = true;
		// Every entry is tried even after a failure. The result is true only if all writes
		// succeed, and true for an empty set. Fields map to addEntry as hkey, path, field name,
		// value, type.
		for (RegistryEntry t : entries) {
			LOGGER.debug("Adding - " + t.toString());
			boolean added = this.addEntry(t.getHkey(), t.getPath(),
					t.getFieldName(), t.getFieldValue(), t.getFieldType());
			result = result && added;
		}
		return result;
	}

}
