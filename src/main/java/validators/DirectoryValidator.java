/*
 * Checks a chosen install folder: first for forbidden characters, then for a usable folder with
 * enough free space. Each check yields a DiskSpaceResult holding validity and a localized message.
 * When the folder does not exist yet, its nearest existing ancestor is checked instead. Smaller
 * helpers check an existing destination or free space alone, probe writability by creating a file,
 * and shorten paths for messages.
 */
package validators;

import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;

public class DirectoryValidator {

  private static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.validators.DirectoryValidator");
  
  /**
   * Default forbidden characters, used when no list of supported characters is given.
   */
  private static final char[] INVALID_CHARS = new char[] {'\\', '<', '/', '>', '*', '"', ':', '|', '?', '@', '%'};

  private DirectoryValidator() {
    //prevent instantiation
  }

  /**
   * The disk checks run only after the character check passes, so a character error is returned
   * without touching the file system.
   */
  public static DiskSpaceResult validate(final String installDir, final String supportedChars, final long requiredDiffSpace, LanguageBundleKey errorKey) {
    DiskSpaceResult result = checkInvalidChars(installDir, supportedChars, errorKey);
    
    if (result.isValid())
      result = checkDirectory(installDir, requiredDiffSpace);

    return result;
  }

  /**
   * Each check below is chained onto valid with && and sets the message only while none is set.
   * The first failure's message is therefore kept, and later checks cannot make the result valid
   * again.
   */
  private static DiskSpaceResult checkDirectory(String installDir, long requiredSpace) {
    String errorMessage = null;
    boolean valid = true;
    //fail if null or blank
    if (installDir == null || installDir.trim().isEmpty()) {
      valid = false;
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.BLANK_DIRECTORY_ERROR, true, installDir);
    }
    File file = new File(installDir);
    String shortenedDir = shortenForDisplay(installDir);
    boolean directoryExists = file.exists();
    boolean destinationExists = directoryExists;

    // Climbs to the nearest existing ancestor. For "/opt/tools/new" where only "/opt" exists, the
    // read, file, write and space checks run on "/opt", while destinationExists keeps whether the
    // folder itself existed.
    while (file.getParent() != null && !file.exists()) {
      file = file.getParentFile();
      directoryExists = file.exists();
    }

    valid = valid && directoryExists;
    if (!valid && errorMessage == null) {
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INVALID_FILE_SYSTEM_VOLUME, true, shortenedDir);
    }
    
    valid = valid && file.canRead();
    if (!valid && errorMessage == null) {
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_READ_DESTINATION_DIRECTORY_ERROR, true, shortenedDir);
    }

    valid = valid && !file.isFile();
    if (!valid && errorMessage == null) {
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.SELECTED_DESTINATION_IS_A_FILE_ERROR, true, shortenedDir);
    }


    valid = valid && file.canWrite();
    if (!valid && errorMessage == null) {
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_WRITE_DESTINATION_DIRECTORY_ERROR, true, shortenedDir);
    }
    // Free bytes of the folder reached above, stored as the result's base space.
    long baseSpace = file.getFreeSpace();
    // With the ignore setting on and too little space, the shortage is only logged and valid is
    // left unchanged. Otherwise free space must be strictly greater than required, so 500 bytes
    // free for 500 required fails.
    if (RuntimeUtilities.InstallerSetting.IgnoreInsufficientDiskSpace.getBoolean() && requiredSpace > baseSpace) {
      LogUtils.getLogger("com.ellarel.installer.validators.DirectoryValidator").info("Insufficient Disk space, user has selected to continue, ignoring.");
    } else {

      valid = valid && baseSpace > requiredSpace;
    }
    if (!valid && errorMessage == null) {
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.DIRECTORY_INSUFFICIENT_SPACE, true, shortenedDir);
    }

    DiskSpaceResult result = new DiskSpaceResult(valid);
    result.setMaxSpace(requiredSpace);
    result.setBaseSpace(baseSpace);
    result.setExists(destinationExists);
    result.setMessage(errorMessage);
    return result;
  }

  /**
   * Cuts the path to at most 60 characters for messages.
   */
  public static String shortenForDisplay(String installDir) {
    return truncate(installDir, 60);
  }

  /**
   * A longer value keeps its first length - 3 characters and gains "...". A 75-character path cut
   * to 60 becomes 57 characters plus the dots, 60 in all.
   */
  public static String truncate(final String value, final int length) {
    String result = value;

    if (value.length() > length) {
      result = value.substring(0, length - 3) + "...";
    }

    return result;
  }
  
  /**
   * Returns false on any IOException from opening the probe file, such as for a missing folder.
   * The probe file is removed afterwards if it was made.
   */
  public static boolean isWritable(String path) {
    boolean result = true;
    // probe by creating a temporary file in the directory
    File tmp = new File(path, UUID.randomUUID().toString());
    try {
      new FileOutputStream(tmp, true).close();
    } catch (IOException e) {
      result = false;
    } finally {
      if (tmp.exists()) {
        tmp.delete();
      }
    }
    return result;
  }


  /**
   * When supportedChars is given, it replaces the default list and is itself treated as the set of
   * forbidden characters. The loop does not stop at a hit, so the message names the last forbidden
   * character found in list order.
   */
  public static DiskSpaceResult checkInvalidChars(String installDir, final String supportedChars, LanguageBundleKey errorKey) {
    DiskSpaceResult result = new DiskSpaceResult(true);
    char[] invalidChars = INVALID_CHARS;

    if (supportedChars != null) {
      invalidChars = supportedChars.toCharArray();
    }

    for (char invalidChar : invalidChars) {
        int position = installDir.indexOf(invalidChar);
        // On Windows, a colon at index 1 is taken as a drive letter and skipped; the search
        // resumes after it, so only a later colon counts. A bare "D:" has nothing after the colon
        // and passes this character.
        if (invalidChar == ':' && position == 1 && RuntimeUtilities.IS_WINDOWS) {
            if (position + 1 >= installDir.length()) {
                continue;
            }
            position = installDir.indexOf(invalidChar, position + 1);
            if (position == -1) {
                continue;
            }
        }
        if (position != -1) {
        String invalid = Character.toString(invalidChar);
        // A whitespace character would be invisible in the message, so a localized label is shown
        // instead.
        if (invalid.trim().length() == 0) {
          invalid = LocaleManager.getLocalizedString(StaticLanguageBundleKey.BLANK_OR_SPACE, true);
        }

        String shortenedDir = shortenForDisplay(installDir);
        String errorMessage = LocaleManager.getLocalizedString(errorKey, true, shortenedDir, invalid);
        result = new DiskSpaceResult(false);
        result.setMessage(errorMessage);
      }
    }
    return result;
  }

  /**
   * Unlike checkDirectory, the folder itself must exist, with no ancestor walk and no space check.
   * The exists flag records File.exists, which a plain file also satisfies before the isFile check
   * rejects it.
   */
  public static DiskSpaceResult checkDestination(final String installDir) {
    String errorMessage = null;
    boolean valid = !installDir.trim().isEmpty();
    if (!valid) {
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.INVALID_DIRECTORY_ERROR_MSG, true);
    }

    File file = new File(installDir);
    boolean isDir = file.exists();
    valid = valid && isDir;

    String shortenedDir = shortenForDisplay(installDir);
    if (!valid && errorMessage == null) {
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.DIRECTORY_DOES_NOT_EXISTS_MOUNTED_DRIVE, true, shortenedDir);
    }
    valid = valid && file.canRead();
    if (!valid && errorMessage == null) {
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_READ_DESTINATION_DIRECTORY_ERROR, true, shortenedDir);
    }

    valid = valid && !file.isFile();
    if (!valid && errorMessage == null) {
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.SELECTED_DESTINATION_IS_A_FILE_ERROR, true, shortenedDir);
    }

    DiskSpaceResult result = new DiskSpaceResult(valid);
    result.setExists(isDir);
    result.setMessage(errorMessage);

    return result;
  }

  /**
   * Requires the path's own free space to be strictly greater than requiredSpace.
   * File.getFreeSpace gives 0 for a path that names no partition, and the ignore setting used by
   * checkDirectory is not consulted.
   */
  public static DiskSpaceResult checkFreeSpace(String installDir, long requiredSpace) {
    String errorMessage = null;
    boolean valid = true;

    File file = new File(installDir);
    long baseSpace = file.getFreeSpace();
    valid = valid && baseSpace > requiredSpace;
    
    if (!valid) {
      String shortenedDir = shortenForDisplay(installDir);
      errorMessage = LocaleManager.getLocalizedString(StaticLanguageBundleKey.DIRECTORY_INSUFFICIENT_SPACE, true, shortenedDir);
    }

    DiskSpaceResult result = new DiskSpaceResult(valid);
    result.setMessage(errorMessage);
    return result;
  }

}
