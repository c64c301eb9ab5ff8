/*
 * Shared constants for the installer: file and directory names, extensions, network timeouts,
 * product and module name lists, and the enums for install types, CLI actions, options, progress
 * steps, exit codes, path macros and status values. Every field declared in an interface is
 * implicitly public, static and final, so callers read these directly. Some enum names are
 * compared as strings elsewhere, and exit-code order becomes the process exit status, so renaming
 * or reordering constants changes behavior.
 */
package com.ellarel.installer.api;

import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;

public interface InstallConsts {
    /**
     * Evaluated once when the interface is initialized; a missing setting, or any value other than
     * a case-insensitive "true", gives false.
     */
    public final static boolean guiBasedInstall = Boolean.parseBoolean(RuntimeUtilities.getSetting(
        "GUI_BASED_INSTALL", "false"));

    // ****************** Application ******************

    public final String ellarelDirName = ".Ellarel";
    public final String shellLinkExtension = ".lnk";
    public final String setupExecutableName = "xsetup.exe";
    public final String downloadsDirName = "Downloads";
    public final String xinstallDirName = ".xinstall";
    public final String installDataFileName = "idata.dat";
    public final String userDataFileName = "udata.dat";
    public final String installRecordFileName = "instRecord.dat";
    public final String downloadRecordFileName = "downloadRecord.dat";
    public final String archiveFileName = "arc.dat";
    public final String authenticationKeyName = "wi_authentication_key";
    public final String dataDirName = "data";
    public final String imagesDirName = "images";
    public final String unifiedDirName = "unified";
    public final String xzExtension = ".xz";
    public final String zipExtension = ".zip";
    public final String payloadDirName = "payload";
    public final int progressMaximum = 100;
    /**
     * 20 000 ms, i.e. 20 seconds to establish a connection; the read timeout below works out to 90
     * seconds.
     */
    public final int connectTimeoutMillis = 20 * 1000;
    public final int readTimeoutMillis = 90 * 1000;
    public final String archiveContentSourceFileName = ".archive_content_src.txt";

    /**
     * Begins with a separator so it can be appended straight to a root path, e.g. "/data/xic.cfg"
     * on Linux or "\data\xic.cfg" on Windows.
     */
    public final String xicConfigPath = File.separator + dataDirName + File.separator + "xic.cfg";
    public final String xicIgnoreKey = "XIC_IGNORE";
    // Petalinux EULA file name
    public final String petalinuxEulaFileName = "Petalinux_EULA.txt";
    // Third-party software end user license agreement file name
    public final String thirdPartyEulaFileName = "Third_Party_Software_End_User_License_Agreement.txt";

    /**
     * The factory compares these names with the InstallationMode setting through name(), so the
     * constant names double as setting values.
     */
    public enum InstallType {
        Install,
        Update,
        Uninstall,
        Upgrade,
        EnvironmentSetup,
        NetworkInstall,
        NetworkUnInstall,
        PackageInstall,
        DownloadOnly,
        DownloadSelectedProd
    }
    
    /**
     * Each label equals its constant name except Unknown, whose label is "UnknownAction".
     */
    public enum CliAction {
        // @formatter:off
        Install("Install"),
        NetworkInstall("NetworkInstall"),
        ListEditions("ListEditions"),
        ConfigGen("ConfigGen"),
        Download("Download"),
        Add("Add"),
        Uninstall("Uninstall"),
        Update("Update"),
        ForceUpdate("ForceUpdate"),
        DownloadOnly("DownloadOnly"),
        AuthTokenGen("AuthTokenGen"),
        Unknown("UnknownAction");
        // @formatter:on

        private String label;

        CliAction(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Matches against constant names ignoring case, not against labels. For example,
         * "download" gives Download, while null or any unmatched text falls back to Unknown.
         */
        public static CliAction fromName(String str) {
            if (str != null) {
                for (CliAction action : CliAction.values()) {
                    if (str.equalsIgnoreCase(action.name())) { return action; }
                }
            }
            return Unknown;
        }

    }

    public enum InstallOption {
        Destination,
        DownloadDirectory,
        XInstallDirectory,
        Edition,
        Product,
        Modules,
        InstallOptions,
        ProxyServer,
        ProxyPort,
        ProxyUser,
        ProxyPwd,
        CoresToUse,
        CreateDesktopShortcuts,
        CreateProgramGroupShortcuts,
        CreateShortcutsForAllUsers,
        ProgramGroupFolder,
        UserName,
        PassWord,
        PayloadLocationFromUser,
        CreateInstallRegistry, 
        CreateFileAssociation,
        IgnoreInsufficientDiskSpace,
        IgnoreSelectedDeviceCheck,
        CreateInstallPathArchiveRecordJSON,
        EnableDiskUsageOptimization
    }

    /**
     * The description is what toString returns, so printing or concatenating a step shows, e.g.,
     * "Installing" for Extract rather than the constant name.
     */
    public enum ProgressStep {
        // @formatter:off
        Starting("Starting"),
        Download("Downloading"),
        Extract("Installing"),
        ExtractUpdate("Updating"),
        ArchiveZip("Creating Zip archive for downloaded image"),
        SetEnvironment("Setting up environment"),
        RunPreInstallerScripts("Running pre-install scripts"),
        RunFinalizingTasks("Running post-install tasks"),
        SetupUpUninstaller("Setup Uninstaller"),
        UninstallFiles("Uninstalling files"),
        UninstallShortcuts("Uninstalling shortcuts"),
        UninstallRegistry("Uninstalling registry entries"),
        
        OptimizeFileSystemUsage("Optimize file system usage");
        // @formatter:on

        private String description;

        ProgressStep(String d) {
            description = d;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * The launcher exits with ordinal() of these constants, so declaration order defines the
     * numeric codes: OK is 0, CLIError 1, InternetConnectionFailed 2, and so on. Inserting or
     * reordering constants changes the codes that callers see.
     */
    public enum ExitCode {
        // @formatter:off
        OK,
        CLIError,
        InternetConnectionFailed,
        DownloadFailed,
        ExtractFailed,
        UserAbort,
        UninstallFailed,
        UninstallIncomplete,
        ScriptExecFailed,
        FinalizationTasksFailed,
        UNEXPECTED_ERROR,
        SingletonInstaller,
        EditionMismatch,
        ProductMismatch
        // @formatter:on
    }

    /**
     * Each constant pairs a placeholder token of the form #{Name} with a description; the
     * descriptions contain <br> markers, and ImageRoot's text embeds setupExecutableName.
     */
    public enum InstallPathMacro {
        // @formatter:off
        ImageRoot("#{ImageRoot}", "The root Directory of the image, where the <br>" + setupExecutableName + " is launched from"),
        InstallRoot("#{InstallRoot}", "The destination directory path chosen by user, e.g.<br>C:\\Examplesoft\\2014.1\\ISE_DS"),
        ProductInstallPath("#{ProductInstallPath}", "The destination directory path for a product. The scope is limited to the product. e.g.<br>C:\\Examplesoft\\2014.1\\ISE_DS\\PlanAhead"),
        ProductInstallDirectoryName("#{ProductInstallDirectoryName}", "Install directory name for the product.e.g. PlanAhead"),
        ProgramGroup("#{ProgramGroup}", "The top level program group folder, e.g. Examplesoft ISE Design Suite 2014.1"),
        ProductProgramGroup("#{ProductProgramGroup}", "Program Group name for a product. The scope is limited to the product.<br>e.g. PlaAhead"),
        Platform("#{Platform}", "The operating system, e.g. nt, nt64, lin or lin64"),
        XInstallPath("#{XInstallPath}","full path to xinstall directory (where the installer is copied)");
        // @formatter:on

        private final String macro;
        private final String description;

        private InstallPathMacro(String macro, String description) {
            this.macro = macro;
            this.description = description;
        }

        public String getMacro() {
            return macro;
        }

        public String getDescription() {
            return description;
        }

    }
    
    /**
     * Here and in ResourceLevel, every label is identical to its constant name.
     */
    public enum ConnectionMode {
        DirectConnect("DirectConnect"),
        BrowserSetting("BrowserSetting"),
        CustomSetting("CustomSetting");

        private String label;

        ConnectionMode(String label) {
            this.label = label;
        }
        
        public String getLabel() {
            return label;
        }
    }

    public enum ResourceLevel {
        // @formatter:off
        Minimum("Minimum"),
        Recommended("Recommended"),
        Maximum("Maximum");
        // @formatter:on

        private String label;

        ResourceLevel(String label) {
            this.label = label;
        }
        
        public String getLabel() {
            return label;
        }
    }

    /**
     * Labels are uppercase while names are mixed case, so matching against stored text must use
     * getLabel rather than name().
     */
    public enum ConnectionResult {
        // @formatter:off
        Complete("COMPLETE"),
        Cancel("CANCEL"),
        Error("ERROR"),
        Timeout("TIMEOUT");
        // @formatter:on
        
        private String label;

        ConnectionResult(String label) {
            this.label = label;
        }
        
        public String getLabel() {
            return label;
        }
    }

    /**
     * InstallStarted and PostInstallStarted carry labels unlike their names, EXTRACTING and
     * POSTINSTALLING.
     */
    public enum InstallStatus {
        // @formatter:off
        Complete("COMPLETE"),
        Cancel("CANCEL"),
        Error("ERROR"),
        InstallStarted("EXTRACTING"),
        PostInstallStarted("POSTINSTALLING"),
        NotStarted("");
        // @formatter:on

        private String label;

        InstallStatus(String label) {
            this.label = label;
        }
        
        public String getLabel() {
            return label;
        }
    }

    public final String[] xicModuleNames = new String[] { "XiC", "XiC_MODULE" };
    public final String[] installerModuleNames = new String[] { "Installer_Module", "Installer" };
    // Modules with a registry entry of their own that XiC does not list as installed editions
    public final String[] A = new String[] { "XiC", "XiC_MODULE", "Installer_Module", "Installer" };
    // Core editions: XiC offers no upgrade and no default license manager path for them
    public final String[] L = new String[] {};
    // Editions that an XIC_IGNORE entry in xic.cfg never hides from XiC
    public final String[] EXCLUDED_EDITIONS = new String[] {};

    // Module name of the Platform node
    public final String[] scoutPlatformNames = new String[] { "Ellarel_Platforms_Scout_Datacenter" };

    // Versal product names
    public final String[] versalProductNames = new String[] { "Versal_AI_Core", "Versal_Prime_ACAP",
        "Versal_AI_Core_Prod", "Versal_Prime_ACAP_Prod" };

    // Scout product name
    public final String[] scoutProductNames = new String[] { "Scout_Product" };

    // System Generator for DSP product name
    public final String[] systemGeneratorNames = new String[] { "System_Generator" };
    // System Generator for DSP Addon with Vivado products name
    public final String[] systemGeneratorVivadoNames = new String[] { "System_Generator_Vivado" };
    // PetaLinux product name
    public final String[] petaLinuxProductNames = new String[] { "PetaLinux_Product", "PetaLinux" };
    // Vivado ULT product name
    public final String[] vivadoUltNames = new String[] { "Vivado_ULT", "Vivado_Design_Suite_ULT" };

    /**
     * Relative, with no leading separator, e.g. "data/webtalk/webtalkinfo" on Linux, unlike
     * xicConfigPath above.
     */
    public final String webtalkInfoPath = dataDirName + File.separator + "webtalk" + File.separator + "webtalkinfo";

    public final static String vivadoProductName = "Vivado";

    // the DocNav module
    public final String[] docNavModuleNames = new String[] { "DocNav_MODULE", "DocNav" };
    public final String docNavPackageName = "DocNav_PCKG";
    public final String xicPackageName = "XiC_PCKG";

    // @formatter:off
    public final String defaultDestFolderWinPrefix = "DEFAULT_DESTINATION_FOLDER_WIN_";
    /**
     * This and the Windows prefix above end with an underscore, so each is the front part of a
     * longer setting key.
     */
    public final String defaultDestFolderLinPrefix = "DEFAULT_DESTINATION_FOLDER_LIN_";
    
    // @formatter:on

    // ****************** Install dir names ******************
    public static final String installerDirName = "installer";
    /**
     * Some of these pairs, such as imagesFolderName and imageDirName, hold the same text.
     */
    public static final String imagesFolderName = "images";
    public static final String imageDirName = "images";
    public static final String packagesDirName = "packages";
    public static final String packagesFolderName = "packages";
    public static final String modulesDirName = "modules";
    public static final String fileDefsDirName = "fileDefs";
    public static final String fileDefsFolderName = "fileDefs";
    public static final String scriptsDirName = "scripts";
    public static final String shortcutsDirName = "shortcuts";
    public static final String registriesDirName = "registries";
    public static final String archivesDirName = "archives";
    public static final String symlinksDirName = "symlinks";

    // ****************** File Extension names ******************

    public static final String productExtension = ".prd";
    /**
     * Extensions, like the one above, include the leading dot, so "base" + packageExtension gives
     * "base.pck".
     */
    public static final String packageExtension = ".pck";
    public static final String shortcutExtension = ".shc";
    public static final String archiveExtension = ".arc";
    public final String symlinkExtension = ".sym";

    /**
     * Device modules and software modules use separate extensions.
     */
    public static final String deviceModuleExtension = ".dvm";
    public static final String softwareModuleExtension = ".swm";

    public static final String scriptExtension = ".scr";

}
