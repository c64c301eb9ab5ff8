package com.ellarel.installer.cli;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.IDataManager;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.UpdateData;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;

/**
 * Used to provide headless / command line interface for the installer.
 */
public class InstallerCLI 
{
	private static final Logger log = LogUtils.getLogger("com.ellarel.installer.cli.InstallerCLI");
	
    // True until the installer is finished, and installer functionality is disabled.
    private static boolean active = true;
    //If exit disabled then we won't call System.exit.
    private static boolean exitDisabled = false;
    private static Options options = new Options();
    private static ConfigProperties config = new ConfigProperties();
    private static InstallData installData; //Product list + individual edition packages (used to display the list of valid products).
    
    static {
    	if(RuntimeUtilities.getSystemSetting("LOG_FILE_NAME")!= null){
        }
    }
    
    public static boolean getExitDisabled() {
    	return exitDisabled;
    }

    /**
     * When true, exit and exitWithMessage return instead of ending the JVM, so code after every
     * exit call keeps running.
     */
    public static void setExitDisabled(boolean exitDisabled) {
    	InstallerCLI.exitDisabled = exitDisabled;
    }
    
    /**
     * Returns true as long as the installer is alive.
     * @return true if the installer is active and able to perform tasks.
     */
    public static boolean getActive() {
        return active;
    }
   
    /**
     * Executes the Ellarel Installer in command line mode.
     * @param line - CommandLine object contains parsed arguments.
     * @param installerOptions - Parsed arguments configuration.
     */
    public static void run(CommandLine line, Options installerOptions)
    {
        //Always print the Ellarel Copyright String.
        String copyrightOutput = "Copyright (c) 1986-" + RuntimeUtilities.YEAR_STRING + " Ellarel, Inc.  All rights reserved.";
        System.out.println(copyrightOutput);
        try {
            if(installerOptions != null){
                // Set before checkArguments so any usage text printed during validation lists the
                // caller's options.
                options = installerOptions;
            }
            // The handler is built before checkArguments, so the Uninstall mode it sets is in place
            // before InstallerFactory builds the API. checkArguments exits on a missing or unknown
            // -b unless exit is disabled.
            InstallConsts.CliAction action = InstallConsts.CliAction.fromName(line.getOptionValue("b"));
            CLIActionHandler handler = new CLIActionHandler(action);
            checkArguments(line);
            handler.execute(line, config);
        } catch(CliException ex){
            exit(ex.getMessage(), ex.getErrorCode(), ex.getFatal());        
        } finally {
            // System.exit halts without running finally blocks, so this newline prints only on a
            // normal return or when exit is disabled.
            System.out.print("\n");
        }
    }

    private static void checkArguments(CommandLine line) throws CliException {
        if(line.hasOption("h")){ //Help has priority, if '-h' exists, print the help message and exit.
            exitWithMessage("", InstallConsts.ExitCode.OK, true, false);
        }
        else{
            // The action is validated before the EULA check, so a bad -b reports usage first.
            InstallConsts.CliAction action = getAction(line);
            checkEula(line);
            // AuthTokenGen needs neither install data nor a config, so both loading steps are
            // skipped.
            if(action != InstallConsts.CliAction.AuthTokenGen) {
                serializeInstallData();
                applyConfig(line); // Load the config file and apply the command line selections.
            }
        }
    }

	/**
	 * Runs only when SERIALIZE_IDATA is exactly "true". Any failure, including errors, is logged
	 * and ignored so the CLI run continues.
	 */
	private static void serializeInstallData() {
		try{
		    if ("true".equals(RuntimeUtilities.getEnvOrProperty("SERIALIZE_IDATA", "false"))) {
		        log.info("SERIALIZE_IDATA is set, serializing");
		        if (installData == null) {
		            installData = InstallerFactory.getInstance(null).getInstallData(); //Get the install data which contains the different product options.
		        }
		        if (installData != null) {
		            log.info("InstallData is not null, serializing");
		            File iDataFile = IDataManager.getIDataFile();
		            log.info("Idata file: "+iDataFile);
		            if(iDataFile != null) {
		                // Update data and full install data are written under different file
		                // names, into the folder holding the IData file.
		                String fileName = (installData instanceof UpdateData) ? "udata.ser" : "idata.ser";
		                log.info("Serialize file name: "+fileName);
		                ZipUtils.writeSerialized(installData, iDataFile.getParentFile().getAbsolutePath(), fileName);
		            }
		        }
		    }
		}catch(Throwable t) {
		    log.error("Could not serialize InstallData, ignoring", t);
		}
	}

    private static void applyConfig(CommandLine line) throws CliException {
        // Order matters: the file is loaded first so applySelections can weigh its values against
        // -l, -p and -e.
        loadConfigFile(line);
        applySelections(line);
    }

    /**
     * Applies the contributing configuration parameters on the context of the properties that are recognized by the installer.
     * @param line
     * @throws CliException
     */
    private static void applySelections(CommandLine line) throws CliException {
        // Destination On Command Line
        if (line.hasOption('l')) {
            // -l always overwrites a Destination from the config file, unlike -p and -e.
            config.put(InstallConsts.InstallOption.Destination.toString(), line.getOptionValue('l'));
            log.debug("Using location from command line.");
        }

        InstallerBaseAPI api = InstallerFactory.getInstance(null); //Get the InstallerAPI - Will need this to process install properties.
        if (installData == null) {
            installData = api.getInstallData(); //Get the install data which contains the different product options.
        }
        
        /*
         * If a Product or Edition is given on the command line, validate it and store it in the configuration.
         */
        String product = config.getProperty(InstallConsts.InstallOption.Product.toString());
        if (line.hasOption('p')) {
            // A product from the config file takes precedence. -p then only warns when it differs,
            // and the config value is the one validated.
            if (product != null) {
                //prompt a warning if the selection doesn't match
                if (!product.equals(line.getOptionValue('p'))) {
                    log.warn(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_PRODUCT_MISMATCH, true));
                }
                checkProduct(product); //Validate the selected Product is in the CheckInstallData
            } else {
                config.put(InstallConsts.InstallOption.Product.toString(), line.getOptionValue('p'));
                product = line.getOptionValue('p');
                checkProduct(product); //Validate the selected Product is in the CheckInstallData
            }
        }
        //Now that we have our list of product options, just set the product that was previously selected.
        if (product != null) {
            // Selects exactly the product whose plain name matches and deselects all others. With
            // no match, none stays selected.
            for (Product p : installData.getProducts())
                p.setSelected(product.equals(p.getNameNoHtml()));
        }

        //Handle the Edition Option
        String edition = config.getProperty(InstallConsts.InstallOption.Edition.toString());
        if (line.hasOption('e')) {
            // Same precedence as the product: the config file's edition wins over -e.
            if (edition != null) {
                //prompt a warning if the selection doesn't match
                if (!edition.equals(line.getOptionValue('e'))) {
                    log.warn(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_EDITION_MISMATCH, true));
                }
                checkEdition(edition); //Validate the selected Edition is in the CheckInstallData   
            } else {
                config.put(InstallConsts.InstallOption.Edition.toString(), line.getOptionValue('e'));
                edition = line.getOptionValue('e');
                checkEdition(edition); //Validate the selected Edition is in the CheckInstallData    
            }
        }
        // Packages are derived from the edition only when no config file was given. The generated
        // properties then replace config entirely.
        if (line.hasOption('e') && !line.hasOption('c')) {
            ConfigurationGenerator gen = new ConfigurationGenerator(config, api.getInstallData()); //Generate the packages list from the editions.
            try {
                config = gen.buildProperties(CLIActionHandler.getInstallDestination(config)); //Generate an installer properties object that contains all the needed options.
            } catch (CliException ex) {                
                // A generation failure ends with CLIError and no usage text.
                exit(ex.getMessage(), InstallConsts.ExitCode.CLIError, false); 
            }
        }
    }

    /**
     * Verify the selected product is a valid product with the install data.
     * @param product
     * @throws CliException
     */
    private static void checkProduct(String product) throws CliException {
        if (installData == null) {
            installData = InstallerFactory.getInstance(null).getInstallData();
        }
        StringBuilder productOptions = new StringBuilder();
        boolean isValid = false;
        // Only visible products count as valid, and only those are listed in the error, formatted
        // as "A","B".
        for (Product p : installData.getProducts()) {
            if (p.isVisible()) {
                String validOption = p.getNameNoHtml();
                // Once a match is found it stays true. The loop goes on only to build the full
                // option list.
                isValid = isValid ? true : product.equals(validOption);
                if (productOptions.length() > 0) {
                    productOptions.append(",");
                }
                productOptions.append("\"").append(validOption).append("\"");
            }
        }
        // An empty or all-hidden product list always fails, with an empty option list.
        if (!isValid) {
            throw new CliException(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_PRODUCT_VALUE_ERROR,
                                                                          true, "Product", product, productOptions), InstallConsts.ExitCode.ProductMismatch, false);
        }
    }

    private static void checkEdition(String edition) throws CliException {
        if (installData == null) {
            installData = InstallerFactory.getInstance(null).getInstallData();
        }
        StringBuilder editionOptions = new StringBuilder();
        boolean isValid = false;
        // Editions are matched exactly, case included, against the visible active packages.
        for (com.ellarel.installer.data.Package e : installData.getActivePackages()) {
            if (e.isVisible()) {
                String validOption = e.getNameNoHtml();
                if (edition.equals(validOption))
                    isValid = true;
                if (editionOptions.length() > 0) {
                    editionOptions.append(",");
                }
                editionOptions.append("\"").append(validOption).append("\"");
            }
        }
        if (!isValid) {
            throw new CliException(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_EDITION_VALUE_ERROR,
                                                                          true, "Edition", edition, editionOptions), InstallConsts.ExitCode.EditionMismatch, false);
        }
    }

    /*
     *  Loads the config file given with -c into our config object and warns about
     *  keys that the installer does not recognize.
     */
    private static void loadConfigFile(CommandLine line) {
        if (line.hasOption("c")) {
            String configPath = line.getOptionValue("c");
            File configFile = new File(configPath);
            if (!configFile.exists() || !configFile.canRead()) {
                exit(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_CONFIG_FILE_ERROR1,true),
                     InstallConsts.ExitCode.CLIError, false);
            }
            try {
                config.loadFile(configFile);
            } catch (IOException e) {
                exit(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_CONFIG_FILE_ERROR2, true, e.getMessage()),
                     InstallConsts.ExitCode.CLIError, false);
            }

            // Unrecognized keys only produce a warning and stay in config. A key counts only if it
            // equals an InstallOption constant name exactly, since valueOf is case-sensitive.
            Enumeration<?> e = config.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement().toString(); //Property name, which should match something known by the installer.
                try {
                    InstallConsts.InstallOption.valueOf(key);
                } catch (IllegalArgumentException ex) {
                    log.warn(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_KEY_ERROR, true, key));
                }
            }
        }
    }

    /**
     * Retrieve the Enum that will determine the action(s) to perform for the Ellarel Installer CLI.
     * @param line - parsed command line arguments to inspect.
     * @return 
     */
    private static InstallConsts.CliAction getAction(CommandLine line) {
        // A missing -b and an unknown value both exit with usage text.
        if(line.hasOption("b")) {
            InstallConsts.CliAction action = InstallConsts.CliAction.fromName(line.getOptionValue("b"));

            if (action.equals(InstallConsts.CliAction.Unknown)) {
                exit(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_INVALID_ARGUMENT,true, "-b", "[ConfigGen, Install, Uninstall, Add, Update]"),
                     InstallConsts.ExitCode.CLIError, true);
            }
            return action;
           
        }
        exit(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_INVALID_ARGUMENT,true, "-b", "[ConfigGen, Install, Uninstall, Add, Update]"),
             InstallConsts.ExitCode.CLIError, true);
        // Reached only when exit is disabled, so callers then get null.
        return null;                    
    }
    
    /**
     * Check to see if the EULA has been accepted based on the command line arguments.
     * @param line
     */
    private static void checkEula(CommandLine line) {
        String action = line.getOptionValue("b");
        // Only Install requires EULA acceptance. Every other action returns here.
        if(!InstallConsts.CliAction.fromName(action).equals(InstallConsts.CliAction.Install)){
        	return;
        }
        boolean missingEula = true;
        if(line.hasOption('a')){
        	// Presence is tested by the short name 'a', but the value is read by the long name
        	// "agree"; both must name the same option.
        	String[] eulasAgreed = line.getOptionValue("agree").split(",");
            Set<String> eulaAgreedSet = new HashSet<String>(Arrays.asList(eulasAgreed));
            Set<String> eulaCompareSet = new HashSet<String>(Arrays.asList(new String[]{"EllarelEULA","3rdPartyEULA"}));
            // The sets must match exactly. Order and repeats don't matter, but names are
            // case-sensitive and untrimmed: "3rdPartyEULA,EllarelEULA" passes, while "EllarelEULA,
            // 3rdPartyEULA" or a third entry fails.
            if(eulaAgreedSet.equals(eulaCompareSet)){
            	missingEula = false;
            	log.info("User has accepted the EULAs.");
            }
        }
        if(missingEula) {
        	exit(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_EULA_NOT_ACCEPTED,true), InstallConsts.ExitCode.CLIError, true);
        }
    }

    /**
     * Prints the Usage for the CLI based on the Options provided.
     * @param errorMessage - Message to print to the stdout to provide user feedback.
     * @param options - Options allowed for the CLI Installer.
     */
    public static void printUsage(String errorMessage, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        if (errorMessage != null) {
            System.out.println(errorMessage);
        }
        // The final true makes HelpFormatter print a generated usage line for "xsetup" before the
        // option list.
        formatter.printHelp("xsetup",
                            "Ellarel Installer - Command line argument list.", options,
                            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_EXAMPLE,true), true);
    }
    
    protected static void printHelp(String errorMessage){
        printUsage(errorMessage, options);
    }
    
    protected static void printHelpOnly(){
        printHelp((String) null);
    }
    
    /**
     * Exit the program, logging the reason as an error.
     * @param reason - Reason for the termination.
     * @param exitCode - Exit code to terminate the program with.
     * @param printHelp - Shows or hides the help depending on if this is a user error or an operations error.
     */
    public static void exit(String reason, InstallConsts.ExitCode exitCode, boolean printHelp) {
        // Without help, a nonblank reason is always logged as an error.
        exitWithMessage(reason, exitCode, printHelp, true);
    }

    /**
     * Exit the program.
     * @param reason - Reason for the termination.
     * @param exitCode - Exit code to terminate the program with.
     * @param printHelp - Shows or hides the help depending on if this is a user error or an operations error.
     * @param log - Logs the reason as an error if true, otherwise as info.
     */
    public static void exitWithMessage(String reason, InstallConsts.ExitCode exitCode, boolean printHelp, boolean log) {
        // Cleared first so getActive reports false even when exit is disabled and this method
        // returns.
        active = false;

        // With help requested, the reason goes to stdout above the usage text instead of the log.
        // A blank reason is never logged.
        if(printHelp) {
        	printHelp(reason);
        }
        else if (reason != null && !reason.trim().equals(""))
            if(log){
                InstallerCLI.log.error(reason);
            }
            else {
                InstallerCLI.log.info(reason);
            }
        
        System.out.print("\n");

        if (!getExitDisabled()) {
            // The process status is the ExitCode constant's position in its enum, so reordering
            // that enum changes the codes callers of the process see.
            System.exit(exitCode.ordinal());
        }
    }   
}
