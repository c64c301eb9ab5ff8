package com.ellarel.installer.api;

import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.Billboard;
import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.IPanelData;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.InstallGUIPanels;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.Shortcut;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.PostInstallActions;
import com.ellarel.installer.swig.InstalledEditionInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import event.EventInfo;

import edition.EditionRegistry;

import os.FileOperations;

import installer.runtime.LocalizedInstallException;
import installer.runtime.LogFactory;
import runtime.NativeLibraryLoader;
import installer.runtime.RuntimeUtilities;
import installer.runtime.StringUtils;

import validation.DiskSpaceResult;
import validation.PathUtils;
import validation.ValidationResult;

import app.workflow.BaseWorkflow;
import workflow.SizeEntry;
import workflow.WorkflowFactory;

import org.apache.log4j.Logger;

/**
 * Shared base for the installer contexts. It owns the install data, the post-install actions and
 * the listener, and it forwards most settings to the workflow. Call initWorkflow() or
 * useInstallWorkflow() before any workflow-backed getter, because workflow stays null until then
 * and those getters would throw NullPointerException.
 */
public abstract class InstallerAPIBase {
    protected static Logger log;

    /**
     * This flag is static and volatile, so a stop requested on one thread is seen by workers on
     * other threads and by every instance.
     */
    private static volatile boolean stopRequested = false;

    public static final String PAYLOAD_LOCATION_KEY = "PAYLOAD_LOCATION_FROM_USER";

    private boolean payloadUnsetReported = false;

    private InstallData installData;

    private FileOperations fileOperations;

    private long requiredSpace;

    private int selectedCount = 0;

    private int skippedCount = 0;

    private int errorCount = 0;

    private long downloadSize;

    private long archiveSize;

    private InstallListener listener;

    private InstallConsts.CancelMode cancelMode = InstallConsts.CancelMode.Cancel;

    private InstallConsts.InstallStatus status = InstallConsts.InstallStatus.NotStarted;

    private String cancelMessage = "canceled";

    private long freeSpace;

    private int warningCount = 0;

    /**
     * downloadChecked and downloadNeeded together cache the result of needsDownload().
     */
    protected boolean downloadChecked = false;

    protected boolean downloadNeeded = false;

    private final PostInstallActions postInst;

    protected InstallationRecord installationRecord;

    private static String installerRootDir;

    /**
     * This is the file where the installer will write it's log.
     */
    protected File logFile;

    private BaseWorkflow workflow;

    private RuntimeUtilities.OsFamily targetOs;

    protected InstallationRecord previousRecord;

    /**
     * This is shared by all instances, and resetPayloadState() sets it to null.
     */
    private static File payloadLocation;

    /**
     * The installer root directory is determined once per class loader.
     */
    static {
        // installerRootDir must be set before any constructor runs, because initLogging() and
        // getPayloadLocation() build paths from it.
        initInstallerRoot();
    }

    InstallerAPIBase( InstallData installData, PostInstallActions postInst, InstallationRecord previousRecord )
                    throws LocalizedInstallException {
        // Logging goes first because log is static and null until initLogging() sets it, and the
        // native-load failure below logs through it.
        initLogging();
        // load native libraries as soon as possible
        try {
            NativeLibraryLoader.load();
        }
        catch ( NativeLibraryLoader.LoadException e ) {
            final String fatal = "Could load native code!";
            log.fatal( fatal, e );
            throw new LocalizedInstallException( "Error loading native libs", e );

        }

        this.installData = installData;
        this.postInst = postInst;
        this.setInstallationRecord( previousRecord );
        fileOperations = FileOperations.getInstance();
    }

    /**
     * This checks installed modules against modules being installed.
     * <p>
     * If we are installing something, but there is a more recently installed standalone module (by
     * looking at edition info), then the standalone module is made read-only and deselected.
     * 
     * @throws LocalizedInstallException
     */
    protected void disableInstalledStandalone() throws LocalizedInstallException {
        for ( final Package pkgData : getInstallData().getPackages() ) {
            for ( final IDataEltDecorator moduleRaw : pkgData.getAllModules() ) {
                @SuppressWarnings( "unchecked" )
                final Module module = (Module<?>) moduleRaw.getElement();
                if ( !module.isStandalone() ) {
                    continue;
                }
                final InstalledEditionInfo editionInfo;
                editionInfo = EditionRegistry.getInstance().findInstalledEdition( module.getRefKey() );
                if ( editionInfo != null ) {
                    // more recent version installed
                    final int compare = StringUtils.compareVersions( editionInfo.getVersion(), getInstallData()
                                    .getVersion() );
                    if ( compare > 0 ) {
                        moduleRaw.setReadOnly( true );
                        moduleRaw.setSelected( false );
                        log.debug( "Disable installation of " + module.getNameNoHtml()
                                        + " since a more recent version " + editionInfo.getVersion()
                                        + "is already installed." );
                    }
                }
            }
        }
    }

    /**
     * Checks whether at most one software module is selected, not counting XiC and installer
     * modules.
     * 
     * @return true if at most one such module is selected, false otherwise.
     */
    public boolean hasAtMostOneSwModule() {
        // Each selected XiC or installer module lowers the count by one. For example, 2 selected
        // SW modules, one of which is the installer, give 1, so the result is true.
        int selectedSW = getPackage().getSelectedSWModules().size();
        final Collection<Module<?>> selected = getPackage().getSelectedModules();
        for ( final Module<?> selectedMod : selected ) {
            if ( selectedMod.isXiC() || selectedMod.isInstaller() ) {
                --selectedSW;
            }
        }
        return selectedSW <= 1;
    }

    /**
     * Gets the 'runtimeInstallPath' used as the default destination directory.
     * <p>
     * If only one component is selected for installation or upgrade, and that component has been
     * installed as a standalone tool prior to this installation, then we use the installation
     * directory of that standalone tool as the destination directory of this installation.
     * 
     * @return The directory with which to pre-populate the destination directory picker GUI
     *         component.
     */
    public String findRuntimeInstallPath() {
        // A runtime path already set on the package wins, but only when at most one software
        // module is selected.
        if ( hasAtMostOneSwModule() && getPackage().getRuntimeInstallPath() != null ) {
            return getPackage().getRuntimeInstallPath();
        }

        // find default dir from existing installation
        final Collection<Module<?>> selectedMods = getPackage().getSelectedModules();
        for ( final Module<?> module : selectedMods ) {
            if ( module.isXiC() || module.isInstaller() ) {
                continue;
            }

            if ( module.isStandalone() ) {
                // find installation info
                final InstalledEditionInfo eInfo;
                eInfo = EditionRegistry.getInstance().findInstalledEdition( module.getRefKey() );
                if ( eInfo != null ) {
                    final String singleModPath = eInfo.getInstalledPath();
                    final File moduleDir = new File( singleModPath,
                                    module.getDestinationDirectory() );
                    // The standalone install is accepted only if the module's destination
                    // subfolder still exists under it. The path is then stored on the package, so
                    // later calls return it directly.
                    if ( singleModPath != null && moduleDir.exists() ) {
                        getPackage().setRuntimeInstallPath( singleModPath );
                        return singleModPath;
                    }
                }
            }
        }
        // null means no usable standalone installation was found among the selected modules.
        return null;
    }

    /**
     * Gets the 'runtimeInstallPath' if it is set, otherwise the default destination directory.
     * 
     * @return The runtime install path or the default destination directory.
     */
    public String getRuntimeOrDefaultPath() {
        if ( getPackage().getRuntimeInstallPath() != null ) {
            return getPackage().getRuntimeInstallPath();
        }

        return getDefaultDestination();
    }

    /**
     * Answers the question "did we find a standalone tool that had been installed" (which will
     * allow us to use the runtime installation directory by default, for example).
     * 
     * @return
     */
    public boolean hasInstalledStandalone() {
        // This uses the same test as findRuntimeInstallPath() but has no side effect on the
        // package.
        final Collection<Module<?>> selectedMods = getPackage().getSelectedModules();
        for ( final Module<?> module : selectedMods ) {
            if ( module.isXiC() || module.isInstaller() ) {
                continue;
            }

            if ( module.isStandalone() ) {
                // find installation info
                final InstalledEditionInfo eInfo;
                eInfo = EditionRegistry.getInstance().findInstalledEdition( module.getRefKey() );
                if ( eInfo != null ) {
                    final String singleModPath = eInfo.getInstalledPath();
                    final File moduleDir = new File( singleModPath,
                                    module.getDestinationDirectory() );
                    if ( singleModPath != null && moduleDir.exists() ) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Gets whether this installation context (including installs, updates, uninstalls) is
     * available.
     * 
     * @return Whether this installation is available.
     */
    public boolean isAvailable() {
        return true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * The flag is static, so a stop request applies to every instance. Nothing in this class
     * clears it.
     */
    public void requestStop() {
        InstallerAPIBase.stopRequested = true;
        this.workflow.stop();
    }

    /**
     * Copies the log to the current installation path.
     */
    public void copyLogToInstallPath() {
        copyLogTo( this.getCurrentInstallPath() );
    }

    /**
     * Copy the log file to the argument-provided path.
     * 
     * @param logFileCopyLoc
     *            The location of the log file after completion.
     */
    protected void copyLogTo( final String logFileCopyLoc ) {
        final String currentLogPath = LogFactory.getLogFilePath();
        // Only the log this run is writing is copied. If initLogging() chose a different file from
        // the active LogFactory path, nothing happens.
        if ( this.logFile.getAbsolutePath().equals( currentLogPath ) ) {
            final File dst = new File( logFileCopyLoc, "xinstall.log" );
            log.debug( "Copy log file " + LogFactory.getLogFilePath() + " under "
                            + logFileCopyLoc );

            // An earlier copy is renamed to xinstall.log_old, replacing any older _old file, so
            // one previous run's log survives. Rename failures are ignored.
            if ( dst.exists() ) {
                File newFile = new File( dst.getAbsoluteFile() + "_old" );
                try {
                    Files.move( dst.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
                }
                catch ( IOException ex ) {

                }
            }
            // The copy is skipped for uninstall types and when there is no current install path,
            // even if logFileCopyLoc was given.
            if ( ( this.getCurrentInstallPath() != null )
                            && ( this.getInstallType() != InstallConsts.InstallType.Uninstall )
                            && ( this.getInstallType() != InstallConsts.InstallType.NetworkUnInstall ) ) {
                try {
                    Files.copy( this.logFile.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING );
                    log.info( "Log file is copied to : " + dst.getAbsolutePath() );
                }
                catch ( IOException e ) {
                }
            }
        }
    }

    public boolean isDeleteDownloads() {
        return getWorkflow().isDeleteDownloads();
    }

    public void setDeleteDownloads( boolean deleteDownloads ) {
        getWorkflow().setDeleteDownloads( deleteDownloads );
    }

    public boolean isShortcutsEnabled() {
        return getWorkflow().isShortcutsEnabled();
    }

    public void setShortcutsEnabled( boolean shortcutsEnabled ) {
        getWorkflow().setShortcutsEnabled( shortcutsEnabled );
    }

    public void setRegistryEnabled( boolean afEnabled ) {
        getWorkflow().setRegistryEnabled( afEnabled );
    }

    public boolean isRegistryEnabled() {
        return getWorkflow().isRegistryEnabled();
    }

    public boolean isProgramGroupEnabled() {
        return getWorkflow().isProgramGroupEnabled();
    }

    public void setProgramGroupEnabled( final boolean progGroupEnabled ) {
        getWorkflow().setProgramGroupEnabled( progGroupEnabled );
    }

    public String getArchivePassword() {
        return getInstallData().getArchivePasswd();
    }

    public Set<Billboard> getBillboards() {
        try {
            // A failure is printed and turned into an empty set, so this path never returns null.
            return getInstallData().getBillboards();
        }
        catch ( LocalizedInstallException e ) {
            e.printStackTrace();
            return Collections.emptySet();
        }

    }

    /**
     * Get install specific default destination directory. Performs check by platform and by
     * InstallType.
     * 
     * @return
     */
    public String getDefaultDestination() {
        String destDir = null;
        // In test mode the configured directory is returned as is, without normalization.
        if ( RuntimeUtilities.Setting.RunningInTestMode.isEnabled() ) {
            destDir = RuntimeUtilities.Setting.TestDestDir.getValue();
        }
        else {
            // Every non-Windows platform uses the LIN key. The key ends with the install type
            // name, for example DEFAULT_DESTINATION_FOLDER_WIN_Install.
            switch ( RuntimeUtilities.platform ) {
                case WIN32:
                case WIN64:
                    destDir = LocaleManager
                                    .getLocalizedString( new DynamicLanguageBundleKey(
                                                    "DEFAULT_DESTINATION_FOLDER_WIN_"
                                                                    + this.getInstallType().name() ), true );
                    break;

                default:
                    destDir = LocaleManager
                                    .getLocalizedString( new DynamicLanguageBundleKey(
                                                    "DEFAULT_DESTINATION_FOLDER_LIN_"
                                                                    + this.getInstallType().name() ), true );
                    break;
            }
            if ( destDir != null ) {
                // Normalizing removes "." and ".." segments, for example /opt/x/../tools becomes
                // /opt/tools.
                destDir = new File( destDir ).toPath().normalize().toString();
            }
        }

        return destDir;
    }

    public String getDefaultDownloadDir() {
        return getDownloadDir( getDefaultDestination() );
    }

    /**
     * This is the AP for where we should store the downloaded artifacts, separated by the
     * effective version.
     * 
     * @return The development installer download path.
     */
    public String getDownloadDir( String toolSet ) {
        // Example: toolSet "/opt/tools" and effective version "5.0" give
        // "/opt/tools/Downloads/5.0" on Linux.
        return toolSet + File.separatorChar + "Downloads" + File.separatorChar
                        + this.getEffectiveVersion();
    }

    /**
     * This is the AP for where we should store the downloaded artifacts, separated by package name
     * and version.
     * 
     * @return The development installer download path.
     */
    public String getDownloadPath( String basePath ) {
        // Spaces and parentheses become underscores. For example, package "Foo (Lite)" with
        // version 5.0 gives base/Downloads/Foo__Lite__5.0.
        final String modName = StringUtils.stripHtml( getPackage().getName() ).replace( ' ', '_' )
                        .replace( '(', '_' ).replace( ')', '_' );
        return basePath + File.separatorChar + "Downloads" + File.separatorChar + modName + "_"
                        + this.getVersion();
    }

    /**
     * Get the version for this installation
     * 
     * @return
     */
    public String getVersion() {
        return getInstallData().getVersion();
    }

    /**
     * Get the effective version. If the installation record has an original version, that is the
     * effective version; otherwise it is the version of this installation.
     * 
     * @return The effective version of the installation.
     */
    public String getEffectiveVersion() {
        final String effectiveVersion;
        // An update keeps the record's original version. For example, original "4.0" with this
        // installer at "4.1" yields "4.0", so downloads stay in the original version's folder.
        if ( getInstallationRecord() != null && getInstallationRecord().getOriginalVersion() != null ) {
            effectiveVersion = getInstallationRecord().getOriginalVersion();
        }
        else {
            effectiveVersion = this.getVersion();
        }
        return effectiveVersion;
    }

    /**
     * Get the install path for this installation
     * 
     * @return
     */
    public String getInstallPath() {
        return getWorkflow().getInstallPath();
    }

    /**
     * @return The chars that will not be supported in the installation location.
     */
    public String getForbiddenChars() {
        return getInstallData().getForbiddenChars();
    }

    public long getArchiveSize() {
        return this.archiveSize;
    }

    public long getDownloadSize() {
        return this.downloadSize;
    }

    /**
     * @return The mode of cancellation for this installation.
     */
    public InstallConsts.CancelMode getCancelMode() {
        return this.cancelMode;
    }

    public PostInstallActions getPostInstall() {
        return this.postInst;
    }

    public InstallData getInstallData() {
        return this.installData;
    }

    public InstallationRecord getInstallationRecord() {
        return this.installationRecord;
    }

    public InstallationRecord getPreviousRecord() {
        return this.previousRecord;
    }

    public InstallConsts.InstallStatus getStatus() {
        return this.status;
    }

    public InstallConsts.InstallType getInstallType() {
        return this.getWorkflow().getInstallType();
    }

    public String getCancelMessage() {
        return this.cancelMessage;
    }

    public List<IPanelData> getPanels() {
        // The panels of the first entry whose install type matches are used. null means no entry
        // matches.
        for ( final InstallGUIPanels installGUIPanels : this.getInstallData().getPanels() ) {
            if ( installGUIPanels.getInstallType().equals( this.getInstallType() ) ) {
                return installGUIPanels.getPanels();
            }
        }

        return null;
    }

    /**
     * Return install location for installer
     * 
     * @return install location or null
     */
    public File getPayloadLocation() {
        // The location is static and cached, so every instance sees the first one found until
        // resetPayloadState() or setPayloadLocation() changes it. The lookup order is the cached
        // value, the user setting, a "payload" folder in the installer root, and then the record's
        // download directory.
        if ( payloadLocation != null ) {
            return payloadLocation;
        }

        // check if payload location is specified by user
        String payLocUser = RuntimeUtilities.getSetting(
                        RuntimeUtilities.Setting.PayloadLocationFromUser );

        if ( payLocUser != null && !payLocUser.trim().isEmpty() ) {
            final File pLocFromUser = new File( payLocUser );
            log.debug( RuntimeUtilities.Setting.PayloadLocationFromUser.getPropertyName() + " is set to "
                            + pLocFromUser );
            payloadLocation = pLocFromUser;
            return pLocFromUser;
        }
        else {
            log.debug( RuntimeUtilities.Setting.PayloadLocationFromUser.getPropertyName()
                            + " is not set." );
        }

        // if not check for payload folder in installation root
        final File attachedPayload = new File( getInstallerRootDir(), "payload" );

        // An on-image payload is used only when it exists and IgnorePayloadOnImage does not parse
        // as "true". An unset setting parses as false, so the image payload is used.
        if ( attachedPayload.exists() && !Boolean.parseBoolean( RuntimeUtilities.getSetting(
                        RuntimeUtilities.Setting.IgnorePayloadOnImage ) ) ) {
            log.debug( "Payload was found within the image, " + attachedPayload + " exists." );
            payloadLocation = attachedPayload;
            return attachedPayload;
        }

        log.debug( "Payload was not found in the image, " + attachedPayload + " does NOT exist." );

        // check for downloaded location defined by installation record
        if ( this.getInstallationRecord() != null && this.getInstallationRecord().getDownloadDir() != null ) {
            final File record = new File( this.getInstallationRecord().getDownloadDir() );
            log.debug( "Checking to see if the download location specified in install"
                            + "ation record exists." );
            if ( ( record != null ) && record.exists() ) {
                log.debug( "Set the payload location to the download location specified in installa"
                                + "tion record " + record );
                payloadLocation = record;
                return record;
            }
        }

        // ok we didn't find a payload :-(
        if ( !payloadUnsetReported ) {
            log.debug( "Payload location could not be set at this point." );
            payloadUnsetReported = true;
        }
        return null;
    }

    public String getWorkflowName() {
        return this.getWorkflow().getWorkflowName();
    }

    /**
     * Gets how much free space is necessary for this installation at the specified drive.
     * 
     * @param driveLetter
     * @return The number of bytes required for this installation
     */
    public long getRequiredSize( final String driveLetter ) {
        long requiredSpace = this.getSelectedFilesSize( driveLetter );
        // Downloaded archives take disk space as well, so their total is added only when a
        // download is still pending.
        if ( this.needsDownload() ) {
            requiredSpace += this.getArchivesSize();
        }
        return requiredSpace;
    }

    public long getSelectedFilesSize( final String driveLetter ) {
        String pathFromDriveLetter = this.getInstallPath();
        if ( pathFromDriveLetter == null ) {
            pathFromDriveLetter = getDefaultDestination();
        }
        long totalSize = 0;
        // Without a chosen install path, sizes are computed against the default destination.
        for ( final SizeEntry pair : this.getWorkflow().getSizeEntries( pathFromDriveLetter ) ) {
            totalSize += pair.getSize();
        }
        return totalSize;
    }

    public long getArchivesSize() {
        long totalSize = 0;
        for ( final Archive archive : this.getWorkflow().getArchives() ) {
            totalSize += archive.getSize();
        }
        return totalSize;
    }

    public List<Module<?>> getModulesToInstall() {
        return this.getPackage().getModules2install();
    }

    public List<Module<?>> getSelectedVisibleModules() {
        return this.getPackage().getSelectedVisibleModules();
    }

    public List<DirectoryEntry> getDirectoryEntries( String toolPath, final int toolId ) {
        final String resolvedToolPath = PathUtils.resolvePath( toolPath, toolId );
        final List<Module<?>> allModules = InstallerAPIFactory.getInstance().getSelectedVisibleModules();
        final List<DirectoryEntry> directoryEntries = new ArrayList<DirectoryEntry>();

        for ( final Module<?> module : allModules ) {

            final String rawReadmeLoc = module.getDestinationDirectory();
            // Modules with a blank or "." destination directory get no entry.
            if ( rawReadmeLoc == null || rawReadmeLoc.trim().length() <= 0
                            || rawReadmeLoc.trim().equals( "." ) ) {
                continue;
            }
            final String readmeLocStr;
            String oldVitisDir = null;
            final File readmeLocFile;
            String fullReadmeLoc = null;
            // Standalone modules are resolved under their own standalone install path instead of
            // toolPath.
            if ( module.isStandalone() ) {
                oldVitisDir = InstallerAPIFactory.getInstance().getWorkflow()
                                .getStandaloneInstallPath( module, toolPath );
                readmeLocFile = new File( oldVitisDir, rawReadmeLoc );
                readmeLocStr = PathUtils.resolvePath( oldVitisDir, toolId );
                fullReadmeLoc = readmeLocStr + File.separatorChar + rawReadmeLoc;
            }
            else {
                readmeLocStr = resolvedToolPath;
                readmeLocFile = new File( toolPath, rawReadmeLoc );
                fullReadmeLoc = readmeLocStr + File.separatorChar + rawReadmeLoc;
            }

            final DirectoryEntry de = new DirectoryEntry( fullReadmeLoc, readmeLocFile );

            // Duplicate entries, as decided by DirectoryEntry.equals, are added once and keep
            // first-seen order.
            if ( !directoryEntries.contains( de ) ) {
                directoryEntries.add( de );
            }
        }
        return directoryEntries;

    }

    /**
     * This method returns a list of all the modules' remove files.
     * 
     * @return A list of all of the remove files associated with the remove files.
     */
    public List<File> getRemoveFiles() {
        final List<File> removeFiles = new ArrayList<File>();
        for ( final Module<?> module : this.getModulesToInstall() ) {
            for ( final File removeFile : module.getFullPathRemoveFiles() ) {
                // Remove-file paths are resolved under the install path and normalized. Only files
                // that exist are returned.
                final File file = new File( this.getInstallPath(), removeFile.getPath() )
                                .toPath().normalize().toFile();
                if ( file.exists() ) {
                    removeFiles.add( file );
                }
            }
        }
        return removeFiles;
    }

    /**
     * Return package?
     * 
     * @return
     */
    public Package getPackage() {
        return this.getWorkflow().getPackage();
    }

    public FileOperations getFileOperations() {
        return this.fileOperations;
    }

    public Archive getSmallestArchive() {
        // Archives of size zero or less are never chosen. The result is null for an empty list or
        // when no archive has a positive size.
        final List<Archive> archives = this.installData.getArchives();
        Archive minArchive = null;
        for ( final Archive currentArchive : archives ) {
            if ( minArchive == null && currentArchive.getSize() > 0 ) {
                minArchive = currentArchive;
            }
            if ( currentArchive.getSize() > 0
                            && currentArchive.getSize() < minArchive.getSize() ) {
                minArchive = currentArchive;
            }
        }

        return minArchive;
    }

    public int getSelectedCount() {
        return this.selectedCount;
    }

    public int getSkippedCount() {
        return this.skippedCount;
    }

    public int getWarningCount() {
        return this.warningCount;
    }

    public int getErrorCount() {
        return this.errorCount;
    }

    public long getRequiredSpace() {
        return this.requiredSpace;
    }

    public long getFreeSpace() {
        return this.freeSpace;
    }

    public BaseWorkflow getWorkflow() {
        return this.workflow;
    }

    public RuntimeUtilities.OsFamily getTargetOs() {
        return this.targetOs;
    }

    public String getTargetOsName() {
        String targetOSString = "";
        // targetOs must be set first, since switching on null throws NullPointerException. Any
        // other constant yields an empty string.
        switch ( this.targetOs ) {
            case Linux:
                targetOSString = "Linux";
                break;
            case Windows:
                targetOSString = "Windows";
                break;
            case All:
                targetOSString = "All Platforms";
                break;
        }
        return targetOSString;
    }

    public void setTargetOs( final RuntimeUtilities.OsFamily targetOs ) {
        this.targetOs = targetOs;
    }

    /**
     * @return The current Installation Path associated with the workflow.
     */
    public String getCurrentInstallPath() {
        return this.getWorkflow().getCurrentInstallPath();
    }

    /**
     * @return Does this context have any modules to install?
     */
    public boolean hasModulesToInstall() {
        return !this.getPackage().getModules2install().isEmpty();
    }

    /**
     * Check if directory has all required archives for the current installation.
     * 
     * @param downloadDir
     * @return true if all necessary archives are there.
     */
    public boolean hasAllArchives( final File downloadDir ) {
        // A set is used so each archive is checked once. An empty archive list counts as complete
        // and returns true.
        final Set<Archive> targetArchives = new HashSet<Archive>();

        targetArchives.addAll( this.installData.getArchivesForPlatform( RuntimeUtilities
                        .getInstallPlatform() ) );

        for ( final Archive a : targetArchives ) {
            // Each archive must be a regular file named after the archive with ".xz" appended,
            // directly inside downloadDir.
            File file = new File( downloadDir, a.getName() + ".xz" );
            boolean fileExists = file.exists() && file.isFile();
            if ( !fileExists ) {
                return false;
            }
        }
        // if we are here all archives are there
        return true;
    }

    /**
     * Checks if everything is downloaded. first checks payload path, then check existing download
     * (with download recorder)
     * 
     * @return
     */
    public boolean needsDownload() {
        // The answer is computed once and reused until resetPayloadState() clears downloadChecked.
        // If the payload has archives and a download record exists, downloadNeeded keeps its
        // current value: false on first use, true after a reset.
        if ( !downloadChecked ) {
            downloadChecked = true;

            if ( hasArchivesInPayload() ) {
                // check if download is complete
                if ( !hasDownloadRecord() ) {
                    // download is not complete
                    downloadNeeded = !( hasAllArchives( getPayloadLocation() ) );
                }
            }
            else {
                // need to download
                downloadNeeded = true;
            }

        }

        return downloadNeeded;
    }

    /**
     * Check for download recorder
     * 
     * @return
     */
    public boolean hasDownloadRecord() {
        boolean hasDownloadRecord = false;

        // check payload location
        File downloadRecord = getDownloadRecordFile( getInstallerRootDir() );
        if ( downloadRecord.exists() ) {
            hasDownloadRecord = true;
        }

        return hasDownloadRecord;
    }

    /**
     * Return a downloadRecord.dat file in specified installerRootDir.
     * 
     * @param installerRootDir
     * @return desired download record file.
     */
    public File getDownloadRecordFile( String installerRootDir ) {
        String recordPath = installerRootDir + File.separator + "data"
                        + File.separator + "downloadRecord.dat";
        return new File( recordPath );
    }

    /**
     * Checks if the payload directory contains any archive files
     * 
     * @return
     */
    public boolean hasArchivesInPayload() {
        File payload = getPayloadLocation();
        if ( ( payload != null ) && payload.exists() && payload.isDirectory() ) {
            // check payload location
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept( File dir, String name ) {
                    return name.endsWith( ".xz" );
                }

            };

            // Only top-level names ending in ".xz" count. list() returns null on an I/O error,
            // which counts as no archives.
            String[] x = payload.list( filter );
            if ( x != null ) {
                return ( x.length > 0 );
            }
        }

        return false;
    }

    /**
     * Optionally resets the payload state, then checks the payload for archive files.
     * 
     * @param resetPayload
     *            Shall we reset the internal state?
     * @return Does payload contain any archive files?
     */
    public boolean refreshAndCheckArchives( boolean resetPayload ) {

        if ( resetPayload ) {
            // need to refresh overall payload status
            resetPayloadState();
        }

        return this.hasArchivesInPayload();
    }

    /**
     * Report error to console and (if there is active listener, raise an error to the listener).
     * 
     * @param title
     * @param aMessage
     */
    public void reportError( LanguageBundleKey title, LanguageBundleKey aMessage, String... args ) {
        // The log gets the localized text, while the listener gets the keys and args and localizes
        // them itself.
        logError( LocaleManager.getLocalizedString( title, true ),
                        LocaleManager.getLocalizedString( aMessage, true,
                                        (Object[]) args ) );
        if ( getListener() != null ) {
            getListener().showError( title, aMessage, args );
        }
    }

    /**
     * Report error to console and (if there is active listener, raise an error to the listener).
     * 
     * @param title
     * @param aMessage
     */
    public void reportErrorMessage( String title, String aMessage ) {
        logError( title, aMessage );
        if ( getListener() != null ) {
            getListener().showErrorMessage( title, aMessage );
        }
    }

    /**
     * Report warning to console and (if there is active listener, raise a warning to the listener).
     * 
     * @param title
     * @param aMessage
     */
    public void reportWarningMessage( String title, String aMessage ) {
        logWarningMessage( title, aMessage );
        if ( getListener() != null ) {
            getListener().showWarning( title, aMessage );
        }
    }

    private void logError( String aTitle, String aMessage ) {
        // "<br>" is turned into a newline before HTML is stripped, so the line breaks survive in
        // the log.
        log.error( "\n######## " + StringUtils.stripHtml( aTitle ) + " ########" + "\n"
                        + StringUtils.stripHtml( aMessage.replace( "<br>", "\n" ) ) );
    }

    private void logWarningMessage( String aTitle, String aMessage ) {
        log.warn( "\n######## " + StringUtils.stripHtml( aTitle ) + " ########" + "\n"
                        + StringUtils.stripHtml( aMessage.replace( "<br>", "\n" ) ) );
    }

    /**
     * Reset payload state. Needs to be called when payload changes. This is the case when
     * downloading is finished.
     */
    public void resetPayloadState() {
        // Forcing downloadNeeded to true and clearing the static location makes the next
        // needsDownload() and getPayloadLocation() calls search again.
        downloadNeeded = true;
        // the next call to needsDownload() checks the payload again
        downloadChecked = false;

        // need to reset location, so the next access will go update (recalculate location)
        payloadLocation = null;
    }

    public void handleEvent( final InstallEventType installEvent, final EventInfo event ) {
        this.getWorkflow().handleEvent( installEvent, event );
    }

    /**
     * Checks the disk location of the installation.
     * 
     * @param installDest
     *            The specified install path.
     * @return The result of the disk check.
     */
    public DiskSpaceResult checkInstallLocation( final String installDest ) {
        // The install destination is used as the size key, so the space check covers the installed
        // files plus any pending archives.
        return this.getWorkflow().checkDiskSpace( installDest, this.getRequiredSize( installDest ),
                        this.getForbiddenChars() );
    }

    /**
     * Sets the installations archives size.
     * 
     * @param archiveSize
     */
    public void setArchiveSize( long archiveSize ) {
        this.archiveSize = archiveSize;
    }

    public void setDownloadSize( long downloadSize ) {
        this.downloadSize = downloadSize;
    }

    public void setCancelMode( InstallConsts.CancelMode aCancelMode ) {
        this.cancelMode = aCancelMode;
    }

    public void setInstallationRecord( InstallationRecord newInstallationRecord ) {
        this.installationRecord = newInstallationRecord;

    }

    public boolean isReadOnly() {
        return false;
    }

    public void setStatus( InstallConsts.InstallStatus status ) {
        this.status = status;
    }

    public void setCancelMessage( String operationCanceled ) {
        this.cancelMessage = operationCanceled;
    }

    public ValidationResult validateProgramGroup( String programGroupFolder ) {
        // A null or empty folder falls back to the default program group, and the result is
        // trimmed before checking.
        if ( programGroupFolder == null || programGroupFolder.length() == 0 ) {
            programGroupFolder = this.getInstallData().getDefaultProgramGroupFolder();
        }

        programGroupFolder = programGroupFolder.trim();
        final DiskSpaceResult error = PathUtils.checkPath( programGroupFolder, null,
                        StaticLanguageBundleKey.INVALID_CHARS_IN_PROGRAM_GROUP );

        if ( error.isValid() ) {
            for ( final Module<?> module : this.getModulesToInstall() ) {
                // Standalone modules and modules without program-folder shortcuts cannot conflict,
                // so only the remaining modules are checked for an existing group.
                if ( module.isStandalone() ) {
                    // standalone tools do not care about program group
                    continue;
                }
                final Set<Shortcut> programFolderShortcuts = this.getProgramFolderShortcuts( module
                                .getShortcuts() );
                if ( programFolderShortcuts.isEmpty() ) {
                    // skip check
                    continue;
                }
                // basic check is ok. Now check if group already exists
                final String checkFolder = module.getFullProgramGroupPath( programGroupFolder );
                // The group is checked with both flag values, and a hit on either one rejects the
                // name.
                boolean alreadyExists = this.getFileOperations().programGroupExists( checkFolder, true );
                if ( !alreadyExists ) {
                    alreadyExists = this.getFileOperations().programGroupExists( checkFolder, false );
                }
                if ( alreadyExists ) {
                    final ValidationResult folderExistsError = new ValidationResult(
                                    false );
                    folderExistsError
                                    .setMessage( LocaleManager
                                                    .getLocalizednoHTMLString(
                                                                    StaticLanguageBundleKey.INVALID_PROGRAM_GROUP_ENTRY_ALREADY_EXISTS,
                                                                    true, programGroupFolder,
                                                                    InstallerAPIFactory.getInstance().getVersion() ) );
                    return folderExistsError;
                }

            }
        }

        // The workflow's program group is changed only when the name passed every check. An early
        // return leaves it unchanged.
        if ( error.isValid() ) {
            getWorkflow().setProgramGroup( programGroupFolder );
        }
        return error;
    }

    public void setDownloadDirectory( String installPath ) {
        this.getWorkflow().setDownloadDirectory( installPath );
        // The payload folder is created first because setPayloadLocation() ignores paths that do
        // not exist. If mkdirs() fails, the previous payload location stays.
        final File attachedPayloadPath = new File( installPath, "payload" );
        if ( !attachedPayloadPath.exists() ) {
            attachedPayloadPath.mkdirs();
        }
        setPayloadLocation( attachedPayloadPath );
    }

    public String getDownloadDirectory() {
        return getWorkflow().getDownloadDirectory();
    }

    public DiskSpaceResult validateDownloadDir( final String directory ) {
        return PathUtils
                        .checkDirectory( directory, this.getForbiddenChars(), this.getArchivesSize(),
                                        StaticLanguageBundleKey.INVALID_CHARS_IN_DOWNLOAD_DIR );
    }

    public DiskSpaceResult checkDownloadDirNotInUse( final String directory ) {
        DiskSpaceResult result = new DiskSpaceResult( true );
        final File rootDir = new File( directory );
        // A directory that already holds data/idata.dat is reported as in use. A directory that
        // does not exist passes.
        final File debugDir = new File( new File( directory, "data" ).toString(), "idata.dat" );
        if ( rootDir.exists() ) {
            if ( debugDir.exists() ) {
                result = new DiskSpaceResult( false );
                result.setMessage( LocaleManager
                                .getLocalizedString(
                                                StaticLanguageBundleKey.DOWNLOAD_DIR_ALREADY_INUSE_ERROR,
                                                true, directory ) );
            }
        }
        return result;
    }

    public void setPackage( final Package packageForTarget ) {
        this.getWorkflow().setPackage( packageForTarget );
    }

    public void setSelectedCount( final int selectedCount ) {
        this.selectedCount = selectedCount;

    }

    public void setSkippedCount( final int skippedCount ) {
        this.skippedCount = skippedCount;
    }

    public void setWarningCount( final int warningCount ) {
        this.warningCount = warningCount;
    }

    public void setErrorCount( final int errorCount ) {
        this.errorCount = errorCount;

    }

    public void setRequiredSpace( final long requiredSpace ) {
        this.requiredSpace = requiredSpace;
    }

    public void setFreeSpace( final long freeSpace ) {
        this.freeSpace = freeSpace;
    }

    public void initWorkflow( final InstallConsts.InstallType installType ) {
        this.workflow = WorkflowFactory.getInstance().createWorkflow( installType );
    }

    public void useInstallWorkflow() {
        this.workflow = WorkflowFactory.getInstance().createWorkflow( InstallConsts.InstallType.Install );
    }

    /**
     * Provoke a confirmation by the CLI/GUI
     * 
     * @param defaultValue
     *            The default return for the confirmation.
     * @param optional
     *            Is this message optional?
     * @return Was the operation confirmed.
     */
    public boolean confirm( boolean defaultValue, boolean optional ) {
        // Without a listener the answer is always false, whatever defaultValue says.
        if ( this.getListener() != null ) {
            return this.getListener().confirm( defaultValue, optional );
        }
        return false;
    }

    /**
     * Checks the installation root of the installation record, if there is one.
     */
    public void restoreInstallPath() {
        if ( this.installationRecord != null ) {
            checkInstallLocation( installationRecord.getInstallationRoot() );
        }
    }

    public static String getInstallerRootDir() {
        return InstallerAPIBase.installerRootDir;
    }

    /**
     * Sets the payload location if the given location exists.
     * 
     * @param payloadLocation_
     */
    public static void setPayloadLocation( File payloadLocation_ ) {

        // The argument must be non-null. log must already be set by a constructor, since this
        // static method logs through it. A path that does not exist is ignored and leaves the
        // cached location unchanged.
        if ( payloadLocation_.exists() ) {
            // OK
            payloadLocation = payloadLocation_;
            log.debug( "Set the payload location to " + payloadLocation );
        }
        else {
            // This is not a payload location. Ignore it.
            log.debug( "The specified payload location is not found, ignore it. " + payloadLocation_ );
        }
    }

    protected static void initInstallerRoot() {
        // The InstallerRootDir setting wins. Otherwise the working directory is assumed to be the
        // installer's top-level folder.
        final String rootDirOverride = RuntimeUtilities.getSetting( RuntimeUtilities.Setting.InstallerRootDir );

        if ( rootDirOverride != null ) {
            InstallerAPIBase.installerRootDir = rootDirOverride;
        }
        else {
            // The user working directory, assuming this path is the path to the top level installer
            // directory.
            InstallerAPIBase.installerRootDir = RuntimeUtilities.getSystemProperty( "user.dir" );
        }
    }

    /**
     * Must be called from within InstallerAPIBase constructor <br/>
     * <i>overwrites the logFile field! </i>
     */
    protected void initLogging() {
        this.logFile = new File( getInstallerRootDir(), "xinstall.log" );
        if ( !this.logFile.exists() ) {
            // find some other sane place to put it:
            this.logFile = new File( LogFactory.getLogFilePath() );
            try {
                // The grandparent of the log file is created, made traversable by every user and
                // writable by its owner. For example, for /tmp/a/b/xinstall.log this is /tmp/a.
                final String logFileDirStr = new File( logFile.getParent() ).getParent();
                final File logFileDir;
                logFileDir = new File( logFileDirStr );
                logFileDir.mkdirs();
                logFileDir.setExecutable( true, false );
                logFileDir.setWritable( true, true );

            }
            catch ( final Throwable ex ) {
                // setting executable failed (either os doesn't support it or insufficient
                // permissions), but that would mean it can't be written anyway...
            }

            // A stale file left at the fallback path is deleted, so this run starts a fresh log.
            if ( logFile.exists() ) {
                logFile.delete();
            }
        }
        final String path = this.logFile.getAbsolutePath();
        LogFactory.setLogFilePath( path );

        // initilize logger class after we created file logger
        log = LogFactory.getLogger( "com.ellarel.installer.api.InstallerAPIBase" );
        log.debug( "Log file location: " + path );
        System.out.print( "INFO : Log file location - " + path );

        final String memMess = "Memory usage -- Used memory: " + RuntimeUtilities.getUsedMemoryMb()
                        + " MB. Total memory: " + RuntimeUtilities.getTotalMemoryMb() + " MB"
                        + RuntimeUtilities.LINE_SEPARATOR + "Recent cpu usage for system: "
                        + RuntimeUtilities.getSystemCpuLoadPercent() + "%";
        log.debug( memMess );
    }

    /**
     * Raise an action to the listener, if there is an active listener.
     * 
     * @param title
     * @param aMessage
     * @return the listener's answer, or false if there is no listener
     */
    public boolean requestAction( LanguageBundleKey title, LanguageBundleKey aMessage,
                    String... args ) {
        // Without a listener the answer is always false.
        if ( getListener() != null ) {
            return getListener().requestAction( title, aMessage, args );
        }
        return false;
    }

    /*
     * Utiliy methods used to cleanly close the appropriate type of listener.
     */
    public void closeListener() {
        if ( getListener() != null ) {
            getListener().close();
        }
    }

    public InstallListener getListener() {
        return this.listener;
    }

    public void setListener( InstallListener listener ) {
        this.listener = listener;
    }

    /* Empty methods meant to be overriden */

    public void onInstalledEditionFound( InstalledEditionInfo installedEditionInfo ) {

    }

    public void reportWarning( String title, String aMessage ) {

    }

    /**
     * Does this install context support disk checks?
     * 
     * @return true if the install context supports checking the install location prior to install
     *         time
     */
    public boolean supportsDiskCheck() {
        return true;
    }

    /**
     * Is this install represent an update?
     * 
     * @return true if this is an update rootWorkflow
     */
    public boolean isUpdate() {
        return this.getInstallType() == InstallConsts.InstallType.Update;
    }

    /**
     * @return the program group shortcuts, other shortcuts will be filtered out
     */
    public Set<Shortcut> getProgramFolderShortcuts(
                    Set<Shortcut> shortcuts ) {
        return filterShortcuts( shortcuts, com.ellarel.installer.data.Shortcut.ShortcutType.ProgramFolder );
    }

    /**
     * Returns list of the desktop shortcuts.
     * 
     * @return the desktop shortcuts, other shortcuts will be filtered out
     */
    public Set<Shortcut> getDesktopShortcuts( Set<Shortcut> shortcuts ) {
        return filterShortcuts( shortcuts, com.ellarel.installer.data.Shortcut.ShortcutType.Desktop );
    }

    /**
     * @return the auto start shortcuts, other shortcuts will be filtered out
     */
    public Set<Shortcut> getAutoStartShortcuts(
                    Set<Shortcut> shortcuts ) {
        return filterShortcuts( shortcuts, Shortcut.ShortcutType.AutoStart );
    }

    /**
     * @param s
     *            a set of shortcuts for a module
     * @param st
     *            certain shortcut type
     * @return the shortcuts for type st on the install platform, other shortcuts will be filtered out
     */
    protected Set<Shortcut> filterShortcuts(
                    Set<Shortcut> s, Shortcut.ShortcutType st ) {
        // The result is a new set, and the input set is not modified.
        final Set<Shortcut> sSet = new HashSet<Shortcut>();

        // Shortcuts not meant for the current install platform are dropped before the type is
        // matched.
        for ( final Shortcut shrtct : s ) {
            if ( !shrtct.getPlatforms().contains( RuntimeUtilities.getInstallPlatform() ) ) {
                continue;
            }

            switch ( st ) {
                case Desktop:
                    // DesktopAndProgramFolder shortcuts match both the Desktop and the
                    // ProgramFolder filters.
                    if ( shrtct.getShortcutType() == com.ellarel.installer.data.Shortcut.ShortcutType.Desktop
                                    || shrtct.getShortcutType() == com.ellarel.installer.data.Shortcut.ShortcutType.DesktopAndProgramFolder ) {
                        sSet.add( shrtct );
                    }
                    break;

                case AutoStart:
                    if ( shrtct.getShortcutType() == com.ellarel.installer.data.Shortcut.ShortcutType.AutoStart ) {
                        sSet.add( shrtct );
                    }
                    break;

                case ProgramFolder:
                    if ( shrtct.getShortcutType() == com.ellarel.installer.data.Shortcut.ShortcutType.ProgramFolder
                                    || shrtct.getShortcutType() == com.ellarel.installer.data.Shortcut.ShortcutType.DesktopAndProgramFolder ) {
                        sSet.add( shrtct );
                    }
                    break;
                case DesktopAndProgramFolder:
                    if ( shrtct.getShortcutType() == com.ellarel.installer.data.Shortcut.ShortcutType.DesktopAndProgramFolder ) {
                        sSet.add( shrtct );
                    }
                default:
                    // do nothing here!
                    break;
            }
        }
        return sSet;
    }

}
