/*
 * Runs the installer's command-line actions. execute dispatches one action and, for every action
 * but token generation, first loads the shared install data from the InstallerFactory singleton.
 * Most actions then walk the configuration properties to choose product, edition, modules,
 * scripts, shortcuts, cores, payload location, proxy and authentication, and finish by handing a
 * CliProgress listener to the factory through applyTaskListener. Settings reach the installer
 * either as calls on that factory instance or as JVM system properties keyed by InstallerSetting,
 * where later code in the same process reads them. Authentication uses one of two sources: a JSON
 * key file under the user's home directory, which the token-generation action writes, or a user
 * name and password from the configuration. The class also answers the factory's MessageHandler
 * callbacks: confirmations are logged and declined, and connectivity checks go to
 * InternetConnectionChecker.
 */
package com.ellarel.installer.cli;

import app.auth.AuthException;
import app.auth.AuthFailureException;
import app.auth.AuthSession;
import app.auth.AuthTokenService;
import app.auth.Authenticator2;
import app.auth.OmsAuthenticator;
import app.net.HttpException2;
import app.net.InternetConnectionChecker;
import registry.manager.RegistryManager;
import validators.DirectoryValidator;
import validators.ValidationResult;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallConsts.CliAction;
import com.ellarel.installer.api.InstallConsts.ExitCode;
import com.ellarel.installer.api.InstallConsts.InstallOption;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.MessageHandler;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.UpdateData;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.NativeUtils;
import com.ellarel.installer.utils.NativeUtils.NativeLoadException;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;
import com.ellarel.installer.utils.RuntimeUtilities.OsFamily;
import com.ellarel.installer.utils.TextTimeVersionUtils;
import com.ellarel.xic.XIC;

import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_CONFIG_INVALID_DESTINATION_FOR_UPDATE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_INFO_SELECTED_MODULE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_INSTALL_RECORD_NOT_FOUND;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_INVALID_UPDATE_IMAGE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_INVALID_XINSTALL_DIR_FOR_UPDATE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_MULTI_INSTALL_FOR_UPDATE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_NO_DESTINATION_FOR_UPDATE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_NO_VALID_INSTALL_FOR_UPDATE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_NO_XINSTALL_DIR_FOR_UPDATE;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_WARN_IGNORE_MODULE_SELECTION;
import static com.ellarel.installer.data.StaticLanguageBundleKey.CLI_WARN_IGNORE_SCRIPT_SELECTION;
import static com.ellarel.installer.utils.RuntimeUtilities.IS_LINUX;
import static com.ellarel.installer.utils.RuntimeUtilities.IS_WINDOWS;

import java.io.Console;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.cli.CommandLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;

/**
 * CliActionHandler routes actions (Install, Uninstall,...) to the suite of CLI
 * handling methods for the selected action.
 */
public class CLIActionHandler implements MessageHandler {
	static private final Logger logger = LogUtils
			.getLogger(CLIActionHandler.class.getName());

	/**
	 * Path of the key file that generateAuthToken writes and authenticateWithToken reads. It is
	 * built once at class load from the user.home value that RuntimeUtilities returns. For
	 * example, a home of /home/u gives /home/u/.Ellarel/wi_authentication_key.
	 */
	static private final String authKeyFile = RuntimeUtilities
	        .getSystemSetting("user.home")
			        + File.separatorChar
			        + ".Ellarel"
			        + File.separatorChar
			        + "wi_authentication_key";

	/**
	 * Action chosen at construction. execute switches on it, and for Uninstall the constructor
	 * also writes it to a system property.
	 */
	private InstallConsts.CliAction installMode;
	/**
	 * Set by loadInstallData from the factory and null until then, so the action methods that read
	 * it run only after that call. Token generation never loads it.
	 */
	private InstallData installData;

	/**
	 * Configuration stored by execute so that refresh can authenticate again later. It is null
	 * before execute runs, and refresh then does nothing.
	 */
	private Properties properties;

	/**
	 * Session from the last login attempt in authenticateWithToken. The factory reads it through
	 * getPanel, and it stays null when no login was attempted.
	 */
	private AuthSession authSession;


	/**
	 * The Uninstall mode is written to the system property at construction. InstallerCLI builds the
	 * handler before any InstallerFactory call, so the factory picks the uninstall API.
	 */
	public CLIActionHandler(CliAction mode) {
		this.installMode = mode;
		// Other modes leave the installation-mode property as it is.
		if (mode.equals(CliAction.Uninstall)) {
			System.setProperty(
			        InstallerSetting.InstallationMode.getKey(),
			        InstallType.Uninstall.name()
			);
		}
	}

	/**
	 * Registers this handler as the factory's GUI callback before reading the install data, so the
	 * factory's message, confirmation, connectivity and refresh callbacks reach the methods at the
	 * end of this class.
	 */
	private void loadInstallData() {
		InstallerBaseAPI factory = InstallerFactory.getInstance(null);
		factory.setGuiCallback(this);

		installData = factory.getInstallData();
	}

	/**
	 * Stores the configuration for refresh, then runs the action for installMode. Add, Uninstall,
	 * Update and ForceUpdate end with an XIC refresh after their task has been handed to the
	 * factory; Install, ListEditions, ConfigGen and DownloadOnly do not. A CliException raised by
	 * an action reaches the caller unchanged.
	 */
	public void execute(
	        CommandLine cmdLine,
	        ConfigProperties configProps)
	                throws CliException {
		this.properties = configProps;

		switch (installMode) {
			case Install:
				loadInstallData();
				install(configProps);
				break;
			// Add runs the same install steps as Install; the only difference in this switch is
			// the XIC refresh afterwards.
			case Add:
				loadInstallData();
				install(configProps);
				refreshXic();
				break;
			case ListEditions:
				loadInstallData();
				listEditions();
				break;
			case ConfigGen:
				loadInstallData();
				generateConfig(configProps);
				break;
			case Uninstall:
				loadInstallData();
				uninstall();
				refreshXic();
				break;
			case Update:
				loadInstallData();
				update(configProps);
				refreshXic();
				break;
			case ForceUpdate:
				loadInstallData();
				forceUpdate(configProps);
				refreshXic();
				break;
			case DownloadOnly:
				loadInstallData();
				downloadOnly(configProps);
				break;
			case AuthTokenGen:
				generateAuthToken(configProps);
				break;
			// Reached for any CliAction value that has no case above.
			default:
				throw new CliException(
				        LocaleManager
				                .getLocalizednoHTMLString(
				                        StaticLanguageBundleKey.CLI_INVALID_ARGUMENT,
				                        true,
				                        "-a",
				                        "[Install, ListEditions, Uninstall]"
				                ),
				        InstallConsts.ExitCode.CLIError,
				        true
				);
		}
	}

	/**
	 * Delegates to RuntimeUtilities.refreshXic and keeps no state of its own.
	 */
	private static void refreshXic() {
		RuntimeUtilities.refreshXic();
	}

	/**
	 * Authentication with credentials to generate token.
	 * 
	 * @param properties
	 * @throws CliException
	 */
	private void generateAuthToken(Properties properties) throws CliException {
		// Native libraries load first. A failure here is fatal and surfaces as a
		// LocalizedException, not a CliException.
		try {
			NativeUtils.loadNativeLibs();
		}
		catch (NativeLoadException ex) {
			logger.error("FATAL Could not load native code!", ex);
			throw new LocalizedException("Error loading native libs", ex);
		}

		// configureProxy also checks the internet connection and throws with
		// ExitCode.InternetConnectionFailed when there is none, so no credentials are asked for
		// while offline.
		configureProxy(properties);

		// System.console() returns null when the JVM has no interactive console, for example when
		// stdin is piped from a script; the prompts below could not be shown then.
		Console console = System.console();
		if (console == null) {
			logger.error("FATAL Could not get a console!!!");
			throw new LocalizedException(
			        "Unable to progress with authentication token generation without access to a console."
			);
		}

		logger.info(
		        LocaleManager.getLocalizedString(
		                StaticLanguageBundleKey.CLI_AUTHTOKEN_GEN_MSG,
		                true
		        )
		);

		String username = console.readLine("E-mail Address:");

		// readPassword does not echo the typed characters. The returned char array is turned into
		// a String for the authentication call.
		String password = new String(console.readPassword("Password:"));

		// The address is checked only after both prompts, so a rejected address is reported after
		// the password has been typed.
		if (!isValidEmail(username)) {
			throw new CliException(
			        LocaleManager
			                .getLocalizedString(
			                        StaticLanguageBundleKey.CLI_AUTHTOKEN_USERNAME_INVALID_MSG,
			                        true
			                ),
			        InstallConsts.ExitCode.CLIError,
			        false
			);
		}

		// At most one of token and errMsg gets set. Both stay null when authenticate returns null
		// without throwing, and the final else reports that case.
		String token = null;
		String errMsg = null;
		try {
			logger.info(
			        LocaleManager.getLocalizedString(
			                StaticLanguageBundleKey.CLI_AUTHTOKEN_GEN_PROGRESS_MSG,
			                true
			        )
			);
			// The AuthTokenService singleton exchanges the address and password for a token
			// string.
			token = AuthTokenService.getInstance().authenticate(
			        username,
			        password
			);

		}
		catch (AuthException ex) {
			errMsg = MessageFormat.format(
			        "Authentication error: {0}",
			        ex.getMessage()
			);
		}
		catch (NoRouteToHostException | UnknownHostException
		        | HttpHostConnectException ex1) {
			errMsg =
			        LocaleManager.getLocalizedString(
			                StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST,
			                true
			        );
			logger.debug(errMsg, ex1);
		}
		catch (ConnectTimeoutException | SocketTimeoutException e) {
			errMsg =
			        LocaleManager.getLocalizedString(
			                StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS,
			                true
			        );
			logger.debug(errMsg, e);
		}
		catch (SSLException ex2) {
			errMsg =
			        LocaleManager.getLocalizedString(
			                StaticLanguageBundleKey.CERTIFICATE_ERROR_TO_HTTPS,
			                true
			        );
			logger.debug(errMsg, ex2);
		}
		catch (HttpException2 he2) {
			errMsg =
			        he2.getStatusText();

			logger.debug(errMsg, he2);
		}
		catch (Throwable ex2) {
			errMsg = MessageFormat.format(
			        "Authentication error: {0}",
			        ex2.getMessage()
			);

			logger.debug(errMsg, ex2);
		}

		// Each <br> is replaced by a newline before stripHtml runs, so it reaches the stripping
		// step as a line break rather than as a tag.
		if (errMsg != null) {
			throw new CliException(
			        TextTimeVersionUtils.stripHtml(
			                errMsg.replace("<br>", "\n")
			        ), InstallConsts.ExitCode.CLIError, false
			);
		}

		if (token != null) {
			// save the token in a file

			DateFormat df = new SimpleDateFormat("MM/dd/yyy hh:mm aa");
			// The expiration is set seven days from now in local time. Calendar.add rolls into the
			// next month or year when needed.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, 7);

			// The JSON holds username, token and expiration keys; authenticateWithToken reads back
			// only username and token.
			JSONObject jObj = new JSONObject();
			jObj.put("username", username);
			jObj.put("token", token);
			jObj.put("expiration", df.format(cal.getTime()));
			File keyFile = new File(authKeyFile);
			keyFile.setWritable(true);
			// The file is overwritten on every run. Any write failure becomes a CliException
			// carrying the library's message, including a FileNotFoundException when the .Ellarel
			// directory does not exist.
			try (FileWriter fWriter = new FileWriter(keyFile);) {
				fWriter.write(jObj.toJSONString());
				fWriter.flush();
				fWriter.close();
			}
			catch (Exception ex) {
				String message =
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.FAIL_SAVING_AUTH_KEY_FILE,
				                true,
				                ex.getMessage()
				        );

				throw new CliException(
				        message,
				        InstallConsts.ExitCode.CLIError,
				        false
				);
			}

			// Narrows permissions after writing: write is removed for everyone, read is removed
			// for everyone, then read is given back to the owner only. The result is an
			// owner-read-only file. Any failure here is ignored, and the saved token stays in
			// place.
			try {
				keyFile.setWritable(false, false);
				keyFile.setReadable(false, false);
				keyFile.setReadable(true, true);
			}
			catch (Throwable t) {
				// no-op
			}
			// The success message shows the same formatted expiration that was written to the
			// file.
			logger.info(
			        LocaleManager.getLocalizedString(
			                StaticLanguageBundleKey.CLI_AUTHTOKEN_GEN_SUCCESS_MSG,
			                true,
			                df.format(cal.getTime())
			        )
			);
		}
		else {
			// Reached only when authenticate returned null without throwing.
			String message =
			        LocaleManager.getLocalizedString(
			                StaticLanguageBundleKey.FAIL_AUTH_TOKEN_GEN_UNKNOWN,
			                true
			        );
			throw new CliException(
			        message,
			        InstallConsts.ExitCode.CLIError,
			        false
			);
		}
	}

	private static boolean isValidEmail(String emailAddress) {

		if (emailAddress.contains("@")) {
			if (!emailAddress
			        .matches("^[^@]+@[^@]+(\\.[a-zA-Z]+){1,}$")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Downloads only without any system installation action.
	 * 
	 * @param config
	 * @throws CliException
	 */
	private void downloadOnly(Properties config) throws CliException {

		// The download directory becomes the factory's install directory, so the DownloadOnly task
		// places the payload there instead of installing on the system.
		InstallerBaseAPI factory = InstallerFactory.getInstance(null);
		factory.setInstallType(InstallConsts.InstallType.DownloadOnly);

		setPlatform();

		applyCoresSetting(config);
		// getDownloadDirectory falls back to the factory's default download directory when the
		// DownloadDirectory option is absent.
		factory.setInstallDir(getDownloadDirectory(config));

		// As for an install, the proxy and authentication apply when the payload has to be
		// downloaded, and as in the wizard the payload check runs before the download.
		if (factory.isPayloadMissing()) {
			configureProxy(config);
			// A PayloadURL setting skips authentication, the same rule applyInstallSettings uses.
			if (RuntimeUtilities.InstallerSetting.PayloadURL.getValue() == null) {
				authenticateWithToken(config);
			}
		}

		// The listener is handed over last, after every setting above is in place, as in each
		// other action that uses it.
		CliProgress progress = new CliProgress();
		factory.applyTaskListener(progress, progress);
	}

	/**
	 * Any OS that is not Windows is reported to the factory as Linux.
	 */
	private void setPlatform() {
		OsFamily os =
		        IS_WINDOWS
		                ? OsFamily.Windows
		                : OsFamily.Linux;

		InstallerFactory.getInstance(null).setPlatform(os);
	}

	/**
	 * Applies an update image to one installed edition. The registry is searched for installs that
	 * match the image's target versions, build version and package references, and exactly one
	 * match is handed to the factory through onInstalledEditionFound.
	 */
	private void update(Properties config) throws CliException {

		UpdateData updateData;

		try {
			// The loaded install data must be an UpdateData. Any other image fails the cast and is
			// reported as an invalid update image.
			updateData = (UpdateData) installData;
		}
		catch (ClassCastException e) {
			throw new CliException(
			        LocaleManager.getLocalizednoHTMLString(
			                CLI_INVALID_UPDATE_IMAGE,
			                true
			        ),
			        ExitCode.CLIError,
			        false
			);
		}

		RegistryManager rm = RegistryManager.getInstance();

		Set<InstalledEditionInfo> s =

		        rm.findInstalled(
		                updateData.getAppliesToVersions(),
		                updateData.getAppliesToBuildVersion(),
		                installData.getPkgRefs()
		        );

		Iterator<InstalledEditionInfo> i = s.iterator();

		InstallerBaseAPI api = InstallerFactory.getInstance(null);

		// With no matching install, the update stops with an error naming the factory's install
		// type.
		if (s.size() == 0) {
			throw new CliException(
			        LocaleManager
			                .getLocalizednoHTMLString(
			                        CLI_NO_VALID_INSTALL_FOR_UPDATE,
			                        true,
			                        api.getInstallType2().name()
			                ),
			        ExitCode.CLIError, false
			);
		}

		// If only one installation exists, a destination is not required
		if (s.size() == 1) {
			InstalledEditionInfo installedEdition = i.next();
			api.onInstalledEditionFound(installedEdition);
		}
		else {
			// If multiple installations exist a destination is required.
			String destination = config.getProperty(
			        InstallOption.Destination
			                .name()
			);
			// With several matches and no Destination option there is no way to pick one, so the
			// update fails.
			if (destination == null) {
				throw new CliException(
				        LocaleManager
				                .getLocalizednoHTMLString(
				                        CLI_MULTI_INSTALL_FOR_UPDATE,
				                        true,
				                        api.getInstallType2().name()
				                ),
				        ExitCode.CLIError, false
				);
			}

			// check to see that destination is specified for existing matching
			// installation
			boolean found = false;
			// Destination must equal an installed path ignoring case only. For example,
			// C:\Tools\App matches c:\tools\app, but the same path with a trailing separator does
			// not.
			while (i.hasNext() && found == false) {
				InstalledEditionInfo installedEdition = i.next();
				if (installedEdition.getInstalledPath()
				        .equalsIgnoreCase(destination)) {
					found = true;
					api.onInstalledEditionFound(installedEdition);
				}
			}
			// A Destination that matches none of the found installs is rejected as an invalid
			// configuration value.
			if (!found) {
				throw new CliException(
				        LocaleManager
				                .getLocalizednoHTMLString(
				                        CLI_CONFIG_INVALID_DESTINATION_FOR_UPDATE,
				                        true,
				                        InstallOption.Destination.name(),
				                        InstallOption.Destination.name()
				                ),
				        ExitCode.CLIError, false
				);
			}
		}
		// Install settings are applied after the edition has been handed over. For a non-Install
		// type, applyInstallSettings reads the destination from the factory's installation record.
		applyInstallSettings(config);

		CliProgress progress = new CliProgress();
		api.applyTaskListener(progress, progress);
	}

	/**
	 * Update path without a registry search: the caller must name a Destination and an existing
	 * XInstallDirectory, and both values go straight to the factory.
	 */
	private void forceUpdate(Properties config) throws CliException {
		String destination = config.getProperty(InstallOption.Destination.name());
		if (destination == null) {
			throw new CliException(
			        LocaleManager
			                .getLocalizednoHTMLString(
			                        CLI_NO_DESTINATION_FOR_UPDATE,
			                        true
			                ),
			        ExitCode.CLIError,
			        false
			);
		}

		InstallerBaseAPI api = InstallerFactory.getInstance(null);
		String xicPath = config.getProperty(
		        InstallOption.XInstallDirectory.name()
		);

		// A null path and an empty path are both reported as missing.
		if (xicPath == null || xicPath.isEmpty()) {
			throw new CliException(
			        LocaleManager
			                .getLocalizednoHTMLString(
			                        CLI_NO_XINSTALL_DIR_FOR_UPDATE,
			                        true,
			                        api.getInstallType2().name()
			                ),
			        ExitCode.CLIError,
			        false
			);
		}
		else {
			File xicFile = new File(xicPath);
			// Only existence is tested, so a plain file at that path passes as well as a
			// directory.
			if (!xicFile.exists()) {
				throw new CliException(
				        LocaleManager
				                .getLocalizednoHTMLString(
				                        CLI_INVALID_XINSTALL_DIR_FOR_UPDATE,
				                        true,
				                        xicPath
				                ),
				        ExitCode.CLIError,
				        false
				);
			}
		}
		// Destination and XIC path reach the factory through onStatusMessage before the install
		// settings are applied.
		api.onStatusMessage(destination, xicPath);

		applyInstallSettings(config);

		CliProgress progress = new CliProgress();
		api.applyTaskListener(progress, progress);
	}

	/**
	 * Maps CoresToUse to a ResourceLevel label stored in a system property. A case-insensitive
	 * match on the Minimum or Maximum label picks that level, and any other value falls back to
	 * Recommended. For example, the Maximum label typed in lower case gives Maximum, and an
	 * unknown word gives Recommended. Without the option no property is written.
	 */
	private void applyCoresSetting(Properties config) {
		if (config.getProperty(InstallOption.CoresToUse.name()) != null) {
			String coresOpt =
			        config
			                .getProperty(InstallOption.CoresToUse.name());

			InstallConsts.ResourceLevel coreLevel =
			        InstallConsts.ResourceLevel.Recommended;

			if (coresOpt
			        .equalsIgnoreCase(
			                InstallConsts.ResourceLevel.Minimum
			                        .getLabel()
			        )) {
				coreLevel =
				        InstallConsts.ResourceLevel.Minimum;
			}
			else if (coresOpt
			        .equalsIgnoreCase(
			                InstallConsts.ResourceLevel.Maximum
			                        .getLabel()
			        )) {
				coreLevel =
				        InstallConsts.ResourceLevel.Maximum;
			}
			
			System.setProperty(
			        InstallerSetting.CoresSetting.getKey(),
			        coreLevel.getLabel()
			);
		}
	}

	/**
	 * Shared by install, update and forceUpdate. It applies shortcut and core settings, the
	 * payload location, the registry and JSON-record switches and the autostart and run-on-exit
	 * flags. Only when the payload must be downloaded does it also set up proxy, download
	 * directory and authentication. Flag options go through parseFlag, so values such as yes or
	 * true stop the action with a syntax error.
	 */
	private void applyInstallSettings(Properties config)
	        throws CliException {

		// Set shortcut settings
		applyShortcutSettings(config);

		applyCoresSetting(config);

		// A payload location from the configuration overrides one already held in the system
		// setting. For example, a setting of /a with a config value of /b leads to /b being
		// validated. Either value goes through setPayloadLocation, which may throw.
		if (InstallerSetting.PayloadLocationFromUser.getValue() != null
		        || config
		                .getProperty(
		                        InstallOption.PayloadLocationFromUser.name()
		                ) != null) {
			String payloadLoc = InstallerSetting.PayloadLocationFromUser.getValue();

			String s =
			        config
			                .getProperty(InstallOption.PayloadLocationFromUser
			                        .name());

			if ((s != null)) {
				payloadLoc = s;
			}
			setPayloadLocation(payloadLoc);
		}

		String createInstallRegistryOpt =
		        config.getProperty(
		                InstallOption.CreateInstallRegistry
		                        .name()
		        );
		// Only the exact string false turns registry creation off. Any other value, including
		// False, leaves the setting as it is.
		if (createInstallRegistryOpt != null) {
			if (createInstallRegistryOpt.equals("false")) {
				System.setProperty(
				        InstallerSetting.NoInstallRegistryCreation
				                .getKey(),
				        "1"
				);
			}
		}

		String installPathOption =
		        config.getProperty(
		                InstallOption.CreateInstallPathArchiveRecordJSON
		                        .name()
		        );
		// In the same way, only the exact string true enables the archive-record JSON.
		if (installPathOption != null) {
			if (installPathOption.equals("true")) {
				System.setProperty(
				        InstallerSetting.CreateIPathArchiveJSON
				                .getKey(),
				        "true"
				);
			}
		}

		// CreateFileAssociation feeds setCreateAutoStart and counts as false when absent.
		boolean enableStartupTasks = false;
		String startupSettings =
		        config.getProperty(
		                InstallOption.CreateFileAssociation
		                        .name()
		        );
		if (startupSettings != null) {
			enableStartupTasks =
			        parseFlag(
			                InstallOption.CreateFileAssociation
			                        .name(),
			                startupSettings
			        );
		}
		
		// setCreateAutoStart is called on every pass, so an earlier value on the factory is always
		// overwritten. setRunOnExit below is called only when its option is present.
		InstallerBaseAPI factory = InstallerFactory.getInstance(null);
		factory.setCreateAutoStart(enableStartupTasks);
		
		String diskUsageOptmzn = config.getProperty(InstallOption.EnableDiskUsageOptimization.name());
		if (diskUsageOptmzn != null) {
			boolean doOptmznOpt = parseFlag(
					InstallOption.EnableDiskUsageOptimization.name(),
			        diskUsageOptmzn
			);
			factory.setRunOnExit(doOptmznOpt);
		}
		
		// Only need to configure these options when installing and when
		// auto-download is in use.
		if (factory.isPayloadMissing()) {
			configureProxy(config);
			// The install directory is replaced by a versioned download directory built from the
			// destination, so getInstallDestination must succeed here. For non-Install types that
			// requires an installation record.
			factory.setInstallDir(
			        factory.buildVersionedDownloadDir(
			                getInstallDestination(config)
			        )
			);

			/*
			 * If RuntimeUtilities.InstallerSetting.PayloadURL is set authentication
			 * is un-necessary.
			 */
			if (RuntimeUtilities.InstallerSetting.PayloadURL.getValue() == null) {
				authenticateWithToken(config);
			}
		}
	}

	/**
	 * Install and Add path, where order matters. Product and edition are chosen first. The module
	 * selection is applied before install options, because applyInstallOptions reads which modules
	 * ended up selected. The disk check and settings run before the device check and the task
	 * start.
	 */
	private void install(ConfigProperties config) throws CliException {

		// Product selection runs only when the image offers products, and a name that matches none
		// is ignored without error.
		if (!installData.getProducts().isEmpty()) {
			findProduct(config);
		}
		
		com.ellarel.installer.data.Package pkg = findEdition(config);

		applyModuleSelection(
		        pkg,
		        config.getProperty(InstallOption.Modules.name())
		);

		applyInstallOptions(
		        pkg,
		        config
		                .getProperty(InstallOption.InstallOptions.name())
		);
		
		// The ignore-disk-space switch is looked up under the InstallerSetting key itself. It is
		// copied to a system property before checkDiskSpace runs.
		String ignoreInsufficientDiskSpaceOpt =config.getProperty(InstallerSetting.IgnoreInsufficientDiskSpace.getKey());
		if (ignoreInsufficientDiskSpaceOpt != null) {
			System.setProperty(InstallerSetting.IgnoreInsufficientDiskSpace.getKey(), ignoreInsufficientDiskSpaceOpt);
		}

		InstallerBaseAPI factory = InstallerFactory.getInstance(null);
		
		// check disk space
		
		ValidationResult diskSpaceResult = factory.checkDiskSpace(getInstallDestination(config));
		// checkDiskSpace is given the destination from getInstallDestination. An invalid result
		// stops the action with the result's message, with HTML stripped.
		if (!diskSpaceResult.isValid()) {
			throw new CliException(
			        TextTimeVersionUtils.stripHtml(diskSpaceResult.getMessage()),
			        ExitCode.CLIError,
			        false
			);
		}
		
		applyInstallSettings(config);
		
		// Any value other than true, in any letter case, keeps the device check on.
		boolean ignoreSelectedDeviceCheckOpt = false;
		String ignoreSelectedDeviceCheckOptStr =config.getProperty(InstallerSetting.IgnoreSelectedDeviceCheck.getKey());
		if (ignoreSelectedDeviceCheckOptStr !=null) {
			ignoreSelectedDeviceCheckOpt =
			        Boolean.parseBoolean(ignoreSelectedDeviceCheckOptStr);
		}
		
		// When isAvailable is false the install stops with the device-selection message. The
		// message is extended with a sample Modules line and the path of the configuration file.
		if (!ignoreSelectedDeviceCheckOpt && !factory.isAvailable()) {
			String message = LocaleManager.getLocalizedString(
			        StaticLanguageBundleKey.INVALID_DEVICE_MODULE_SELECTION_MSG,
			        true);
			message +=
			        "\nTo avoid this error, add a valid Modules entry to "
			                + config.getFile()
			                + ", e.g.:\nModules=Zynq UltraScale+ MPSoC:1,Engineering Sample Devices:0,DocNav:1";

			throw new CliException(
			        TextTimeVersionUtils
			                .stripHtml(message),
			        ExitCode.CLIError,
			        false
			);
		}

		CliProgress progress = new CliProgress();

		// XIC is shut down and the shutdown hook added only when the factory's install type is
		// Install.
		if(factory.getInstallType2()==InstallType.Install ) {
			RuntimeUtilities.shutdownXic();
			
			// Stops a running installation when the JVM shuts down
			Thread joinThread = new Thread() {
				@Override
				public void run() {
					// The hook acts only while InstallerCLI reports an active run. It disables
					// exit first, then asks the factory to stop the task.
					if (InstallerCLI.getActive()){
						InstallerCLI.setExitDisabled(true);
						factory.requestStop();
					}
				}
			};
			
			try {
				joinThread.join();
			}
			catch (InterruptedException ex) {
				// no-op
			}

			// Registered after the XIC shutdown and before the task starts, so a JVM shutdown
			// during the task, for example from Ctrl+C, reaches requestStop.
			Runtime.getRuntime().addShutdownHook(joinThread);
		}      
       
		// An unsupported Linux distribution only logs a warning, and the install goes ahead.
		if(IS_LINUX){
			if (!RuntimeUtilities.isSupportedLinuxDistro()){
				String message =
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.UNSUPPORTED_LINUX_CLI_MSG,
				                true
				        );
				logger.warn(message);
			}
		}
		
		factory.applyTaskListener(progress, progress);
	}

	/**
	 * Sets the Uninstall type and starts the task. XIC is shut down first only on Windows and only
	 * when a positive XIC port is recorded.
	 */
	private void uninstall() {
		InstallerBaseAPI factory = InstallerFactory.getInstance(null);
		factory.setInstallType(InstallConsts.InstallType.Uninstall);

		if (IS_WINDOWS && RuntimeUtilities.readXicPort(XIC.class) > 0) {
			RuntimeUtilities.shutdownXic();

			// record in the install mode that XIC was shut down
			factory.getInstallMode().setInterrupted(true);
		}

		CliProgress progress = new CliProgress();
		factory.applyTaskListener(progress, progress);
	}

	/**
	 * For Install, the Destination option wins over the factory's default install directory. For
	 * every other type the destination is the root of the existing installation record, and a
	 * missing record is an error naming the install type.
	 */
	public static String getInstallDestination(Properties config)
	        throws CliException {
		String destination = null;
		InstallerBaseAPI factory = InstallerFactory.getInstance(null);
		if (factory.getInstallType2() == InstallConsts.InstallType.Install) {
			destination = config.getProperty(InstallConsts.InstallOption.Destination.name());
			if (destination == null) {
				destination = factory.getDefaultInstallDir();
			}
		}
		else {
			if (factory.getInstallationRecord() == null) {
				throw new CliException(
				        LocaleManager.getLocalizednoHTMLString(
				                CLI_INSTALL_RECORD_NOT_FOUND,
				                true,
				                factory.getInstallType2().name()
				        ),
				        ExitCode.CLIError,
				        false
				);
			}
			destination = factory.getInstallationRecord()
			        .getInstallationRoot();
		}
		return destination;
	}

	private String getDownloadDirectory(Properties config) {
		String dest = config.getProperty(InstallOption
		        .DownloadDirectory
		        .name());
		if (dest == null) {
			dest = InstallerFactory.getInstance(null).getDefaultDownloadDir();
		}
		return dest;
	}


	/**
	 * Reads three 0/1 flags that default to true when absent. CreateDesktopShortcuts goes to
	 * setCreateDesktopLinks, CreateProgramGroupShortcuts goes to setShowFinish, and
	 * CreateShortcutsForAllUsers goes to setPreserveSettings.
	 */
	protected void applyShortcutSettings(Properties config)
	        throws CliException {
		// Set desktop shortcut settings
		boolean createDesktopLinks = true;
		String rawDesktopOpt =
		        config
		                .getProperty(InstallOption.CreateDesktopShortcuts
		                        .name());
		if (rawDesktopOpt != null) {
			createDesktopLinks =
			        parseFlag(
			                InstallOption.CreateDesktopShortcuts
			                        .name(),
			                rawDesktopOpt
			        );
		}
		InstallerBaseAPI factory = InstallerFactory.getInstance(null);
		factory.setCreateDesktopLinks(createDesktopLinks);

		// Set Start menu shortcut settings
		boolean createProgramGroup = true;
		String rawStartOpt =
		        config
		                .getProperty(InstallConsts.InstallOption.CreateProgramGroupShortcuts
		                        .name());
		if (rawStartOpt != null) {
			createProgramGroup =
			        parseFlag(
			                InstallConsts.InstallOption.CreateProgramGroupShortcuts
			                        .name(),
			                rawStartOpt
			        );
		}
		factory.setShowFinish(createProgramGroup);

		boolean preserveSettings = true;
		String rawPreserveOpt =
		        config
		                .getProperty(InstallConsts.InstallOption.CreateShortcutsForAllUsers
		                        .name());
		if (rawPreserveOpt != null) {
			preserveSettings =
			        parseFlag(
			                InstallConsts.InstallOption.CreateShortcutsForAllUsers
			                        .name(),
			                rawPreserveOpt
			        );

			// An all-users request without elevation is downgraded to false with a warning instead
			// of failing the action.
			if (preserveSettings
			        && !factory.getDirLocator().isElevated()) {
				String message =
				        LocaleManager
				                .getLocalizednoHTMLString(
				                        StaticLanguageBundleKey.NOT_ELEVATED_USER_TO_CREATE_SHORTCUTS_FOR_ALL_USERS,
				                        true
				                );

				logger.warn(message);
				preserveSettings = false;

			}
		}
		factory.setPreserveSettings(preserveSettings);

		// For Install with the program-group flag on, the ProgramGroupFolder value, which may be
		// null, must pass validateProgramGroup or the action stops.
		if (factory.getInstallType2() == InstallConsts.InstallType.Install) {
			if (createProgramGroup) {
				String name =
				        config.getProperty(InstallConsts.InstallOption.ProgramGroupFolder
				                .name());

				ValidationResult valRes =
				        factory.validateProgramGroup(name);
				if (!valRes.isValid()) {
					throw new CliException(
					        TextTimeVersionUtils
					                .stripHtml(
					                        valRes.getMessage()
					                ),
					        ExitCode.CLIError,
					        false
					);
				}

			}
		}
	}

	/**
	 * Compares the Product option exactly and case-sensitively with product names after stripHtml.
	 * The first match is set on the factory; with no match, null is returned and the factory is
	 * left unchanged.
	 */
	protected Product findProduct(Properties config) {
		Product target = null;
		String targetName = config.getProperty(InstallOption.Product.name());
		for (Product product : installData.getProducts()) {
			String prodName = TextTimeVersionUtils.stripHtml(product.getName());
			if (prodName.equals(targetName)) {
				target = product;
				break;
			}
		}
		if (target != null) {
			InstallerBaseAPI factory = InstallerFactory.getInstance(null);
			factory.setProduct(target);
		}
		return target;

	}

	/**
	 * Matches the Edition option against active package names in the same way, but here no match
	 * is fatal and the error lists the visible package names. A missing Edition option also ends
	 * in that error, since no name equals null.
	 */
	protected Package findEdition(Properties config) throws CliException {
		Package target = null;
		String targetName = config.getProperty(InstallOption.Edition.name());
		for (Package pkg : installData.getActivePackages()) {
			String pkgName = TextTimeVersionUtils.stripHtml(pkg.getName());
			if (pkgName.equals(targetName)) {
				target = pkg;
				break;
			}
		}
		if (target == null) {
			String joinedNames = joinPackageNames(installData);
			throw new CliException(
			        LocaleManager
			                .getLocalizednoHTMLString(
			                        StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_EDITION_VALUE_ERROR,
			                        true,
			                        InstallOption.Edition.name(),
			                        targetName,
			                        joinedNames
			                ),
			        ExitCode.CLIError,
			        false
			);
		}
		else {
			InstallerFactory.getInstance(null).setSelectedPackage(target);
		}
		return target;
	}

	/**
	 * Quotes each visible name and joins them with commas; for example, names A and B give
	 * "A","B". The order follows the HashSet and is not fixed, and with no names the result is an
	 * empty string.
	 */
	public static String joinPackageNames(InstallData data) {
		HashSet<String> names = getVisiblePackageNames(data);
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("\"");
			sb.append(name);
			sb.append("\"");
		}
		return sb.toString();
	}

	/**
	 * Collects the HTML-free names of visible active packages; the set drops duplicate names.
	 */
	public static HashSet<String> getVisiblePackageNames(InstallData data) {
		HashSet<String> names = new HashSet<String>();
		for (Package pkg : data.getActivePackages()) {
			if (pkg.isVisible()) {
				names.add(pkg.getNameNoHtml());
			}
		}
		return names;
	}

	/**
	 * For each name in the Modules selection, a module whose stripped name matches has its whole
	 * subtree set through setAllSelected; for example, Core Tools:0 deselects that module. A
	 * read-only module whose current state differs from the request is left alone with a warning.
	 * A name that matches no module aborts with a syntax error quoting the whole selection string,
	 * and a null selection changes nothing.
	 */
	protected void applyModuleSelection(
	        Package pkg,
	        String moduleSelection) throws CliException {
		boolean found = false;

		if (moduleSelection != null) {
			logger.debug("Module selection: " + moduleSelection);
			Map<String, Boolean> selections =
			        parseSelection(
			                moduleSelection,
			                InstallOption.Modules
			        );
			Iterator<String> i = selections.keySet()
			        .iterator();
			while (i.hasNext()) {
				String targetName = i.next();
				found = false;
				Iterator<IDataEltDecorator<? extends Module<?>>> iMod =
				        pkg.getAllModules()
				                .iterator();
				while (iMod.hasNext()) {
					IDataEltDecorator<? extends Module<?>> decMod = iMod.next();
					Module mod = decMod.getElement();
					// Names are compared after stripHtml and case-sensitively.
					String modName = TextTimeVersionUtils.stripHtml(mod.getName());
					if (targetName.equals(modName)) {
						found = true;
						Boolean status = selections.get(targetName);
						if (status) {
							if (decMod.isSelected() == false && decMod.isReadOnly()) {
								logger.warn(
								        LocaleManager.getLocalizednoHTMLString(
								                CLI_WARN_IGNORE_MODULE_SELECTION,
								                true,
								                targetName
								        )
								);
								// continue moves on to the next module, so a later module with the
								// same name can still be set. found is already true, so no error
								// follows.
								continue;
							}
							else {
								logger.debug(
								        LocaleManager.getLocalizednoHTMLString(
								                CLI_INFO_SELECTED_MODULE,
								                true,
								                targetName,
								                "selected"
								        )
								);
							}
						}
						else {
							if (decMod.isSelected() && decMod.isReadOnly()) {
								logger.warn(
								        LocaleManager.getLocalizednoHTMLString(
								                CLI_WARN_IGNORE_MODULE_SELECTION,
								                true,
								                targetName
								        )
								);
								continue;
							}
							else {
								logger.debug(
								        LocaleManager.getLocalizednoHTMLString(
								                CLI_INFO_SELECTED_MODULE,
								                true,
								                targetName,
								                "de-selected"
								        )
								);
							}
						}

						// The selection is applied through the decorator, and break then ends the
						// search for this name.
						decMod.setAllSelected(status);
						break;
					}
				}

				if (!found) {
					throw new CliException(
					        LocaleManager
					                .getLocalizednoHTMLString(
					                        StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_VALUE_ERROR,
					                        true,
					                        InstallOption.Modules
					                                .name(),
					                        moduleSelection
					                ),
					        ExitCode.CLIError,
					        false
					);
				}
			}
		}
	}

	/**
	 * Parses comma-separated name:state pairs; for example, "Core Tools:1, Samples:0" gives Core
	 * Tools true and Samples false. The name group is greedy, so only the last colon splits a
	 * pair, and a repeated name keeps its last state. Null or empty input gives an empty map. Any
	 * element without a trailing state digit aborts with a syntax error naming the option and the
	 * element.
	 */
	@SuppressWarnings("boxing")
	private Map<String, Boolean> parseSelection(
	        String rawSelection,
	        InstallOption option)
	                throws CliException {
		HashMap<String, Boolean> selections =
		        new HashMap<String, Boolean>();
		if (rawSelection != null && rawSelection.isEmpty() == false) {
			String exprs[] = rawSelection.split("\\s*,\\s*");
			for (String selection : exprs) {
				Pattern pattern =
				        Pattern.compile("^\\s*(.*):([0|1])\\s*$");
				Matcher matcher = pattern.matcher(selection);
				if (matcher.matches()) {
					String name = matcher.group(1);
					String stateString = matcher.group(2);
					// Only the character 1 maps to true; every other accepted state maps to false.
					Boolean state = stateString.equals("1");
					selections.put(name, state);
				}
				else {
					throw new CliException(
					        LocaleManager
					                .getLocalizednoHTMLString(
					                        StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_VALUE_ERROR,
					                        true,
					                        option
					                                .name(),
					                        selection
					                ),
					        ExitCode.CLIError,
					        false
					);
				}
			}
		}
		return selections;
	}

	/**
	 * Collects the scripts that can be switched: the package's pre- and post-install scripts plus
	 * those of selected modules. Scripts of deselected modules go to a separate list, so
	 * selections for them are not reported as unknown. This must run after applyModuleSelection,
	 * because that decides which list a module's scripts land in.
	 */
	protected void applyInstallOptions(
	        Package pkg,
	        String installOptions) throws CliException {
		if (installOptions != null) {
			logger.debug("InstallOption selection: " + installOptions);
			Map<String, Boolean> optionSelections =
			        parseSelection(
			                installOptions,
			                InstallOption.InstallOptions
			        );

			List<IDataEltDecorator<Script>> scripts = new ArrayList<IDataEltDecorator<Script>>();

			// Add package level options
			scripts.addAll(pkg.getPreInstScripts());
			scripts.addAll(pkg.getPostInstScripts());

			// Add module level options
			List<IDataEltDecorator<Script>> disableScripts = new ArrayList<IDataEltDecorator<Script>>();
			Iterator<IDataEltDecorator<? extends Module<?>>> iMod = pkg.getAllModules()
			        .iterator();
			while (iMod.hasNext()) {
				IDataEltDecorator<? extends Module<?>> decMod = iMod.next();
				// isSelected reflects the module selection that install applied just before this
				// call.
				if (decMod.isSelected()) {
					scripts.addAll(decMod.getElement()
					        .getPostInstScripts());
					scripts.addAll(decMod.getElement()
					        .getPreInstScripts());
				}
				else {
					disableScripts.addAll(
					        decMod.getElement()
					                .getPostInstScripts()
					);
					disableScripts.addAll(
					        decMod.getElement()
					                .getPreInstScripts()
					);
				}
			}

			applyScriptSelection(
			        scripts,
			        optionSelections,
			        disableScripts
			);
		}
	}

	/**
	 * Sets every listed script whose name equals a selected name, because the inner loop does not
	 * stop at the first match. Names are compared as stored, without HTML stripping. A read-only
	 * script whose state differs is skipped with a warning. A name found in no enabled script only
	 * warns, unlike an unknown module, and stays silent when it belongs to a deselected module.
	 */
	private void applyScriptSelection(
	        List<IDataEltDecorator<Script>> scripts,
	        Map<String, Boolean> optionSelections,
	        List<IDataEltDecorator<Script>> disableScripts)
	                throws CliException {
		Iterator<String> i = optionSelections.keySet()
		        .iterator();
		while (i.hasNext()) {
			String targetName = i.next();
			boolean found = false;
			Iterator<IDataEltDecorator<Script>> iScript = scripts.iterator();
			while (iScript.hasNext()) {
				IDataEltDecorator<Script> ds = iScript.next();
				String name = ds.getElement()
				        .getName();
				if (targetName.equals(name)) {
					found = true;
					if (ds.isReadOnly() && (!optionSelections.get(name)
					        .equals(ds.isSelected()))) {
						logger.warn(
						        LocaleManager.getLocalizednoHTMLString(
						                CLI_WARN_IGNORE_SCRIPT_SELECTION,
						                true,
						                name
						        )
						);
						continue;
					}
					else {
						logger.debug("Set script " + name + " to " + optionSelections.get(name));
						ds.setSelected(optionSelections.get(name));
					}
				}
			}

			if (!found) {
				boolean isDependentOnModule = false;

				//Check if script is dependent on disabled module
				Iterator<IDataEltDecorator<Script>> iDisable = disableScripts.iterator();
				while (iDisable.hasNext()) {
					IDataEltDecorator<Script> ds = iDisable.next();
					String name = ds.getElement()
					        .getName();
					if (targetName.equals(name)) {
						isDependentOnModule = true;
						break;
					}
				}
				if (!isDependentOnModule) {
					logger.warn(
					        LocaleManager
					                .getLocalizednoHTMLString(
					                        StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_VALUE_ERROR,
					                        true,
					                        InstallOption.InstallOptions
					                                .name(),
					                        targetName
					                )
					);
				}
			}
		}
	}


	/**
	 * Copies the proxy server into system properties together with the port, and the proxy user
	 * together with the password. Each pair is copied only when its first option is present. An
	 * internet connection is then required.
	 */
	protected void configureProxy(Properties config)
	        throws CliException {

		// Set our proxy settings read from file
		if (config.getProperty(InstallOption.ProxyServer.name()) != null) {
			System.setProperty(
			        InstallerSetting.ProxyServer.getKey(),
			        config.getProperty(InstallOption.ProxyServer.name())
			);
			System.setProperty(
			        InstallerSetting.ProxyPort.getKey(),
			        config.getProperty(InstallOption.ProxyPort.name())
			);
		}
		if (config.getProperty(InstallOption.ProxyUser.name()) != null) {
			System.setProperty(
			        InstallerSetting.ProxyUser.getKey(),
			        config.getProperty(InstallOption.ProxyUser.name())
			);
			System.setProperty(
			        InstallerSetting.ProxyPwd.getKey(),
			        config.getProperty(InstallOption.ProxyPwd.name())
			);
		}

		// Fail if no internet connection is available
		if (!resolveChoice(false, false)) {
			throw new CliException(
			        LocaleManager.getLocalizednoHTMLString(
			                StaticLanguageBundleKey.INTERNET_CONNECTION_FAILED_MSG,
			                true
			        ),
			        ExitCode.InternetConnectionFailed,
			        false
			);
		}
	}

	/**
	 * Writes a configuration file for the loaded data, using the destination from
	 * getInstallDestination, and logs the default path taken from the generator. For non-Install
	 * types the destination lookup can throw before anything is written.
	 */
	private void generateConfig(Properties config) throws CliException {

		ConfigurationGenerator g =
		        new ConfigurationGenerator(config, installData);
		String path = g.getDefaultConfigPath();
		g.writeConfigFile(null, getInstallDestination(config));

		logger.info(
		        LocaleManager.getLocalizedString(
		                StaticLanguageBundleKey.CLI_CONFIG_SUCCESS,
		                false,
		                path
		        )
		);
	}


	/**
	 * Prints every active package, then its modules with each module's scripts, then the
	 * package-level scripts. Visibility is not checked. printDecorator prints each entry as name:1
	 * or name:0, the same form parseSelection reads for Modules and InstallOptions.
	 */
	private void listEditions() {

		System.out.println(
		        LocaleManager
		                .getLocalizednoHTMLString(
		                        StaticLanguageBundleKey.CLI_INFO_EDITIONLIST,
		                        true
		                )
		);
		// Show all eligible packages
		Iterator<Package> i = installData
		        .getActivePackages()
		        .iterator();
		while (i.hasNext()) {
			Package pkg = i.next();
			System.out.println("\t" + pkg.getName());
			System.out.println("\t  Modules:");
			for (IDataEltDecorator<? extends Module<?>> dMod : pkg.getAllModules()) {
				printDecorator(dMod, 2);

				List<IDataEltDecorator<Script>> scripts = new ArrayList<IDataEltDecorator<Script>>();

				// Add module options and print out according to source
				scripts.addAll(dMod.getElement()
				        .getPreInstScripts());
				scripts.addAll(dMod.getElement()
				        .getPostInstScripts());

				// The Scripts heading is printed only when the module has scripts.
				if (scripts.size() > 0) {
					System.out.println("\t\t  Scripts:");
				}
				for (IDataEltDecorator<Script> dOpt : scripts) {
					printDecorator(dOpt, 3);
				}
			}

			List<IDataEltDecorator<Script>> scripts =
			        new ArrayList<IDataEltDecorator<Script>>();
			scripts.addAll(pkg.getPreInstScripts());
			scripts.addAll(pkg.getPostInstScripts());
			if (scripts.size() > 0) {
				System.out.println("\t  Scripts:");
			}
			for (IDataEltDecorator<Script> s : scripts) {
				printDecorator(s, 2);
			}
		}
	}

	/**
	 * Indents by tabDepth tabs, then prints the element name followed by 1 when selected or 0
	 * otherwise. For example, depth 2 and a selected module named Core Tools give two tabs, then
	 * Core Tools:1.
	 */
	private void printDecorator(IDataEltDecorator<?> d, int tabDepth) {
		for (; tabDepth > 0; tabDepth--) {
			System.out.print("\t");
		}
		System.out.print(d.getElement()
		        .getName() + ":");
		if (d.isSelected()) {
			System.out.println("1");
		}
		else {
			System.out.println("0");
		}

	}

	/**
	 * Accepts a single 0 or 1 with optional surrounding whitespace; for example, " 1 " gives true
	 * and "0" gives false. Values such as true or yes throw a syntax error naming the key and the
	 * raw value.
	 */
	private boolean parseFlag(String key, String rawVal) throws CliException {
		boolean flag = false;
		Pattern pattern = Pattern.compile("^\\s*([0|1])\\s*$");
		Matcher matcher = pattern.matcher(rawVal);
		if (matcher.matches()) {
			flag = matcher.group(1)
			        .equals("1");
		}
		else {
			throw new CliException(
			        LocaleManager
			                .getLocalizednoHTMLString(
			                        StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_VALUE_ERROR,
			                        true,
			                        key,
			                        rawVal
			                ),
			        ExitCode.CLIError,
			        false
			);
		}
		return flag;
	}

	/**
	 * Authenticates with the token saved in the authentication key file, or
	 * with the user name and password from the configuration when no such
	 * file exists.
	 * 
	 * @param config
	 * @throws CliException
	 */
	private void authenticateWithToken(Properties config) throws CliException {
		File authKey = new File(authKeyFile);

		// A key file takes precedence over UserName and PassWord in the configuration.
		if (authKey.exists()) {
			String message = null;
			try {
				// The bytes are decoded with the platform default charset.
				String text = new String(Files.readAllBytes(authKey.toPath()));
				JSONParser parser = new JSONParser();

				// Content that is not a JSON object fails the cast, and the Throwable catch turns
				// that into a generic authentication message. The stored expiration is not checked
				// here.
				JSONObject jObj = (JSONObject) parser.parse(text);
				String username = (String) jObj.get("username");
				String token = (String) jObj.get("token");

				if ((username != null) && (token != null)) {
					// authSession is assigned before login, so getPanel returns this session even
					// when login then throws.
					authSession = OmsAuthenticator.getInstance();
					authSession.login(username, token);
					logger.info(
					        LocaleManager.getLocalizedString(
					                StaticLanguageBundleKey.CLI_SUCCESS_AUTH_WITH_TOKEN,
					                true,
					                username
					        )
					);
				}
				else {
					message =
					        LocaleManager.getLocalizedString(
					                StaticLanguageBundleKey.NO_TOKEN_FOUND_IN_FILE,
					                true,
					                authKeyFile
					        );
				}
			}
			catch (ParseException e) {
				message =
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.NO_TOKEN_FOUND_IN_FILE,
				                true,
				                authKeyFile
				        );
				logger.debug(message, e);
			}
			catch (AuthException e1) {
				message = e1.getMessage();
			}
			catch (NoRouteToHostException | UnknownHostException
			        | HttpHostConnectException ex1) {
				message =
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST,
				                true
				        );
				logger.debug(message, ex1);
			}
			catch (ConnectTimeoutException | SocketTimeoutException e) {
				message =
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS,
				                true
				        );
				logger.debug(message, e);
			}
			catch (SSLException ex2) {
				message =
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.CERTIFICATE_ERROR_TO_HTTPS,
				                true
				        );
				logger.debug(message, ex2);
			}
			catch (IOException e) {
				message =
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.FAIL_READING_AUTHTOKEN_FILE,
				                true,
				                e.getMessage()
				        );
				logger.debug(message, e);
			}
			catch (HttpException2 he2) {
				message =
				        he2.getStatusText();

				logger.debug(message, he2);
			}
			catch (Throwable ex2) {
				message = MessageFormat.format(
				        "Authentication error: {0}",
				        ex2.getMessage()
				);
				logger.debug(message, ex2);
			}
			// A message recorded by any catch above ends the action; a successful login leaves it
			// null.
			if (message != null) {
				throw new CliException(
				        message,
				        InstallConsts.ExitCode.CLIError,
				        false
				);

			}
		}
		else if (config.getProperty(InstallOption.UserName.name()) == null) {
			throw new CliException(
			        LocaleManager.getLocalizednoHTMLString(
			                StaticLanguageBundleKey.CLI_AUTH_TOKEN_FILE_NOT_FOUND,
			                true
			        ),
			        InstallConsts.ExitCode.CLIError,
			        false
			);
		}
		else {
			// Auth or get session here
			String username = config.getProperty(InstallOption.UserName.name());
			// PassWord may be absent, in which case null is passed to login.
			String password = config.getProperty(InstallOption.PassWord.name());
			String message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.AUTH_OK, true);

			try {
				// As in the key-file branch, authSession is set before login. Each failure below
				// is logged at error level before it is thrown.
				authSession = Authenticator2.getInstance();
				authSession.login(username, password);

			}
			catch (AuthFailureException aue) {
				message = MessageFormat.format(
				        "Authentication error: {0}",
				        aue.getMessage()
				);

				logger.error(message);
				throw new CliException(
				        message,
				        InstallConsts.ExitCode.CLIError,
				        false
				);
			}
			catch (AuthException ae) {
				message = MessageFormat.format(
				        "Authentication error: {0}",
				        ae.getMessage()
				);

				logger.error(message);
				throw new CliException(
				        message,
				        InstallConsts.ExitCode.CLIError,
				        false
				);
			}
			catch (NoRouteToHostException | UnknownHostException
			        | HttpHostConnectException ex) {
				logger.error(
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST,
				                true
				        )
				);

				throw new CliException(
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST,
				                true
				        ),
				        InstallConsts.ExitCode.CLIError,
				        false
				);
			}
			catch (SSLException | ConnectTimeoutException | SocketTimeoutException e) {
				logger.error(
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS,
				                true
				        )
				);

				throw new CliException(
				        LocaleManager.getLocalizedString(
				                StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS,
				                true
				        ),
				        InstallConsts.ExitCode.CLIError,
				        false
				);
			}
			catch (HttpException2 e1) {
				logger.error(e1.getStatusText());
				throw new CliException(
				        e1.getStatusText(),
				        InstallConsts.ExitCode.CLIError,
				        false
				);
			}
			catch (Throwable e) {
				message = MessageFormat.format(
				        "Authentication error: {0}",
				        e.getMessage()
				);

				logger.error(message);
				throw new CliException(
				        message,
				        InstallConsts.ExitCode.CLIError,
				        false
				);
			}
		}
	}

	/**
	 * Validates the path provided is a directory that contains all archives and downloads necessary.   If the check
	 * errors, the an exception is thrown.
	 * <p>
	 * <b>Side effects:</b>
	 * </p>
	 * <ul>
	 * <li>logger.error()</li>
	 * <li>system property RuntimeUtilities.InstallerSetting.PayloadLocationFromUser</li>
	 * </ul>
	 * 
	 * @param path
	 * @throws CliException
	 */
	private void setPayloadLocation(String path)
	        throws CliException {

		// check specified directory
		ValidationResult valRes =
		        DirectoryValidator.checkDestination(path);

		if (!valRes.isValid()) {
			logger.error(valRes.getMessage());
			throw new CliException(
			        valRes.getMessage(),
			        ExitCode.CLIError,
			        false
			);
		}

		// A valid directory is accepted only if hasAllArchives finds the full payload. The stored
		// path is normalized and absolute; for example, /data/../pkg becomes /pkg.
		File f = new File(path);
		if (InstallerFactory.getInstance(null).hasAllArchives(f)) {
			System.setProperty(
			        InstallerSetting.PayloadLocationFromUser
			                .getKey(),
			        f.toPath().normalize().toFile().getAbsolutePath()
			);
		}
		else {
			// For a directory without all archives, the setting is overwritten before the error is
			// thrown.
			System.setProperty(
			        InstallerSetting.PayloadLocationFromUser
			                .getKey(),
			        ""
			);
			String message =
			        LocaleManager.getLocalizedString(
			                StaticLanguageBundleKey.INVALID_PAYLOAD_LOCATION_MSG,
			                false,
			                path
			        );

			logger.error(message);
			throw new CliException(
			        message,
			        InstallConsts.ExitCode.CLIError,
			        false
			);
		}
	}

	@Override
	public void showLocalizedMessage(
	        LanguageBundleKey titleKey,
	        LanguageBundleKey messageKey,
	        String... parms) {

	}

	@Override
	public void showText(
	        String title,
	        String message) {

	}

	@Override
	public void showDetail(
	        String title,
	        String detail) {

	}

	@Override
	public boolean confirmWithOptions(
	        LanguageBundleKey titleKey,
	        LanguageBundleKey messageLineOneKey,
	        LanguageBundleKey messageLineTwoKey,
	        LanguageBundleKey messageLineThreeKey,
	        String... parms) {

		// Lines two and three are localized with the same parameters before the call is handed to
		// confirmWithDetails, which ends in confirmMessage, so the answer is false.
		String message = LocaleManager.getLocalizedString(
		        messageLineTwoKey,
		        true,
		        (Object[]) parms
		);

		String note = LocaleManager.getLocalizedString(
		        messageLineThreeKey,
		        true,
		        (Object[]) parms
		);

		return confirmWithDetails(
		        titleKey,
		        messageLineOneKey,
		        message,
		        note,
		        parms
		);
	}

	@Override
	public boolean confirmMessage(
	        LanguageBundleKey titleKey,
	        LanguageBundleKey messageKey,
	        String... parms) {

		// Title and message are only logged at debug level; no input is read from the user.
		String title = LocaleManager.getLocalizedString(
		        titleKey,
		        true
		);

		String message = LocaleManager.getLocalizedString(
		        messageKey,
		        true,
		        (Object[]) parms
		);

		logger.debug(title + " " + message);

		// always return false
		return false;
	}

	@Override
	public boolean confirmWithDetails(
	        LanguageBundleKey titleKey,
	        LanguageBundleKey messageKey,
	        String details,
	        String note,
	        String... parms) {
		// Delegates to confirmMessage with the title key, the message key and parms.
		return confirmMessage(
		        titleKey,
		        messageKey,
		        parms
		);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ellarel.installer.api.MessageHandler#resolveChoice(boolean, boolean)
	 */
	@Override
	public boolean resolveChoice(boolean useOffline, boolean useSN) {
		if (useOffline) {
			// Reset connection state and try to reconnect
			InternetConnectionChecker.getInstance().disconnect();
		}

		// Try to connect
		boolean isConnected =
		        InternetConnectionChecker.getInstance().isConnected();

		// When the checker reports no connection, an active check is run. With useOffline true,
		// the disconnect above means this check always follows.
		if (!isConnected) {
			isConnected =
			        InternetConnectionChecker.getInstance().checkInternetConnection();
		}

		return isConnected;
	}

	@Override
	public void refresh() {
		// Repeats authenticateWithToken with the configuration stored by execute. Failures are
		// logged rather than thrown, since this override declares no checked exceptions.
		if (properties != null) {
			try {
				authenticateWithToken(properties);
			}
			catch (CliException e) {
				logger.error("", e);
			}
		}
	}

	@Override
	public AuthSession getPanel() {
		// Returns the session from the last authenticateWithToken call, or null.
		return authSession;
	}

	public static void main(String[] args) {
		// Command-line check of isValidEmail for args[0]. With no arguments, args[0] throws before
		// the try.
		String email = args[0];

		try {
			if (isValidEmail(email)) {
				System.out.println(email + " is valid");
			}
			else {
				System.out.println(email + " is not valid");
			}
		}
		catch (Throwable t) {
			System.out.println(t.getMessage());
		}
	}

}
