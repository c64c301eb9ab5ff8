/*
 * Names the user-visible text entries for the installer's dialogs, its command-line mode and the
 * XIC tray. Each public static field is one StaticLanguageBundleKey whose string is passed
 * unchanged to the LanguageBundleKey constructor. The class holds no text and performs no lookup;
 * it only fixes the entry names that code accepting a LanguageBundleKey resolves. The only
 * constructor is private, so the constants declared here are the only instances that can exist.
 * They are all built together, in declaration order, the first time the class is initialised.
 */
package com.ellarel.installer.data;

/**
 * Adds no fields or methods of its own to LanguageBundleKey beyond the constants and the private
 * constructor, so every key here behaves exactly as its superclass defines. Any comparison,
 * hashing or text resolution comes from LanguageBundleKey and from the code that consumes the
 * keys, not from this class.
 */
public class StaticLanguageBundleKey extends LanguageBundleKey {

	/**
	 * Static fields are initialised once, top to bottom, when the class is first initialised.
	 * Reading any single key therefore creates every key in this file, in this order. If the
	 * superclass constructor threw for one name, class initialisation would fail. Every later
	 * access to the class would then raise NoClassDefFoundError instead of retrying.
	 */
	public static final StaticLanguageBundleKey SINGLETON_INSTALLER_TITLE = new StaticLanguageBundleKey("SINGLETON_INSTALLER_TITLE");
	public static final StaticLanguageBundleKey SINGLETON_INSTALLER_MSG = new StaticLanguageBundleKey("SINGLETON_INSTALLER_MSG");
	/**
	 * The installer and the XIC part each get their own title and message pair. A title and its
	 * message are two separate entries, so a bundle must define both strings for both halves of a
	 * pair to resolve.
	 */
	public static final StaticLanguageBundleKey SINGLETON_XIC_TITLE = new StaticLanguageBundleKey("SINGLETON_XIC_TITLE");
	public static final StaticLanguageBundleKey SINGLETON_XIC_MSG = new StaticLanguageBundleKey("SINGLETON_XIC_MSG");
	
	/**
	 * For nearly every field the string equals the field name, so an entry can be found in a
	 * bundle by searching for the field name. Where the two differ, as with
	 * RESTART_REQUIERED_TO_FINISH_UNINSTALL further down, only the string decides which entry is
	 * read.
	 */
	public static final StaticLanguageBundleKey INSTALLER_TITLE = new StaticLanguageBundleKey("INSTALLER_TITLE");
    public static final StaticLanguageBundleKey WELCOME_TITLE = new StaticLanguageBundleKey( "WELCOME_TITLE" );
    /**
     * The numbered license keys come in title and info pairs: LICENSE1_TITLE_KEY shares its number
     * with LICENSE1_INFO_KEY further down, and likewise for 2 and 3. Nothing in this class maps a
     * number to a key, so code that picks a license by index has to choose the field itself.
     */
    public static final StaticLanguageBundleKey LICENSE1_TITLE_KEY = new StaticLanguageBundleKey( "LICENSE1_TITLE_KEY" );
    public static final StaticLanguageBundleKey LICENSE2_TITLE_KEY = new StaticLanguageBundleKey( "LICENSE2_TITLE_KEY" );
    public static final StaticLanguageBundleKey LICENSE3_TITLE_KEY = new StaticLanguageBundleKey( "LICENSE3_TITLE_KEY" );
    /**
     * This license has a title key and a separate agree key. The CLI_ license keys further down
     * are independent entries, so changing the text of one in a bundle leaves the other's text as
     * it was.
     */
    public static final StaticLanguageBundleKey ELLAREL_LICENSE_TITLE_KEY = new StaticLanguageBundleKey( "ELLAREL_LICENSE_TITLE_KEY" );
    public static final StaticLanguageBundleKey ELLAREL_LICENSE_AGREE_KEY = new StaticLanguageBundleKey( "ELLAREL_LICENSE_AGREE_KEY" );
    public static final StaticLanguageBundleKey ELLAREL_WEB_TALK_LICENSE_TITLE_KEY = new StaticLanguageBundleKey( "ELLAREL_WEB_TALK_LICENSE_TITLE_KEY" );
    public static final StaticLanguageBundleKey ELLAREL_WEB_TALK_LICENSE_AGREE_KEY = new StaticLanguageBundleKey( "ELLAREL_WEB_TALK_LICENSE_TITLE_KEY" );
    public static final StaticLanguageBundleKey THIRD_PARTY_LICENSE_TITLE_KEY = new StaticLanguageBundleKey( "ELLAREL_WEB_TALK_LICENSE_TITLE_KEY" );
    public static final StaticLanguageBundleKey THIRD_PARTY_LICENSE_AGREE_KEY = new StaticLanguageBundleKey( "ELLAREL_WEB_TALK_LICENSE_TITLE_KEY" );
    /**
     * This key spells its suffix TOOL_TIP, while NEXT_BUTTON_TOOLTIP and BACK_BUTTON_TOOLTIP spell
     * it TOOLTIP. Both spellings occur in this file, so a search for tooltip keys has to try both.
     */
    public static final StaticLanguageBundleKey EULA_NEXT_BUTTON_TOOL_TIP = new StaticLanguageBundleKey( "EULA_NEXT_BUTTON_TOOL_TIP" );
    /**
     * VIEW_LICENSE and VIEW_LICENSE_MNEMONIC are independent lookups. A translation can change the
     * label without touching the mnemonic entry, and a bundle that defines only the label still
     * leaves the mnemonic entry unresolved.
     */
    public static final StaticLanguageBundleKey VIEW_LICENSE = new StaticLanguageBundleKey( "VIEW_LICENSE" );
    public static final StaticLanguageBundleKey VIEW_LICENSE_MNEMONIC = new StaticLanguageBundleKey( "VIEW_LICENSE_MNEMONIC" );
    public static final StaticLanguageBundleKey WEBCLIENT_NO_LONGER_VALID_TITLE = new StaticLanguageBundleKey( "WEBCLIENT_NO_LONGER_VALID_TITLE" );
    public static final StaticLanguageBundleKey WEBCLIENT_NO_LONGER_VALID_MSG = new StaticLanguageBundleKey( "WEBCLIENT_NO_LONGER_VALID_MSG" );
    /**
     * The download, destination and payload choosers each have their own title key, with
     * SELECT_PAYLOAD_DIR_TITLE a few lines down. Even if their texts read alike, each chooser
     * title can be reworded alone.
     */
    public static final StaticLanguageBundleKey SELECT_DOWNLOAD_DIR_TITLE = new StaticLanguageBundleKey("SELECT_DOWNLOAD_DIR_TITLE" );
    public static final StaticLanguageBundleKey SELECT_DESTINATION_DIR_TITLE = new StaticLanguageBundleKey("SELECT_DESTINATION_DIR_TITLE" );
    /**
     * This field and many below are declared as LanguageBundleKey rather than
     * StaticLanguageBundleKey, although every object created here is a StaticLanguageBundleKey.
     * The declared type only limits the static type callers see. A StaticLanguageBundleKey field
     * fits parameters of either type. A LanguageBundleKey field needs a cast to reach a parameter
     * typed StaticLanguageBundleKey.
     */
    public static final LanguageBundleKey INFO_DESTINATION_PATH_FOR_ALREADY_INSTALLED_PROD =  new StaticLanguageBundleKey("INFO_DESTINATION_PATH_FOR_ALREADY_INSTALLED_PROD" );
    public static final LanguageBundleKey INFO_DESTINATION_PATH_FOR_ALREADY_INSTALLED_PROD_TOOLTIP =  new StaticLanguageBundleKey("INFO_DESTINATION_PATH_FOR_ALREADY_INSTALLED_PROD_TOOLTIP" );
    public static final StaticLanguageBundleKey SELECT_PAYLOAD_DIR_TITLE = new StaticLanguageBundleKey("SELECT_PAYLOAD_DIR_TITLE" );
    /**
     * Keys whose names start with CLI_ belong to the command-line mode. They are separate from the
     * similarly named dialog keys. For example, CLI_EDITION and EDITION_PANEL_TITLE are two
     * entries that a translation has to keep consistent by hand.
     */
    public static final StaticLanguageBundleKey CLI_HELP_USAGE = new StaticLanguageBundleKey("CLI_HELP_USAGE" );
    public static final StaticLanguageBundleKey CLI_ACTION_USAGE = new StaticLanguageBundleKey("CLI_ACTION_USAGE" );
    public static final StaticLanguageBundleKey CLI_DEBUG_USAGE = new StaticLanguageBundleKey("CLI_DEBUG_USAGE" );
    public static final StaticLanguageBundleKey CLI_CONFIG_USAGE = new StaticLanguageBundleKey("CLI_CONFIG_USAGE" );
    public static final StaticLanguageBundleKey CLI_LOC_USAGE = new StaticLanguageBundleKey("CLI_LOC_USAGE" );
    public static final StaticLanguageBundleKey CLI_NOT_SUPPORTED_DISCLAIMER = new StaticLanguageBundleKey("CLI_NOT_SUPPORTED_DISCLAIMER" );
    /**
     * The command-line license prompts have one key per license text, plus a shared CLI_AGREE
     * entry. The agreement wording is therefore kept once, rather than once per license.
     */
    public static final StaticLanguageBundleKey CLI_ELLAREL_EULA = new StaticLanguageBundleKey("CLI_ELLAREL_EULA" );
    public static final StaticLanguageBundleKey CLI_3RD_PARTY_EULA = new StaticLanguageBundleKey("CLI_3RD_PARTY_EULA" );
    public static final StaticLanguageBundleKey CLI_WEBTALK_TERM = new StaticLanguageBundleKey("CLI_WEBTALK_TERM" );
    public static final StaticLanguageBundleKey CLI_AGREE = new StaticLanguageBundleKey("CLI_AGREE" );
    /**
     * CLI_EDITION with CLI_SELECT_EDITION, and CLI_PRODUCT with CLI_SELECT_PRODUCT, form two
     * label-and-prompt pairs. Each half is its own entry.
     */
    public static final StaticLanguageBundleKey CLI_DOWNLOAD_LOCATION = new StaticLanguageBundleKey("CLI_DOWNLOAD_LOCATION" );
    public static final StaticLanguageBundleKey CLI_EDITION = new StaticLanguageBundleKey("CLI_EDITION" );
    public static final StaticLanguageBundleKey CLI_SELECT_EDITION = new StaticLanguageBundleKey("CLI_SELECT_EDITION" );
    public static final StaticLanguageBundleKey CLI_PRODUCT = new StaticLanguageBundleKey("CLI_PRODUCT" );
    public static final StaticLanguageBundleKey CLI_SELECT_PRODUCT = new StaticLanguageBundleKey("CLI_SELECT_PRODUCT" );
    /**
     * CLI_PASSWORD, CLI_PROXY and CLI_USERNAME are only the names of label entries. No credential,
     * proxy address or user value is stored in this class.
     */
    public static final StaticLanguageBundleKey CLI_PASSWORD = new StaticLanguageBundleKey("CLI_PASSWORD" );
    public static final StaticLanguageBundleKey CLI_PROXY = new StaticLanguageBundleKey("CLI_PROXY" );
    public static final StaticLanguageBundleKey CLI_USERNAME = new StaticLanguageBundleKey("CLI_USERNAME" );
    public static final StaticLanguageBundleKey CLI_EXAMPLE = new StaticLanguageBundleKey("CLI_EXAMPLE" );
    /**
     * Configuration-file problems are split by what failed. The file as a whole has two separate
     * entries, CLI_CONFIG_FILE_ERROR1 and CLI_CONFIG_FILE_ERROR2. Then come a key's syntax, a
     * value's syntax, and an edition or product value in particular, so each failure can have its
     * own wording.
     */
    public static final StaticLanguageBundleKey CLI_INVALID_ARGUMENT = new StaticLanguageBundleKey("CLI_INVALID_ARGUMENT" );
    public static final StaticLanguageBundleKey CLI_CONFIG_SUCCESS = new StaticLanguageBundleKey("CLI_CONFIG_SUCCESS" );
    public static final StaticLanguageBundleKey CLI_CONFIG_FILE_ERROR1 = new StaticLanguageBundleKey("CLI_CONFIG_FILE_ERROR1" );
    public static final StaticLanguageBundleKey CLI_CONFIG_FILE_ERROR2 = new StaticLanguageBundleKey("CLI_CONFIG_FILE_ERROR2" );
    public static final StaticLanguageBundleKey CLI_CONFIG_SYNTAX_KEY_ERROR = new StaticLanguageBundleKey("CLI_CONFIG_SYNTAX_KEY_ERROR" );
    public static final StaticLanguageBundleKey CLI_CONFIG_SYNTAX_VALUE_ERROR = new StaticLanguageBundleKey("CLI_CONFIG_SYNTAX_VALUE_ERROR" );
    public static final StaticLanguageBundleKey CLI_CONFIG_SYNTAX_EDITION_VALUE_ERROR = new StaticLanguageBundleKey("CLI_CONFIG_SYNTAX_EDITION_VALUE_ERROR" );
    public static final StaticLanguageBundleKey CLI_CONFIG_SYNTAX_PRODUCT_VALUE_ERROR = new StaticLanguageBundleKey("CLI_CONFIG_SYNTAX_PRODUCT_VALUE_ERROR" );
    /**
     * Each update precondition has its own key: no install record, no valid install, an absent or
     * invalid install directory, no destination, several installs, or an invalid destination from
     * the configuration. Each condition can therefore be reported in its own words rather than
     * through one shared message.
     */
    public static final StaticLanguageBundleKey CLI_INSTALL_RECORD_NOT_FOUND = new StaticLanguageBundleKey("CLI_INSTALL_RECORD_NOT_FOUND" );
    public static final StaticLanguageBundleKey CLI_NO_VALID_INSTALL_FOR_UPDATE = new StaticLanguageBundleKey("CLI_NO_VALID_INSTALL_FOR_UPDATE" );
    public static final StaticLanguageBundleKey CLI_NO_XINSTALL_DIR_FOR_UPDATE = new StaticLanguageBundleKey("CLI_NO_XINSTALL_DIR_FOR_UPDATE" );
    public static final StaticLanguageBundleKey CLI_INVALID_XINSTALL_DIR_FOR_UPDATE = new StaticLanguageBundleKey("CLI_INVALID_XINSTALL_DIR_FOR_UPDATE" );
    public static final StaticLanguageBundleKey CLI_NO_DESTINATION_FOR_UPDATE = new StaticLanguageBundleKey("CLI_NO_DESTINATION_FOR_UPDATE" );
    public static final StaticLanguageBundleKey CLI_MULTI_INSTALL_FOR_UPDATE = new StaticLanguageBundleKey("CLI_MULTI_INSTALL_FOR_UPDATE" );
    public static final StaticLanguageBundleKey CLI_CONFIG_INVALID_DESTINATION_FOR_UPDATE = new StaticLanguageBundleKey("CLI_CONFIG_INVALID_DESTINATION_FOR_UPDATE" );
    /**
     * License refusal, edition mismatch, product mismatch and a bad update image are four more
     * distinct failure entries. They follow the same one-condition-per-key pattern as the update
     * checks above.
     */
    public static final StaticLanguageBundleKey CLI_EULA_NOT_ACCEPTED = new StaticLanguageBundleKey("CLI_EULA_NOT_ACCEPTED" );
    public static final StaticLanguageBundleKey CLI_EDITION_MISMATCH = new StaticLanguageBundleKey("CLI_EDITION_MISMATCH" );
    public static final StaticLanguageBundleKey CLI_PRODUCT_MISMATCH = new StaticLanguageBundleKey("CLI_PRODUCT_MISMATCH" );
    public static final StaticLanguageBundleKey CLI_INVALID_UPDATE_IMAGE = new StaticLanguageBundleKey("CLI_INVALID_UPDATE_IMAGE" );
    /**
     * This key sits apart from the token keys further down, NO_TOKEN_FOUND_IN_FILE and
     * FAIL_READING_AUTHTOKEN_FILE. All three are separate entries, so a file that is absent, one
     * that cannot be read and one that holds no token can each have different text.
     */
    public static final StaticLanguageBundleKey CLI_AUTH_TOKEN_FILE_NOT_FOUND = new StaticLanguageBundleKey("CLI_AUTH_TOKEN_FILE_NOT_FOUND" );
    /**
     * Informational lines and warnings are separate keys. The two CLI_WARN_ keys distinguish an
     * ignored module selection from an ignored script selection.
     */
    public static final StaticLanguageBundleKey CLI_INFO_SELECTED_EDITION = new StaticLanguageBundleKey("CLI_INFO_SELECTED_EDITION" );
    public static final StaticLanguageBundleKey CLI_INFO_SELECTED_MODULE  = new StaticLanguageBundleKey("CLI_INFO_SELECTED_MODULE" );
    public static final StaticLanguageBundleKey CLI_INFO_EDITIONLIST  = new StaticLanguageBundleKey("CLI_INFO_EDITIONLIST" );
    public static final StaticLanguageBundleKey CLI_WARN_IGNORE_MODULE_SELECTION  = new StaticLanguageBundleKey("CLI_WARN_IGNORE_MODULE_SELECTION" );
    public static final StaticLanguageBundleKey CLI_WARN_IGNORE_SCRIPT_SELECTION  = new StaticLanguageBundleKey("CLI_WARN_IGNORE_SCRIPT_SELECTION" );
    /**
     * Token generation has one entry per stage: the opening message, progress, success, and a
     * separate entry for an invalid user name. A bundle must supply all four for every stage to
     * have text.
     */
    public static final StaticLanguageBundleKey CLI_SUCCESS_AUTH_WITH_TOKEN  = new StaticLanguageBundleKey("CLI_SUCCESS_AUTH_WITH_TOKEN" );
    public static final StaticLanguageBundleKey CLI_AUTHTOKEN_GEN_MSG  = new StaticLanguageBundleKey("CLI_AUTHTOKEN_GEN_MSG" );
    public static final StaticLanguageBundleKey CLI_AUTHTOKEN_GEN_PROGRESS_MSG  = new StaticLanguageBundleKey("CLI_AUTHTOKEN_GEN_PROGRESS_MSG" );
    public static final StaticLanguageBundleKey CLI_AUTHTOKEN_GEN_SUCCESS_MSG	= new StaticLanguageBundleKey("CLI_AUTHTOKEN_GEN_SUCCESS_MSG" );	 
    public static final StaticLanguageBundleKey CLI_AUTHTOKEN_USERNAME_INVALID_MSG = new StaticLanguageBundleKey("CLI_AUTHTOKEN_USERNAME_INVALID_MSG" );
    /**
     * The CLI_CONFIG_ labels name configuration sections: destination, modules and options, then a
     * shortcut section with start menu, start menu name, all-users, desktop and file-association
     * entries. Adding a section means adding a key here as well as an entry in each bundle.
     */
    public static final StaticLanguageBundleKey CLI_CONFIG_TITLE  = new StaticLanguageBundleKey("CLI_CONFIG_TITLE" );
    public static final StaticLanguageBundleKey CLI_CONFIG_DESTINATION  = new StaticLanguageBundleKey("CLI_CONFIG_DESTINATION" );
    public static final StaticLanguageBundleKey CLI_CONFIG_MODULES  = new StaticLanguageBundleKey("CLI_CONFIG_MODULES" );
    public static final StaticLanguageBundleKey CLI_CONFIG_OPTIONS  = new StaticLanguageBundleKey("CLI_CONFIG_OPTIONS" );
    public static final StaticLanguageBundleKey CLI_CONFIG_SHORTCUT_TITLE  = new StaticLanguageBundleKey("CLI_CONFIG_SHORTCUT_TITLE" );
    public static final StaticLanguageBundleKey CLI_CONFIG_START_MENU  = new StaticLanguageBundleKey("CLI_CONFIG_START_MENU" );
    public static final StaticLanguageBundleKey CLI_CONFIG_START_MENU_NAME  = new StaticLanguageBundleKey("CLI_CONFIG_START_MENU_NAME" );
    public static final StaticLanguageBundleKey CLI_CONFIG_ALL_USER  = new StaticLanguageBundleKey("CLI_CONFIG_ALL_USER" );
    public static final StaticLanguageBundleKey CLI_CONFIG_DESKTOP  = new StaticLanguageBundleKey("CLI_CONFIG_DESKTOP" );
    public static final StaticLanguageBundleKey CLI_CONFIG_FILE_ASSOC  = new StaticLanguageBundleKey("CLI_CONFIG_FILE_ASSOC" );
    /**
     * This command-line option label is separate from the DISKUSAGE_OPTIMIZATION_ keys used for
     * the preferences tab. Each side needs its own bundle entry.
     */
    public static final StaticLanguageBundleKey CLI_ENABLE_DISKUSAGE_OPT = new StaticLanguageBundleKey("CLI_ENABLE_DISKUSAGE_OPT" );
    /**
     * There is one no-connection message for each connection setting: a specified proxy, an
     * automatically found proxy, or a direct connection. These match the DIRECT_CONNECTION,
     * AUTO_DETECT_CONNECTION and MANUAL_CONNECTION choices declared further down. Nothing in this
     * class chooses which of the three applies.
     */
    public static final StaticLanguageBundleKey NO_INTERNET_CONNECTION_SPECIFIED_PROXY_SETTINGS = new StaticLanguageBundleKey("NO_INTERNET_CONNECTION_SPECIFIED_PROXY_SETTINGS" );
    public static final StaticLanguageBundleKey NO_INTERNET_CONNECTION_AUTO_PROXY_SETTINGS = new StaticLanguageBundleKey("NO_INTERNET_CONNECTION_AUTO_PROXY_SETTINGS" );
    public static final StaticLanguageBundleKey NO_INTERNET_CONNECTION_DIRECT_CONNECT = new StaticLanguageBundleKey("NO_INTERNET_CONNECTION_DIRECT_CONNECT" );
    /**
     * WELCOME_MESSAGE is declared far from WELCOME_TITLE. Declaration order has no effect on
     * lookup; it only fixes the order in which the objects are created.
     */
    public static final StaticLanguageBundleKey WELCOME_MESSAGE = new StaticLanguageBundleKey("WELCOME_MESSAGE" );
    public static final StaticLanguageBundleKey LICENSE1_INFO_KEY = new StaticLanguageBundleKey("LICENSE1_INFO_KEY" );
    public static final StaticLanguageBundleKey LICENSE2_INFO_KEY = new StaticLanguageBundleKey("LICENSE2_INFO_KEY" );
    public static final StaticLanguageBundleKey LICENSE3_INFO_KEY = new StaticLanguageBundleKey("LICENSE3_INFO_KEY" );
    /**
     * The destination directory label has its own mnemonic entry, and the panel title is a third,
     * separate key. Renaming the label in a bundle does not rename the panel.
     */
    public static final StaticLanguageBundleKey SELECT_DESTINATION_DIR = new StaticLanguageBundleKey("SELECT_DESTINATION_DIR" );
    public static final StaticLanguageBundleKey SELECT_DESTINATION_DIR_MNEMONIC = new StaticLanguageBundleKey("SELECT_DESTINATION_DIR_MNEMONIC" );
    public static final StaticLanguageBundleKey SELECT_DESTINATION_PANEL_TITLE = new StaticLanguageBundleKey("SELECT_DESTINATION_PANEL_TITLE" );
    /**
     * These four keys are labels only. This class holds no sizes or paths, just the names of the
     * wording placed around them.
     */
    public static final StaticLanguageBundleKey INSTALL_LOCATION = new StaticLanguageBundleKey("INSTALL_LOCATION" );
    public static final StaticLanguageBundleKey REQUIRED_DISK_SPACE = new StaticLanguageBundleKey("REQUIRED_DISK_SPACE" );
    public static final StaticLanguageBundleKey AVAILABLE_DISK_SPACE = new StaticLanguageBundleKey("AVAILABLE_DISK_SPACE" );
    public static final StaticLanguageBundleKey FINAL_DISK_SPACE_USAGE = new StaticLanguageBundleKey("FINAL_DISK_SPACE_USAGE" );
    /**
     * Directory validation has one key per failure, so each case can be reported precisely.
     * DIRECTORY_DOES_NOT_EXISTS has a _MOUNTED_DRIVE variant, and read and write permission
     * failures are two separate entries.
     */
    public static final StaticLanguageBundleKey DIRECTORY_DOES_NOT_EXISTS = new StaticLanguageBundleKey("DIRECTORY_DOES_NOT_EXISTS" );
    public static final StaticLanguageBundleKey DIRECTORY_DOES_NOT_EXISTS_MOUNTED_DRIVE = new StaticLanguageBundleKey("DIRECTORY_DOES_NOT_EXISTS_MOUNTED_DRIVE" );
    public static final StaticLanguageBundleKey INVALID_DIRECTORY_ERROR_MSG = new StaticLanguageBundleKey("INVALID_DIRECTORY_ERROR_MSG" );
    public static final StaticLanguageBundleKey SPECIFIED_DIRECTORY_IS_A_FILE = new StaticLanguageBundleKey("SPECIFIED_DIRECTORY_IS_A_FILE" );
    public static final StaticLanguageBundleKey FILE_DONT_HAVE_PERMISSION_TO_READ = new StaticLanguageBundleKey("FILE_DONT_HAVE_PERMISSION_TO_READ" );
    public static final StaticLanguageBundleKey FILE_DONT_HAVE_PERMISSION_TO_WRITE = new StaticLanguageBundleKey("FILE_DONT_HAVE_PERMISSION_TO_WRITE" );
    /**
     * A string must match its bundle entry letter for letter, including spellings such as
     * DIRECTORY_INSUFFICIENT_SPACE_TTILE, SUMMAY, FINILIZE, ISNTALL and UNKNOW in this file.
     * Renaming only the field keeps lookups working. Editing the string requires editing every
     * bundle. The _FOR_UPDATE variant is a third, independent entry.
     */
    public static final StaticLanguageBundleKey DIRECTORY_INSUFFICIENT_SPACE = new StaticLanguageBundleKey("DIRECTORY_INSUFFICIENT_SPACE" );
    public static final StaticLanguageBundleKey DIRECTORY_INSUFFICIENT_SPACE_TTILE = new StaticLanguageBundleKey("DIRECTORY_INSUFFICIENT_SPACE_TTILE" );
    public static final StaticLanguageBundleKey DIRECTORY_INSUFFICIENT_SPACE_FOR_UPDATE = new StaticLanguageBundleKey("DIRECTORY_INSUFFICIENT_SPACE_FOR_UPDATE" );
    /**
     * Creating the destination has a prompt key and three failure keys: a known reason, an unknown
     * reason, and an unexpected error. The download directory has its own unexpected-error entry,
     * separate from the destination one.
     */
    public static final StaticLanguageBundleKey CREATE_DESTINATION_DIRECTORY= new StaticLanguageBundleKey("CREATE_DESTINATION_DIRECTORY" );
    public static final StaticLanguageBundleKey UNABLE_TO_CREATE_DIRECTORY= new StaticLanguageBundleKey("UNABLE_TO_CREATE_DIRECTORY" );
    public static final StaticLanguageBundleKey UNABLE_TO_CREATE_DIRECTORY_FOR_UNKNOW_REASON= new StaticLanguageBundleKey("UNABLE_TO_CREATE_DIRECTORY_FOR_UNKNOW_REASON" );
    public static final StaticLanguageBundleKey UNEXPECTED_ERROR_WHILE_CREATING_DIRECTORY= new StaticLanguageBundleKey("UNEXPECTED_ERROR_WHILE_CREATING_DIRECTORY" );
    public static final StaticLanguageBundleKey UNEXPECTED_ERROR_WHILE_CREATING_DOWNLOAD_DIR= new StaticLanguageBundleKey("UNEXPECTED_ERROR_WHILE_CREATING_DOWNLOAD_DIR" );
    /**
     * These destination failures are checked under different keys from the generic directory ones
     * above. A file at the destination path, an invalid volume, read and write failures and an
     * in-use destination each have an entry. DESTINATION_ERROR_INFO_LABEL is a separate label
     * entry.
     */
    public static final StaticLanguageBundleKey SELECTED_DESTINATION_IS_A_FILE_ERROR= new StaticLanguageBundleKey("SELECTED_DESTINATION_IS_A_FILE_ERROR" );
    public static final StaticLanguageBundleKey INVALID_FILE_SYSTEM_VOLUME= new StaticLanguageBundleKey("INVALID_FILE_SYSTEM_VOLUME" );
    public static final StaticLanguageBundleKey CANNOT_READ_DESTINATION_DIRECTORY_ERROR= new StaticLanguageBundleKey("CANNOT_READ_DESTINATION_DIRECTORY_ERROR" );
    public static final StaticLanguageBundleKey CANNOT_WRITE_DESTINATION_DIRECTORY_ERROR= new StaticLanguageBundleKey("CANNOT_WRITE_DESTINATION_DIRECTORY_ERROR" );
    public static final StaticLanguageBundleKey DESTINATION_ERROR_INFO_LABEL= new StaticLanguageBundleKey("DESTINATION_ERROR_INFO_LABEL" );
    public static final StaticLanguageBundleKey DESTINATION_ALREADY_INUSE_ERROR= new StaticLanguageBundleKey("DESTINATION_ALREADY_INUSE_ERROR" );
    /**
     * Download directory problems use their own keys rather than the destination ones: in use, not
     * empty (message and title as two entries), and creation failure.
     */
    public static final StaticLanguageBundleKey DOWNLOAD_DIR_ALREADY_INUSE_ERROR = new StaticLanguageBundleKey("DOWNLOAD_DIR_ALREADY_INUSE_ERROR" );
    public static final StaticLanguageBundleKey DOWNLOAD_DIR_NOT_EMPTY_ERROR = new StaticLanguageBundleKey("DOWNLOAD_DIR_NOT_EMPTY_ERROR" );
    public static final StaticLanguageBundleKey DOWNLOAD_DIR_NOT_EMPTY_ERROR_TITLE = new StaticLanguageBundleKey("DOWNLOAD_DIR_NOT_EMPTY_ERROR_TITLE" );
    public static final StaticLanguageBundleKey DOWNLOAD_DIR_CREAT_FAIL = new StaticLanguageBundleKey("DOWNLOAD_DIR_CREAT_FAIL" );
    /**
     * Path length and blank input are separate errors. INVALID_DIRECTORY_TITLE is one shared title
     * entry, while each message has its own key.
     */
    public static final StaticLanguageBundleKey DESTINATION_TOO_LONG_ERROR= new StaticLanguageBundleKey("DESTINATION_TOO_LONG_ERROR" );
    public static final StaticLanguageBundleKey INVALID_DIRECTORY_TITLE = new StaticLanguageBundleKey("INVALID_DIRECTORY_TITLE" );
    public static final StaticLanguageBundleKey BLANK_DIRECTORY_ERROR = new StaticLanguageBundleKey("BLANK_DIRECTORY_ERROR" );
    /**
     * The platform selection check has a title and a message, two separate entries.
     */
    public static final StaticLanguageBundleKey INVALID_PLATFORM_TITLE = new StaticLanguageBundleKey("INVALID_PLATFORM_TITLE" );
    public static final StaticLanguageBundleKey PLATFORM_SELECT_ATLEAST_ONE = new StaticLanguageBundleKey("PLATFORM_SELECT_ATLEAST_ONE" );
    /**
     * Buttons usually come as a triad of label, mnemonic and tooltip. BACK_BUTTON,
     * BACK_BUTTON_MNEMONIC and BACK_BUTTON_TOOLTIP are three independent lookups, so a bundle that
     * defines only BACK_BUTTON leaves the other two unresolved.
     */
    public static final StaticLanguageBundleKey NEXT_BUTTON = new StaticLanguageBundleKey("NEXT_BUTTON" );
    public static final StaticLanguageBundleKey NEXT_BUTTON_MNEMONIC = new StaticLanguageBundleKey("NEXT_BUTTON_MNEMONIC" );
    public static final StaticLanguageBundleKey NEXT_BUTTON_TOOLTIP = new StaticLanguageBundleKey("NEXT_BUTTON_TOOLTIP" );
    public static final LanguageBundleKey RETURN_TO_AGREEMENT_BUTTON = new StaticLanguageBundleKey("RETURN_TO_AGREEMENT_BUTTON" );
    public static final StaticLanguageBundleKey BACK_BUTTON = new StaticLanguageBundleKey("BACK_BUTTON" );
    public static final StaticLanguageBundleKey BACK_BUTTON_MNEMONIC = new StaticLanguageBundleKey("BACK_BUTTON_MNEMONIC" );
    public static final StaticLanguageBundleKey BACK_BUTTON_TOOLTIP = new StaticLanguageBundleKey("BACK_BUTTON_TOOLTIP" );
    /**
     * The preferences button follows the same label, mnemonic and tooltip triad.
     * CHANGE_PREF_SETTINGS is a fourth, separate entry.
     */
    public static final StaticLanguageBundleKey PREF_BUTTON = new StaticLanguageBundleKey("PREF_BUTTON" );
    public static final StaticLanguageBundleKey PREF_BUTTON_MNEMONIC = new StaticLanguageBundleKey("PREF_BUTTON_MNEMONIC" );
    public static final StaticLanguageBundleKey PREF_BUTTON_TOOLTIP = new StaticLanguageBundleKey("PREF_BUTTON_TOOLTIP" );
    public static final StaticLanguageBundleKey CHANGE_PREF_SETTINGS = new StaticLanguageBundleKey("CHANGE_PREF_SETTINGS" );
    /**
     * The preference tabs are named by separate keys: proxy, CPU cores and disk usage
     * optimisation. Each tab label and each mnemonic is its own entry.
     */
    public static final StaticLanguageBundleKey PROXY_TAB = new StaticLanguageBundleKey("PROXY_TAB" );
    public static final StaticLanguageBundleKey PROXY_TAB_MNEMONIC = new StaticLanguageBundleKey("PROXY_TAB_MNEMONIC" );
    public static final StaticLanguageBundleKey CPU_CORE_TAB = new StaticLanguageBundleKey("CPU_CORE_TAB" );
    public static final StaticLanguageBundleKey DISKUSAGE_OPTIMIZATION_TAB = new StaticLanguageBundleKey("DISKUSAGE_OPTIMIZATION_TAB" );
    public static final StaticLanguageBundleKey CPU_CORE_MNEMONIC = new StaticLanguageBundleKey("CPU_CORE_MNEMONIC" );
    /**
     * Core count labels are text only. No minimum, maximum or recommended number is stored in this
     * class, so changing those numbers happens elsewhere and never here.
     */
    public static final StaticLanguageBundleKey MINIMUM_CORE = new StaticLanguageBundleKey("MINIMUM_CORE" );
    public static final StaticLanguageBundleKey MAXIMUM_CORE = new StaticLanguageBundleKey("MAXIMUM_CORE" );
    public static final StaticLanguageBundleKey RECOMMENDED_CORE = new StaticLanguageBundleKey("RECOMMENDED_CORE" );
    public static final StaticLanguageBundleKey CORE_MESSAGE = new StaticLanguageBundleKey("CORE_MESSAGE" );
    /**
     * The disk usage preference has a message and a checkbox label. These are separate from
     * CLI_ENABLE_DISKUSAGE_OPT, OPTIMIZE_FILE_SYSTEM_USAGE and
     * OPTIMIZE_DISKSPACE_USAGE_PROGRESS_MSG, which all need their own entries.
     */
    public static final StaticLanguageBundleKey DISKUSAGE_OPTIMIZATION_PREF_MESSAGE = new StaticLanguageBundleKey("DISKUSAGE_OPTIMIZATION_PREF_MESSAGE" );
    public static final StaticLanguageBundleKey DISKUSAGE_OPTIMIZATION_CHECKBOX = new StaticLanguageBundleKey("DISKUSAGE_OPTIMIZATION_CHECKBOX" );
    /**
     * The agree button has two label variants, I_AGREE_BUTTON and I_AGREE_BUTTON_NO_NEXT, but they
     * share one mnemonic key and one tooltip key. A mnemonic entry therefore has to suit both
     * labels.
     */
    public static final StaticLanguageBundleKey I_AGREE_BUTTON = new StaticLanguageBundleKey("I_AGREE_BUTTON" );
    public static final StaticLanguageBundleKey I_AGREE_BUTTON_NO_NEXT = new StaticLanguageBundleKey("I_AGREE_BUTTON_NO_NEXT" );
    public static final StaticLanguageBundleKey I_AGREE_BUTTON_MNEMONIC = new StaticLanguageBundleKey("I_AGREE_BUTTON_MNEMONIC" );
    public static final StaticLanguageBundleKey I_AGREE_BUTTON_TOOL_TIP = new StaticLanguageBundleKey("I_AGREE_BUTTON_TOOL_TIP" );
    /**
     * RETRY_BUTTON sits between CANCEL_BUTTON and its mnemonic. This does no harm, because no
     * initialiser reads another field. If one ever did read a field declared below it, it would
     * see null, since later static fields are still unset at that point.
     */
    public static final StaticLanguageBundleKey CANCEL_BUTTON = new StaticLanguageBundleKey("CANCEL_BUTTON" );
    public static final StaticLanguageBundleKey RETRY_BUTTON = new StaticLanguageBundleKey("RETRY_BUTTON" );
    public static final StaticLanguageBundleKey CANCEL_BUTTON_MNEMONIC = new StaticLanguageBundleKey("CANCEL_BUTTON_MNEMONIC" );
    public static final StaticLanguageBundleKey CANCEL_BUTTON_TOOLTIP = new StaticLanguageBundleKey("CANCEL_BUTTON_TOOLTIP" );
    /**
     * OK has a mnemonic entry, while YES and NO are plain labels. Every label is still a distinct
     * bundle entry.
     */
    public static final StaticLanguageBundleKey OK_BUTTON = new StaticLanguageBundleKey("OK_BUTTON" );
    public static final StaticLanguageBundleKey OK_BUTTON_MNEMONIC = new StaticLanguageBundleKey("OK_BUTTON_MNEMONIC" );
    public static final StaticLanguageBundleKey YES_BUTTON = new StaticLanguageBundleKey("YES_BUTTON" );
    public static final StaticLanguageBundleKey NO_BUTTON = new StaticLanguageBundleKey("NO_BUTTON" );
    public static final LanguageBundleKey INSTALL_BUTTON = new StaticLanguageBundleKey("INSTALL_BUTTON" );
    public static final LanguageBundleKey INSTALL_BUTTON_MNEMONIC = new StaticLanguageBundleKey("INSTALL_BUTTON_MNEMONIC" );
    public static final LanguageBundleKey INSTALL_BUTTON_TOOL_TIP = new StaticLanguageBundleKey("INSTALL_BUTTON_TOOL_TIP" );
    public static final LanguageBundleKey DOWNLOAD_BUTTON = new StaticLanguageBundleKey("DOWNLOAD_BUTTON" );
    public static final LanguageBundleKey DOWNLOAD_BUTTON_MNEMONIC = new StaticLanguageBundleKey("DOWNLOAD_BUTTON_MNEMONIC" );
    public static final LanguageBundleKey DOWNLOAD_BUTTON_TOOL_TIP = new StaticLanguageBundleKey("DOWNLOAD_BUTTON_TOOL_TIP" );
    public static final LanguageBundleKey UNINSTALL_BUTTON = new StaticLanguageBundleKey("UNINSTALL_BUTTON" );
    public static final LanguageBundleKey UNINSTALL_BUTTON_MNEMONIC = new StaticLanguageBundleKey("UNINSTALL_BUTTON_MNEMONIC" );
    public static final LanguageBundleKey UNINSTALL_BUTTON_TOOL_TIP = new StaticLanguageBundleKey("UNINSTALL_BUTTON_TOOL_TIP" );
    public static final LanguageBundleKey CLOSE_BUTTON = new StaticLanguageBundleKey("CLOSE_BUTTON" );
    public static final LanguageBundleKey CLOSE_BUTTON_MNEMONIC = new StaticLanguageBundleKey("CLOSE_BUTTON_MNEMONIC" );
    /**
     * Edition and module panel titles are distinct keys. OPTIONAL_SW_MODULE_PANEL_TITLE and
     * NON_OPTIONAL_SW_MODULE_PANEL_TITLE are alternatives, and the choice between them is made by
     * the code that uses them.
     */
    public static final StaticLanguageBundleKey EDITION_PANEL_TITLE = new StaticLanguageBundleKey("EDITION_PANEL_TITLE" );
    public static final LanguageBundleKey OPTIONAL_SW_MODULE_PANEL_TITLE = new StaticLanguageBundleKey("OPTIONAL_SW_MODULE_PANEL_TITLE" );
    public static final LanguageBundleKey NON_OPTIONAL_SW_MODULE_PANEL_TITLE = new StaticLanguageBundleKey("NON_OPTIONAL_SW_MODULE_PANEL_TITLE" );
    /**
     * Load failures and unexpected errors each have a title and a message entry. A dialog built
     * from them reads two entries.
     */
    public static final StaticLanguageBundleKey ERROR_LOADING_INSTALL_DATA_TITLE = new StaticLanguageBundleKey("ERROR_LOADING_INSTALL_DATA_TITLE" );
    public static final StaticLanguageBundleKey ERROR_LOADING_INSTALL_DATA_MSG = new StaticLanguageBundleKey("ERROR_LOADING_INSTALL_DATA_MSG" );
    public static final LanguageBundleKey EXTRACTING_ARCHIVES = new StaticLanguageBundleKey("EXTRACTING_ARCHIVES" );
    public static final LanguageBundleKey EXTRACTING_ARCHIVES_MS_TO_FINISH = new StaticLanguageBundleKey("EXTRACTING_ARCHIVES_MS_TO_FINISH" );
    public static final StaticLanguageBundleKey UNEXPECTED_ERROR_TITLE = new StaticLanguageBundleKey("UNEXPECTED_ERROR_TITLE" );
    public static final StaticLanguageBundleKey UNEXPECTED_ERROR_MSG = new StaticLanguageBundleKey("UNEXPECTED_ERROR_MSG" );
    public static final LanguageBundleKey COPY_RIGHT = new StaticLanguageBundleKey("COPY_RIGHT" );
    /**
     * Three title and message pairs cover invalid device module selections, invalid software
     * module selections and the SYSGEN check. Each pair can be worded on its own.
     */
    public static final LanguageBundleKey INVALID_DEVICE_MODULE_SELECTION_TITLE = new StaticLanguageBundleKey("INVALID_DEVICE_MODULE_SELECTION_TITLE" );
    public static final LanguageBundleKey INVALID_DEVICE_MODULE_SELECTION_MSG = new StaticLanguageBundleKey("INVALID_DEVICE_MODULE_SELECTION_MSG" );
    public static final LanguageBundleKey INVALID_SW_MODULE_SELECTION_TITLE = new StaticLanguageBundleKey("INVALID_SW_MODULE_SELECTION_TITLE" );
    public static final LanguageBundleKey INVALID_SW_MODULE_SELECTION_MSG = new StaticLanguageBundleKey("INVALID_SW_MODULE_SELECTION_MSG" );
    public static final LanguageBundleKey INVALID_SW_MODULE_SYSGEN_TITLE = new StaticLanguageBundleKey("INVALID_SW_MODULE_SYSGEN_TITLE" );
    public static final LanguageBundleKey INVALID_SW_MODULE_SYSGEN_MSG = new StaticLanguageBundleKey("INVALID_SW_MODULE_SYSGEN_MSG" );
    /**
     * UPDATE_SUMMAY_SELECTED_EDITION is the update-time variant of SUMMAY_SELECTED_EDITION. Each
     * has its own entry, and both keep the SUMMAY spelling in the string.
     */
    public static final LanguageBundleKey NO_ADDITIONAL_OPTIONS = new StaticLanguageBundleKey("NO_ADDITIONAL_OPTIONS" );
    public static final LanguageBundleKey SUMMAY_SELECTED_EDITION = new StaticLanguageBundleKey("SUMMAY_SELECTED_EDITION" );
    public static final LanguageBundleKey UPDATE_SUMMAY_SELECTED_EDITION = new StaticLanguageBundleKey("UPDATE_SUMMAY_SELECTED_EDITION" );
    /**
     * The module panel titles here are separate from DEV_MODULE_TREE_TITLE and
     * SW_MODULE_TREE_TITLE further down. A panel and a tree can carry different wording for the
     * same module kind.
     */
    public static final LanguageBundleKey DEV_MODULE_PANEL_TITLE = new StaticLanguageBundleKey("DEV_MODULE_PANEL_TITLE" );
    public static final LanguageBundleKey SW_MODULE_PANEL_TITLE = new StaticLanguageBundleKey("SW_MODULE_PANEL_TITLE" );
    /**
     * Summary labels for the destination, download and zip directories and for the download
     * platform. The summary title and the no-size disk-space pair follow as separate entries.
     */
    public static final LanguageBundleKey DESTINATION_DIR = new StaticLanguageBundleKey("DESTINATION_DIR" );
    public static final LanguageBundleKey DOWNLOAD_DIR = new StaticLanguageBundleKey("DOWNLOAD_DIR" );
    public static final LanguageBundleKey ZIP_DIR = new StaticLanguageBundleKey("ZIP_DIR" );
    public static final LanguageBundleKey DOWNLOAD_PLATFORM = new StaticLanguageBundleKey("DOWNLOAD_PLATFORM" );
    public static final LanguageBundleKey DOWNLOAD_SUMMARY_TITLE = new StaticLanguageBundleKey("DOWNLOAD_SUMMARY_TITLE" );
    public static final LanguageBundleKey REQUIRED_DISK_SPACE_NO_SIZE_TITLE = new StaticLanguageBundleKey("REQUIRED_DISK_SPACE_NO_SIZE_TITLE" );
    public static final LanguageBundleKey REQUIRED_DISK_SPACE_NO_SIZE = new StaticLanguageBundleKey("REQUIRED_DISK_SPACE_NO_SIZE" );
    /**
     * Version labels only. No version number is held here, so the text wraps a value supplied by
     * the caller.
     */
    public static final LanguageBundleKey CURRENT_VERSION = new StaticLanguageBundleKey("CURRENT_VERSION" );
    public static final LanguageBundleKey UPDATE_VERSION = new StaticLanguageBundleKey("UPDATE_VERSION" );
    /**
     * The title key and the message key here have different stems, APPLICATION_RUNNING and
     * INSTALLER_RUNNING. A pair cannot always be found by matching name prefixes.
     */
    public static final LanguageBundleKey APPLICATION_RUNNING_POPUP_TITLE = new StaticLanguageBundleKey("APPLICATION_RUNNING_POPUP_TITLE" );
    public static final LanguageBundleKey INSTALLER_RUNNING_POPUP_MSG = new StaticLanguageBundleKey("INSTALLER_RUNNING_POPUP_MSG" );
    /**
     * NOTE_NO_DOWNLOAD_AGAIN, INSTALL_DIRS and INSTALLED_SW_MODULE_SUMMARY_TITLE are single label
     * entries that no other key here depends on.
     */
    public static final LanguageBundleKey NOTE_NO_DOWNLOAD_AGAIN = new StaticLanguageBundleKey("NOTE_NO_DOWNLOAD_AGAIN" );
    public static final LanguageBundleKey INSTALL_DIRS = new StaticLanguageBundleKey("INSTALL_DIRS" );
    public static final LanguageBundleKey INSTALLED_SW_MODULE_SUMMARY_TITLE = new StaticLanguageBundleKey("INSTALLED_SW_MODULE_SUMMARY_TITLE" );
    /**
     * Uninstall progress is reported in stages for each part. The INIT, PROGRESS and COMPLETED
     * keys under REG and FILE are separate entries, so each stage's wording can be changed alone.
     */
    public static final LanguageBundleKey UNINSTALL_PROGRESS_SC_DELETION_MSG = new StaticLanguageBundleKey("UNINSTALL_PROGRESS_SC_DELETION_MSG" );
    public static final LanguageBundleKey UNINSTALL_PROGRESS_SC_COMPLETED_MSG = new StaticLanguageBundleKey("UNINSTALL_PROGRESS_SC_COMPLETED_MSG" );
    public static final LanguageBundleKey UNINSTALL_INIT_REG_MSG = new StaticLanguageBundleKey("UNINSTALL_INIT_REG_MSG" );
    public static final LanguageBundleKey UNINSTALL_PROGRESS_REG_DELETION_MSG = new StaticLanguageBundleKey("UNINSTALL_PROGRESS_REG_DELETION_MSG" );
    public static final LanguageBundleKey UNINSTALL_PROGRESS_REG_COMPLETED_MSG = new StaticLanguageBundleKey("UNINSTALL_PROGRESS_REG_COMPLETED_MSG" );
    public static final LanguageBundleKey UNINSTALL_INIT_FILE_MSG = new StaticLanguageBundleKey("UNINSTALL_INIT_FILE_MSG" );
    public static final LanguageBundleKey UNINSTALL_PROGRESS_FILE_DELETION_MSG = new StaticLanguageBundleKey("UNINSTALL_PROGRESS_FILE_DELETION_MSG" );
    public static final LanguageBundleKey UNINSTALL_PROGRESS_FILE_COMPLETED_MSG = new StaticLanguageBundleKey("UNINSTALL_PROGRESS_FILE_COMPLETED_MSG" );
    /**
     * The local and network uninstall progress panels have separate title keys, so each can be
     * reworded without affecting the other.
     */
    public static final LanguageBundleKey UNINSTALL_PROGRESS_PANEL_TITLE = new StaticLanguageBundleKey("UNINSTALL_PROGRESS_PANEL_TITLE" );
    public static final LanguageBundleKey NETWORK_UNINSTALL_PROGRESS_PANEL_TITLE = new StaticLanguageBundleKey("NETWORK_UNINSTALL_PROGRESS_PANEL_TITLE" );
    /**
     * Uninstall finish has a full message, an incomplete message and a command-line incomplete
     * message. The last is a different entry from its dialog counterpart.
     */
    public static final LanguageBundleKey UNINSTALL_FINISH_TITLE = new StaticLanguageBundleKey("UNINSTALL_FINISH_TITLE" );
    public static final LanguageBundleKey UNINSTALL_FINISH_MSG = new StaticLanguageBundleKey("UNINSTALL_FINISH_MSG" );
    public static final LanguageBundleKey UNINSTALL_FINISH_INCOMPLETE_MSG = new StaticLanguageBundleKey("UNINSTALL_FINISH_INCOMPLETE_MSG" );
    public static final LanguageBundleKey UNINSTALL_FINISH_INCOMPLETE_CLI_MSG = new StaticLanguageBundleKey("UNINSTALL_FINISH_INCOMPLETE_CLI_MSG" );
    /**
     * Uninstall errors share one title key, UNINSTALL_ERROR_TITLE, with separate message keys for
     * permission problems and aborts. UNINSTALL_INSTALLER_TITLE is an independent entry.
     */
    public static final LanguageBundleKey UNINSTALL_ERROR_TITLE = new StaticLanguageBundleKey("UNINSTALL_ERROR_TITLE" );
    public static final LanguageBundleKey UNINSTALL_BAD_PERMISSION_MSG = new StaticLanguageBundleKey("UNINSTALL_BAD_PERMISSION_MSG" );
    public static final LanguageBundleKey UNINSTALL_ABORT_MSG = new StaticLanguageBundleKey("UNINSTALL_ABORT_MSG" );
    public static final LanguageBundleKey UNINSTALL_INSTALLER_TITLE = new StaticLanguageBundleKey("UNINSTALL_INSTALLER_TITLE" );
    public static final LanguageBundleKey SW_MODULE_TREE_TITLE = new StaticLanguageBundleKey("SW_MODULE_TREE_TITLE" );
    public static final LanguageBundleKey DEV_MODULE_TREE_TITLE = new StaticLanguageBundleKey("DEV_MODULE_TREE_TITLE" );
    /**
     * Extraction states each have a key: done, failed, done for an update, cancelled, calculating,
     * start, and start for an update. Together with EXTRACTING_ARCHIVES and
     * EXTRACTING_ARCHIVES_MS_TO_FINISH above, a bundle needs all of them to cover every state.
     */
    public static final LanguageBundleKey DONE_EXTRACTING_ARCHIVES = new StaticLanguageBundleKey("DONE_EXTRACTING_ARCHIVES");
    public static final LanguageBundleKey FAILED_EXTRACTING_ARCHIVES = new StaticLanguageBundleKey("FAILED_EXTRACTING_ARCHIVES");
    public static final LanguageBundleKey DONE_EXTRACTING_UPDATE_ARCHIVES = new StaticLanguageBundleKey("DONE_EXTRACTING_UPDATE_ARCHIVES");
    public static final LanguageBundleKey CANCEL_EXTRACTING_ARCHIVES = new StaticLanguageBundleKey("CANCEL_EXTRACTING_ARCHIVES" );
    public static final LanguageBundleKey EXTRACTING_ARCHIVES_CALCULATING = new StaticLanguageBundleKey("EXTRACTING_ARCHIVES_CALCULATING" );
    public static final LanguageBundleKey EXTRACT_INIT_MSG = new StaticLanguageBundleKey("EXTRACT_INIT_MSG" );
    public static final LanguageBundleKey EXTRACT_UPDATE_INIT_MSG = new StaticLanguageBundleKey("EXTRACT_UPDATE_INIT_MSG" );
    /**
     * CALCULATING is a general entry, distinct from the download-specific
     * DOWNLOADING_FILES_CALCULATING and the extraction-specific EXTRACTING_ARCHIVES_CALCULATING.
     * Editing one does not change the others.
     */
    public static final LanguageBundleKey CALCULATING = new StaticLanguageBundleKey("CALCULATING" );
    public static final LanguageBundleKey DOWNLOADING_FILES_CALCULATING = new StaticLanguageBundleKey("DOWNLOADING_FILES_CALCULATING" );
    public static final LanguageBundleKey DONE_DOWNLOADING_FILES = new StaticLanguageBundleKey("DONE_DOWNLOADING_FILES" );
    public static final LanguageBundleKey DOWNLOADING_FILES = new StaticLanguageBundleKey("DOWNLOADING_FILES" );
    public static final LanguageBundleKey DOWNLOADING_FILES_MS_TO_FINISH = new StaticLanguageBundleKey("DOWNLOADING_FILES_MS_TO_FINISH" );
    public static final LanguageBundleKey DOWNLOAD_INIT_MSG = new StaticLanguageBundleKey("DOWNLOAD_INIT_MSG" );
    /**
     * Download errors come in three levels of detail: a title, a short message, and a detailed
     * message. Each level is a separate entry.
     */
    public static final LanguageBundleKey DOWNLOAD_ERROR_TITLE = new StaticLanguageBundleKey("DOWNLOAD_ERROR_TITLE" );
    public static final LanguageBundleKey DOWNLOAD_ERROR_MSG = new StaticLanguageBundleKey("DOWNLOAD_ERROR_MSG" );
    public static final LanguageBundleKey DOWNLOAD_ERROR_DETAILED_MSG = new StaticLanguageBundleKey("DOWNLOAD_ERROR_DETAILED_MSG" );
    /**
     * Zip progress has a start, an in-progress and a done key, following the same staged pattern
     * as extraction and download.
     */
    public static final LanguageBundleKey ZIP_PROGRESSBAR_INIT_MSG = new StaticLanguageBundleKey("ZIP_PROGRESSBAR_INIT_MSG" );
    public static final LanguageBundleKey ZIP_PROGRESSBAR_MSG = new StaticLanguageBundleKey("ZIP_PROGRESSBAR_MSG" );
    public static final LanguageBundleKey ZIP_DONE_MSG = new StaticLanguageBundleKey("ZIP_DONE_MSG" );
    /**
     * The file system optimisation step has a running key and a done key. They are separate from
     * OPTIMIZE_DISKSPACE_USAGE_PROGRESS_MSG in the progress-bar group.
     */
    public static final LanguageBundleKey OPTIMIZE_FILE_SYSTEM_USAGE = new StaticLanguageBundleKey("OPTIMIZE_FILE_SYSTEM_USAGE");
    public static final LanguageBundleKey OPTIMIZE_FILE_SYSTEM_USAGE_DONE = new StaticLanguageBundleKey("OPTIMIZE_FILE_SYSTEM_USAGE_DONE");
    /**
     * Cleanup has a prompt title and message, plus a batch variant CLEANUP_MSG_BATCH. Cleaning in
     * progress has its own title and message pair.
     */
    public static final LanguageBundleKey CLEANUP_TITLE = new StaticLanguageBundleKey("CLEANUP_TITLE" );
    public static final LanguageBundleKey CLEANUP_MSG = new StaticLanguageBundleKey("CLEANUP_MSG" );
    public static final LanguageBundleKey CLEANUP_MSG_BATCH = new StaticLanguageBundleKey("CLEANUP_MSG_BATCH" );
    public static final LanguageBundleKey CLEANING_TITLE = new StaticLanguageBundleKey("CLEANING_TITLE" );
    public static final LanguageBundleKey CLEANING_MSG = new StaticLanguageBundleKey("CLEANING_MSG" );
    public static final LanguageBundleKey NO_NEED_TO_DOWNLOAD = new StaticLanguageBundleKey("NO_NEED_TO_DOWNLOAD" );
    /**
     * Extraction failure has four entries: title, message, possible reasons and detailed message.
     * Each can be translated on its own.
     */
    public static final LanguageBundleKey EXTRACT_ERROR_TITLE = new StaticLanguageBundleKey("EXTRACT_ERROR_TITLE" );
    public static final LanguageBundleKey EXTRACT_ERROR_MSG = new StaticLanguageBundleKey("EXTRACT_ERROR_MSG" );
    public static final LanguageBundleKey EXTRACT_POSSIBLE_REASONS = new StaticLanguageBundleKey("EXTRACT_POSSIBLE_REASONS" );
    public static final LanguageBundleKey EXTRACT_ERROR_DETAILED_MSG = new StaticLanguageBundleKey("EXTRACT_ERROR_DETAILED_MSG" );
    public static final LanguageBundleKey CUSTOMIZE_MODULES = new StaticLanguageBundleKey("CUSTOMIZE_MODULES" );
    /**
     * These two disk space labels for download and for archive are separate from
     * REQUIRED_DISK_SPACE and REQUIRED_DISK_SPACE_NO_SIZE above. The same idea is worded
     * differently per context.
     */
    public static final LanguageBundleKey REQUIRED_DISK_SPACE_FOR_DOWNLOAD = new StaticLanguageBundleKey("REQUIRED_DISK_SPACE_FOR_DOWNLOAD" );
    public static final LanguageBundleKey REQUIRED_DISK_SPACE_FOR_ARCHIVE = new StaticLanguageBundleKey("REQUIRED_DISK_SPACE_FOR_ARCHIVE" );
    /**
     * The proxy form fields are label entries only. PROXY_PASS names the text beside a password
     * field and holds no password.
     */
    public static final LanguageBundleKey PROXY_HOST = new StaticLanguageBundleKey("PROXY_HOST" );
    public static final LanguageBundleKey PROXY_PORT = new StaticLanguageBundleKey("PROXY_PORT" );
    public static final LanguageBundleKey PROXY_USER = new StaticLanguageBundleKey("PROXY_USER" );
    public static final LanguageBundleKey PROXY_PASS = new StaticLanguageBundleKey("PROXY_PASS" );
    public static final LanguageBundleKey PROXY_TEST = new StaticLanguageBundleKey("PROXY_TEST" );
    /**
     * TRY_AGAIN is a separate entry from RETRY_BUTTON. The two can differ in wording even where
     * they label similar actions.
     */
    public static final LanguageBundleKey TRY_AGAIN = new StaticLanguageBundleKey("TRY_AGAIN" );
    public static final LanguageBundleKey PROXY_MSG = new StaticLanguageBundleKey("PROXY_MSG" );
    /**
     * Connection failure has a general message and an HTTP variant under one shared title key.
     */
    public static final LanguageBundleKey INTERNET_CONNECTION_FAILED_MSG = new StaticLanguageBundleKey("INTERNET_CONNECTION_FAILED_MSG" );
    public static final LanguageBundleKey INTERNET_CONNECTION_FAILED_HTTP_MSG = new StaticLanguageBundleKey("INTERNET_CONNECTION_FAILED_HTTP_MSG" );
    public static final LanguageBundleKey INTERNET_CONNECTION_FAILED_TITLE = new StaticLanguageBundleKey("INTERNET_CONNECTION_FAILED_TITLE" );
    /**
     * The installer and XIC each have their own no-connection entry and ignore option.
     * NO_INTERNET_CONNECTION_IGNORE_USE_PREV_DOWNLOADED_PAYLOAD is a further installer-side
     * variant.
     */
    public static final LanguageBundleKey INSTALLER_NO_INTERNET_CONNECTION = new StaticLanguageBundleKey( "INSTALLER_NO_INTERNET_CONNECTION" );
    public static final LanguageBundleKey NO_INTERNET_CONNECTION_IGNORE_USE_PREV_DOWNLOADED_PAYLOAD = new StaticLanguageBundleKey( "NO_INTERNET_CONNECTION_IGNORE_USE_PREV_DOWNLOADED_PAYLOAD" );
    public static final LanguageBundleKey CONNECTION_TO_ELLAREL_COM_MSG = new StaticLanguageBundleKey( "CONNECTION_TO_ELLAREL_COM_MSG" );
    public static final LanguageBundleKey XIC_NO_INTERNET_CONNECTION = new StaticLanguageBundleKey( "XIC_NO_INTERNET_CONNECTION" );
    public static final LanguageBundleKey XIC_NO_INTERNET_CONNECTION_IGNORE = new StaticLanguageBundleKey( "XIC_NO_INTERNET_CONNECTION_IGNORE" );
    public static final LanguageBundleKey NO_INTERNET_CONNECTION_IGNORE = new StaticLanguageBundleKey( "NO_INTERNET_CONNECTION_IGNORE" );
    /**
     * Install and uninstall cancel confirmations are separate title and message pairs.
     * CANCEL_LOGIN_MSG and CANCEL_LOGIN_TITLE below are declared message first, which makes no
     * difference to lookup.
     */
    public static final LanguageBundleKey CANCEL_INSTALL_TITLE = new StaticLanguageBundleKey("CANCEL_INSTALL_TITLE" );
    public static final LanguageBundleKey CANCEL_INSTALL_MSG = new StaticLanguageBundleKey("CANCEL_INSTALL_MSG" );
    public static final LanguageBundleKey CANCEL_UNINSTALL_TITLE = new StaticLanguageBundleKey("CANCEL_UNINSTALL_TITLE" );
    public static final LanguageBundleKey CANCEL_UNINSTALL_MSG = new StaticLanguageBundleKey("CANCEL_UNINSTALL_MSG" );
    public static final LanguageBundleKey PROXY_AUTHENTICATION_NEEDED_FOR_CONNECTION = new StaticLanguageBundleKey("PROXY_AUTHENTICATION_NEEDED_FOR_CONNECTION" );
    /**
     * The XIC abort confirmation is its own title and message pair, separate from the installer
     * cancel keys above.
     */
    public static final LanguageBundleKey ABORT_XIC_TITLE = new StaticLanguageBundleKey("ABORT_XIC_TITLE" );
    public static final LanguageBundleKey ABORT_XIC_MSG = new StaticLanguageBundleKey("ABORT_XIC_MSG" );

    public static final LanguageBundleKey CANCEL_LOGIN_MSG = new StaticLanguageBundleKey("CANCEL_LOGIN_MSG" );
    public static final LanguageBundleKey CANCEL_LOGIN_TITLE = new StaticLanguageBundleKey("CANCEL_LOGIN_TITLE" );

    /**
     * The connection settings dialog uses these keys. RESET_TO_DEFAULTS has a mnemonic entry, and
     * the auto-detect tooltip is split into _WIN and _LIN variants. Nothing here selects a variant
     * by operating system.
     */
    public static final LanguageBundleKey CHECKING_INTERNET_CONNECTIVITY_TITLE = new StaticLanguageBundleKey("CHECKING_INTERNET_CONNECTIVITY_TITLE" );
    public static final LanguageBundleKey ABORT = new StaticLanguageBundleKey("ABORT" );
    public static final LanguageBundleKey IGNORE = new StaticLanguageBundleKey("IGNORE" );
    public static final LanguageBundleKey CHANGE_CONNECTION_SETTINGS = new StaticLanguageBundleKey("CHANGE_CONNECTION_SETTINGS" );
    public static final LanguageBundleKey CONNECTION_SETTINGS  = new StaticLanguageBundleKey("CONNECTION_SETTINGS" );
    public static final LanguageBundleKey RESET_TO_DEFAULTS  = new StaticLanguageBundleKey("RESET_TO_DEFAULTS" );
    public static final LanguageBundleKey RESET_TO_DEFAULTS_MNEMONIC  = new StaticLanguageBundleKey("RESET_TO_DEFAULTS_MNEMONIC" );
    public static final LanguageBundleKey DIRECT_CONNECTION  = new StaticLanguageBundleKey("DIRECT_CONNECTION" );
    public static final LanguageBundleKey AUTO_DETECT_CONNECTION  = new StaticLanguageBundleKey("AUTO_DETECT_CONNECTION" );
    public static final LanguageBundleKey AUTO_DETECT_CONNECTION_TOOLTIP_WIN = new StaticLanguageBundleKey("AUTO_DETECT_CONNECTION_TOOLTIP_WIN" );
    public static final LanguageBundleKey AUTO_DETECT_CONNECTION_TOOLTIP_LIN = new StaticLanguageBundleKey("AUTO_DETECT_CONNECTION_TOOLTIP_LIN" );
    public static final LanguageBundleKey MANUAL_CONNECTION  = new StaticLanguageBundleKey("MANUAL_CONNECTION" );

    /**
     * Install completion has one message key per case: Windows, Linux, Linux with the XDF suffix,
     * network install, upgrade with or without devices, update and download-only. Choosing among
     * them happens in the code that uses the keys.
     */
    public static final LanguageBundleKey INSTALL_FINISH_TITLE = new StaticLanguageBundleKey("INSTALL_FINISH_TITLE" );
    public static final LanguageBundleKey INSTALL_FINISH_MSG_Install_WIN = new StaticLanguageBundleKey("INSTALL_FINISH_MSG_Install_WIN" );
    public static final LanguageBundleKey INSTALL_FINISH_MSG_Install_LIN = new StaticLanguageBundleKey("INSTALL_FINISH_MSG_Install_LIN" );
    public static final LanguageBundleKey INSTALL_FINISH_MSG_Install_LIN_XDF = new StaticLanguageBundleKey( "INSTALL_FINISH_MSG_Install_LIN_XDF" );

    public static final LanguageBundleKey INSTALL_FINISH_MSG_NetworkInstall= new StaticLanguageBundleKey("INSTALL_FINISH_MSG_NetworkInstall" );

    public static final LanguageBundleKey INSTALL_FINISH_MSG_Upgrade_NO_DEVICE= new StaticLanguageBundleKey("INSTALL_FINISH_MSG_Upgrade_NO_DEVICE" );

    public static final LanguageBundleKey INSTALL_FINISH_MSG_Upgrade_WITH_DEVICES = new StaticLanguageBundleKey("INSTALL_FINISH_MSG_Upgrade_WITH_DEVICES" );
    public static final LanguageBundleKey INSTALL_FINISH_MSG_Update = new StaticLanguageBundleKey("INSTALL_FINISH_MSG_Update" );
    public static final LanguageBundleKey INSTALL_FINISH_MSG_DownloadOnly = new StaticLanguageBundleKey("INSTALL_FINISH_MSG_DownloadOnly" );
    /**
     * Two more product-specific finish messages follow, and then the generic INSTALL_FINISH_MSG.
     * All of these are independent entries.
     */
    public static final LanguageBundleKey INSTALL_FINISH_MSG_Install_VERSAL = new StaticLanguageBundleKey ("INSTALL_FINISH_MSG_Install_VERSAL" );
    public static final LanguageBundleKey INSTALL_FINISH_MSG_Install_PETALINUX = new StaticLanguageBundleKey ("INSTALL_FINISH_MSG_Install_PETALINUX" );
    public static final LanguageBundleKey INSTALL_FINISH_MSG = new StaticLanguageBundleKey("INSTALL_FINISH_MSG" );
    /**
     * The finalise step has done, running, wait and error entries. The string keeps the FINILIZE
     * spelling, so its bundle entries must use it too.
     */
    public static final LanguageBundleKey FINILIZE_INSTALL_DONE  = new StaticLanguageBundleKey("FINILIZE_INSTALL_DONE" );
    public static final LanguageBundleKey FINILIZE_INSTALL_MSG  = new StaticLanguageBundleKey("FINILIZE_INSTALL_MSG" );
    public static final LanguageBundleKey FINILIZE_INSTALL_WAIT_MSG  = new StaticLanguageBundleKey("FINILIZE_INSTALL_WAIT_MSG" );
    public static final LanguageBundleKey FINILIZE_INSTALL_ERROR  = new StaticLanguageBundleKey("FINILIZE_INSTALL_ERROR" );
    /**
     * Package titles differ for an installed, an upgraded or an updated package. The update case
     * adds a message key and a path key.
     */
    public static final LanguageBundleKey INSTALLED_PACKAGE_TITLE  = new StaticLanguageBundleKey("INSTALLED_PACKAGE_TITLE" );
    public static final LanguageBundleKey UPGRADE_PACKAGE_TITLE  = new StaticLanguageBundleKey("UPGRADE_PACKAGE_TITLE" );
    public static final LanguageBundleKey UPDATE_PACKAGE_TITLE  = new StaticLanguageBundleKey("UPDATE_PACKAGE_TITLE" );
    public static final LanguageBundleKey UPDATE_PACKAGE_MSG = new StaticLanguageBundleKey("UPDATE_PACKAGE_MSG" );
    public static LanguageBundleKey UPDATE_PACKAGE_PATH = new StaticLanguageBundleKey("UPDATE_PACKAGE_PATH" );

    /**
     * The newer-version prompt has a title, a message and two button labels, four entries in all.
     * Both button keys need text for the prompt to offer both choices with wording.
     */
    public static LanguageBundleKey NEWER_ELLAREL_VERSION_AVAILABLE_TITLE = new StaticLanguageBundleKey("NEWER_ELLAREL_VERSION_AVAILABLE_TITLE");
    public static LanguageBundleKey NEWER_ELLAREL_VERSION_AVAILABLE_MSG = new StaticLanguageBundleKey("NEWER_ELLAREL_VERSION_AVAILABLE_MSG");
    public static LanguageBundleKey NEWER_ELLAREL_VERSION_AVAILABLE_GET_LATEST_BUTTON = new StaticLanguageBundleKey("NEWER_ELLAREL_VERSION_AVAILABLE_GET_LATEST_BUTTON");
    public static LanguageBundleKey NEWER_ELLAREL_VERSION_AVAILABLE_CONTINUE_BUTTON = new StaticLanguageBundleKey("NEWER_ELLAREL_VERSION_AVAILABLE_CONTINUE_BUTTON");

    /**
     * Unsupported-OS text is split by platform. Linux also has a CLI variant, separate from its
     * dialog message.
     */
    public static LanguageBundleKey UNSUPPORTED_WINDOWS_TITLE = new StaticLanguageBundleKey("UNSUPPORTED_WINDOWS_TITLE");
    public static LanguageBundleKey UNSUPPORTED_WINDOWS_MSG = new StaticLanguageBundleKey("UNSUPPORTED_WINDOWS_MSG");
    public static LanguageBundleKey UNSUPPORTED_LINUX_TITLE = new StaticLanguageBundleKey("UNSUPPORTED_LINUX_TITLE");
    public static LanguageBundleKey UNSUPPORTED_LINUX_MSG = new StaticLanguageBundleKey("UNSUPPORTED_LINUX_MSG");
    public static LanguageBundleKey UNSUPPORTED_LINUX_CLI_MSG = new StaticLanguageBundleKey("UNSUPPORTED_LINUX_CLI_MSG");

    /**
     * The supported operating system lists are per-platform entries. The class stores no list of
     * systems, only the entry names.
     */
    public static LanguageBundleKey SUPPORTED_OSES_LIN = new StaticLanguageBundleKey("SUPPORTED_OSES_LIN");
    public static LanguageBundleKey SUPPORTED_OSES_WIN = new StaticLanguageBundleKey("SUPPORTED_OSES_WIN");

    /**
     * The no-valid-update case has a message and a title, declared message first.
     */
    public static final LanguageBundleKey NO_VALID_UPDATE_MSG = new StaticLanguageBundleKey("NO_VALID_UPDATE_MSG" );
    public static final LanguageBundleKey NO_VALID_UPDATE_TITLE = new StaticLanguageBundleKey("NO_VALID_UPDATE_TITLE" );
    /**
     * The close-application prompt has singular and plural message keys,
     * CLOSE_ELLAREL_APPLICATION_MSG and CLOSE_ELLAREL_APPLICATIONS_MSG, which differ by one
     * letter. It also has updater and uninstaller variants, all under one title key.
     */
    public static final LanguageBundleKey CLOSE_ELLAREL_APPLICATION_TITLE = new StaticLanguageBundleKey("CLOSE_ELLAREL_APPLICATION_TITLE" );
    public static final LanguageBundleKey CLOSE_ELLAREL_APPLICATION_MSG= new StaticLanguageBundleKey("CLOSE_ELLAREL_APPLICATION_MSG" );
    public static final LanguageBundleKey CLOSE_ELLAREL_APPLICATIONS_MSG = new StaticLanguageBundleKey("CLOSE_ELLAREL_APPLICATIONS_MSG");
    public static final LanguageBundleKey CLOSE_ELLAREL_APPLICATION_UPDATER_MSG= new StaticLanguageBundleKey("CLOSE_ELLAREL_APPLICATION_UPDATER_MSG" );
    public static final LanguageBundleKey CLOSE_ELLAREL_APPLICATION_UNINSTALLER_MSG = new StaticLanguageBundleKey("CLOSE_ELLAREL_APPLICATION_UNINSTALLER_MSG" );
    /**
     * UPDATE_PACKAGE_INFO and UPDATE_ONE_ENTRY_INFO are two separate info entries, one general and
     * one for a single entry.
     */
    public static final LanguageBundleKey UPDATE_PACKAGE_INFO = new StaticLanguageBundleKey("UPDATE_PACKAGE_INFO" );
    public static final LanguageBundleKey UPDATE_ONE_ENTRY_INFO = new StaticLanguageBundleKey("UPDATE_ONE_ENTRY_INFO" );
    /**
     * The script keys cover a tree node label and a failure title with two message variants. The
     * _RETRY message is a distinct entry from the plain failure message.
     */
    public static final LanguageBundleKey SCRIPT_TREE_NODE_TEXT = new StaticLanguageBundleKey("SCRIPT_TREE_NODE_TEXT" );
    public static final LanguageBundleKey SCRIPT_EXEC_FAILED_TITLE = new StaticLanguageBundleKey("SCRIPT_EXEC_FAILED_TITLE" );
    public static final LanguageBundleKey SCRIPT_EXEC_FAILED_MSG = new StaticLanguageBundleKey("SCRIPT_EXEC_FAILED_MSG" );   
    public static final LanguageBundleKey SCRIPT_EXEC_FAILED_MSG_RETRY = new StaticLanguageBundleKey("SCRIPT_EXEC_FAILED_MSG_RETRY" );
    /**
     * The shortcut panel and its summary have separate titles. Each checkbox or radio label below
     * is paired with its own _MNEMONIC entry.
     */
    public static final StaticLanguageBundleKey SHORTCUT_PANEL_TITLE = new StaticLanguageBundleKey("SHORTCUT_PANEL_TITLE" );
    public static final StaticLanguageBundleKey SHORTCUT_PANEL_SUMMARY_TITLE = new StaticLanguageBundleKey("SHORTCUT_PANEL_SUMMARY_TITLE" );
    /**
     * The all-users and current-user choices sit under CREATE_SHORTCUTS_RADIO_GROUP_TITLE.
     * NOT_ELEVATED_USER_TO_CREATE_SHORTCUTS_FOR_ALL_USERS, further down, is a separate entry for
     * the all-users case.
     */
    public static final StaticLanguageBundleKey CREATE_SHORTCUTS_FOR_ALL_USERS = new StaticLanguageBundleKey("CREATE_SHORTCUTS_FOR_ALL_USERS" );
    public static final StaticLanguageBundleKey CREATE_SHORTCUTS_FOR_ALL_USERS_MNEMONIC = new StaticLanguageBundleKey("CREATE_SHORTCUTS_FOR_ALL_USERS_MNEMONIC" );
    public static final StaticLanguageBundleKey CREATE_SHORTCUTS_FOR_ME = new StaticLanguageBundleKey("CREATE_SHORTCUTS_FOR_ME" );
    public static final StaticLanguageBundleKey CREATE_SHORTCUTS_FOR_ME_MNEMONIC = new StaticLanguageBundleKey("CREATE_SHORTCUTS_FOR_ME_MNEMONIC" );
    public static final StaticLanguageBundleKey CREATE_SHORTCUTS_RADIO_GROUP_TITLE = new StaticLanguageBundleKey("CREATE_SHORTCUTS_RADIO_GROUP_TITLE" );
    public static final StaticLanguageBundleKey CREATE_DESKTOP_SHORTCUTS = new StaticLanguageBundleKey("CREATE_DESKTOP_SHORTCUTS" );
    public static final StaticLanguageBundleKey CREATE_DESKTOP_SHORTCUTS_MNEMONIC = new StaticLanguageBundleKey("CREATE_DESKTOP_SHORTCUTS_MNEMONIC" );
    public static final StaticLanguageBundleKey CREATE_FILE_ASSOCIATIONS = new StaticLanguageBundleKey("CREATE_FILE_ASSOCIATIONS" );
    public static final StaticLanguageBundleKey CREATE_FILE_ASSOCIATIONS_MNEMONIC = new StaticLanguageBundleKey("CREATE_FILE_ASSOCIATIONS_MNEMONIC" );
    public static final StaticLanguageBundleKey CREATE_PROGRAM_GRP_SHORTCUTS = new StaticLanguageBundleKey("CREATE_PROGRAM_GRP_SHORTCUTS" );
    public static final StaticLanguageBundleKey CREATE_PROGRAM_GRP_SHORTCUTS_MNEMONIC = new StaticLanguageBundleKey("CREATE_PROGRAM_GRP_SHORTCUTS_MNEMONIC" );
    /**
     * Program group validation has a shared title and separate messages for an empty name and an
     * existing name. INVALID_CHARS_IN_PROGRAM_GROUP below is a third message.
     */
    public static final LanguageBundleKey INVALID_PROGRAM_GROUP_ENTRY_TITLE = new StaticLanguageBundleKey("INVALID_PROGRAM_GROUP_ENTRY_TITLE");
    public static final LanguageBundleKey INVALID_PROGRAM_GROUP_ENTRY_EMPTY_STRING = new StaticLanguageBundleKey("INVALID_PROGRAM_GROUP_ENTRY_EMPTY_STRING");
    public static final LanguageBundleKey INVALID_PROGRAM_GROUP_ENTRY_ALREADY_EXISTS = new StaticLanguageBundleKey("INVALID_PROGRAM_GROUP_ENTRY_ALREADY_EXISTS");

    //generic messages
    public static final LanguageBundleKey NA = new StaticLanguageBundleKey( "NA" );
    /**
     * NA and ZERO_SIZE are generic placeholders that can be shared across panels.
     */
    public static final LanguageBundleKey ZERO_SIZE = new StaticLanguageBundleKey( "ZERO_SIZE" );
    public static final LanguageBundleKey NOT_ELEVATED_USER_TO_CREATE_SHORTCUTS_FOR_ALL_USERS = new StaticLanguageBundleKey( "NOT_ELEVATED_USER_TO_CREATE_SHORTCUTS_FOR_ALL_USERS");

    /**
     * BLANK_OR_SPACE is one shared message. Invalid characters are reported per field, with one
     * key for each of the destination, the program group and the download directory.
     */
    public static final LanguageBundleKey BLANK_OR_SPACE = new StaticLanguageBundleKey("BLANK_OR_SPACE");

    public static final LanguageBundleKey INVALID_CHARS_IN_DEST = new StaticLanguageBundleKey("INVALID_CHARS_IN_DEST");
    public static final LanguageBundleKey INVALID_CHARS_IN_PROGRAM_GROUP = new StaticLanguageBundleKey("INVALID_CHARS_IN_PROGRAM_GROUP");
    public static final LanguageBundleKey INVALID_CHARS_IN_DOWNLOAD_DIR = new StaticLanguageBundleKey("INVALID_CHARS_IN_DOWNLOAD_DIR");

    /**
     * The script panel title is separate from SCRIPT_TREE_NODE_TEXT, so the panel and the tree
     * node can differ.
     */
    public static final LanguageBundleKey SCRIPT_PANEL_TITLE = new StaticLanguageBundleKey("SCRIPT_PANEL_TITLE");

    //Progress bar msgs
    public static final LanguageBundleKey SPLASH_LOAD_MSG = new StaticLanguageBundleKey("SPLASH_LOAD_MSG" );
    /**
     * Pre-install script progress has a start key and a running key, and its done key,
     * PRE_ISNTALL_SCRIPT_DONE_MSG, is declared much further down. All three strings keep the
     * ISNTALL spelling.
     */
    public static final LanguageBundleKey PRE_ISNTALL_SCRIPT_INIT_MSG = new StaticLanguageBundleKey( "PRE_ISNTALL_SCRIPT_INIT_MSG" );
    public static final LanguageBundleKey PRE_ISNTALL_SCRIPT_MSG = new StaticLanguageBundleKey( "PRE_ISNTALL_SCRIPT_MSG" );
    /**
     * Finalising tasks have start, running and done entries. The per-step messages that follow
     * (shortcuts, REGENTRIES, uninstaller setup, data file copy, disk usage) are separate entries
     * that can appear alongside them.
     */
    public static final LanguageBundleKey FINALIZING_TASKS_PROGRESS_BAR_INIT_MSG = new StaticLanguageBundleKey( "FINALIZING_TASKS_PROGRESS_BAR_INIT_MSG" );
    public static final LanguageBundleKey FINALIZING_TASKS_PROGRESS_BAR_MSG = new StaticLanguageBundleKey( "FINALIZING_TASKS_PROGRESS_BAR_MSG" );
    public static final LanguageBundleKey FINALIZING_TASKS_PROGRESS_BAR_DONE_MSG = new StaticLanguageBundleKey( "FINALIZING_TASKS_PROGRESS_BAR_DONE_MSG" );
    public static final LanguageBundleKey CREATE_SHORTCUT_PROGRESS_BAR_MSG = new StaticLanguageBundleKey( "CREATE_SHORTCUT_PROGRESS_BAR_MSG" );
    public static final LanguageBundleKey CREATE_REGENTRIES_PROGRESS_BAR_MSG = new StaticLanguageBundleKey( "CREATE_REGENTRIES_PROGRESS_BAR_MSG" );
    public static final LanguageBundleKey SETUP_UNINSTALLER_PROGRESS_BAR_MSG = new StaticLanguageBundleKey( "SETUP_UNINSTALLER_PROGRESS_BAR_MSG" );
    public static final LanguageBundleKey COPY_INSTALLER_DATAFILE_PROGRESS_BAR_MSG = new StaticLanguageBundleKey( "COPY_INSTALLER_DATAFILE_PROGRESS_BAR_MSG" );
    public static final LanguageBundleKey OPTIMIZE_DISKSPACE_USAGE_PROGRESS_MSG = new StaticLanguageBundleKey( "OPTIMIZE_DISKSPACE_USAGE_PROGRESS_MSG" );
    /**
     * Download retry has a title and a message. The OMS-tagged keys after it, and
     * CHECKSUM_FAIL_MSG between them, are each separate failure texts.
     */
    public static final LanguageBundleKey DOWNLOAD_FAILED_RETRY_TITLE = new StaticLanguageBundleKey( "DOWNLOAD_FAILED_RETRY_TITLE" );
    public static final LanguageBundleKey DOWNLOAD_FAILED_RETRY_MSG = new StaticLanguageBundleKey("DOWNLOAD_FAILED_RETRY_MSG" );
    public static final LanguageBundleKey DOWNLOAD_ERROR_OMS_MSG = new StaticLanguageBundleKey("DOWNLOAD_ERROR_OMS_MSG" );
    public static final LanguageBundleKey EXPORT_COMPLIANCE_DENIED_OMS_MSG = new StaticLanguageBundleKey("EXPORT_COMPLIANCE_DENIED_OMS_MSG" );
    public static final LanguageBundleKey CHECKSUM_FAIL_MSG = new StaticLanguageBundleKey("CHECKSUM_FAIL_MSG" );
    public static final LanguageBundleKey NOT_ALL_FILES_FOUND_OMS_MSG = new StaticLanguageBundleKey("NOT_ALL_FILES_FOUND_OMS_MSG" );

    /**
     * An SSL certificate failure during download is worded separately from
     * CERTIFICATE_ERROR_TO_HTTPS on the login side.
     */
    public static final LanguageBundleKey SSL_CERTIFICATE_FAILED_MSG = new StaticLanguageBundleKey("SSL_CERTIFICATE_FAILED_MSG" );
    /**
     * The HTTP_ keys follow the standard status reason phrases, such as 200 OK, 401 Unauthorized,
     * 404 Not Found, 410 Gone and 503 Service Unavailable. The mapping from a status number to a
     * key is not made in this class.
     */
    public static final LanguageBundleKey HTTP_OK = new StaticLanguageBundleKey("HTTP_OK" );
    public static final LanguageBundleKey HTTP_UNAUTHORIZED = new StaticLanguageBundleKey("HTTP_UNAUTHORIZED" );
    public static final LanguageBundleKey HTTP_FORBIDDEN = new StaticLanguageBundleKey("HTTP_FORBIDDEN" );
    public static final LanguageBundleKey HTTP_NOT_FOUND = new StaticLanguageBundleKey("HTTP_NOT_FOUND" );
    public static final LanguageBundleKey HTTP_GONE = new StaticLanguageBundleKey("HTTP_GONE" );
    public static final LanguageBundleKey HTTP_REQUEST_TIMEOUT = new StaticLanguageBundleKey("HTTP_REQUEST_TIMEOUT" );
    public static final LanguageBundleKey HTTP_REQUEST_ENTITY_TOO_LARGE = new StaticLanguageBundleKey("HTTP_REQUEST_ENTITY_TOO_LARGE" );
    public static final LanguageBundleKey HTTP_INTERNAL_SERVER_ERROR = new StaticLanguageBundleKey("HTTP_INTERNAL_SERVER_ERROR" );
    public static final LanguageBundleKey HTTP_NOT_IMPLEMENTED = new StaticLanguageBundleKey("HTTP_NOT_IMPLEMENTED" );
    public static final LanguageBundleKey HTTP_BAD_GATEWAY = new StaticLanguageBundleKey("HTTP_BAD_GATEWAY" );
    public static final LanguageBundleKey HTTP_SERVICE_UNAVAILABLE = new StaticLanguageBundleKey("HTTP_SERVICE_UNAVAILABLE" );
    public static final LanguageBundleKey HTTP_GATEWAY_TIMEOUT = new StaticLanguageBundleKey("HTTP_GATEWAY_TIMEOUT" );
    public static final LanguageBundleKey HTTP_VERSION_NOT_SUPPORTED = new StaticLanguageBundleKey("HTTP_VERSION_NOT_SUPPORTED" );
    /**
     * HTTP_UNKNOWN matches no standard reason phrase and serves as the general case.
     * HTTP_ERROR_LEADING_MSG is a separate entry.
     */
    public static final LanguageBundleKey HTTP_UNKNOWN = new StaticLanguageBundleKey("HTTP_UNKNOWN" );
    public static final LanguageBundleKey HTTP_ERROR_LEADING_MSG = new StaticLanguageBundleKey("HTTP_ERROR_LEADING_MSG" );



    //Login Screen
    public static final LanguageBundleKey VALIDATE_LOGIN_CREDENTIALS = new StaticLanguageBundleKey("VALIDATE_LOGIN_CREDENTIALS" );
    /**
     * Login labels, title and message. LOGIN_MSG_NO_ABORT is a variant entry beside LOGIN_MSG, and
     * the test and abort buttons each have a mnemonic entry.
     */
    public static final LanguageBundleKey USER_NAME = new StaticLanguageBundleKey("USER_NAME" );
    public static final LanguageBundleKey USER_PASS = new StaticLanguageBundleKey("USER_PASS" );
    public static final LanguageBundleKey LOGIN_TITLE = new StaticLanguageBundleKey("LOGIN_TITLE" );
    public static final LanguageBundleKey LOGIN_MSG = new StaticLanguageBundleKey("LOGIN_MSG" );
    public static final LanguageBundleKey LOGIN_MSG_NO_ABORT = new StaticLanguageBundleKey("LOGIN_MSG_NO_ABORT" );
    public static final LanguageBundleKey LOGIN_TEST = new StaticLanguageBundleKey("LOGIN_TEST" );
    public static final LanguageBundleKey LOGIN_ABORT = new StaticLanguageBundleKey("LOGIN_ABORT" );
    public static final LanguageBundleKey LOGIN_ABORT_MNEMONIC = new StaticLanguageBundleKey("LOGIN_ABORT_MNEMONIC" );
    public static final LanguageBundleKey LOGIN_TEST_MNEMONIC = new StaticLanguageBundleKey("LOGIN_TEST_MNEMONIC" );
    /**
     * Login failure is split into a general message, an exact message and an unknown-reason
     * message, under LOGIN_FAILED_TITLE.
     */
    public static final LanguageBundleKey LOGIN_FAILED_MSG = new StaticLanguageBundleKey("LOGIN_FAILED_MSG" );
    public static final LanguageBundleKey LOGIN_FAILED_EXACT_MSG = new StaticLanguageBundleKey("LOGIN_FAILED_EXACT_MSG" );
    public static final LanguageBundleKey LOGIN_FAILED_FOR_UNKNOW_REASON = new StaticLanguageBundleKey("LOGIN_FAILED_FOR_UNKNOW_REASON" );
    public static final LanguageBundleKey LOGIN_FAILED_TITLE = new StaticLanguageBundleKey("LOGIN_FAILED_TITLE" );
    /**
     * Unknown host, HTTPS connection failure and certificate errors each have their own title and
     * message pair. The certificate case adds two button label entries.
     */
    public static final LanguageBundleKey LOGIN_FAILED_UNKNOWNHOST = new StaticLanguageBundleKey("LOGIN_FAILED_UNKNOWNHOST" );
    public static final LanguageBundleKey LOGIN_FAILED_UNKNOWNHOST_TITLE = new StaticLanguageBundleKey("LOGIN_FAILED_UNKNOWNHOST_TITLE" );
    public static final LanguageBundleKey CANNOT_CONNECT_TO_HTTPS = new StaticLanguageBundleKey("CANNOT_CONNECT_TO_HTTPS" );
    public static final LanguageBundleKey CANNOT_CONNECT_TO_HTTPS_TITLE = new StaticLanguageBundleKey("CANNOT_CONNECT_TO_HTTPS_TITLE" );
    public static final LanguageBundleKey CERTIFICATE_ERROR_TO_HTTPS = new StaticLanguageBundleKey("CERTIFICATE_ERROR_TO_HTTPS" );
    public static final LanguageBundleKey CERTIFICATE_ERROR_TO_HTTPS_TITLE = new StaticLanguageBundleKey("CERTIFICATE_ERROR_TO_HTTPS_TITLE" );
    public static final LanguageBundleKey BYPASS_CERTIFICATE_BUTTON = new StaticLanguageBundleKey("BYPASS_CERTIFICATE_BUTTON" );
    public static final LanguageBundleKey OK_CERTIFICATE_BUTTON = new StaticLanguageBundleKey("OK_CERTIFICATE_BUTTON" );



    /**
     * The AUTH_ result keys are separate outcomes: success, unauthorised, unauthorised with a
     * token, expired password, disabled account, pending activation and internal token failure.
     * OMS sync and SSO generation failures, unknown and unexpected follow. Mapping a result to a
     * key happens outside this class.
     */
    public static final LanguageBundleKey AUTH_OK = new StaticLanguageBundleKey("AUTH_OK" );
    public static final LanguageBundleKey AUTH_UNAUTHORIZED = new StaticLanguageBundleKey("AUTH_UNAUTHORIZED" );
    public static final LanguageBundleKey AUTH_WITH_TOKEN_UNAUTHORIZED = new StaticLanguageBundleKey("AUTH_WITH_TOKEN_UNAUTHORIZED" );
    public static final LanguageBundleKey AUTH_PASSWORD_EXPIRED = new StaticLanguageBundleKey("AUTH_PASSWORD_EXPIRED" );
    public static final LanguageBundleKey AUTH_ACCOUNT_DISABLED = new StaticLanguageBundleKey("AUTH_ACCOUNT_DISABLED" );
    public static final LanguageBundleKey AUTH_PENDING_ACTIVATION = new StaticLanguageBundleKey("AUTH_PENDING_ACTIVATION" );
    public static final LanguageBundleKey AUTH_WITH_TOKEN_FAILED_INTERNAL_ERR = new StaticLanguageBundleKey("AUTH_WITH_TOKEN_FAILED_INTERNAL_ERR" );
    public static final LanguageBundleKey AUTH_OMS_SYNC_FAILED = new StaticLanguageBundleKey("AUTH_OMS_SYNC_FAILED" );
    public static final LanguageBundleKey AUTH_SSO_GENERATION_FAILED = new StaticLanguageBundleKey("AUTH_SSO_GENERATION_FAILED" );
    public static final LanguageBundleKey AUTH_UNKNOWN = new StaticLanguageBundleKey("AUTH_UNKNOWN" );
    public static final LanguageBundleKey AUTH_UNEXPECTED_ERROR = new StaticLanguageBundleKey("AUTH_UNEXPECTED_ERROR" );


    /**
     * Re-login has a title and a message. The following token keys separate a save failure, an
     * unknown generation failure, a file with no token and an unreadable file.
     */
    public static final LanguageBundleKey LOGIN_REQUIRED_TITLE = new StaticLanguageBundleKey("LOGIN_REQUIRED_TITLE" );
    public static final LanguageBundleKey RELOGIN_MSG = new StaticLanguageBundleKey("RELOGIN_MSG" );
    public static final LanguageBundleKey FAIL_SAVING_AUTH_KEY_FILE = new StaticLanguageBundleKey("FAIL_SAVING_AUTH_KEY_FILE" );
    public static final LanguageBundleKey FAIL_AUTH_TOKEN_GEN_UNKNOWN = new StaticLanguageBundleKey("FAIL_AUTH_TOKEN_GEN_UNKNOWN" );
    public static final LanguageBundleKey NO_TOKEN_FOUND_IN_FILE = new StaticLanguageBundleKey("NO_TOKEN_FOUND_IN_FILE" );
    public static final LanguageBundleKey FAIL_READING_AUTHTOKEN_FILE = new StaticLanguageBundleKey("FAIL_READING_AUTHTOKEN_FILE" );

    /**
     * Deleting the download directory has a confirm title and message. The upgrade module
     * selection and script warnings after it are independent entries.
     */
    public static final LanguageBundleKey DELETE_DOWNLOAD_DIR_TITLE = new StaticLanguageBundleKey("DELETE_DOWNLOAD_DIR_TITLE" );
    public static final LanguageBundleKey DELETE_DOWNLOAD_DIR_MSG = new StaticLanguageBundleKey("DELETE_DOWNLOAD_DIR_MSG" );
    public static final LanguageBundleKey UPGRADE_SW_MODULE_SELECTION_TITLE = new StaticLanguageBundleKey("UPGRADE_SW_MODULE_SELECTION_TITLE" );
    public static final LanguageBundleKey UPGRADE_SW_MODULE_SELECTION_MSG = new StaticLanguageBundleKey("UPGRADE_SW_MODULE_SELECTION_MSG" );
    public static final LanguageBundleKey SCRIPT_NON_FATAL_ERROR_MSG = new StaticLanguageBundleKey("SCRIPT_NON_FATAL_ERROR_MSG" );
    /**
     * SEE_LOG_FILE_FOR_MORE_INFO is a standalone entry that can be appended to other messages. It
     * has no title of its own.
     */
    public static final LanguageBundleKey SEE_LOG_FILE_FOR_MORE_INFO = new StaticLanguageBundleKey("SEE_LOG_FILE_FOR_MORE_INFO" );
    public static final LanguageBundleKey PRE_ISNTALL_SCRIPT_DONE_MSG = new StaticLanguageBundleKey("PRE_ISNTALL_SCRIPT_DONE_MSG" );

    /**
     * The change and remove flow has a cancel title and message, a button with a mnemonic, and an
     * info and title pair. UPDATE_BUTTON here is distinct from UPDATE_BTN in the XIC group.
     */
    public static final LanguageBundleKey CANCEL_CHANGE_REMOVE_TITLE = new StaticLanguageBundleKey("CANCEL_CHANGE_REMOVE_TITLE" );
    public static final LanguageBundleKey CANCEL_CHANGE_REMOVE_MSG = new StaticLanguageBundleKey("CANCEL_CHANGE_REMOVE_MSG" );
    public static final LanguageBundleKey CHANGE_INSTALL_BUTTON_TXT = new StaticLanguageBundleKey("CHANGE_INSTALL_BUTTON_TXT" );
    public static final LanguageBundleKey CHANGE_INSTALL_BUTTON_MNEMONIC = new StaticLanguageBundleKey("CHANGE_INSTALL_BUTTON_MNEMONIC" );
    public static final LanguageBundleKey CHANGE_REMOVE_INFO = new StaticLanguageBundleKey("CHANGE_REMOVE_INFO" );
    public static final LanguageBundleKey CHANGE_REMOVE_TITLE = new StaticLanguageBundleKey("CHANGE_REMOVE_TITLE" );
    public static final LanguageBundleKey UPDATE_BUTTON = new StaticLanguageBundleKey("UPDATE_BUTTON" );
    public static final LanguageBundleKey UPDATE_BUTTON_MNEMONIC = new StaticLanguageBundleKey("UPDATE_BUTTON_MNEMONIC" );

    /**
     * WAIT_MSG is generic. The download and extraction waits are separate entries, so each can be
     * worded for its phase.
     */
    public static final LanguageBundleKey WAIT_MSG = new StaticLanguageBundleKey("WAIT_MSG" );
    public static final LanguageBundleKey DOWNLOADING_FILES_WAIT = new StaticLanguageBundleKey("DOWNLOADING_FILES_WAIT" );
    public static final LanguageBundleKey EXTRACTING_FILES_WAIT = new StaticLanguageBundleKey("EXTRACTING_FILES_WAIT" );

    /**
     * The download location and local repository labels are separate. Each platform checkbox has a
     * label and a mnemonic entry.
     */
    public static final LanguageBundleKey DOWNLOAD_LOCATION = new StaticLanguageBundleKey("DOWNLOAD_LOCATION" );
    public static final LanguageBundleKey LOCAL_REP_LOCATION = new StaticLanguageBundleKey("LOCAL_REP_LOCATION");
    public static final LanguageBundleKey DOWNLOAD_WIN_PLAT= new StaticLanguageBundleKey("DOWNLOAD_WIN_PLAT" );
    public static final LanguageBundleKey DOWNLOAD_WIN_PLAT_MNEMONIC= new StaticLanguageBundleKey("DOWNLOAD_WIN_PLAT_MNEMONIC" );
    public static final LanguageBundleKey DOWNLOAD_LIN_PLAT= new StaticLanguageBundleKey("DOWNLOAD_LIN_PLAT" );
    public static final LanguageBundleKey DOWNLOAD_LIN_PLAT_MNEMONIC= new StaticLanguageBundleKey("DOWNLOAD_LIN_PLAT_MNEMONIC" );

    /**
     * The zip option has a label and a mnemonic. ZIP_DIR and the ZIP_ progress keys above are
     * separate entries.
     */
    public static final LanguageBundleKey CREATE_ZIP= new StaticLanguageBundleKey("CREATE_ZIP" );
    public static final LanguageBundleKey CREATE_ZIP_MNEMONIC= new StaticLanguageBundleKey("CREATE_ZIP_MNEMONIC" );

    /**
     * The download-only mode has descriptions for content, location and platform. The full-image
     * and selected-product options each have a label and a mnemonic entry.
     */
    public static final LanguageBundleKey DOWNLOAD_ONLY_IMAGE_CONTENT_DESC= new StaticLanguageBundleKey("DOWNLOAD_ONLY_IMAGE_CONTENT_DESC" );
    public static final LanguageBundleKey DOWNLOAD_ONLY_FULL_IMAGE= new StaticLanguageBundleKey("DOWNLOAD_ONLY_FULL_IMAGE" );
    public static final LanguageBundleKey DOWNLOAD_ONLY_SELECTED_PROD= new StaticLanguageBundleKey("DOWNLOAD_ONLY_SELECTED_PROD" );
    public static final LanguageBundleKey DOWNLOAD_ONLY_FULL_IMAGE_MNEMONIC= new StaticLanguageBundleKey("DOWNLOAD_ONLY_FULL_IMAGE_MNEMONIC" );
    public static final LanguageBundleKey DOWNLOAD_ONLY_SELECTED_PROD_MNEMONIC= new StaticLanguageBundleKey("DOWNLOAD_ONLY_SELECTED_PROD_MNEMONIC" );
    public static final LanguageBundleKey DOWNLOAD_ONLY_DESC= new StaticLanguageBundleKey("DOWNLOAD_ONLY_DESC" );
    public static final LanguageBundleKey DOWNLOAD_ONLY_LOCATION_DESC = new StaticLanguageBundleKey("DOWNLOAD_ONLY_LOCATION_DESC");
    public static final LanguageBundleKey DOWNLOAD_ONLY_PLATFORM_DESC = new StaticLanguageBundleKey("DOWNLOAD_ONLY_PLATFORM_DESC");

    /**
     * The installation type labels and descriptions cover download and install, download only, and
     * install from a local repository. Each description is a separate entry from its label.
     */
    public static final LanguageBundleKey DOWNLOAD_AND_INSTALL_DESC= new StaticLanguageBundleKey("DOWNLOAD_AND_INSTALL_DESC" );
    public static final LanguageBundleKey DOWNLOAD_ONLY_LABEL= new StaticLanguageBundleKey("DOWNLOAD_ONLY_LABEL" );
    public static final LanguageBundleKey DOWNLOAD_AND_INSTALL_LABEL= new StaticLanguageBundleKey("DOWNLOAD_AND_INSTALL_LABEL" );
    public static final LanguageBundleKey USER_AUTHENTICATION_LABEL= new StaticLanguageBundleKey("USER_AUTHENTICATION_LABEL" );
    public static final LanguageBundleKey DOWNLOAD_AND_INSTALL_NOTE= new StaticLanguageBundleKey("DOWNLOAD_AND_INSTALL_NOTE" );
    public static final LanguageBundleKey INSTALL_FROMLOCAL_DESC= new StaticLanguageBundleKey("INSTALL_FROMLOCAL_DESC" );
    public static final LanguageBundleKey INSTALL_FROMLOCAL_REP_LABEL= new StaticLanguageBundleKey("INSTALL_FROMLOCAL_REP_LABEL" );
    public static final LanguageBundleKey INSTALLATION_TYPE_TITLE= new StaticLanguageBundleKey("INSTALLATION_TYPE_TITLE" );
    public static final LanguageBundleKey INSTALL_TYPE_INFO_MSG = new StaticLanguageBundleKey("INSTALL_TYPE_INFO_MSG");

    /**
     * Empty credentials have a title and a message. LOGIN_CREDENTIALS is a separate label entry.
     */
    public static final LanguageBundleKey USER_NAME_OR_PASSWD_EMPTY_TITLE= new StaticLanguageBundleKey("USER_NAME_OR_PASSWD_EMPTY_TITLE" );
    public static final LanguageBundleKey USER_NAME_OR_PASSWD_EMPTY_MSG= new StaticLanguageBundleKey("USER_NAME_OR_PASSWD_EMPTY_MSG" );
    public static final LanguageBundleKey LOGIN_CREDENTIALS= new StaticLanguageBundleKey("LOGIN_CREDENTIALS" );
    /**
     * An invalid payload location has a title and a message. VALIDATE_PAYLOAD_LOCATION is a
     * separate entry.
     */
    public static final LanguageBundleKey INVALID_PAYLOAD_LOCATION_TITLE= new StaticLanguageBundleKey("INVALID_PAYLOAD_LOCATION_TITLE" );
    public static final LanguageBundleKey INVALID_PAYLOAD_LOCATION_MSG= new StaticLanguageBundleKey("INVALID_PAYLOAD_LOCATION_MSG" );
    /**
     * The field name and the string differ here. Lookups use the string RESTART_REQUIERED, so a
     * bundle entry must carry exactly that name, whatever the field is called.
     */
    public static final LanguageBundleKey RESTART_REQUIERED_TO_FINISH_UNINSTALL= new StaticLanguageBundleKey("RESTART_REQUIERED") ;
    public static final LanguageBundleKey VALIDATE_PAYLOAD_LOCATION= new StaticLanguageBundleKey("VALIDATE_PAYLOAD_LOCATION") ;

    /**
     * AUTHENTICATION_ERROR_MSG and INTERNAL_UNKNOWNHOST_BADCFG_MSG are independent entries,
     * separate from the login failure keys above.
     */
    public static final LanguageBundleKey AUTHENTICATION_ERROR_MSG= new StaticLanguageBundleKey("AUTHENTICATION_ERROR_MSG") ;
    public static final LanguageBundleKey INTERNAL_UNKNOWNHOST_BADCFG_MSG= new StaticLanguageBundleKey("INTERNAL_UNKNOWNHOST_BADCFG_MSG") ;
    /**
     * XIC has its own unexpected-error title and message, separate from UNEXPECTED_ERROR_TITLE and
     * UNEXPECTED_ERROR_MSG. Its two waits, for install start and for VLM start, are further
     * separate entries.
     */
    public static final LanguageBundleKey XIC_UNEXPECTED_ERROR_TITLE= new StaticLanguageBundleKey("XIC_UNEXPECTED_ERROR_TITLE") ;
    public static final LanguageBundleKey XIC_UNEXPECTED_ERROR_MSG= new StaticLanguageBundleKey("XIC_UNEXPECTED_ERROR_MSG") ;
    public static final LanguageBundleKey XIC_WAIT_FOR_INSTALL_TO_START = new StaticLanguageBundleKey("XIC_WAIT_FOR_INSTALL_TO_START");
    public static final LanguageBundleKey XIC_WAIT_FOR_VLM_TO_START = new StaticLanguageBundleKey("XIC_WAIT_FOR_VLM_TO_START");
    
    //XIC Tray related..
    public static final LanguageBundleKey XIC_TITLE= new StaticLanguageBundleKey("XIC_TITLE") ;
    public static final LanguageBundleKey XIC_TRAY_ICON_TOOLTIP= new StaticLanguageBundleKey("XIC_TRAY_ICON_TOOLTIP") ;
    public static final LanguageBundleKey XIC_STILL_RUNNING_TITLE= new StaticLanguageBundleKey("XIC_STILL_RUNNING_TITLE") ;
    public static final LanguageBundleKey XIC_STILL_RUNNING_MSG= new StaticLanguageBundleKey("XIC_STILL_RUNNING_MSG") ;
    public static final LanguageBundleKey XIC_DISPLAY_MENU_TITLE= new StaticLanguageBundleKey("XIC_DISPLAY_MENU_TITLE") ;
    public static final LanguageBundleKey XIC_EXIT_MENU= new StaticLanguageBundleKey("XIC_EXIT_MENU") ;
    /**
     * The notification keys cover version, view, install and update actions, and date and
     * description labels. The three _TOOLTIP keys each pair with one action label.
     */
    public static final LanguageBundleKey NOTIFICATION_VERSION = new StaticLanguageBundleKey("NOTIFICATION_VERSION");
    public static final LanguageBundleKey VIEW_NOTIFICATION = new StaticLanguageBundleKey("VIEW_NOTIFICATION");
    public static final LanguageBundleKey INSTALL_NEW_SW = new StaticLanguageBundleKey("INSTALL_NEW_SW");
    public static final LanguageBundleKey UPDATE_SW = new StaticLanguageBundleKey("UPDATE_SW");
    public static final LanguageBundleKey DATE = new StaticLanguageBundleKey("DATE");
    public static final LanguageBundleKey DESCRIPTION = new StaticLanguageBundleKey("DESCRIPTION");
    public static final LanguageBundleKey INSTALL_NEW_SW_TOOLTIP = new StaticLanguageBundleKey("INSTALL_NEW_SW_TOOLTIP");
    public static final LanguageBundleKey UPDATE_SW_TOOLTIP = new StaticLanguageBundleKey("UPDATE_SW_TOOLTIP");
    public static final LanguageBundleKey VIEW_NOTIFICATION_TOOLTIP = new StaticLanguageBundleKey("VIEW_NOTIFICATION_TOOLTIP");
    /**
     * The dismiss and restore texts are separate entries, so each direction can be worded alone.
     */
    public static final LanguageBundleKey DISMISS_NOTIFICATION_TEXT = new StaticLanguageBundleKey("DISMISS_NOTIFICATION_TEXT");
    public static final LanguageBundleKey RESTORE_NOTIFICATION_TEXT = new StaticLanguageBundleKey("RESTORE_NOTIFICATION_TEXT");
    /**
     * UPGRADE_LICENSE_INFO and CLEAN_INSTALL_TITLE are standalone entries.
     */
    public static final LanguageBundleKey UPGRADE_LICENSE_INFO  = new StaticLanguageBundleKey("UPGRADE_LICENSE_INFO" );
    public static final LanguageBundleKey CLEAN_INSTALL_TITLE = new StaticLanguageBundleKey("CLEAN_INSTALL_TITLE" );
    /**
     * The two application names are kept as bundle entries rather than literals, so a translation
     * can change them.
     */
    public static final LanguageBundleKey XIC_APP_NAME=new StaticLanguageBundleKey("XIC_APP_NAME");
    public static final LanguageBundleKey INSTALLER_APP_NAME = new StaticLanguageBundleKey("INSTALLER_APP_NAME");
    public static final LanguageBundleKey UNINSTALL_SHORTCUTS_SUMMARY = new StaticLanguageBundleKey("UNINSTALL_SHORTCUTS_SUMMARY" );
    
    //Invalid Upgrade Installation errors
    public static final LanguageBundleKey INVALID_UPGRADE_VERSION_ERROR_TITLE = new StaticLanguageBundleKey("INVALID_UPGRADE_VERSION_ERROR_TITLE");
    public static final LanguageBundleKey INVALID_UPGRADE_VERSION_ERROR_MSG = new StaticLanguageBundleKey("INVALID_UPGRADE_VERSION_ERROR_MSG");
    
    /**
     * The latest-version check title and fetch label, followed by two empty-state texts: one for
     * notifications and one for installed items.
     */
    public static final LanguageBundleKey CHECK_FOR_LATEST_SW_VERSION_TITLE = new StaticLanguageBundleKey("CHECK_FOR_LATEST_SW_VERSION_TITLE");
    public static final LanguageBundleKey FETCH_NOTIFICATION = new StaticLanguageBundleKey("FETCH_NOTIFICATION");
    public static final LanguageBundleKey XIC_EMPTY_NOTIFICATION = new StaticLanguageBundleKey("XIC_EMPTY_NOTIFICATION");
    public static final LanguageBundleKey XIC_EMPTY_INSTALLED_ITEMS = new StaticLanguageBundleKey("XIC_EMPTY_INSTALLED_ITEMS");
    /**
     * XIC preferences cover a menu entry with mnemonic, a check interval label, a notification
     * type label with title, and auto-start. The save error has a general message and an IO
     * message under one title.
     */
    public static final LanguageBundleKey XIC_PREFERENCES_MENU = new StaticLanguageBundleKey("XIC_PREFERENCES_MENU");
    public static final LanguageBundleKey XIC_PREFERENCES_MENU_MNEMONIC = new StaticLanguageBundleKey("XIC_PREFERENCES_MENU_MNEMONIC");
    public static final LanguageBundleKey XIC_PREF_CHECK_INTERVAL_LABEL = new StaticLanguageBundleKey("XIC_PREF_CHECK_INTERVAL_LABEL");
    public static final LanguageBundleKey XIC_PREF_SHOW_NOTIFICATION_TYPE = new StaticLanguageBundleKey("XIC_PREF_SHOW_NOTIFICATION_TYPE");
    public static final LanguageBundleKey XIC_PREF_SHOW_NOTIFICATION_TYPE_TITLE = new StaticLanguageBundleKey("XIC_PREF_SHOW_NOTIFICATION_TYPE_TITLE");
    public static final LanguageBundleKey XIC_PREF_AUTO_START = new StaticLanguageBundleKey("XIC_PREF_AUTO_START");
    public static final LanguageBundleKey XIC_PREF_SAVE_ERROR_TITLE = new StaticLanguageBundleKey("XIC_PREF_SAVE_ERROR_TITLE");
    public static final LanguageBundleKey XIC_PREF_SAVE_ERROR_MSG = new StaticLanguageBundleKey("XIC_PREF_SAVE_ERROR_MSG");
    /**
     * XIC command-line text for tray usage and the auto-start check. It is separate from the
     * installer's CLI_ keys.
     */
    public static final LanguageBundleKey XIC_CLI_TRAY_USAGE = new StaticLanguageBundleKey("XIC_CLI_TRAY_USAGE");
    public static final LanguageBundleKey XIC_CLI_CHECK_AUTOSTART = new StaticLanguageBundleKey("XIC_CLI_CHECK_AUTOSTART");
    public static final LanguageBundleKey XIC_PREF_IO_SAVE_ERROR_MSG = new StaticLanguageBundleKey("XIC_PREF_IO_SAVE_ERROR_MSG");
    /**
     * XIC_USE_LOCAL_NOTIFICATION_SERVER is a single label entry.
     */
    public static final LanguageBundleKey XIC_USE_LOCAL_NOTIFICATION_SERVER = new StaticLanguageBundleKey("XIC_USE_LOCAL_NOTIFICATION_SERVER");

    /**
     * Action buttons here come with a tooltip for the enabled case and a NO_ tooltip for the
     * disabled case. For example, LAUNCH_VLM_BTN_TOOLTIP and NO_LAUNCH_VLM_BTN_TOOLTIP are two
     * separate entries. Upgrade adds a network-specific NO_ variant.
     */
    public static final LanguageBundleKey LAUNCH_VLM_BTN = new StaticLanguageBundleKey("LAUNCH_VLM_BTN");
    public static final LanguageBundleKey LAUNCH_VLM_BTN_TOOLTIP = new StaticLanguageBundleKey("LAUNCH_VLM_BTN_TOOLTIP");
    public static final LanguageBundleKey NO_LAUNCH_VLM_BTN_TOOLTIP = new StaticLanguageBundleKey("NO_LAUNCH_VLM_BTN_TOOLTIP");
    public static final LanguageBundleKey UPGRADE_BTN = new StaticLanguageBundleKey("UPGRADE_BTN");
    public static final LanguageBundleKey UPGRADE_BTN_TOOLTIP = new StaticLanguageBundleKey("UPGRADE_BTN_TOOLTIP");
    public static final LanguageBundleKey NO_UPGRADE_BTN_TOOLTIP = new StaticLanguageBundleKey("NO_UPGRADE_BTN_TOOLTIP");
    public static final LanguageBundleKey NO_UPGRADE_BTN_NETWORK_TOOLTIP = new StaticLanguageBundleKey("NO_UPGRADE_BTN_NETWORK_TOOLTIP");
    /**
     * UPDATE_BTN has three tooltips: default, notification and network install. It is a separate
     * key from UPDATE_BUTTON above, despite the similar name.
     */
    public static final LanguageBundleKey UPDATE_BTN = new StaticLanguageBundleKey("UPDATE_BTN");
    public static final LanguageBundleKey UPDATE_BTN_TOOLTIP = new StaticLanguageBundleKey("UPDATE_BTN_TOOLTIP");
    public static final LanguageBundleKey UPDATE_BTN_NOTIFICATION_TOOLTIP = new StaticLanguageBundleKey("UPDATE_BTN_NOTIFICATION_TOOLTIP");
    public static final LanguageBundleKey UPDATE_BTN_NETWORK_INSTALL_TOOLTIP = new StaticLanguageBundleKey("UPDATE_BTN_NETWORK_INSTALL_TOOLTIP");
    /**
     * The uninstall action here has a label and a tooltip, separate from UNINSTALL_BUTTON and its
     * companions.
     */
    public static final LanguageBundleKey UNINSTALL_BTN = new StaticLanguageBundleKey("UNINSTALL_BTN");
    public static final LanguageBundleKey UNINSTALL_BTN_TOOLTIP = new StaticLanguageBundleKey("UNINSTALL_BTN_TOOLTIP");
    /**
     * The menu entries for preferences, showing notifications and hiding dismissed ones are
     * separate from XIC_PREFERENCES_MENU above.
     */
    public static final LanguageBundleKey PREFERENCES_MENU = new StaticLanguageBundleKey("PREFERENCES_MENU");
    public static final LanguageBundleKey SHOW_NOTIFICATIONS_MENU = new StaticLanguageBundleKey("SHOW_NOTIFICATIONS_MENU");
    public static final LanguageBundleKey HIDE_DISMISSED_NOTIFICATION_MENU = new StaticLanguageBundleKey("HIDE_DISMISSED_NOTIFICATION_MENU");
    /**
     * Sort and refresh labels. XIC_LAST_REFRESHED_NEVER is the text for the case where no refresh
     * has yet happened, distinct from the label itself.
     */
    public static final LanguageBundleKey XIC_SORT_BY_LABEL = new StaticLanguageBundleKey("XIC_SORT_BY_LABEL");
    public static final LanguageBundleKey XIC_LAST_REFRESHED_LABEL = new StaticLanguageBundleKey("XIC_LAST_REFRESHED_LABEL");
    public static final LanguageBundleKey XIC_LAST_REFRESHED_NEVER = new StaticLanguageBundleKey("XIC_LAST_REFRESHED_NEVER");
    public static final LanguageBundleKey XIC_MANAGE_INSTALLS_INFO = new StaticLanguageBundleKey("XIC_MANAGE_INSTALLS_INFO");
    public static final LanguageBundleKey XIC_REFRESHING = new StaticLanguageBundleKey("XIC_REFRESHING");
    /**
     * There are five notification type names: alert, information, new software, internal software
     * and update. Each needs its own entry.
     */
    public static final LanguageBundleKey ALERT_NOTIFICATION_TYPE = new StaticLanguageBundleKey("ALERT_NOTIFICATION_TYPE");
    public static final LanguageBundleKey INFORMATION_NOTIFICATION_TYPE = new StaticLanguageBundleKey("INFORMATION_NOTIFICATION_TYPE");
    public static final LanguageBundleKey NEW_SW_NOTIFICATION_TYPE = new StaticLanguageBundleKey("NEW_SW_NOTIFICATION_TYPE");
    public static final LanguageBundleKey INTERNAL_SW_NOTIFICATION_TYPE = new StaticLanguageBundleKey("INTERNAL_SW_NOTIFICATION_TYPE");
    public static final LanguageBundleKey UPDATE_NOTIFICATION_TYPE = new StaticLanguageBundleKey("UPDATE_NOTIFICATION_TYPE");

    /**
     * An error opening a URL has a title and a message entry.
     */
    public static final LanguageBundleKey ERROR_OPENING_URL_TITLE = new StaticLanguageBundleKey("ERROR_OPENING_URL_TITLE");
    public static final LanguageBundleKey ERROR_OPENING_URL_MSG = new StaticLanguageBundleKey("ERROR_OPENING_URL_MSG");

    /**
     * There are six workflow names: install, uninstall, upgrade, update, download only and network
     * install. The finish messages above are separate entries, even where a workflow and a message
     * describe the same case.
     */
    public static final LanguageBundleKey INSTALL_WORKFLOW = new StaticLanguageBundleKey("INSTALL_WORKFLOW");
    public static final LanguageBundleKey UNINSTALL_WORKFLOW = new StaticLanguageBundleKey("UNINSTALL_WORKFLOW");
    public static final LanguageBundleKey UPGRADE_WORKFLOW = new StaticLanguageBundleKey("UPGRADE_WORKFLOW");
    public static final LanguageBundleKey UPDATE_WORKFLOW = new StaticLanguageBundleKey("UPDATE_WORKFLOW");
    public static final LanguageBundleKey DOWNLOAD_ONLY_WORKFLOW = new StaticLanguageBundleKey("DOWNLOAD_ONLY_WORKFLOW");
    public static final LanguageBundleKey NETWORK_INSTALL_WORKFLOW = new StaticLanguageBundleKey("NETWORK_INSTALL_WORKFLOW");

    /**
     * Being private, this is the only constructor, so no other top-level class can create a key or
     * extend this class. The name is handed unchanged to the LanguageBundleKey constructor.
     */
    private StaticLanguageBundleKey(String name) {
        super(name);
    }

}
