/*
 * Runs one command-line installer action against the shared InstallerContext singleton, and also
 * acts as that context's callback for prompts, connectivity checks and re-authentication. The
 * constructor registers the handler and caches the install data. execute then dispatches on the
 * action type to a routine that reads the parsed configuration Properties, validates each value,
 * and pushes the results into the context or into System properties. Each routine ends by calling
 * startInstall with a fresh CliCallback. Install, Update and ForceUpdate share
 * applyCommonSettings, which handles shortcut, cores, payload, registry and file-association
 * choices and, for network installs, connectivity, destination and login. Validation failures
 * surface as InstallerCliException carrying a localized message, and the Properties given to
 * execute are kept so that onAuthenticate can repeat the login later.
 */
package cli;

import auth.AuthenticationException;
import auth.ServerException;
import auth.SessionCookies;

import com.ellarel.installer.api.InstallConsts.ActionType;
import com.ellarel.installer.api.InstallConsts.ConfigKey;
import com.ellarel.installer.api.InstallConsts.CoresMode;
import com.ellarel.installer.api.InstallConsts.ErrorType;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallOperations;
import com.ellarel.installer.api.InstallerCallback;
import com.ellarel.installer.api.InstallerContext;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.UpdateData;
import com.ellarel.installer.swig.InstalledEditionInfo;

import installer.runtime.LogFactory;
import installer.runtime.RuntimeUtilities;
import installer.runtime.RuntimeUtilities.OsFamily;
import installer.runtime.RuntimeUtilities.Setting;
import installer.runtime.StringUtils;

import java.io.File;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import network.ConnectionFailedException;
import network.InternetConnectionDetector;

import edition.EditionMatcher;

import validation.DiskSpaceResult;
import validation.PathUtils;
import validation.ProgramGroupResult;

import org.apache.commons.cli.CommandLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;

/**
 * CLIActionHandler.java 
 * Handles executing the given cli action
 */
public class CLIActionHandler implements InstallerCallback {
	
	/**
	 * Warnings about ignored selections and authentication failures are logged here, while
	 * listEditions writes straight to standard output.
	 */
	private static final Logger logger = LogFactory.getLogger("com.ellarel.installer.cli.CLIActionHandler");

	/**
	 * Fixed at construction; execute switches on it, so one handler runs exactly one kind of
	 * action.
	 */
	private ActionType actionType;
	/**
	 * Taken from the context at construction; edition, module and script lookups all search it,
	 * and update requires it to be an UpdateData.
	 */
	private InstallData installData;
	/**
	 * Null until execute stores the configuration; onAuthenticate does nothing while it is still
	 * null.
	 */
	private Properties properties;
	
	/**
	 * Construct action handler 
	 * @param actionType
	 */
	public CLIActionHandler(ActionType actionType) {
		this.actionType = actionType;
		
		// The uninstall mode is set as a System property before the handler registers itself, so
		// it is already in place when the context first calls back.
		if(actionType.equals(ActionType.Uninstall)) {
			// set the internal property that we are uninstalling
			System.setProperty(Setting.InstallationMode.key(), InstallType.Uninstall.name());
		}
		// Registration makes this object the callback the context uses for confirmations, issue
		// reports and connectivity checks; the install data is read only after it.
		InstallerContext.getInstance().addCallback(this);
		installData = InstallerContext.getInstance().getInstallData();

	}
	
	/**
	 * Execute the action
	 * 
	 * @param cmd
	 * @param properties
	 * @throws InstallerCliException
	 */
	public void execute(CommandLine cmd, Properties properties) throws InstallerCliException {
		this.properties = properties;
		// Add, Uninstall, Update and ForceUpdate call RuntimeUtilities.refreshXic after the action
		// returns, while Install, ListEditions, ConfigGen and DownloadOnly do not; an exception
		// from the action skips the refresh.
		switch(this.actionType) {
		case Install:
			this.install(properties);
			break;
		case Add:
			this.install(properties);
			RuntimeUtilities.refreshXic();
			break;
		case ListEditions:
			this.listEditions();
			break;
		case ConfigGen:
			this.generateConfig(properties);
			break;
		case Uninstall:
			this.uninstall();
			RuntimeUtilities.refreshXic();
			break;
		case Update:
			this.update(properties);
			RuntimeUtilities.refreshXic();
			break;
		case ForceUpdate:
			this.forceUpdate(properties);
			RuntimeUtilities.refreshXic();
			break;
		case DownloadOnly:
			this.downloadOnly(properties);
			break;
		default:
			// The error text offers Install, ListEditions and Uninstall as the accepted values of
			// -a.
			throw new InstallerCliException(LocaleManager.getLocalizednoHTMLString(
					StaticLanguageBundleKey.CLI_INVALID_ARGUMENT, true, "-a", "[Install, ListEditions, Uninstall]"), 
					ErrorType.CLIError, true);
		}
	}
	
	/**
	 * Download only 
	 * @param p
	 * @throws InstallerCliException 
	 */
	private void downloadOnly(Properties p) throws InstallerCliException {
		// Download-only sets the install type first, then the platform and cores, then the target
		// directory; no edition, module, destination or disk-space checks run.
		InstallerContext.getInstance().setInstallType(InstallType.DownloadOnly);
		setPlatform();
		//cores setting
		applyCoresSetting(p);		 
		String dir = this.getDownloadDirectory(p);
		InstallerContext.getInstance().setDirectory(dir);
		CliCallback cb = new CliCallback();
		InstallerContext.getInstance().startInstall(cb, cb);
	}
	
	/**
	 * set the platform type
	 */
	private void setPlatform(){
		// Any host that is not Windows is reported as the Linux family.
		OsFamily family = RuntimeUtilities.isWindows ? OsFamily.Windows : OsFamily.Linux;
		InstallerContext.getInstance().setPlatform(family);
	}
	
	
	/**
	 * Update action
	 * 
	 * @param p
	 * @throws InstallerCliException 
	 */
	private void update(Properties p) throws InstallerCliException {
		UpdateData upd = null;
		try {
			// An update needs install data of type UpdateData; a failed cast becomes a CLI error
			// about an invalid update image instead of a ClassCastException.
			upd = (UpdateData)installData;
		} catch(ClassCastException cce) {
			throw new InstallerCliException(LocaleManager.getLocalizednoHTMLString(
					StaticLanguageBundleKey.CLI_INVALID_UPDATE_IMAGE, true), 
					ErrorType.CLIError, false);
		}
		
		// Installed editions are matched against the update's target versions, build version and
		// package references, and the number of matches decides what follows.
		List<InstalledEditionInfo> eds = EditionMatcher.getInstance().findMatchingEditions(
				upd.getAppliesToVersions(), upd.getAppliesToBuildVersion(), this.installData.getPkgRefs());
		Iterator<InstalledEditionInfo> itr = eds.iterator();
		
		// Zero matches is an error naming the install type, and exactly one match is taken without
		// looking at Destination. Two or more need a Destination equal, ignoring case, to one
		// match's installed path; for example, Destination "C:\App" selects the edition installed
		// at "c:\app".
		if(eds.size() == 0) {
			String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_NO_VALID_INSTALL_FOR_UPDATE, 
					true, InstallerContext.getInstance().getInstallType().name());
			throw new InstallerCliException(msg, ErrorType.CLIError, false);
		} else if(eds.size() == 1) {
			InstalledEditionInfo edition = itr.next();
			InstallerContext.getInstance().setInstalledEdition(edition);
		} else { //eds.size() >= 2
			String destInput = p.getProperty(ConfigKey.Destination.name());
			if(destInput == null) {
				String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_MULTI_INSTALL_FOR_UPDATE, 
						true, InstallerContext.getInstance().getInstallType().name());
				throw new InstallerCliException(msg, ErrorType.CLIError, false);
			}
			
			boolean found = false;
			// The loop stops at the first path that matches, so list order breaks ties.
			while(itr.hasNext() && !found) {
				InstalledEditionInfo edition = itr.next();
				if(edition.getInstalledPath().equalsIgnoreCase(destInput)) {
					found = true;
					InstallerContext.getInstance().setInstalledEdition(edition);
				}
			}
			
			if(!found) {
				String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_CONFIG_INVALID_DESTINATION_FOR_UPDATE, 
						true, ConfigKey.Destination.name(), ConfigKey.Destination.name());
				throw new InstallerCliException(msg, ErrorType.CLIError, false);
			}
		}
	
		// Common settings run only after the installed edition is known, and only then does the
		// update start.
		applyCommonSettings(p);
		CliCallback cb = new CliCallback();
		InstallerContext.getInstance().startInstall(cb, cb);
	}
	
	
	/**
	 * Force an update
	 * @param p
	 * @throws InstallerCliException 
	 */
	private void forceUpdate(Properties p) throws InstallerCliException {
		// Destination is checked only for null, so an empty value is passed on; XInstallDirectory
		// must be non-empty and must exist on disk.
		String destInput = p.getProperty(ConfigKey.Destination.name());
		
		if(destInput == null) {
			String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_NO_DESTINATION_FOR_UPDATE, true);
			throw new InstallerCliException(msg, ErrorType.CLIError, false);
		}
		
		String xInstall = p.getProperty(ConfigKey.XInstallDirectory.name());
		if(xInstall == null || xInstall.isEmpty()) {
			String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_NO_XINSTALL_DIR_FOR_UPDATE, 
					true, InstallerContext.getInstance().getInstallType().name());
			throw new InstallerCliException(msg, ErrorType.CLIError, false);
		}
		
		//Throw error if XInstall dir does not exist
		if (!new File(xInstall).exists()) {
			String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_INVALID_XINSTALL_DIR_FOR_UPDATE, 
					true, xInstall);
			throw new InstallerCliException(msg, ErrorType.CLIError, false);
		}
		
		// Both paths are handed to the context together, after all three checks pass.
		InstallerContext.getInstance().setXInstallDirectory(destInput, xInstall);
		
		applyCommonSettings(p);
		
		CliCallback cb = new CliCallback();
		InstallerContext.getInstance().startInstall(cb, cb);
	}
	
	/**
	 * applyCoresSetting
	 * @param properties
	 */
	private void applyCoresSetting(Properties properties){
		// When the key is absent the setting is left untouched. Any value other than the minimum
		// or maximum strings, compared ignoring case, falls back to Recommended instead of raising
		// an error.
		if(properties.getProperty(ConfigKey.CoresToUse.name()) != null) {
			String coresToUse = properties.getProperty(ConfigKey.CoresToUse.name());
			CoresMode mode = CoresMode.Recommended;
			if(coresToUse.equalsIgnoreCase(CoresMode.Minimum.getValue()))
				mode = CoresMode.Minimum;
			else if(coresToUse.equalsIgnoreCase(CoresMode.Maximum.getValue()))
				mode = CoresMode.Maximum;

			System.setProperty(Setting.CoresSetting.key(), mode.getValue());
		}
	}
	
	/**
	 * applyCommonSettings
	 * @param properties
	 * @throws InstallerCliException
	 */
	private void applyCommonSettings(Properties properties) throws InstallerCliException{
		// Shortcut settings run first, so a bad program group folder stops everything before
		// cores, payload, registry or network steps are applied.
		applyShortcutSettings(properties);
		applyCoresSetting(properties);

		// A configured payload location wins over an existing Setting value. For example, if the
		// Setting holds /a and the config holds /b, then /b is validated and stored; when neither
		// is set, this step is skipped.
		if ( Setting.PayloadLocationFromUser.value() != null ||
				properties.getProperty(ConfigKey.PayloadLocationFromUser.name()) != null) {
			String val = (properties.getProperty(ConfigKey.PayloadLocationFromUser.name()) != null) ? 
					properties.getProperty(ConfigKey.PayloadLocationFromUser.name()) : Setting.PayloadLocationFromUser.value();
			setPayloadLocation(val);

		}

		//Create registry setting
		String createReg = properties.getProperty(ConfigKey.CreateInstallRegistry.name());
		// Only the exact lowercase string "false" disables registry creation; "0", "False" or any
		// other value leaves it enabled.
		if(createReg != null) {
			if(createReg.equals("false"))
				System.setProperty(Setting.NoInstallRegistryCreation.key(), "1");
		}
		
		//Create file Association
		boolean fileAssociation = false;
		// Unlike shortcuts, file association defaults to false when the key is absent; a given
		// value must be 0 or 1.
		String fileAssociate = properties.getProperty(ConfigKey.CreateFileAssociation.name());
		if( fileAssociate != null)
			fileAssociation = this.parseBoolean(ConfigKey.CreateFileAssociation.name(), fileAssociate);
		InstallerContext.getInstance().setCreateFileAssociation(fileAssociation);
		
		//Internet Connection
		if( InstallerContext.getInstance().isNetworkInstall() ) {
			checkInternetConnection(properties);
		}
		
		if(InstallerContext.getInstance().isNetworkInstall()) {
			//Resolve installation path
			String destDir = InstallerContext.getInstance().resolveInstallPath(getDestination(properties));

			//Set destination directory
			InstallerContext.getInstance().setDirectory(destDir);
		}
		
		// authenticate user 
		if(InstallerContext.getInstance().isNetworkInstall() &&  Setting.PayloadURL.value() == null)
			this.authenticate(properties);
		

	}
	
	/**
	 * Initiate the install
	 * 
	 * @param properties
	 * @throws InstallerCliException 
	 */
	private void install(Properties properties) throws InstallerCliException {
		//Edition selection
		Package edition = selectEdition(properties);
		
		//Module selection
		this.applyModules(edition, properties.getProperty(ConfigKey.Modules.name()));
		
		//Install option selection
		this.applyInstallOptions(edition, properties.getProperty(ConfigKey.InstallOptions.name()));
		

		// Edition, modules and install options above are applied in that order because
		// applyInstallOptions gathers only the scripts of modules selected at that point. Disk
		// space is checked before the common settings, so a space failure stops the run before
		// proxy, login or shortcut values are applied.
		String installDestination = getDestination(properties);
		//Check disk space
		DiskSpaceResult result = InstallerContext.getInstance().checkDiskSpace(installDestination);
		if(!result.isOk())
			throw new InstallerCliException(StringUtils.stripHtml(result.getMessage()), ErrorType.CLIError, false);
		
		applyCommonSettings(properties);
		
		CliCallback cb = new CliCallback();
		
		// Cancel the install on kill signal
		if(InstallerContext.getInstance().getInstallType() == InstallType.Install) {
			// Only a fresh Install shuts down Xic and gets a shutdown hook; Add also reaches this
			// method but skips both.
			RuntimeUtilities.shutdownXic();
			// Registered as a JVM shutdown hook; it cancels the running install only when
			// ShutdownState reports no pending shutdown yet.
			Thread hook = new Thread() {
				@Override
				public void run() {
					if(!ShutdownState.isPending()) {
						ShutdownState.setPending(true);
						InstallerContext.getInstance().cancelInstall();
					}
				}
			};
				
			try {
				hook.join();
			} catch (InterruptedException e) {
				// do nothing
			}
			
			// The hook is registered only after every validation step has passed, just before the
			// install starts.
			Runtime.getRuntime().addShutdownHook(hook);
		}
		InstallerContext.getInstance().startInstall(cb, cb);		
	}
	
	/**
	 * Uninstall action
	 */
	private void uninstall() {
		// Uninstall reads no configuration properties; it only sets the type and starts with a
		// CliCallback.
		InstallOperations ctx = InstallerContext.getInstance();
		ctx.setInstallType(InstallType.Uninstall);
		CliCallback cb = new CliCallback();
		ctx.startInstall(cb, cb);		
	}
	
	/**
	 * For a fresh Install this returns Destination or the context default. For any other install
	 * type it ignores Destination and returns the installed record's root, raising an error when
	 * no record exists.
	 */
	public static String getDestination(Properties properties) throws InstallerCliException {
		String installDestination = null;
		
		if (InstallerContext.getInstance().getInstallType() == InstallType.Install) {
			installDestination = properties.getProperty(ConfigKey.Destination.name());
			if (installDestination == null) {
				installDestination = InstallerContext.getInstance().getDefaultDestination();
			}
		} else { //uninstall, modify, repair, conversion
			if (InstallerContext.getInstance().getInstalledRecord() == null) {
				String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_INSTALL_RECORD_NOT_FOUND, 
						true, InstallerContext.getInstance().getInstallType().name());
				throw new InstallerCliException(msg, ErrorType.CLIError, false);
			}
			installDestination = InstallerContext.getInstance().getInstalledRecord().getInstallationRoot();
		}
		return installDestination;
	}
	
	/**
	 * Returns the configured download directory, or the default one
	 * 
	 * @param properties
	 * @return
	 */
	private String getDownloadDirectory(Properties properties){
		// Only a missing key falls back to the default; an empty value is returned as it is.
		String directory = properties.getProperty(ConfigKey.DownloadDirectory.name());
		if(directory == null)
			directory = InstallerContext.getInstance().getDefaultDownloadDirectory();
		
		return directory;
	}

	
	/**
	 * Parse the properties for shortcut selection
	 * 
	 * @param properties
	 * @throws InstallerCliException 
	 */
	protected void applyShortcutSettings(Properties properties) throws InstallerCliException {
		//Desktop shortcut
		boolean createDesktop = true;
		// Each shortcut option defaults to true when its key is absent, and a given value must
		// pass parseBoolean.
		String createDesktopShort = properties.getProperty(ConfigKey.CreateDesktopShortcuts.name());
		if(createDesktopShort != null)
			createDesktop = parseBoolean(ConfigKey.CreateDesktopShortcuts.name(), createDesktopShort);
		InstallerContext.getInstance().setCreateDesktopShortcuts(createDesktop);
		
		//Program group shortcut
		boolean createProgramGroup = true;
		String createProgramGroupShort = properties.getProperty(ConfigKey.CreateProgramGroupShortcuts.name());
		if(createProgramGroupShort != null)
			createProgramGroup = parseBoolean(ConfigKey.CreateProgramGroupShortcuts.name(), createProgramGroupShort);
		InstallerContext.getInstance().setCreateProgramGroupShortcuts(createProgramGroup);
		
		//For all users shortcuts
		boolean createForAllUsers = true;
		String createForAllShort = properties.getProperty(ConfigKey.CreateShortcutsForAllUsers.name());
		if(createForAllShort != null) {
			createForAllUsers = parseBoolean(ConfigKey.CreateShortcutsForAllUsers.name(), createForAllShort);
			// A request for all-users shortcuts from a user who is not elevated is turned into
			// false with a warning rather than an error.
			if(createForAllUsers) {
				boolean currentUserIsElevated = InstallerContext.getInstance().getCurrentUser().isElevated();
				if(!currentUserIsElevated) {
					String message=LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.NOT_ELEVATED_USER_TO_CREATE_SHORTCUTS_FOR_ALL_USERS, true);
					logger.warn(message);
					createForAllUsers = false;
				}
			}
		}
		
		InstallerContext.getInstance().setCreateShortcutsForAllUsers(createForAllUsers);
		
		//Program group folder (only validated for a new install)
		if(InstallerContext.getInstance().getInstallType() == InstallType.Install && createProgramGroup) {
			String progGroupFolder = properties.getProperty(ConfigKey.ProgramGroupFolder.name());
			ProgramGroupResult result = InstallerContext.getInstance().checkProgramGroup(progGroupFolder);
			if(!result.isValid())
				throw new InstallerCliException(StringUtils.stripHtml(result.getMessage()), ErrorType.CLIError, false);
		}
	}
	
	/**
	 * Check properties for an edition selection and attempt to set the edition
	 * 
	 * @return
	 * @throws InstallerCliException 
	 */
	protected Package selectEdition(Properties properties) throws InstallerCliException {
		Package selectedEdition = null;
		// Matching uses the HTML-stripped package name, exact and case-sensitive, and the first
		// match wins. It searches every package, visible or not, while the error lists only
		// visible names; a missing Edition key never matches and so always ends in that error.
		String edition = properties.getProperty(ConfigKey.Edition.name());
		
		for(Package ed : installData.getPackages()) {
			if(StringUtils.stripHtml(ed.getName()).equals(edition)) {
				logger.info(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_INFO_SELECTED_EDITION, true, edition));
				selectedEdition = ed;
				break;
			}
		}
		
		if(selectedEdition == null) {
			String valid = getEditionNames(installData);
			String msg = LocaleManager.getLocalizednoHTMLString(
					StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_EDITION_VALUE_ERROR, true, "Edition", edition, valid);
			throw new InstallerCliException(msg, ErrorType.CLIError, false);
		}
		
		//Only valid editions will attempt to get set, so we should only hit this part if edition is valid
		InstallerContext.getInstance().setSelectedPackage(selectedEdition);
		return selectedEdition;
	}
	
	/**
	 * Returns the list of valid editions
	 * @param data 
	 * 
	 * @return
	 */
	public static String getEditionNames(InstallData data) {
		// Names come from a HashSet, so duplicates collapse and the order is unspecified; for
		// visible packages A and B the result is "A","B" in either order, and no visible packages
		// give an empty string.
		HashSet<String> editions = getVisiblePackageNames(data);
		StringBuilder sb = new StringBuilder();
		
		for(String edition : editions) {
			if(sb.length() > 0) {
				sb.append(",");
			}
			sb.append("\"");
			sb.append(edition);
			sb.append("\"");
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Get all the visible Packages (Editions)
	 *
	 * @return package names
	 */
	public static HashSet<String>getVisiblePackageNames(InstallData data) {
		HashSet<String> names = new HashSet<String>();
		for (Package p : data.getPackages()) {
			if (p.isVisible()) {
				names.add(p.getNameNoHtml());
			}
		}
	
		return names;
	}
	
	/**
	 * Parse the selected modules and enable/disable the modules accordingly
	 * Modules format: [module]:[1|0],[module]:[1|0] ...
	 * 
	 * @param edition
	 * @param moduleSelection
	 * @throws InstallerCliException 
	 */
	protected void applyModules(Package edition, String moduleSelection) throws InstallerCliException {
		// A null selection leaves every module at its default. Names are processed in HashMap
		// order and compared with HTML-stripped module names; any unknown name aborts with an
		// error quoting the whole selection string.
		if(moduleSelection != null) {
			logger.debug("Module selection: " + moduleSelection);
			
			Map<String,Boolean> modules = parseSelections(moduleSelection, ConfigKey.Modules);
			
			for(String module: modules.keySet()) {
				boolean validModule = false;
				for(IDataEltDecorator<Module> m : edition.getAllModules()) {
					
					if(module.equals(StringUtils.stripHtml(m.getElement().getName()))) {
						validModule = true;
						Boolean toSelect=modules.get(module);
						
						//make sure not trying to select a read only module that is deselected (and vice versa)
						if (toSelect){
							if(!m.isSelected() && m.isReadOnly()) {
								String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_WARN_IGNORE_MODULE_SELECTION, 
										true, module);
								logger.warn(msg);
								continue;
							} else {
								logger.debug(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_INFO_SELECTED_MODULE, 
										true, module, "selected"));
							}
						}else{
							if(m.isSelected() && m.isReadOnly()) {
								String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_WARN_IGNORE_MODULE_SELECTION, 
										true, module);
								logger.warn(msg);
								continue;
							} else {
								logger.debug(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_INFO_SELECTED_MODULE, 
										true, module, "de-selected"));
							}
						}
						
						// The requested state is applied, and break stops at the first module
						// carrying that name.
						m.setAllSelected(modules.get(module));
						break;
					}
				}
				
				if(!validModule) {
					throw new InstallerCliException(LocaleManager.getLocalizednoHTMLString(
							StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_VALUE_ERROR, true, "Modules", moduleSelection), 
							ErrorType.CLIError, false);
				}
			}
		}
	}
	
	/**
	 * Parse out the string selections list for this key
	 * Selections string format:
	 * [element]:[1|0],[element]:[1|0] ...
	 * 
	 * @param selections
	 * @param key
	 * @throws InstallerCliException 
	 */
	private Map<String,Boolean> parseSelections(String selections, ConfigKey key) throws InstallerCliException {
		// For example, "a:1, b:0" splits into "a:1" and "b:0", giving a→true and b→false. Leading
		// whitespace of a name is dropped but trailing whitespace is kept, so "a :1" yields the
		// name "a ". The greedy group keeps everything before the last colon, so "x:y:1" yields
		// "x:y". A repeated name keeps its last value, null or empty input gives an empty map, and
		// an entry without a trailing digit raises an error naming the key and that entry.
		Map<String,Boolean> selectionMap = new HashMap<String,Boolean>();
		
		if(selections == null || selections.isEmpty())
			return selectionMap;
		
		String[] vals = selections.split("\\s*,\\s*");
		for(String v : vals){
			Matcher valMatcher = Pattern.compile("^\\s*(.*):([0|1])\\s*$").matcher(v);
			
			if(valMatcher.matches()) {
				String name = valMatcher.group(1);
				String select = valMatcher.group(2);
				selectionMap.put(name, select.equals("1"));
			} else {
				throw new InstallerCliException(LocaleManager.getLocalizednoHTMLString(
						StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_VALUE_ERROR, true, key.name(), v), ErrorType.CLIError, false);
			}
		}
		
		return selectionMap;
	}
	
	/**
	 * Parse the selected install options and enable/disable the scripts accordingly 
	 * Script format: [script-name]:[1|0],[script-name]:[1|0] ...
	 * 
	 * @param edition
	 * @param scriptInput
	 * @throws InstallerCliException 
	 */
	protected void applyInstallOptions(Package edition, String scriptInput) throws InstallerCliException {
		if(scriptInput != null) {
			logger.debug("InstallOption selection: " + scriptInput);
			// Candidate scripts are the edition's pre- and post-install scripts plus those of
			// currently selected modules. Unknown script names only produce a warning here,
			// whereas unknown module names raise an error.
			List<IDataEltDecorator<Script>> scripts = new ArrayList<IDataEltDecorator<Script>>();
			
			//Parse scripts into map
			Map<String,Boolean> scriptMap = parseSelections(scriptInput, ConfigKey.InstallOptions);
			
			//Collect scripts
			scripts.addAll(edition.getPreInstScripts());
			scripts.addAll(edition.getPostInstScripts());
			
			for(IDataEltDecorator<Module> m : edition.getAllModules()) {
				if(m.isSelected()) {
					scripts.addAll(m.getElement().getPostInstScripts());
					scripts.addAll(m.getElement().getPreInstScripts());
				}
			}
			
			//apply scripts to appropriate modules
			applyScripts(scripts, scriptMap);
		}
	}
	
	/**
	 * Run through and apply all the scripts in the given array
	 * 
	 * @param scripts
	 * @param scriptMap
	 * @throws InstallerCliException 
	 */
	private void applyScripts(List<IDataEltDecorator<Script>> scripts,
			Map<String,Boolean> scriptMap) throws InstallerCliException {
		
		// Script names are compared without stripping HTML, and there is no break, so every script
		// sharing a name gets the same treatment. A read-only script whose state differs from the
		// request is left alone with a warning.
		for(String script: scriptMap.keySet()) {
			boolean validScript = false;
			for(IDataEltDecorator<Script> s : scripts) {
				if(script.equals(s.getElement().getName())) {
					validScript = true;
					
					if(s.isReadOnly() && !scriptMap.get(script).equals(s.isSelected())) {
						String msg = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_WARN_IGNORE_SCRIPT_SELECTION, true, script);
						logger.warn(msg);
					} else {
						logger.debug("Set script "+script+" to "+scriptMap.get(script));
						s.setSelected(scriptMap.get(script));
					}
				}
			}
			
			if(!validScript) {
				logger.warn(LocaleManager.getLocalizednoHTMLString(
						StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_VALUE_ERROR, true, ConfigKey.InstallOptions.name(), script));
			}
		}
	}

	/**
	 * Check the internet connection
	 * 
	 * @param properties
	 * @throws InstallerCliException 
	 */
	protected void checkInternetConnection(Properties properties) throws InstallerCliException {
		//Set proxy
		if(properties.getProperty(ConfigKey.ProxyServer.name()) != null) {
			// Proxy values are published under the same Setting keys that isInternetAvailable
			// reads back; ProxyPort is copied whenever ProxyServer is present, and ProxyPwd
			// whenever ProxyUser is present.
			System.setProperty(Setting.ProxyServer.key(), properties.getProperty(ConfigKey.ProxyServer.name()));
			System.setProperty(Setting.ProxyPort.key(), properties.getProperty(ConfigKey.ProxyPort.name()));
		}
		
		if(properties.getProperty(ConfigKey.ProxyUser.name()) != null) {
			System.setProperty(Setting.ProxyUser.key(), properties.getProperty(ConfigKey.ProxyUser.name()));
			System.setProperty(Setting.ProxyPwd.key(), properties.getProperty(ConfigKey.ProxyPwd.name()));
		}
		
		// A failed check is reported with the InternetConnectionFailed error type rather than
		// CLIError.
		boolean connected = InstallerContext.getInstance().verifyConnection(false, false);
		if(!connected)
			throw new InstallerCliException(LocaleManager.getLocalizednoHTMLString(
					StaticLanguageBundleKey.INTERNET_CONNECTION_FAILED_MSG, true), ErrorType.InternetConnectionFailed, false);
	}
	
	/**
	 * Generates a config file for the installer (default, or edition based)
	 * 
	 * @param properties
	 * @throws InstallerCliException 
	 */
	private void generateConfig(Properties properties) throws InstallerCliException {
		// The destination comes from getDestination, so generating a config for anything but a
		// fresh Install needs an existing install record; the config name is read before
		// generation.
		ConfigGenerator gen = new ConfigGenerator(properties, installData);		
		
		String name = gen.getConfigName();
		gen.generate(null, getDestination(properties));
		logger.info(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_CONFIG_SUCCESS, 
						false, name));		
	}
	
	/**
	 * List out the editions and their modules/install options
	 */
	private void listEditions() {
		// Every package is listed, including invisible ones, with names not stripped of HTML.
		// Modules print at depth 2 and their scripts at depth 3, edition scripts at depth 2, and
		// pre-install scripts come before post-install ones.
		System.out.println(LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.CLI_INFO_EDITIONLIST, true));
		
		for(Package e : installData.getPackages()) {
			System.out.println("\t" + e.getName());
			System.out.println("\t" + "  Modules:");
			for(IDataEltDecorator<Module> m : e.getAllModules()) {
				printDecorator(m, 2);
				
				List<IDataEltDecorator<Script>> scripts = new ArrayList<IDataEltDecorator<Script>>();
				scripts.addAll(m.getElement().getPreInstScripts());
				scripts.addAll(m.getElement().getPostInstScripts());
				
				if(scripts.size() > 0)
					System.out.println("\t\t" + "  Scripts:");
				for(IDataEltDecorator<Script> script : scripts)
					printDecorator(script, 3);
			}
				
			List<IDataEltDecorator<Script>> scripts = new ArrayList<IDataEltDecorator<Script>>();
			scripts.addAll(e.getPreInstScripts());
			scripts.addAll(e.getPostInstScripts());
			
			if(scripts.size() > 0)
				System.out.println("\t" + "  Scripts:");
			for(IDataEltDecorator<Script> script : scripts)
				printDecorator(script, 2);
		}
	}
	
	/**
	 * Print out the decorator with the specified level if indentation
	 */
	private void printDecorator(IDataEltDecorator<?> dec, int level) {
		// Prints one tab per level, then the name and its current selection; a selected element
		// "Docs" at level 2 prints as two tabs followed by "Docs:1".
		for(; level > 0; level--)
			System.out.print("\t");
		
		System.out.print(dec.getElement().getName() + ":");
		if(dec.isSelected())
			System.out.println("1");
		else 
			System.out.println("0");
	}
	
	/**
	 * A single 0 or 1 with optional surrounding whitespace is accepted, so " 1 " gives true;
	 * "true" or "yes" raise an error naming the key and the value.
	 */
	private boolean parseBoolean(String key, String value) throws InstallerCliException {
		Matcher booleanMatch = Pattern.compile("^\\s*([0|1])\\s*$").matcher(value);
		
		if(booleanMatch.matches())
			return booleanMatch.group(1).equals("1");
		else
			throw new InstallerCliException(LocaleManager.getLocalizednoHTMLString(
					StaticLanguageBundleKey.CLI_CONFIG_SYNTAX_VALUE_ERROR, true, key, value), ErrorType.CLIError, false);
	}
	
	/**
	 * Attempt authentication
	 * 
	 * @param properties
	 * @throws InstallerCliException 
	 */
	private void authenticate(Properties properties) throws InstallerCliException {
		// A login needs UserName and fails with an unauthorized error without it; a missing
		// PassWord is passed on as null.
		if(properties.getProperty(ConfigKey.UserName.name()) != null) {
			String user = properties.getProperty(ConfigKey.UserName.name());
			String pwd = properties.getProperty(ConfigKey.PassWord.name());
			
			LanguageBundleKey kAuthOk = StaticLanguageBundleKey.AUTH_OK;
			String authOkMessage = LocaleManager.getLocalizedString(kAuthOk, true);
			
			try {
				// Each failure is logged and rethrown as a CLIError. Authentication and server
				// errors keep the exception text; unreachable-host errors use the unknown-host
				// message; SSL and timeout errors use the HTTPS message; connection failures use
				// their detail; anything else falls through to the generic Throwable branch.
				SessionCookies.getInstance().login(user, pwd);
			} catch (AuthenticationException e1) {
				String msg = MessageFormat.format("Authentication error: {0}", e1.getMessage());
				logger.error(msg);
				throw new InstallerCliException(msg, ErrorType.CLIError, false);
			} catch (ServerException e) {
				String msg = MessageFormat.format("Authentication error: {0}", e.getMessage());
				logger.error(msg);
				throw new InstallerCliException(msg, ErrorType.CLIError, false);
			} catch (NoRouteToHostException | UnknownHostException | HttpHostConnectException  uhe) {
				String message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.LOGIN_FAILED_UNKNOWNHOST, true);
				logger.error(message);
				throw new InstallerCliException(message, ErrorType.CLIError, false);
			} catch(SSLException | ConnectTimeoutException | SocketTimeoutException e1) {
				String message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, true);
				logger.error(message);
				throw new InstallerCliException(message, ErrorType.CLIError, false);
			} catch(ConnectionFailedException cfe) {
				String message = cfe.getDetail();
				logger.error(message);
				throw new InstallerCliException(message, ErrorType.CLIError, false);
			} catch(Throwable t) {
				String msg = MessageFormat.format("Authentication error: {0}", t.getMessage());
				logger.error(msg);
				throw new InstallerCliException(msg, ErrorType.CLIError, false);
			}
		} else {
			String message = LocaleManager.getLocalizednoHTMLString(StaticLanguageBundleKey.AUTH_UNAUTHORIZED, true);
			throw new InstallerCliException(message, ErrorType.CLIError, false);
		}
	}

	/**
	 * Sets the payload location to the specified param value
	 * 
	 * @param systemParamValue
	 * @throws InstallerCliException 
	 */
	private void setPayloadLocation(String systemParamValue) throws InstallerCliException {
		// The path must pass PathUtils first and then the context's payload check. On success the
		// normalized absolute path is stored, so "dl/../pay" under working directory /tmp becomes
		// /tmp/pay; on failure the setting is set to an empty string before the error is raised.
		DiskSpaceResult validPath = PathUtils.validatePath(systemParamValue);
		
		if(!validPath.isOk()) {
			logger.error(validPath.getMessage());
			throw new InstallerCliException(validPath.getMessage(), ErrorType.CLIError, false);
		}
		File payload = new File(systemParamValue);
		if(InstallerContext.getInstance().isPayloadLocationValid(payload)) {
			System.setProperty(Setting.PayloadLocationFromUser.key(), payload.toPath().normalize().toFile().getAbsolutePath());
		} else {
			System.setProperty(Setting.PayloadLocationFromUser.key(), "");
			String message = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INVALID_PAYLOAD_LOCATION_MSG, 
					false, systemParamValue);
			logger.error(message);
			throw new InstallerCliException(message, ErrorType.CLIError, false);
		}
	}
	
	/**
	 * ******************  Installer Callback Methods  ***************************
	 */
	
	@Override
	public void showMessage(LanguageBundleKey key, LanguageBundleKey title, String... args) {
	}

	@Override
	public void logInfo(String msg, String logContent) {
	}

	@Override
	public void logError(String msg, String logContent) {
	}
	
	@Override
	public boolean askConfirmation(LanguageBundleKey title, LanguageBundleKey defaultChoice, LanguageBundleKey yesLabel,
			LanguageBundleKey noLabel, String... args) {
		// Localizes both labels with the same arguments and hands them to the String-label
		// overload.
		return askConfirmation(title, defaultChoice, LocaleManager.getLocalizedString(yesLabel, true, (Object[])args), LocaleManager.getLocalizedString(noLabel, true, (Object[])args), args);
	}

	@Override
	public boolean reportIssue(LanguageBundleKey title,
			LanguageBundleKey message, String... args) {
		// Issues are only logged at debug level and always answered with false, so nothing waits
		// for user input on the command line.
		String strTitle = LocaleManager.getLocalizedString(title, true);
		String strMessage = LocaleManager.getLocalizedString(message,true,(Object[])args);
		logger.debug(strTitle + " " + strMessage);
		return false;
	}

	@Override
	public boolean askConfirmationWithText(LanguageBundleKey title,
			LanguageBundleKey message, String yesLabel, String noLabel, String... args) {
		// Ignores both labels and answers like reportIssue, which means false.
		return reportIssue(title, message,  args);
	}

	
	@Override
	public boolean isInternetAvailable(boolean force, boolean fireTrigger) {
		// A forced check clears the detector's cache first. If the cached result is negative and a
		// proxy server is configured, the proxy attempt's result is returned directly. Otherwise a
		// direct check runs when no proxy is cached, followed by a proxy attempt with no settings.
		if(force)
			InternetConnectionDetector.getInstance().clearCache();
		
		boolean connection = InternetConnectionDetector.getInstance().isConnected();
		String cachedProxy = InternetConnectionDetector.getInstance().getCachedProxy();
		
		if (!connection) {
			String server = RuntimeUtilities.getSetting(Setting.ProxyServer);
			String port = RuntimeUtilities.getSetting(Setting.ProxyPort);
			String user = RuntimeUtilities.getSetting(Setting.ProxyUser);
			String pwd =  RuntimeUtilities.getSetting(Setting.ProxyPwd);
			if(server != null) 
				return InternetConnectionDetector.getInstance().connectViaProxy(server, port, user, pwd);			
			
			if (!connection && cachedProxy == null) {
				connection = InternetConnectionDetector.getInstance().checkDirect();
				cachedProxy = InternetConnectionDetector.getInstance().getCachedProxy();
			}

			if (!connection) 
				connection = InternetConnectionDetector.getInstance().connectViaProxy(null, null, null, null);			
		}
		
		return connection;
	}

	@Override
	public void onAuthenticate() {
		// Repeats the login with the properties stored by execute; failures are logged and not
		// passed to the caller, and before execute this does nothing.
		if(properties != null)
		try {
			this.authenticate(properties);
		} catch (InstallerCliException e) {
			logger.error(e);
			
		}
	}

}
