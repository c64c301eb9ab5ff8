package com.ellarel.installer.api;

import com.ellarel.installer.cli.InstallerCLI;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;

public class InstallerLauncher {
    private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.api.InstallerLauncher");

    /**
     * Filled by initOptions; main calls that before parsing, otherwise every option would be
     * unrecognized and parsing would fail.
     */
    private static Options cliOptions = new Options();

    static {
        // reads the LOG_FILE_NAME setting during class initialization
        if (RuntimeUtilities.getSystemSetting("LOG_FILE_NAME") != null) {
        }
    }

    public static void main(String[] args) {
        initOptions();

        // create the parser
        CommandLineParser parser = new BasicParser();
        try {
            // parse the command line arguments
            CommandLine line = parser.parse(cliOptions, args);
            // Example: "-b Install -c cfg.txt" goes to the command-line interface, while an empty
            // argument list opens the GUI.
            if (line.hasOption('b') || line.hasOption('h')) {
                // run the command-line interface for batch mode or help
                InstallerCLI.run(line, cliOptions);
            } else {
                // Bring up GUI
                InstallerGUI.getInstance().initialize();
            }
        }
        catch (ParseException exp) {
            System.out.println("Copyright (c) 1986-" + RuntimeUtilities.YEAR_STRING
                + " Examplesoft, Inc.  All rights reserved.");
            InstallerCLI.printUsage(exp.getMessage(), cliOptions);
            // CLIError is the second ExitCode constant, so the process exits with status 1.
            System.exit(InstallConsts.ExitCode.CLIError.ordinal());
        }
    }

    private static void initOptions() {
        // Create command line options
        cliOptions.addOption("h", "help", false,
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_HELP_USAGE, true));
        // The boolean in each call says whether the option takes a value: -a, -b, -c, -e, -p and
        // -l need one, -h and -x do not.
        cliOptions.addOption("a", "agree", true,
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_AGREE, true));
        cliOptions.addOption("b", "batch", true,
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_ACTION_USAGE, true));
        cliOptions.addOption("c", "config", true,
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_CONFIG_USAGE, true));
        cliOptions.addOption("e", "edition", true,
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_EDITION, true));
        cliOptions.addOption("p", "product", true,
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_PRODUCT, true));
        cliOptions.addOption("l", "location", true,
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_LOC_USAGE, true));
        cliOptions.addOption("x", "xdebug", false,
            LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_DEBUG_USAGE, true));
    }

}
