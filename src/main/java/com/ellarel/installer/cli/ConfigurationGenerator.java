/*
 * Builds an installer answer file for the command line. It settles the product and edition from
 * the supplied properties or from numbered menus read on standard input. It then derives module
 * and script selections from the matching active package, plus five "1"/"0" flags and a folder
 * value from the installer instance. buildProperties gathers these, buildConfigText lays them out
 * as commented key=value sections, and writeConfigFile writes that text to a given or default
 * path. The edition and product fields are filled by resolveEdition during buildProperties and
 * read again by buildConfigText.
 */
package com.ellarel.installer.cli;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.slf4j.Logger;

public class ConfigurationGenerator {
    private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.cli.ConfigurationGenerator");
    /**
     * Input options; only Edition and Product are read from it.
     */
    private Properties properties;
    InstallData installData;
    /**
     * Set by resolveEdition and kept as the last resolved values for buildConfigText.
     */
    String edition;
    String product;
    String destination;

    public ConfigurationGenerator(Properties props, InstallData data) {
        this.properties = props;
        this.installData = data;
    }

    private String resolveEdition() throws CliException {
        // Stays true unless a product is picked from the menu below, so a product given in the
        // properties never skips the edition prompt.
        boolean shouldAskForEdition = true;

        this.edition = this.properties.getProperty(InstallConsts.InstallOption.Edition.toString());
        this.product = this.properties.getProperty(InstallConsts.InstallOption.Product.toString());

        // Not closed here, which leaves System.in open for later reads.
        BufferedReader inputBuffer = new BufferedReader(new InputStreamReader(System.in));
        String errorMessage = "Not a valid choice. Please enter a number corresponding to the product you would like to install.";

        // The product menu appears only when products exist and the Product property is missing or
        // blank.
        if (!this.installData.getProducts().isEmpty() && (this.product == null || this.product.trim().isEmpty())) {
            HashMap<Integer, String> selectionSet = new HashMap<>();
            // Menu numbers start at 1 and count only visible products, so the printed numbers are
            // exactly the keys askChoice accepts.
            int index = 1;

            System.out.println("\n" + LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_SELECT_PRODUCT, true));

            for (Product product : this.installData.getProducts()) {
                if (product.isVisible()) {
                    selectionSet.put(index, product.getNameNoHtml());
                    System.out.println(index + ". " + product.getNameNoHtml());
                    index++;
                }
            }

            // askChoice returns null at end of input, and the check below turns that into a
            // CLIError.
            this.product = askChoice(inputBuffer, selectionSet, errorMessage);

            if (this.product == null || this.product.isEmpty()) {
                throw new CliException(
                        "Unable to initialize product name",
                        InstallConsts.ExitCode.CLIError, false);
            }

            for (Product product : this.installData.getProducts()) {
                // Selects the product whose HTML-stripped name equals the choice and deselects all
                // the others.
                product.setSelected(this.product.equals(product.getNameNoHtml()));

                if (product.isSelected()) {
                    // A product with one package skips the edition prompt and uses that package's
                    // name. With no packages the flag is also false and the edition is left unset.
                    shouldAskForEdition = product.getPackages().size() > 1;

                    if (!shouldAskForEdition && !product.getPackages().isEmpty()) {
                        IDataEltDecorator<Package> pkgDecorator = product.getPackages().iterator().next();
                        Package pkg = pkgDecorator.getElement();
                        this.edition = pkg.getNameNoHtml();
                    }
                }
            }
        }
        errorMessage = "Not a valid choice. Please enter a number corresponding to the edition you would like to install.";

        // The edition menu lists visible active packages. It runs only when the edition is still
        // unset and no single-package product has decided it. A blank but non-empty Edition
        // property counts as set here.
        if (shouldAskForEdition && (this.edition == null || this.edition.isEmpty())) {
            HashMap<Integer, String> selectionSet = new HashMap<>();
            int index = 1;
            System.out.println("\n" + LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_SELECT_EDITION, true));

            for (Package edit : this.installData.getActivePackages()) {
                if (edit.isVisible()) {
                    selectionSet.put(index, edit.getNameNoHtml());
                    System.out.println(index + ". " + edit.getNameNoHtml());
                    index++;
                }
            }

            this.edition = askChoice(inputBuffer, selectionSet, errorMessage);
        }

        // Reached with no edition when the chosen product has no packages or when input ended at
        // the edition prompt.
        if ((this.edition == null || this.edition.isEmpty()))
            throw new CliException("Unable to initialize edition name", InstallConsts.ExitCode.CLIError, false);

        return this.edition;
    }

    /**
     * Repeats until the input is a number present in the menu. Non-numeric input, unknown numbers
     * and read errors are logged and prompt again. End of input returns null.
     */
    private String askChoice(BufferedReader inputBuffer, HashMap<Integer, String> index, String errorMessage) {
        boolean wrongInput = true;
        String edition = null;

        while (wrongInput) {
            try {
                System.out.print("\nPlease choose: ");
                String chosen = inputBuffer.readLine();
                if (chosen == null) {
                    break;
                }
                // parseInt does not trim, so input such as " 2" is rejected and the prompt
                // repeats.
                int choice = Integer.parseInt(chosen);

                if (index.containsKey(choice)) {
                    wrongInput = false;
                    edition = index.get(choice);
                } else {
                    logger.error(errorMessage);
                }
            } catch (IOException e) {
                logger.error("Failed to get user input. " + e.getStackTrace());
            } catch (NumberFormatException e) {
                logger.error(errorMessage);
            }
        }
        return edition;
    }

    /**
     * Resolves the edition first, which may prompt, then fills Edition, Product only when it is
     * non-blank, and Destination before the package lookup. Module and script selections come only
     * from the matched package.
     */
    public ConfigProperties buildProperties(String destination) throws CliException {
        ConfigProperties props = new ConfigProperties();
        String edition = resolveEdition();
        props.put(InstallConsts.InstallOption.Edition.toString(), edition);

        if (this.product != null && !this.product.trim().isEmpty()) {
            props.put(InstallConsts.InstallOption.Product.toString(), this.product);
        }

        props.put(InstallConsts.InstallOption.Destination.toString(), destination);

        // The edition must match an active package by its HTML-stripped name; otherwise the error
        // lists the valid names.
        Package pkg = findPackage(edition);

        if (pkg == null) {
            String packageNames = CLIActionHandler.joinPackageNames(this.installData);
            throw new CliException(
                    LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_EDITION_VALUE_ERROR, true, "Edition",
                            edition, packageNames),
                    InstallConsts.ExitCode.CLIError, false);
        }

        String modulesValue = buildModulesValue(pkg);
        props.put(InstallConsts.InstallOption.Modules.toString(), modulesValue);

        String scriptsValue = buildScriptsValue(pkg);
        props.put(InstallConsts.InstallOption.InstallOptions.toString(), scriptsValue);

        // The remaining options come from the installer instance, not from the input properties.
        // Each flag is written as "1" or "0", and ProgramGroupFolder takes the installer's locale
        // string unchanged.
        InstallerBaseAPI installer = InstallerFactory.getInstance(null);

        String createProgramGroupShortcuts = (installer.isShowFinish()) ? "1" : "0";
        props.put(InstallConsts.InstallOption.CreateProgramGroupShortcuts.toString(), createProgramGroupShortcuts);

        String programGroupFolder = installer.getLocale();
        props.put(InstallConsts.InstallOption.ProgramGroupFolder.toString(), programGroupFolder);

        String createShortcutsForAllUsers = installer.isPreserveSettings() ? "1" : "0";
        props.put(InstallConsts.InstallOption.CreateShortcutsForAllUsers.toString(), createShortcutsForAllUsers);

        String createDesktopShortcuts = installer.isCreateDesktopLinks() ? "1" : "0";
        props.put(InstallConsts.InstallOption.CreateDesktopShortcuts.toString(), createDesktopShortcuts);

        String createFileAssociation = (installer.isShowReadme() ? "1" : "0");
        props.put(InstallConsts.InstallOption.CreateFileAssociation.toString(), createFileAssociation);

        String enableDiskOptimization = (installer.isRunOnExit() ? "1" : "0");
        props.put(InstallConsts.InstallOption.EnableDiskUsageOptimization.toString(), enableDiskOptimization);

        return props;
    }

    /**
     * Joins internalName:flag for each visible, writable script of the package and its modules,
     * comma separated, for example "setup:1,cleanup:0". The order follows HashMap iteration, and
     * an empty map gives an empty string.
     */
    private String buildScriptsValue(Package pkg) {
        // Map each script to whether its owning module is selected
        HashMap<IDataEltDecorator<Script>, Boolean> scriptsMap = new HashMap<>();

        // Gather pre-install and post-install scripts from packages and modules
        for (IDataEltDecorator<? extends Module<?>> moduleDecorator : pkg.getAllModules()) {
            // put replaces earlier entries, so a script shared by several modules keeps the
            // selection of the last module visited. Package scripts put afterwards override both
            // with true.
            for (IDataEltDecorator<Script> scriptDecorator : moduleDecorator.getElement().getPreInstScriptsToView()) {
                // put scripts from all modules in the map in the case where scripts appear in multiple modules
                scriptsMap.put(scriptDecorator, moduleDecorator.isSelected());
            }

            for (IDataEltDecorator<Script> scriptDecorator : moduleDecorator.getElement().getPostInstScriptsToView()) {
                // put scripts from all modules in the map in the case where scripts appear in multiple modules
                scriptsMap.put(scriptDecorator, moduleDecorator.isSelected());
            }
        }

        // Copy the package-wide scripts
        for (IDataEltDecorator<Script> scriptDecorator : pkg.getScriptsToView()) {
            // package scripts are always selected
            scriptsMap.put(scriptDecorator, true);
        }

        StringBuilder scriptsValue = new StringBuilder();

        for (IDataEltDecorator<Script> scriptDecorator : scriptsMap.keySet()) {
            // The written flag is the script's own selection, cleared when its module is off or it
            // needs user interaction; for example, a selected script in an unselected module gives
            // "name:0".
            boolean lastOptVal = scriptsMap.get(scriptDecorator);
            if ((scriptDecorator.isVisible() && !scriptDecorator.isReadOnly())) {
                String curName = scriptDecorator.getElement().getNameNoHtml();
                // The internal name is written here, while module entries use the HTML-stripped
                // display name.
                String internalName = scriptDecorator.getElement().getName();

                String optionValue = scriptDecorator.isSelected() ? "1" : "0";

                // Turn off a selected script whose owning module is not selected.
                if (scriptDecorator.isSelected() && !lastOptVal) {
                    optionValue = "0";
                }

                // If script requires user interaction, set the option value to
                // "0" so it's not a part of the config
                // file

                if (scriptDecorator.getElement().getRequiresUserInteraction()) {
                    optionValue = "0";
                }

                if (scriptsValue.length() > 0) {
                    scriptsValue.append(",");
                }

                scriptsValue.append(internalName).append(":").append(optionValue);
            }

        }

        return scriptsValue.toString();
    }

    /**
     * Joins displayName:1 or displayName:0 for each module from collectModules, comma separated,
     * in HashSet order; an empty set gives an empty string.
     */
    private String buildModulesValue(Package pkg) {
        StringBuilder modulesValue = new StringBuilder();
        HashSet<IDataEltDecorator<? extends Module<?>>> modules = collectModules(pkg);

        for (IDataEltDecorator<? extends Module<?>> modDecorator : modules) {
            String curName = modDecorator.getElement().getNameNoHtml();
            String optionValue = modDecorator.isSelected() ? "1" : "0";

            if (modulesValue.length() > 0) {
                modulesValue.append(",");
            }

            modulesValue.append(curName).append(":").append(optionValue);

        }
        return modulesValue.toString();
    }

    /**
     * Keeps only visible, writable modules that act as leaves: either getModulesToInstall is empty
     * or none of getModules is visible. For example, a parent whose only children are hidden is
     * collected, and a parent with one visible child is skipped.
     */
    private HashSet<IDataEltDecorator<? extends Module<?>>> collectModules(Package pkg) {
        HashSet<IDataEltDecorator<? extends Module<?>>> collectedModules = new HashSet<>();

        for (IDataEltDecorator<? extends Module<?>> modDecorator : pkg.getAllModules()) {
            // Don't collect invisible or read only modules
            if (!modDecorator.isVisible() || modDecorator.isReadOnly())
                continue;

            // Don't have any modules, add this module
            if (modDecorator.getModulesToInstall().isEmpty()) {
                collectedModules.add(modDecorator);
                continue;
            }

            // Collect this module if it doesn't have any visible
            // children
            boolean isLeaf = true;

            for (IDataEltDecorator<? extends Module<?>> childDecorator : modDecorator.getModules()) {
                if (childDecorator.isVisible()) {
                    isLeaf = false;

                    break;
                }
            }

            if (isLeaf) {
                collectedModules.add(modDecorator);
            }
        }

        return collectedModules;
    }

    /**
     * Calls buildProperties first, which may prompt and which sets this.edition and this.product
     * for the lines below. Each section is a localized header line, then key=value, then a blank
     * line.
     */
    public String buildConfigText(String destination) throws CliException {
        Properties props = buildProperties(destination);
        StringBuilder configText = new StringBuilder();
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_TITLE, false, this.edition)).append("\n");
        configText.append(InstallConsts.InstallOption.Edition.toString()).append("=").append(this.edition).append("\n\n");

        // Unlike buildProperties, this writes a Product line whenever product is non-null, even
        // when it is blank.
        if (this.product != null) {
            configText.append(InstallConsts.InstallOption.Product.toString()).append("=").append(this.product).append("\n\n");
        }
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_DESTINATION, false))
                .append("\n");
        configText.append(InstallConsts.InstallOption.Destination.toString()).append("=").append(destination).append("\n\n");
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_MODULES, false)).append("\n");
        configText.append(InstallConsts.InstallOption.Modules.toString()).append("=")
                .append(props.getProperty(InstallConsts.InstallOption.Modules.toString())).append("\n\n");
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_OPTIONS, false)).append("\n");
        configText.append(InstallConsts.InstallOption.InstallOptions.toString()).append("=")
                .append(props.getProperty(InstallConsts.InstallOption.InstallOptions.toString())).append("\n\n");

        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_SHORTCUT_TITLE, false)).append("\n");
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_START_MENU, false)).append("\n");
        configText.append(InstallConsts.InstallOption.CreateProgramGroupShortcuts.toString()).append("=")
                .append(props.getProperty(InstallConsts.InstallOption.CreateProgramGroupShortcuts.toString())).append("\n\n");
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_START_MENU_NAME, false)).append("\n");
        configText.append(InstallConsts.InstallOption.ProgramGroupFolder.toString()).append("=")
                .append(props.getProperty(InstallConsts.InstallOption.ProgramGroupFolder.toString())).append("\n\n");
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_ALL_USER, false)).append("\n");
        configText.append(InstallConsts.InstallOption.CreateShortcutsForAllUsers.toString()).append("=")
                .append(props.getProperty(InstallConsts.InstallOption.CreateShortcutsForAllUsers.toString())).append("\n\n");
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_DESKTOP, false)).append("\n");
        configText.append(InstallConsts.InstallOption.CreateDesktopShortcuts.toString()).append("=")
                .append(props.getProperty(InstallConsts.InstallOption.CreateDesktopShortcuts.toString())).append("\n\n");
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_FILE_ASSOC, false)).append("\n");
        configText.append(InstallConsts.InstallOption.CreateFileAssociation.toString()).append("=")
                .append(props.getProperty(InstallConsts.InstallOption.CreateFileAssociation.toString())).append("\n\n");
        configText.append(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_ENABLE_DISKUSAGE_OPT, false)).append("\n");
        configText.append(InstallConsts.InstallOption.EnableDiskUsageOptimization.toString()).append("=")
                .append(props.getProperty(InstallConsts.InstallOption.EnableDiskUsageOptimization.toString())).append("\n\n");
        return configText.toString();
    }

    private Package findPackage(String edition) {
        for (Package pkg : this.installData.getActivePackages()) {
            // Compares against the HTML-stripped name, as the menus store it. Returns null when no
            // active package matches.
            if (edition.equals(pkg.getNameNoHtml())) return pkg;
        }
        return null;
    }

    /**
     * Resolves to <home>/.Ellarel/install_config.txt using the platform separator.
     */
    public String getDefaultConfigPath() {
        String baseDir = RuntimeUtilities.getSystemSetting("user.home");
        return baseDir + File.separatorChar + ".Ellarel" + File.separatorChar + "install_config.txt";
    }

    public boolean writeConfigFile(String fullPath, String destination) throws CliException {

        // A null or empty path falls back to the default file in the user's home folder.
        if (fullPath == null || fullPath.isEmpty()) {
            fullPath = getDefaultConfigPath();
        }

        Writer writer = null;
        try {
            // The text is built before the file is opened, so a failed edition or product
            // resolution throws before any file is created or truncated.
            String configText = buildConfigText(destination);
            // FileOutputStream does not create missing folders, so a missing .Ellarel directory
            // surfaces as the IOException below; the writer uses the platform default charset.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullPath)));
            writer.write(configText);
        } catch (IOException e) {
            // Wrapped as a non-fatal CLIError with the IO message appended.
            throw new CliException("Failed to write config file." + e.getMessage(), InstallConsts.ExitCode.CLIError, false);
        } finally {
            try {
                // The writer is null when the file could not be opened
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                // If close fails, the method returns false, and that return also replaces any
                // CliException already leaving the try block.
                return false;
            }
        }
        return true;
    }
}
