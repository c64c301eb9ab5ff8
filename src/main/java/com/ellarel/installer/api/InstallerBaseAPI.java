package com.ellarel.installer.api;

import com.ellarel.installer.api.InstallConsts.ConnectionResult;
import com.ellarel.installer.api.InstallConsts.InstallStatus;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.ArchiveFileInfo;
import com.ellarel.installer.data.Billboard;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.IPanelData;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.InstallGUIPanels;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Module.EULAType;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.data.Shortcut;
import com.ellarel.installer.data.Shortcut.ShortcutType;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.NativeUtils;
import com.ellarel.installer.utils.NativeUtils.NativeLoadException;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.OsFamily;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.auth.AuthSession;
import app.net.Callback;
import registry.manager.RegistryManager;
import shortcuts.ShortcutManager;
import validators.DirectoryValidator;
import validators.DiskSpaceResult;
import validators.ValidationResult;
import workflow.ArchiveEntry;
import workflow.Workflow;
import workflow.WorkflowFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base of the installer API, holding the state and logic shared by its implementations.
 *
 */
public abstract class InstallerBaseAPI {

    private static Logger logger = LogUtils.getLogger(InstallerBaseAPI.class.getName());
    private static volatile boolean stopRequested = false;

    public static final String PAYLOAD_LOCATION_KEY = "PAYLOAD_LOCATION_FROM_USER";

    private boolean payloadWarned = false;

    private ShortcutManager dirLocator;
    private InstallData installData;
    /** Stores the cached location to the payload directory. */
    private static File payloadLocation;

    /** The installation data record. */
    protected InstallationRecord installationRecord;
    /** The previous installation's data record. */
    protected InstallationRecord previousInstallationRecord;
    /** The disk space needed. */
    private long diskSpaceNeeded;

    private int selectedCount = 0;

    private int pendingCount = 0;

    private int skippedCount = 0;
    /** Installation size. */
    private long installSize;
    /** Archive size. */
    private long archiveSize;
    /** This is the GUI callback implementation. */
    private MessageHandler guiCallback;
    /** Stores the cancellation mode. */
    private ConnectionResult cancelMode = ConnectionResult.Cancel;
    /** Stores the current installation program status. */
    private InstallStatus installStatus = InstallStatus.NotStarted;
    /** Stores the cancellation message. */
    private String cancelMessage = "canceled";

    private String commonLinksKey = "Common_Links";
    /** Stores the free space. */
    private long freeSpace;

    private int maxPathLength = 0;

    private final InstallationRecordManager recordStore;

    /** Stores the workflow of the requested installation mode (install, uninstall, etc.). */
    private Workflow installMode;

    /** Stores the platform. */
    private OsFamily platform;

    protected boolean payloadChecked = false;
    protected boolean payloadMissing = false;

    protected boolean includeArchives = false;
    protected boolean defaultEnabled = true;

    private static String installerRootDir;

    static {
        // The installer root is fixed at class load from the InstallerRootDir setting, falling
        // back to user.dir. Later setting changes take effect only through initInstallerRootDir.
        initInstallerRootDir();
    }

    /**
     * Instantiates a new installation API.
     *
     * @param brandingImpl the install data
     * @param recordStore the installation record store
     * @param installationRecord the installation record
     * @param verbose not used
     * @throws LocalizedException if the native libraries cannot be loaded
     */
    InstallerBaseAPI(InstallData brandingImpl, InstallationRecordManager recordStore, InstallationRecord installationRecord, boolean verbose) throws LocalizedException {
        try {
            // Native libraries load before any field is set. A failure is rethrown as
            // LocalizedException, so no instance is created.
            NativeUtils.loadNativeLibs();
        } catch (NativeLoadException ex) {
            logger.error("FATAL Could load native code!" , ex);
            throw new LocalizedException("Error loading native libs", ex);
        }
        installData = brandingImpl;
        this.recordStore=recordStore;
        setInstallationRecord(installationRecord);
        // installMode stays null until setInstallType or resetToInstall runs, and most methods
        // here dereference it.
        this.dirLocator = ShortcutManager.getInstance();
    }

    /**
     * Disables installation of standalone modules when a more recent version is already installed.
     */
    protected void disableOlderStandaloneModules() throws LocalizedException {
        // A standalone module is locked and deselected only when the registry's first entry for
        // its ref key has a strictly newer version than this installer. Equal or older installed
        // versions stay selectable.
        for (com.ellarel.installer.data.Package superpkg : getInstallData().getAllPackages()) {
            for (IDataEltDecorator<? extends com.ellarel.installer.data.Module<?>> mod : superpkg.getAllModules()) {
                if (mod.getElement().isStandalone()) {
                    InstalledEditionInfo info = RegistryManager.getInstance().findFirstByRefKey(mod.getElement().getRefKey());
                    if ((info != null) && (TextTimeVersionUtils.compareVersions(info.getVersion(), getInstallData().getVersion()) > 0)) {
                        mod.setReadOnly(true);
                        mod.setSelected(false);
                        logger.debug("Disable installation of " + mod.getElement().getNameNoHtml() + " since a more recent version " + info.getVersion() + "is already installed.");
                    }
                }
            }
        }
    }

    public boolean hasSdAccelPlatform() {
        for (Module mod : getModulesToInstall()) {
            if (mod.isSDAccelPlatform()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasVersal() {
        for (Module mod : getModulesToInstall()) {
            if (mod.isVersal()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasVitis() {
        for (Module mod : getModulesToInstall()) {
            if (mod.isVitis()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasVitisSysgen() {
        for (Module mod : getModulesToInstall()) {
            if (mod.isVitisSysgen()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasVivadoSysgen() {
        for (Module mod : getModulesToInstall()) {
            if (mod.isVivadoSysgen()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPetalinux() {
        for (Module mod : getModulesToInstall()) {
            if (mod.isPetalinux()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUlt() {
        for (Module mod : getModulesToInstall()) {
            if (mod.isULT()) {
                return true;
            }
        }
        return false;
    }

    public boolean isSingleSwModule() {
        // Starts from the selected SW modules and subtracts each selected XiC or installer module.
        // Zero remaining also counts as single.
        int swModulesLeft = getSelectedPackage2().getSelectedSWModules().size();
        for (Module selectedModule : getSelectedPackage2().getSelectedModules()) {
            if (selectedModule.isXiC() || selectedModule.isInstaller())
                swModulesLeft--;
        }
        return (swModulesLeft <= 1);
    }

    public String findRuntimeInstallPath() {
        // With at most one SW module and a path already cached on the package, that path is
        // returned without a registry lookup.
        if (isSingleSwModule() && getSelectedPackage2().getRuntimeInstallPath() != null) {
            return getSelectedPackage2().getRuntimeInstallPath();
        }
        // Otherwise the first selected standalone module, other than XiC or installer, whose
        // registered path contains its destination directory wins, and that path is cached on the
        // package. Returns null when no module matches.
        for (Module selectedModule : getSelectedPackage2().getSelectedModules()) {
            if (!selectedModule.isXiC() && !selectedModule.isInstaller() && selectedModule.isStandalone()) {

                InstalledEditionInfo editionInfo = RegistryManager.getInstance().findFirstByRefKey(selectedModule.getRefKey());
                String runtimePath = null;
                if (editionInfo != null) {
                    runtimePath = editionInfo.getInstalledPath();
                    // if custom install path check that the dir is where the product is actually installed
                    File prodPath = new File(runtimePath, selectedModule.getDestinationDirectory());
                    // The registered path is accepted only if the module's directory exists
                    // beneath it.
                    if (runtimePath != null && prodPath.exists()) {
                        getSelectedPackage2().setRuntimeInstallPath(runtimePath);
                        return runtimePath;
                    }
                }
            }
        }
        return null;
    }

    public String getRuntimeOrDefaultPath() {
        if (getSelectedPackage2().getRuntimeInstallPath() != null)
            return getSelectedPackage2().getRuntimeInstallPath();
        return getDefaultInstallDir();
    }

    /**
     * Check if any of the standalone modules are installed
     */
    public boolean hasInstalledStandaloneModule() {
        // Uses the same test as findRuntimeInstallPath but caches nothing.
        for (Module selectedModule : getSelectedPackage2().getSelectedModules()) {
            if (!selectedModule.isXiC() && !selectedModule.isInstaller() && selectedModule.isStandalone()) {
                InstalledEditionInfo editionInfo = RegistryManager.getInstance().findFirstByRefKey(selectedModule.getRefKey());
                String runtimePath = null;
                if (editionInfo != null) {
                    runtimePath = editionInfo.getInstalledPath();
                    // if custom install path check that the dir is where the product is actually installed
                    File prodPath = new File(runtimePath, selectedModule.getDestinationDirectory());
                    if (runtimePath != null && prodPath.exists()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if the API is available.
     *
     * @return true by default.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Checks if is stop requested.
     *
     * @return true, if successful
     */
    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Request stop.
     */
    public void requestStop() {
        // stopRequested is static and is only ever set to true here, so a stop applies to every
        // instance for the rest of the run.
        stopRequested = true;
        installMode.uninstall();
    }

    public void initLogFile() {
        archiveLogFile(getInstallMode().getInstallRoot());
    }

    protected void archiveLogFile(String targetDir) {
        String logName = System.getProperty("LOG_FILE");
        // Skipped when LOG_FILE is unset, when there is no targetDir, or when LOG_FILE already lies
        // under targetDir by plain string prefix.
        if ((logName != null) && (targetDir != null) && !logName.startsWith(targetDir)) {
            // keep any previous log in the target directory as xinstall.log_old
            File userLogFile = new File(targetDir, "xinstall.log");
            if (userLogFile.exists()) {
                // An earlier xinstall.log becomes xinstall.log_old, replacing any older one. A
                // failed move is ignored.
                File logArchiveFile = new File(userLogFile.getAbsoluteFile() + "_old");
                try {
                    Files.move(userLogFile.toPath(), logArchiveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                }
            }

            // if installing and there is a installation directory set
            if ((getInstallMode().getInstallRoot() != null) &&
                    ((getInstallType2() != InstallType.Uninstall) && (getInstallType2() != InstallType.NetworkUnInstall))) {
                // The copy happens only for non-uninstall types when the workflow has an install
                // root, although the old log is rotated in every case. A failed copy is ignored.
                try {
                    // copy the installation log into the target directory
                    Files.copy(new File(logName).toPath(), userLogFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    logger.info("Log file is copied to : " + userLogFile.getAbsolutePath());
                } catch (IOException ex) {
                }
            }
        }
    }

    public boolean isPreserveSettings() {
        return getInstallMode().isCleanup();
    }

    public void setPreserveSettings(boolean preserveSettings) {
        getInstallMode().setCleanup(preserveSettings);
    }

    public boolean isCreateDesktopLinks() {
        return getInstallMode().isRegistryEnabled();
    }

    public void setCreateDesktopLinks(boolean createDesktopLinks) {
        getInstallMode().setRegistryEnabled(createDesktopLinks);
    }

    public void setCreateAutoStart(boolean createAutoStart) {
        getInstallMode().setCleanupEnabled(createAutoStart);
    }

    public boolean isShowReadme() {
        return getInstallMode().isCleanupEnabled();
    }

    public boolean isShowFinish() {
        return getInstallMode().isPostInstallEnabled();
    }

    public void setShowFinish(boolean showFinish) {
        getInstallMode().setPostInstallEnabled(showFinish);
    }

    public boolean isRunOnExit() {
        return getInstallMode().isReportEnabled();
    }

    public void setRunOnExit(boolean runOnExit) {
        getInstallMode().setReportEnabled(runOnExit);
    }

    public String getArchivePassword() {
        return getInstallData().getArchivePasswd();
    }

    public Set<Billboard> getBillboards2() {
        try {
            return getInstallData().getBillboards();
        } catch (LocalizedException ex) {
            // A failure is printed and an empty set is returned.
            ex.printStackTrace();
        }
        return Collections.emptySet();
    }

    public String getDefaultInstallDir() {
        String defaultDir = null;

        // In test mode TestDestDir is returned without normalizing.
        if (RuntimeUtilities.InstallerSetting.RunningInTestMode.getBoolean()) {
            defaultDir = RuntimeUtilities.InstallerSetting.TestDestDir.getValue();
        } else {
            switch (RuntimeUtilities.platform) {
            case WIN32:
            case WIN64:
                // The key suffix is the enum name, e.g. DEFAULT_DESTINATION_FOLDER_WIN_Install for
                // InstallType.Install.
                defaultDir = LocaleManager.getLocalizedString(
                    new DynamicLanguageBundleKey("DEFAULT_DESTINATION_FOLDER_WIN_" + getInstallType2().name()), true);
                break;
            default:
                defaultDir = LocaleManager.getLocalizedString(
                    new DynamicLanguageBundleKey("DEFAULT_DESTINATION_FOLDER_LIN_" + getInstallType2().name()), true);
                break;
            }
            if (defaultDir != null) {
                // normalize collapses "." and ".." segments.
                defaultDir = new File(defaultDir).toPath().normalize().toString();
            }
        }
        return defaultDir;
    }

    public String getDefaultDownloadDir() {
        return buildDownloadDir(getDefaultInstallDir());
    }

    public String buildDownloadDir(String installDir) {
        // Uses the effective version, so a record's original version takes precedence over this
        // installer's.
        return installDir + File.separatorChar + "Downloads" + File.separatorChar + getEffectiveVersion();
    }

    public String buildVersionedDownloadDir(String installDir) {
        String xInstallKey = TextTimeVersionUtils.stripHtml(getSelectedPackage2().getXInstallKey());
        // Spaces and parentheses become underscores. A key "Foo (Bar)" gives "Foo__Bar_", so the
        // path ends in Downloads/Foo__Bar__ followed by the version.
        xInstallKey = xInstallKey.replace(' ', '_');
        xInstallKey = xInstallKey.replace('(', '_');
        xInstallKey = xInstallKey.replace(')', '_');
        return installDir + File.separatorChar + "Downloads" + File.separatorChar + xInstallKey + "_" + getVersion2();
    }

    public String getVersion2() {
        return getInstallData().getVersion();
    }

    /**
     * The version shown to the user. UpgraderAPI shows an applied update's version instead.
     */
    public String getVersionString() {
        return getVersion2();
    }

    /**
     * Gets the original version from the installation record, or the version reported by getVersion2()
     * if the record has none.
     *
     * @return the version String
     */
    public String getEffectiveVersion() {
        String version = null;
        if ((getInstallationRecord() != null) && (getInstallationRecord().getOriginalVersion() != null)) {
            version = getInstallationRecord().getOriginalVersion();
        } else {
            version = getVersion2();
        }
        return version;
    }

    public String getSelectedInstallDir() {
        return getInstallMode().getDestinationPath();
    }

    public String getForbiddenChars2() {
        return getInstallData().getForbiddenChars();
    }

    public long getArchiveSize() {
        return archiveSize;
    }

    public long getInstallSize() {
        return installSize;
    }

    public ConnectionResult getCancelMode() {
        return cancelMode;
    }

    /**
     * This is the shared installer record store
     *
     * @return the record store
     */

    public InstallationRecordManager getRecordStore() {
        return recordStore;
    }

    /**
     * Returns the installation data object. This contains all of the model/data
     * for the installation.
     *
     * @return the installData
     */

    public InstallData getInstallData() {
        return installData;
    }

    /**
     * Returns the installation data record.
     *
     * @return the installationRecord
     */

    public InstallationRecord getInstallationRecord() {
        return installationRecord;
    }

    /**
     * Returns the installation data record of the previous installation.
     *
     * @return the previous Installation Record (may be null)
     */

    public InstallationRecord getPreviousInstallationRecord() {
        return previousInstallationRecord;
    }

    public InstallStatus getInstallStatus() {
        return installStatus;
    }

    public InstallType getInstallType2() {
        return getInstallMode().getInstallType();
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    /**
     * Gets the installation panels data used to populate the GUI panels.
     *
     * @return the panels.
     */

    public List<IPanelData> getPanelsForInstallType() {
        for (InstallGUIPanels panelSet : getInstallData().getPanels()) {
            if (panelSet.getInstallType().equals(getInstallType2())) {
                return panelSet.getPanels();
            }
        }
        return null; // not found!
    }

    /**
     * Scans the image to discover the payload location and sets it. Lazily
     * looks for payload. Before scanning any location, first check whether it
     * is defined in a configuration setting.
     */
    public File resolvePayloadLocation() {
        // If the payload location has been already set, just return it.
        if (payloadLocation != null) {
            // The cache is static, so every instance shares one resolved location until
            // resetPayloadState or setPayloadLocation changes it.
            return payloadLocation;
        }
        // Search first if a directory is specified by the configuration key.
        String payloadLocStr = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.PayloadLocationFromUser);
        // The lookup order is user setting, then the image "payload" folder, then the record's
        // download directory, then the record's original image; the first hit wins and is cached.
        // A user-set path is cached without checking that it exists, while blank or
        // whitespace-only values fall through.
        if ((payloadLocStr != null) && !payloadLocStr.trim().isEmpty()) {
            File payloadLoc = new File(payloadLocStr);
            logger.debug(RuntimeUtilities.InstallerSetting.PayloadLocationFromUser.getKey() + " is set to " + payloadLoc);
            payloadLocation = payloadLoc;
            return payloadLoc;
        }
        logger.debug(RuntimeUtilities.InstallerSetting.PayloadLocationFromUser.getKey() + " is not set.");
        // At this point, search the payload location at the default location,
        // the "payload" folder in the installer root directory.
        File payloadLoc = new File(getInstallerRootDir(), "payload");
        // The image folder is skipped only when IgnorePayloadOnImage parses as true. Any other
        // value, including null, counts as false.
        if (payloadLoc.exists()
            && !Boolean.parseBoolean(RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.IgnorePayloadOnImage)))
        {
            // If found this is the payload location directory.
            logger.debug("Payload was found within the image, " + payloadLoc + " exists.");
            payloadLocation = payloadLoc;
            return payloadLoc;
        }
        logger.debug("Payload was not found in the image, " + payloadLoc + " does NOT exist.");
        // At this point, payload at default location is NOT found.
        // Look for the payload location from the installation record.
        if (getInstallationRecord() != null
            && getInstallationRecord().getDownloadDir() != null)
        {
            payloadLoc = new File(getInstallationRecord().getDownloadDir());
            logger.debug("Checking to see if the download location specified in installation record exists.");
            if (payloadLoc != null && payloadLoc.exists()) {
                logger.debug("Set the payload location to the download location specified in installation record " + payloadLoc);
                payloadLocation = payloadLoc;
                return payloadLoc;
            }
        }
        // At this point, payload is NOT found at the default location, and it is not in download location.
        // Unless updating, verify the original image location.
        if (!isUpdateInstall() && (getInstallationRecord() != null)
            && (getInstallationRecord().getOrigImagePath() != null))
        {

            // This step is skipped for update installs, so an update never falls back to the
            // original image.
            payloadLoc = new File(getInstallationRecord().getOrigImagePath(), "payload");
            logger.debug("Checking to see if the original image location specified in installation record exists.");
            if (payloadLoc != null && payloadLoc.exists()) {
                logger.debug("Set the payload location to the original image location specified in installation record " + payloadLoc);
                payloadLocation = payloadLoc;
                return payloadLoc;
            }
        }
        // payloadWarned belongs to the instance, so the message is logged once per instance while
        // the static cache stays unset.
        if (!payloadWarned){
            logger.debug ("Payload location could not be set at this point.");
            payloadWarned = true;
        }
        // At this point, the payload location could not be set.
        return null;
    }

    /**
     * Gets the locale.
     *
     * @return the locale
     */

    public String getLocale() {
        return getInstallMode().getProgramFolder();
    }

    /**
     * Gets the required space.
     *
     * @return the required space
     */
    public long getRequiredSpace(String targetDir) {
        // isPayloadMissing may resolve and cache the payload location as a side effect.
        long reqSpace = calculateArchiveSize(targetDir);
        if (isPayloadMissing()) {
            // reserve space for the archives when the payload is missing
            reqSpace += getTotalArchiveSize();
        }

        return reqSpace;
    }

    /**
     * Gets the required space.
     *
     * @return the Net required space
     */
    public long getNetRequiredSpace(String targetDir) {
        long reqNetSpace = 0;

        // With run-on-exit set, the net figure is the uncompressed size minus duplicate savings.
        // It does not add the archive total that getRequiredSpace reserves for a missing payload.
        if (isRunOnExit()) {
            reqNetSpace = calculateArchiveSize(targetDir) - getDuplicateFileSavings(targetDir);
        } else {
            reqNetSpace = getRequiredSpace(targetDir);
        }

        return reqNetSpace;
    }

    /**
     * Loads the content information for the archives into the archive data objects of the install data.
     */
    protected void loadArchiveContentInfo() {
        long st = System.currentTimeMillis();
        File arcDatFile = new File(getInstallerRootDir() + File.separator + "data" + File.separator + "arc.dat");

        if (!arcDatFile.exists() || !arcDatFile.canRead()) {
            logger.warn("Could not find or read the archive content info file " + arcDatFile);
            return;
        }

        logger.debug("load the archive content info file " + arcDatFile);

        JSONParser parser = new JSONParser();

        // arc.dat is a zip, and only its first entry is read. That entry is one JSON object keyed
        // by archive ref key, each value holding a "files" array of path/size/checksum objects.
        try (ZipFile arcDatZip = new ZipFile(arcDatFile)) {
            JSONObject arcDataJsonObj = null;
            // On an empty zip nextElement throws; the outer catch logs the error and no archive
            // gets file info.
            ZipEntry entry = arcDatZip.entries().nextElement();
            try (InputStream is = arcDatZip.getInputStream(entry)) {
                arcDataJsonObj = (JSONObject) parser.parse(new BufferedReader(new InputStreamReader(is)));
                is.close();
            } catch (Throwable t) {
                logger.error("Failed loading the archive content file", t);
                // A parse failure returns early and skips the timing log.
                return;
            }

            arcDatZip.close();

            for (Archive archive : getInstallData().getArchives()) {
                // Archives absent from the map, or listed without "files", keep the file info they
                // already had. Found entries are added to the existing collection.
                JSONObject archiveObj = (JSONObject) arcDataJsonObj.get(archive.getRefKey());

                if (archiveObj == null) {
                    logger.debug("No archive content info for archive " + archive.getRefKey());
                } else {
                    JSONArray fileEntries = (JSONArray) archiveObj.get("files");

                    if (fileEntries == null) {
                        logger.debug("No archive content info for archive (listed but no details)" + archive.getRefKey());
                    } else {
                        for (Object fileElement : fileEntries) {
                            JSONObject fileObj = (JSONObject) fileElement;
                            String filePath = (String) fileObj.get("path");
                            // json-simple parses integral numbers as Long, which this cast relies
                            // on. Any other type throws, the outer catch handles it, and archives
                            // after that point get no file info.
                            Long fileSize = (Long) fileObj.get("size");
                            String checkSum = (String) fileObj.get("checksum");
                            ArchiveFileInfo fileInfo = new ArchiveFileInfo(filePath, fileSize, checkSum);
                            archive.getFilesInfo().add(fileInfo);

                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Failed loading the archive content file", t);
        }

        long dt = System.currentTimeMillis() - st;
        // The result is minutes plus leftover seconds; for example, dt = 125000 ms gives "2 min, 5
        // sec".
        String text = String.format("%d min, %d sec",
              TimeUnit.MILLISECONDS.toMinutes( dt),
              TimeUnit.MILLISECONDS.toSeconds( dt) -
              TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dt))
             );

        logger.debug("Loaded archives content file in " + text);
    }

    /**
     * This method creates a map of key to set of archive files for the entries
     * to be installed.
     *
     * @return the archive files by key
     */
    public Map<String, Set<ArchiveFileInfo>> getArchiveFilesByKey(String destinationDir) {
        final Map<String, Set<ArchiveFileInfo>> filesByKey = new HashMap<>();

        final Map<String, Archive> archivesByKey = new HashMap<>();

        for (Archive archive : getInstallData().getArchives()) {
            archivesByKey.put(archive.getRefKey(), archive);
        }

        Set<ArchiveEntry> entries = null;

        // Windows queries getOptionalPackageFiles and other platforms query getPackageFiles, both
        // with the flag set to true.
        if (RuntimeUtilities.IS_WINDOWS) {
            entries = getInstallMode().getOptionalPackageFiles(destinationDir, true);
        } else {
            entries = getInstallMode().getPackageFiles(destinationDir, true);
        }

        // Each workflow entry adds the full file list of its archive to the set for its key. Files
        // under one key share a set, while the same file under two keys appears in both, which is
        // what getDuplicateFileSavings counts.
        for (ArchiveEntry file : entries) {
            if (filesByKey.get(file.getKey()) == null) {
                Set<ArchiveFileInfo> files = new HashSet<>();
                filesByKey.put(file.getKey(), files);
            }
            filesByKey.get(file.getKey()).addAll(archivesByKey.get(file.getArchive().getRefKey()).getFilesInfo());
        }
        return filesByKey;
    }

    /**
     * Sums the sizes of the archive files whose checksum was already seen.
     * @param targetDirectory the target directory
     * @return space saved
     */
    public long getDuplicateFileSavings(String targetDirectory) {
        long spaceSaved = 0;

        Set<String> fileChecks = new HashSet<>();

        Map<String, Set<ArchiveFileInfo>> resultMap = getArchiveFilesByKey(targetDirectory);

        // The first file seen with a checksum counts as needed, and each later file with that
        // checksum adds its size to the savings. For example, one checksum appearing three times
        // at 4 MB each saves 8 MB. Which copy counts first follows HashMap iteration order.
        for (Set<ArchiveFileInfo> processedSet : resultMap.values()) {
            for (ArchiveFileInfo entry : processedSet) {
                if (fileChecks.contains(entry.getChecksum())) {
                    spaceSaved += entry.getSize();
                } else {
                    fileChecks.add(entry.getChecksum());
                }
            }
        }

        logger.debug("Optimizing duplicate file would save " + spaceSaved + " bytes");

        return spaceSaved;
    }

    /**
     * Calculate install size.
     *
     * @param targetDirectory not used; the selected or default install directory is used
     * @return the long
     */
    public long calculateArchiveSize(String targetDirectory) {
        long archiveSize = 0;
        String destDir = getSelectedInstallDir();

        if (destDir == null) {
            destDir = getDefaultInstallDir();
        }

        // Uncompressed sizes are summed with the flag false, unlike getArchiveFilesByKey, which
        // passes true.
        Set<ArchiveEntry> entries = getInstallMode().getPackageFiles(destDir, false);

        for (ArchiveEntry file : entries) {
            archiveSize += file.uncompressedSize();
        }

        return archiveSize;
    }

    /**
     * Determine total archive size.
     *
     * @return Total archive size
     */
    public long getTotalArchiveSize() {
        long archiveSize = 0;

        for (Archive a : getInstallMode().getArchives()) {
            archiveSize += a.getSize();
        }

        // Adding the sum to itself doubles it. Archives of 3 GB and 2 GB give 5 GB, or 10 GB with
        // the flag set.
        if (isIncludeArchives()) {
            archiveSize += archiveSize;
        }

        return archiveSize;
    }

    /**
     * The size to download: the total archive size. UpgraderAPI adds to it.
     */
    public long getDownloadSize() {
        return getTotalArchiveSize();
    }

    /**
     * Gets the modules to install.
     *
     * @return the modules to install
     */
    public List<Module<?>> getModulesToInstall() {
        return getSelectedPackage2().getModules2install();
    }

    public List<Module<?>> getVisibleSelectedModules() {
        return getSelectedPackage2().getSelectedVisibleModules();
    }

    /**
     * Returns the entry/destination dir pairs for the selected directory.
     *
     * Each entry pairs the truncated path of a module's destination directory with the directory itself;
     * standalone modules use their resolved installation path.
     *
     * @param selectedDir
     * @param maxPathLength
     *
     * @return destination dirs with their entries
     */
    public List<ArchiveInfo> getDestinationEntries(String selectedDir, int maxPathLength) {

       List<ArchiveInfo> resultList = new ArrayList<>();
       File archiveDirFile = null;
       String shortDestDir = null;

       String truncatedSelectedDir = DirectoryValidator.truncate(selectedDir, maxPathLength);
       // Modules come from the factory instance, which need not be this object.
       InstallerBaseAPI instance = InstallerFactory.getInstance(null);
       List<Module<?>> mods = instance.getVisibleSelectedModules();

       for (Module<?> mod : mods) {
           String modDestDir = mod.getDestinationDirectory();
           // Modules whose destination is null, blank or "." are skipped.
           if ((modDestDir != null) && (modDestDir.trim().length() > 0) && !modDestDir.trim().equals(".")) {
               archiveDirFile = null;
               shortDestDir = null;
               if (mod.isStandalone()) {
                 String newDestdir = instance.getInstallMode().resolveInstalledPath(mod, selectedDir);
                 archiveDirFile = new File(newDestdir, modDestDir);
                 // Only the base path is truncated, and the module directory is appended to it in
                 // full.
                 shortDestDir =  DirectoryValidator.truncate(newDestdir, maxPathLength) + File.separatorChar + modDestDir;
               } else {
                   archiveDirFile = new File(selectedDir, modDestDir);
                   shortDestDir = truncatedSelectedDir + File.separatorChar + modDestDir;
               }
               ArchiveInfo entryPair = new ArchiveInfo(shortDestDir, archiveDirFile);

               // Pairs that ArchiveInfo.equals treats as equal are dropped, keeping first-seen
               // order.
               if (!resultList.contains(entryPair)) {
                   resultList.add(entryPair);
               }
           }
       }

       return resultList;
    }

    /**
     * Gets the files to remove.
     *
     * @return the files to remove
     */
    public List<File> getFilesToRemove() {
        final List<File> filesToRemove = new ArrayList<>();

        for (Module<?> arc : getModulesToInstall()) {
            for (File fileToRm : arc.getFullPathRemoveFiles()) {
                // Paths are resolved against the selected install directory and normalized so ".."
                // steps collapse. Only files that exist are listed.
                File f = new File(getSelectedInstallDir(), fileToRm.getPath()).toPath().normalize().toFile();

                if (f.exists()) {
                    filesToRemove.add(f);
                }
            }
        }
        return filesToRemove;
    }

    public Package getSelectedPackage2() {
        return getInstallMode().getCurrentPackage();
    }

    public ShortcutManager getDirLocator() {
        return dirLocator;
    }

    public Archive getSmallestArchive() {
        List<Archive> archives = this.installData.getArchives();
        Archive lowest = null;
        for (Archive a : archives) {
            // Non-positive sizes are ignored, and the result is null when no archive has a
            // positive size.
            if (lowest == null && a.getSize() > 0) {
                lowest = a;
            }
            if (a.getSize() > 0 && (a.getSize() < lowest.getSize())) {
                lowest = a;
            }
        }
        return lowest;
    }

    /**
     * Gets the selected count.
     *
     * @return the selected count
     */
    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Gets the pending count.
     *
     * @return the pending count
     */
    public int getPendingCount() {
        return pendingCount;
    }

    public int getMaxPathLength() {
        return maxPathLength;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    /**
     * Gets the disk space needed.
     *
     * @return the disk space needed
     */
    public long getDiskSpaceNeeded() {
        return diskSpaceNeeded;
    }

    /**
     * Gets the free space.
     *
     * @return the free space
     */
    public long getFreeSpace() {
        return freeSpace;
    }

    /**
     * Gets the workflow of the requested installation mode.
     *
     * @return the workflow
     */

    public Workflow getInstallMode() {
        return installMode;
    }

    public OsFamily getPlatform() {
        return platform;
    }

    /**
     * Returns the name of the platform on which it is running.
     *
     * @return the name of the platform on which it is running
     */
    public String getPlatformName() {
        String name = "";

        switch (this.platform) {
            case Linux:
                name = "Linux";
                break;

            case Windows:
                name = "Windows";
                break;

            case All:
                name = "All Platforms";
                break;

            // Any other OsFamily value yields an empty name.
            default:
                break;
        }

        return name;
    }

    /**
     * Sets the platform for which this instance is running.
     *
     * @param platform the platform for which this instance is running
     */
    public void setPlatform(final OsFamily platform) {
        this.platform = platform;
    }

    /**
     * Sets the include archives flag; when set, the total archive size is counted twice.
     *
     * @param includeArchives the include archives flag value
     */
    public void setIncludeArchives(boolean includeArchives) {
        this.includeArchives = includeArchives;
    }

    /**
     * Sets the defaultEnabled flag.
     *
     * @param defaultEnabled the defaultEnabled flag value
     */
    public void setDefaultEnabled(boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
    }

    /**
     * Checks if is defaultEnabled flag is set.
     */
    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    /**
     * Checks if is include archives flag is set.
     *
     * @return true, if include archives flag is set.
     */
    public boolean isIncludeArchives() {
        return includeArchives;
    }

    /**
     * Returns the path of the compressed package next to the download directory.
     *
     * @return the path of the compressed package
     */

    public String getPackageZipPath() {
        File f = new File(getRecordFilePath2());
        String parent = f.getParent();
        // The name comes from the last segment of the download path and sits beside it: /data/dl
        // gives /data/northwind_dl.zip.
        String child = "northwind_" + f.getName() + ".zip";

        return (parent + File.separator + child);
    }

    public String getLogDirectory() {
        return getInstallMode().getInstallRoot();
    }

    public boolean hasModulesToInstall() {
        return !getSelectedPackage2().getModules2install().isEmpty();
    }

    public boolean hasAllArchives(File payloadDir) {
        boolean result = true;

        HashSet<Archive> archives = new HashSet<>();
        // Each archive for the install platform must exist as a regular file named after it plus
        // ".xz"; a directory of that name does not count. An empty archive list gives true.
        archives.addAll(installData.getArchivesForPlatform(RuntimeUtilities.getInstallPlatform()));

        for (Archive archive : archives) {
            File file = new File(payloadDir, archive.getName() + ".xz");

            // Consider as found if it exists and it is a regular file.
            boolean fileExists = file.exists() && file.isFile();

            if (!fileExists) {
                return false;
            }
        }

        return result;
    }

    /**
     * Checks, once until reset, whether the payload archives are missing.
     *
     * @return true if the payload is missing
     */

    public boolean isPayloadMissing() {
        // The check runs once. Later calls return the cached flag until resetPayloadState clears
        // payloadChecked. When payload archives exist and a download record is present,
        // payloadMissing is set to false.
        if (!payloadChecked) {
            payloadChecked = true;

            if (hasPayloadArchives()) {
                // without a download record, check that every archive is in the payload directory
                if (!hasDownloadRecord()) {
                    // resolvePayloadLocation may return null. In that case new File(null, name)
                    // resolves each archive name against the working directory.
                    payloadMissing = !hasAllArchives(resolvePayloadLocation()); // could be null
                } else {
                    payloadMissing = false;
                }
            } else {
                payloadMissing = true;
            }
        }



        return payloadMissing;
    }

    public boolean hasDownloadRecord() {
        boolean hasDownloadRecord = false;
        File drFile = getDownloadRecordFile(getInstallerRootDir());
        if (drFile.exists()) {
            hasDownloadRecord = true;
        }
        return hasDownloadRecord;
    }

    /**
     * True when the versioned download directory under the selected dir already holds payload
     * archives, which are not downloaded again.
     */
    public boolean isDownloadReused() {
        String dir = getSelectedInstallDir();
        return dir != null && validateDownloadDirEmpty(buildVersionedDownloadDir(dir)).getFreeSpace() > 0;
    }

    /**
     * Free bytes on the volume of the directory, measured at its nearest existing ancestor.
     */
    public long getAvailableSpace(String dir) {
        File file = new File(dir);
        while (file.getParentFile() != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file.getFreeSpace();
    }

    /**
     * The supported OS versions of this system's OS family, for the welcome text.
     */
    public String getSupportedOsList() {
        if (RuntimeUtilities.IS_LINUX) {
            return "CentOS " + String.join(", ", RuntimeUtilities.CENTOS_VERSIONS)
                + "; Red Hat Enterprise Linux " + String.join(", ", RuntimeUtilities.RHEL_VERSIONS)
                + "; Ubuntu " + String.join(", ", RuntimeUtilities.UBUNTU_VERSIONS)
                + "; SUSE " + String.join(", ", RuntimeUtilities.SUSE_VERSIONS)
                + "; Amazon Linux " + String.join(", ", RuntimeUtilities.AMAZON_VERSIONS);
        }
        List<String> versions = new ArrayList<>();
        for (RuntimeUtilities.SupportedOs os : RuntimeUtilities.SupportedOs.values()) {
            versions.add("Windows " + os.getVersionName());
        }
        return String.join(", ", versions);
    }

    public File getDownloadRecordFile(String installerRootDir) {
        String recordPath = installerRootDir + File.separator + "data" + File.separator + "downloadRecord.dat";
        return new File(recordPath);
    }

    /**
     * Checks for payload archives.
     *
     * @return true, if successful
     */
    public boolean hasPayloadArchives() {

        File payloadDir = resolvePayloadLocation();

        // True when at least one .xz entry exists, without matching entries against the expected
        // archives.
        if ((payloadDir != null) && payloadDir.exists() && payloadDir.isDirectory()) {
            String[] archiveFileNames =  payloadDir.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".xz");
                }
            });

            if ((archiveFileNames != null) && (archiveFileNames.length > 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if there are payload archives under the payload location.
     *
     * @param reload Indicate whether to update the cached value of the payload location.
     * @return true if the payload directories were resolved and if it exists, and false otherwise.
     */
    public boolean checkPayloadArchives(final boolean reload) {
        if (reload) {
            // A reload also clears the static cached location, so resolution restarts for every
            // instance.
            resetPayloadState();
        }
        return hasPayloadArchives();
    }

    public void reportError(LanguageBundleKey titleKeyType, LanguageBundleKey messageKeyType, String... params) {
        // Errors are always logged, and shown in the GUI only when a callback is set.
        logError(LocaleManager.getLocalizedString(titleKeyType, true), LocaleManager.getLocalizedString(messageKeyType, true, (Object[]) params));
        if (getGuiCallback() != null) {
            getGuiCallback().showLocalizedMessage(titleKeyType, messageKeyType, params);
        }
    }

    public void reportErrorMessage(String title, String messageText) {
        logError(title, messageText);
        if (getGuiCallback() != null) {
            getGuiCallback().showText(title, messageText);
        }
    }

    public void reportWarning(String title, String messageText) {
        logWarning(title, messageText);
        if (getGuiCallback() != null) {
            getGuiCallback().showDetail(title, messageText);
        }
    }

    private void logError(String title, String messageText) {
        // "<br>" becomes a newline before HTML is stripped, so line breaks survive in the log.
        logger.error("\n######## " + TextTimeVersionUtils.stripHtml(title)  + " ########\n" + TextTimeVersionUtils.stripHtml(messageText.replace("<br>", "\n")));
    }

    private void logWarning(String title, String messageText) {
        logger.warn("\n######## " + TextTimeVersionUtils.stripHtml(title)  + " ########\n" + TextTimeVersionUtils.stripHtml(messageText.replace("<br>", "\n")));
    }

    /**
     * Resets the payload missing and payload checked state used to indicate whether the payload directory exists.
     */
    public void resetPayloadState() {
        payloadMissing = true;
        payloadChecked = false;
        payloadLocation = null;
    }

    public void applyTaskListener(InstallListener taskListener, Callback onCompletion) {
        getInstallMode().runUninstallStep(taskListener, onCompletion);
    }

    public DiskSpaceResult checkDiskSpace(String datapath) {
        // The workflow receives the required space computed for this same path.
        return getInstallMode().setDestinationPath(datapath, getRequiredSpace(datapath), getForbiddenChars2());
    }

    public void setArchiveSize(long archiveSize) {
        this.archiveSize = archiveSize;
    }

    public void setInstallSize(long installSize) {
        this.installSize = installSize;
    }

    public void setCancelMode(ConnectionResult cancelMode) {
        this.cancelMode = cancelMode;
    }

    public void setInstallationRecord(InstallationRecord installationRecord) {
        this.installationRecord = installationRecord;
    }

    /**
     * Checks if silent mode is supported.
     * @return false by default
     */
    public boolean isSilentModeSupported() {
        return false;
    }

    public void setInstallStatus(InstallStatus installStatus) {
        this.installStatus = installStatus;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public ValidationResult validateProgramGroup(String newProgramGroup) {

        // Null or empty input falls back to the default folder. Whitespace-only input is trimmed
        // to empty and validated as such.
        if ((newProgramGroup == null) || (newProgramGroup.length() == 0)) {
            newProgramGroup = getInstallData().getDefaultProgramGroupFolder();
        }

        newProgramGroup = newProgramGroup.trim();

        ValidationResult result = DirectoryValidator.checkInvalidChars(newProgramGroup, null, StaticLanguageBundleKey.INVALID_CHARS_IN_PROGRAM_GROUP);

        // reject a program group whose start menu entry already exists
        if (result.isValid()) {
            for (Module<?> mod : getModulesToInstall()) {
                // Only non-standalone modules that have program-folder shortcuts for this platform
                // are checked. Ref keys containing commonLinksKey are left out.
                if (!mod.isStandalone() && !getProgramFolderShortcuts(mod.getShortcuts()).isEmpty()) {
                    // exclude the "Common links"
                    if (!mod.getRefKey().contains(commonLinksKey)) {
                        String parentDir = mod.getFullProgramGroupPath(newProgramGroup);
                        // Existence is checked with both flag values, and a match under either
                        // rejects the name.
                        boolean shortcutExists = getDirLocator().shortcutExists(parentDir, true);
                        if (!shortcutExists) {
                            shortcutExists = getDirLocator().shortcutExists(parentDir, false);
                        }
                        if (shortcutExists) {
                            result = new ValidationResult(false);
                            result.setMessage(
                                  LocaleManager.getLocalizednoHTMLString(
                                        StaticLanguageBundleKey.INVALID_PROGRAM_GROUP_ENTRY_ALREADY_EXISTS,
                                        true,
                                        newProgramGroup,
                                        InstallerFactory.getInstance(null).getVersion2()
                                  )
                            );
                            // Returns on the first conflict without storing the name.
                            return result;
                        }
                    }
                }
            }
        }

        if (result .isValid()) {
            // The program folder is stored only when every check passed.
            getInstallMode().setProgramFolder(newProgramGroup);
        }

        return result;
    }

    /**
     * Sets the download directory and uses its "payload" subdirectory, created if needed,
     * as the payload location.
     *
     * @param newDirValue   The download directory.
     */

    public void setInstallDir(String newDirValue) {
        getInstallMode().setDownloadPath(newDirValue);
        File payloadDir = new File(newDirValue, "payload");
        // The directory is created first because setPayloadLocation ignores paths that do not
        // exist. If mkdirs fails, the previous location stays in place.
        if (!payloadDir.exists()) {
            payloadDir.mkdirs();
        }
        setPayloadLocation(payloadDir);
    }

    /**
     * Gets the download path.
     *
     * @return     the download path
     */

    public String getRecordFilePath2() {
        return getInstallMode().getDownloadPath();
    }

    public DiskSpaceResult validateDownloadDir(String userPath) {
        // make sure the path is valid
        DiskSpaceResult result = DirectoryValidator.validate(userPath, getForbiddenChars2(), getTotalArchiveSize(), StaticLanguageBundleKey.INVALID_CHARS_IN_DOWNLOAD_DIR);

        return result;

    }

    public DiskSpaceResult checkDownloadDirInUse(String userPath) {
        // the directory is in use if it holds data/idata.dat
        DiskSpaceResult result = new DiskSpaceResult(true);
        if (new File(userPath).exists()) {
            // A directory counts as in use when it holds data/idata.dat.
            if (new File(new File(userPath, "data").toString(), "idata.dat").exists()) {
                result = new DiskSpaceResult(false);
                result.setMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_DIR_ALREADY_INUSE_ERROR, true, userPath));
            }
        }
        return result;
    }


    public DiskSpaceResult validateDownloadDirEmpty(String userPath) {

        DiskSpaceResult result = new DiskSpaceResult(true);
        File dir = new File(userPath);
        if (dir.exists()) {
            // not empty if it has at least 1 entry whose name does not contain "payload"
            File[] zips;

            // Entries with "payload" anywhere in their name are ignored, so a directory holding
            // only payload counts as empty.
            String [] dirfiles = dir.list(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return !name.contains("payload");
                }

            });

            if ((dirfiles == null) || (dirfiles.length > 0)) {
                result = new DiskSpaceResult(false);
                String vivadoDir = userPath + File.separator + "Northwind" + File.separator + getVersion2();
                result.setMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_DIR_NOT_EMPTY_ERROR, true, userPath, vivadoDir));
            }
            // add the size of the payload archives
            zips = (new File(dir,"payload")).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".xz");
                }
            });
            // Free space is set to the total bytes of the .xz files in the payload subfolder; two
            // files of 1 GB and 500 MB give 1.5 GB. It is left unset when there are none.
            if (zips != null && zips.length > 0) {
                long diskSpaceAdder = 0;
                for (File zip : zips) {
                    diskSpaceAdder += zip.length();
                }
                result.setFreeSpace(diskSpaceAdder);
            }
        }

        return result;
    }


    public void setSelectedPackage(Package p) {
        getInstallMode().setCurrentPackage(p);
    }

    public void setProduct(Product productSelected) {
        getInstallMode().setProduct(productSelected);
    }

    public Set<EULAType> getEulaTypes() {
        // TreeSet removes duplicates and orders EULA types by their natural enum order.
        Set<EULAType> eulaTypes = new TreeSet<>();
        Package currentPackage = getSelectedPackage2();
        // With no current package, the install data's selected package is stored in the workflow
        // and used.
        if (currentPackage == null) {
            setSelectedPackage(getInstallData().getSelectedPackage());
            currentPackage = getSelectedPackage2();
        }
        if (currentPackage != null) {
            logger.debug("Load EULAs, package selected: " + currentPackage.getRefKey());
            List<Module<?>> modules = currentPackage.getSelectedModules();
            for (Module<?> mod : modules) {
                eulaTypes.addAll(mod.getEulas());
            }
        }
        return eulaTypes;
    }

    public void setSelectedCount(int selectedByDefaultCount) {
        selectedCount = selectedByDefaultCount;
    }

    public void setPendingCount(int higherDependenciesCount) {
        pendingCount = higherDependenciesCount;
    }

    public void setMaxPathLength(int maxPathLength) {
        this.maxPathLength = maxPathLength;
    }

    public void setSkippedCount(int notAvailableInListCount) {
        skippedCount = notAvailableInListCount;
    }

    public void setDiskSpaceNeeded(long diskSpaceNeeded) {
        this.diskSpaceNeeded = diskSpaceNeeded;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public void setInstallType(InstallType installtype) {
        installMode = WorkflowFactory.getInstance().createWorkflow(installtype);
    }

    public void resetToInstall() {
        installMode = WorkflowFactory.getInstance().createWorkflow(InstallType.Install);
    }

    public boolean confirmAction(boolean runRemoveCache, boolean runInstallMode) {
        if (getGuiCallback() != null) {
            return getGuiCallback().resolveChoice(runRemoveCache, runInstallMode);
        }
        // Without a GUI callback the choice resolves to false.
        return false;
    }

    public void restoreInstallRoot() {
        if (installationRecord != null) {
            // Re-applies the record's installation root as the destination through checkDiskSpace;
            // the validation result is discarded.
            checkDiskSpace(installationRecord.getInstallationRoot());
        }
    }

    public static String getInstallerRootDir() {
        return installerRootDir;
    }


    public static void  setPayloadLocation(File payloadloc) {
        // A path that does not exist leaves the cached location unchanged.
        if (payloadloc.exists()) {
            InstallerBaseAPI.payloadLocation=payloadloc;
            logger.debug("Set the payload location to " + InstallerBaseAPI.payloadLocation);
        } else {
            logger.debug("The specified payload location is not found, ignore it. " + payloadloc);
        }
    }

    protected static void initInstallerRootDir() {
        String setting = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.InstallerRootDir);
        if (setting != null) {
            installerRootDir = setting;
        } else {
            installerRootDir = RuntimeUtilities.getSystemSetting("user.dir");
        }
    }

    /////////////////////////////
    /// Callbacks and listeners
    ////////////////////////////

    public boolean confirmMessage(LanguageBundleKey key, LanguageBundleKey key2, String... param) {
        if (getGuiCallback() != null) {
            return getGuiCallback().confirmMessage(key, key2, param);
        }
        return false;
    }

    public void notifyListener() {
        if (getGuiCallback() != null) {
            getGuiCallback().refresh();
        }
    }

    public MessageHandler getGuiCallback() {
        return this.guiCallback;
    }

    public AuthSession getProgressCallback() {
        if (getGuiCallback() != null) {
            return getGuiCallback().getPanel();
        }
        // Returns null without a GUI callback.
        return null;
    }

    public void setGuiCallback(MessageHandler guiCallbackImpl) {
        this.guiCallback = guiCallbackImpl;
    }

    public void onInstalledEditionFound(InstalledEditionInfo edInfo) {

    }

    public void onStatusMessage(String status, String detail) {

    }

    /**
     * A flag to notify if the installer will always run in interactive mode or not.
     *
     * @return true by default
     */
    public boolean isInteractive() {
        return true;
    }

    public boolean isUpdateInstall() {
        return (getInstallType2() == InstallType.Update);
    }

    public Set<Shortcut> getProgramFolderShortcuts(Set<Shortcut> shortcuts) {
        return filterShortcuts(shortcuts, ShortcutType.ProgramFolder);
    }

    public Set<Shortcut> getDesktopShortcuts(Set<Shortcut> shortcuts) {
        return filterShortcuts(shortcuts, ShortcutType.Desktop);
    }

    public Set<Shortcut> getAutoStartShortcuts(Set<Shortcut> shortcuts) {
        return filterShortcuts(shortcuts, ShortcutType.AutoStart);
    }

    protected Set<Shortcut> filterShortcuts(Set<Shortcut> shortcuts, ShortcutType filter) {
        Set<Shortcut> result = new HashSet<>();
        for (Shortcut shortcut : shortcuts) {
            // Shortcuts are filtered by install platform before type.
            if (shortcut.getPlatforms().contains(RuntimeUtilities.getInstallPlatform())) {
                switch (filter) {
                // DesktopAndProgramFolder matches both Desktop and ProgramFolder requests.
                // AutoStart and DesktopAndProgramFolder requests match only the exact type.
                case Desktop:
                    if ((shortcut.getShortcutType() == ShortcutType.Desktop)
                        || (shortcut.getShortcutType() == ShortcutType.DesktopAndProgramFolder))
                    {
                        result.add(shortcut);
                    }
                    break;
                case ProgramFolder:
                    if ((shortcut.getShortcutType() == ShortcutType.ProgramFolder)
                        || (shortcut.getShortcutType() == ShortcutType.DesktopAndProgramFolder))
                    {
                        result.add(shortcut);
                    }
                    break;
                case AutoStart:
                    if (shortcut.getShortcutType() == ShortcutType.AutoStart) {
                        result.add(shortcut);
                    }
                    break;
                case DesktopAndProgramFolder:
                    if (shortcut.getShortcutType() == ShortcutType.DesktopAndProgramFolder) {
                        result.add(shortcut);
                    }
                    break;
                default:
                    break;

                }
            }
        }
        return result;
    }
    /**
     * Returns the longest destination path, relative to the install root, that the installer
     * module or any module to install can produce. Each candidate is the module's trimmed
     * destination directory, plus a separator, plus the longest relative path among its archives
     * for this platform.
     */
    public int computeMaxPathLength () {
        int maxDepth=0;
        Module<?> installerModule = getInstallData().getInstallerModule();
        Map<Module<?>, Set<Archive>> modArchives = new HashMap<> ();
        InstallerBaseAPI api=InstallerFactory.getInstance(null);
        // The installer module is seeded first so its archives count even when it is not among the
        // modules to install.
        modArchives.put(installerModule,new HashSet<> (installerModule.getArchives(RuntimeUtilities.getInstallPlatform(), api.getInstallationRecord())));
        for (Module<?> mod : getModulesToInstall()) {
            if (0 == 0) {
                modArchives.put(mod,new HashSet<> () );
            }
            modArchives.get(mod).addAll( mod.getArchives(RuntimeUtilities.getInstallPlatform(),api.getInstallationRecord()) );
        }

        for (Entry<Module<?>, Set<Archive>> entry : modArchives.entrySet()) {
            Module<?> mod=entry.getKey();
            int rootDirLen = 0;
            String rootDir = mod.getDestinationDirectory() == null ? "" : mod.getDestinationDirectory().trim();
            if (rootDir != null) {
                rootDirLen = rootDir.length();
            }
            // A non-empty directory without a trailing separator gets one extra character for it.
            // "Vivado" counts as 7, so an archive whose longest relative path is 120 gives 127.
            if ((rootDir != null) && (!rootDir.isEmpty()) && (!rootDir.endsWith("" + File.separatorChar))) {
                rootDirLen++;
            }
            Set<Archive> archives = entry.getValue();
            for (Archive arc : archives) {
                if (maxDepth < rootDirLen + arc.getMaxRelativePathLength()) {
                    maxDepth = rootDirLen + arc.getMaxRelativePathLength();
                    LoggerFactory.getLogger(getClass()).debug(mod.getRefKey() + ", archive: " + arc.getRefKey() + " max dest path length: " + maxDepth);
                }
            }
        }
        return maxDepth;
    }

}
