package com.ellarel.installer.cli;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallConsts.ExitCode;
import com.ellarel.installer.api.InstallConsts.InstallAction;
import com.ellarel.installer.api.InstallConsts.PropertyKey;
import com.ellarel.installer.api.Installer;
import com.ellarel.installer.api.InstallPaths;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogConfig;
import com.ellarel.installer.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is the entry point for the CLI execution and contains various utility methods for the CLI. 
 *
 */
public class InstallerCLI {

  /** Installer logger */
  private static final Logger log = LogConfig.getLogger(InstallerCLI.class.getName());
  
    static 
    {
        if (Settings.getSetting("LOG_FILE_NAME") != null) 
        {
        }
    }
    
    /** States the successful/failure state of the CLI invocation */
    private static boolean success = true;
    
    /** If true will skip exiting from the program */
    private static boolean skipExit = false;

    /** List of available CLI options */
    private static Options options = new Options();
    
    /** Stores product and other configuration loaded from a properties file or from the command line */
    private static ConfigProperties config = new ConfigProperties();
    
    /** Reference to the install model data */
    private static InstallData installData;

    /**
     * When skipExit is true, exitWithMessage returns instead of ending the JVM, so every caller of
     * exitWithError keeps running past the failure point and must cope with the state it left.
     */
    public static boolean getSkipExit() {
        return skipExit;
    }

    public static void setSkipExit(boolean skipExit) {
        InstallerCLI.skipExit = skipExit;
    }

      /**
       * Starts true and is cleared by every exitWithMessage call, including the help requested
       * with -h and its OK exit code, so false does not always mean an error.
       */
      public static boolean getSuccess() {
        return success;
    }


    
    /**
     * Entry point: validates and normalises the arguments, then hands the chosen action and the
     * merged config to CLIActionHandler.
     */
    public static void execute(CommandLine cmdLine, Options cliOptions)
    {

        System.out.println("Copyright (c) 1986-" + Settings.COPYRIGHT_YEAR + " Ellarel, Inc.  All rights reserved.");
        
        try
        {
            // Must happen before checkArguments, because any help printed during validation uses
            // this field; a null argument keeps the current options.
            if (cliOptions != null) options = cliOptions;

            checkArguments(cmdLine);

            InstallAction action = InstallAction.fromString(cmdLine.getOptionValue("b"));
            CLIActionHandler handler = new CLIActionHandler(action);
            handler.execute(cmdLine, config );
            
        }
        catch(CLIException ex)
        {
           // if by any chance an exception happens we should exit with error
            exitWithError(ex.getMessage(), ex.getExitCode(), ex.isShowHelp());
        }finally{
            
            // Runs on normal return and when exits are skipped; System.exit inside exitWithError
            // does not return, so this block is not reached in that case.
            System.out.print( "\n" ); // blank line after the CLI output
        }
    }


  

    /**
     * Check each of the supplied arguments, ensuring that they are valid.
     * If not then show the help screen and exit.
     * 
     * @param cmdLine    The list of parsed command line arguments
     * @throws CLIException 
     */
    private static void checkArguments(CommandLine cmdLine) throws CLIException
    {
   
            // -h bypasses all other validation and exits with ExitCode.OK after printing help.
            if( cmdLine.hasOption( "h" )){
                exitWithMessage( "", InstallConsts.ExitCode.OK, true, false );
            } else {

            // Order matters: the EULA check reads the -b value that checkActionOption has just
            // vetted, and logging is configured before applyConfiguration so its debug and warning
            // output honours -x.
            checkActionOption(cmdLine);
            checkEulaAccepted( cmdLine );
            
            configureLogging(cmdLine);

            applyConfiguration(cmdLine); 
            }
        
    }
    
    
    private static void configureLogging(CommandLine cmdLine)
    {
        // Requires the root logger to carry an appender named "CONSOLE" that is a ConsoleAppender;
        // otherwise the cast fails or the reference is null.
        ConsoleAppender ca = (ConsoleAppender)Logger.getRootLogger().getAppender("CONSOLE");
        if ( cmdLine.hasOption("x") )
        {
            System.setProperty("DEBUG", "true");
            ca.setThreshold(Level.DEBUG);
    
        }else{
            ca.setThreshold(Level.INFO);
        }
    }
    
    /**
     * Prepare the run time configuration from what is supplied on the command line, e.g. Config file, destination folder etc.  
     */
    private static void applyConfiguration(CommandLine cmdLine) throws CLIException
    {
        // The file is read first so that command-line values applied in applyOverrides take
        // precedence over it.
        loadConfigFile(cmdLine);
        applyOverrides(cmdLine);
    }

    
    /**
     * -l always replaces the destination. -p and -e only fill product or edition when the config
     * file lacks them; when both are present and differ, the config value is kept and validated,
     * with a mismatch warning.
     */
    private static void applyOverrides(CommandLine cmdLine) throws CLIException
    {
        // update destination path with one from cmd line if provided
        if (cmdLine.hasOption('l')) {
            config.put(PropertyKey.Destination.toString(), cmdLine.getOptionValue('l'));
            log.debug("Using location from command line.");
        }
        
        InstallPaths inst = Installer.getInstance(null);

        // override product in config if provided in cmd line
        if (installData == null) installData = inst.getInstallData();
        String product = config.getProperty(PropertyKey.Product.toString());
        

        if (cmdLine.hasOption('p')) {
            if(product != null){
                // check that config & cmd-line product match
                if (!product.equals(cmdLine.getOptionValue('p'))) {
                    log.warn(StaticLanguageBundleKey.CLI_PRODUCT_MISMATCH);
                }
                validateProduct(product);
            }else{
                config.put(PropertyKey.Product.toString(), cmdLine.getOptionValue('p'));
                product = cmdLine.getOptionValue('p');
                validateProduct(product);
            }
        }
        
        // Exactly one product ends up selected: the one whose localised, HTML-free name equals the
        // string exactly. Every other product is deselected.
        if (product != null) {
            for (Product p : installData.getProducts()) {
                p.setSelected(product.equals(p.getNameNoHtml()));
            }
        }
        
        String edition = config.getProperty(PropertyKey.Edition.toString());
        
        if (cmdLine.hasOption('e')) {
            if(edition != null ){
                // check that config & cmd-line edition match
                if(!edition.equals( cmdLine.getOptionValue('e'))){
                    log.warn(StaticLanguageBundleKey.CLI_EDITION_MISMATCH);
                }
                
                validateEdition(edition);
            }else{
                config.put(PropertyKey.Edition.toString(), cmdLine.getOptionValue('e'));
                validateEdition(cmdLine.getOptionValue('e'));
            }
        }
             
        // if user selected an edition and a config wasn't given, then update the selected packages 
        if (cmdLine.hasOption('e') && !cmdLine.hasOption('c')) { 
            // With -e and no config file, the package selection is rebuilt from the edition; when
            // -c is given, the file's own selection is left as loaded.
            ConfigLoader configLoader = new ConfigLoader(config, inst.getInstallData() );
            
            try{
                config = configLoader.load(CLIActionHandler.buildConfig(config));
            }
            catch(CLIException ex){
                // Load failures become a CLIError exit without help.
                InstallerCLI.exitWithError(ex.getMessage(), ExitCode.CLIError, false);
            }
        }
    }

    /**
     * Check the supplied product string matches a product from the database
     * @param product
     * @throws CLIException 
     */
    public static void validateProduct( String product ) throws CLIException {
        // Only visible products count, so a hidden product is rejected even if its name matches.
        // The comparison is exact and case-sensitive, and product must be non-null whenever any
        // visible product exists.
        if (installData == null) installData = Installer.getInstance(null).getInstallData();
        StringBuilder sb = new StringBuilder();
        boolean result = false;
        for (Product p : installData.getProducts()) {
            if (p.isVisible()) {              
                String  cmp = p.getNameNoHtml();
                result = result || product.equals(cmp);
                // Collects every visible name for the error text, e.g. two products give "A","B";
                // this is why the loop continues after a match.
                if (sb.length() > 0) sb.append(",");
                sb.append("\"");
                sb.append(cmp);
                sb.append("\"");
            }
        }
 
        if (!result) {
            throw new CLIException(
                LocaleManager.getLocalizednoHTMLString(
                    StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_PRODUCT_VALUE_ERROR,// product error
                    true,
                    "Product",
                    product,
                    sb
                ),
                ExitCode.ProductMismatch,
                false
            );
        }
    }

    /**
     * Check the supplied edition string matches an edition from the database
     * @param edition
     * @throws CLIException 
     */
    public static void validateEdition(String edition ) throws CLIException {

        // Matches against the active packages' visible names only, with the same exact comparison
        // and name list as validateProduct.
        if( installData == null ) installData = Installer.getInstance(null).getInstallData();
        StringBuilder sb = new StringBuilder();
        boolean result = false;
        for(com.ellarel.installer.data.Package pkg: installData.getActivePackages()) {
            if (pkg.isVisible()) {
                String cmp = pkg.getNameNoHtml();
                if (edition.equals(cmp))
                    result = true;
                if (sb.length() > 0) sb.append(",");
                sb.append("\"");
                sb.append(cmp);
                sb.append("\"");
            }
        }
            
        if (!result) {
             throw new CLIException(
                 LocaleManager.getLocalizednoHTMLString(
                         StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_EDITION_VALUE_ERROR,// edition error
                         true,
                         "Edition",
                         edition,
                         sb
                     ),
                 ExitCode.EditionMismatch,
                 false
             );
        }
            

    }
    
    private static void loadConfigFile(CommandLine cmdLine)
    {
        if( cmdLine.hasOption("c") )
        {
            String inputPropertyFile = cmdLine.getOptionValue("c");
                    
            // check properties file exists and is readable
            File propertyFile = new File(inputPropertyFile);
            
            if ( !propertyFile.exists() || !propertyFile.canRead() )
            {
                String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_CONFIG_FILE_ERROR1, true);
                InstallerCLI.exitWithError(msg, ExitCode.CLIError, false);
            }
            
            // A read failure exits with CLIError and includes the IOException message.
            try
            {
                config.load(propertyFile);
            }
            catch (IOException e)
            {
                String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_CONFIG_FILE_ERROR2, true, e.getMessage());
                InstallerCLI.exitWithError(msg, ExitCode.CLIError, false);
            }
            
            // unknown keys only produce a warning
            for (Object k : config.keySet()) {
                String key = k.toString();
                try {
                    // valueOf is case-sensitive and accepts only exact PropertyKey constant names;
                    // unknown keys stay in config and only produce a warning.
                    PropertyKey.valueOf(key);
                }catch (IllegalArgumentException ex ) {
                    log.warn(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_KEY_ERROR, true, key));
                }
            }
        }
    }

       /**
        * A missing -b and an unrecognised -b value give the same message and help, listing the
        * accepted actions.
        */
       private static void checkActionOption(CommandLine cmdLine)
    {
        if (cmdLine.hasOption("b")) {
            if( InstallAction.fromString( cmdLine.getOptionValue("b")).equals(InstallAction.Unknown) ) {
                // Invalid argument option
                String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_INVALID_ARGUMENT, true, "-b", "[ConfigGen, Install, Uninstall, Add, Update]");
                InstallerCLI.exitWithError(msg, ExitCode.CLIError, true);
            }
        }
        else{
            String msg = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_INVALID_ARGUMENT, true, "-b", "[ConfigGen, Install, Uninstall, Add, Update]");
            InstallerCLI.exitWithError(msg, ExitCode.CLIError, true);
        }
    }

    /**
     * If the install option is used validate that all the EULA's have been accepted.
     * 
     * @param cmdLine
     */
    private static void checkEulaAccepted(CommandLine cmdLine)
    {
        // Only the Install action needs EULA acceptance; every other action returns at once.
        if( ! InstallAction.fromString(cmdLine.getOptionValue("b")).equals(InstallAction.Install)  ) return;
     
        boolean exit = true;

        if (cmdLine.hasOption('a'))
        {
            // Read through the long name "agree" after testing the short name 'a', so both must
            // name the same option.
            String accepted = cmdLine.getOptionValue("agree");
            // split the user supplied values into a set
            Set<String> acceptedSet = new HashSet<String>(Arrays.asList( accepted.split(",")));
            // local hardCoded values so we check against these.
            Set<String> hardCodedSet = new HashSet<String>(Arrays.asList( new String[]{"EllarelEULA", "3rdPartyEULA", "WebTalkTerms"} ));
            // Set equality: all three terms are required and nothing else is allowed. Order and
            // duplicates do not matter, but case and spaces do.
            // "WebTalkTerms,EllarelEULA,3rdPartyEULA" passes, while "EllarelEULA,
            // 3rdPartyEULA,WebTalkTerms" fails because of the leading space.
            if (acceptedSet.equals(hardCodedSet))
            {
                exit = false;
                log.info("User has accepted the EULAs.");
            }
        }

        if (exit)
        {
            InstallerCLI.exitWithError(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_EULA_NOT_ACCEPTED, true), ExitCode.CLIError, true);
        }
    }


    
    /**
     * Prints out help/usage information about supported arguments for the program
     * @param s message printed before the help, may be null
     * @param o the options to list
     */
    public static void printUsage(String s, Options o) {
        HelpFormatter formatter = new HelpFormatter();
        
        if(s != null)System.out.println(s);

        // The final true makes HelpFormatter generate the usage line from the options, after
        // "xsetup".
        formatter.printHelp( "xsetup"
                            ,"Ellarel Installer - Command line argument list."
                            ,o
                            ,LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_EXAMPLE, true)
                            ,true );
        
    }

    protected static void showHelp(String s){
        InstallerCLI.printUsage( s, InstallerCLI.options );
    }
    
    protected static void showDefaultHelp(){
        InstallerCLI.showHelp((String)null );
    }
 
    
    public static void exitWithError(String errMsg, ExitCode exitCode, boolean showHelp){
        InstallerCLI.exitWithMessage(errMsg, exitCode, showHelp, true);
    }


    /**
     * Always marks the run as unsuccessful. With showHelp, the message is printed above the help
     * instead of being logged. Blank or whitespace-only messages are not logged.
     */
    public static void exitWithMessage(String msg, ExitCode exitCode, boolean showHelp, boolean isError){
        InstallerCLI.success = false; 
        
        if(showHelp){
            InstallerCLI.showHelp(msg);
        }else{
            
            if (msg != null && !msg.trim().equals("")) {
                if(isError){
                    log.error(msg);
                }else{
                    log.info(msg);
                }
                
            }
            
        }
        
        System.out.print( "\n" );
        
        // The process status is the ordinal of the ExitCode constant, so reordering that enum
        // changes the exit codes callers see.
        if(!InstallerCLI.getSkipExit())
            System.exit(exitCode.ordinal());
    }


}
