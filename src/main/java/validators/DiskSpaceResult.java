package validators;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;

import java.io.File;

/**
 * getRequiredSpace reuses freeSpace to cache the download size, so the getter and setter affect
 * the required total.
 */
public class DiskSpaceResult extends ValidationResult {

  private long baseSpace = 0;
  private long maxSpace = Long.MAX_VALUE;
  private boolean exists;

  private long freeSpace = 0;
  private File directory;



  public DiskSpaceResult(boolean valid) {
    super(valid);
    freeSpace = 0;
  }

  /**
   * The download size is looked up only while freeSpace is 0 and the payload is missing. For
   * example, base 10 GB plus a 2 GB download gives 12 GB. A lookup that returns 0 is repeated on
   * the next call.
   */
  public long getRequiredSpace() {
      // add the download size once, while the payload still has to be fetched
      InstallerBaseAPI installer = InstallerFactory.getInstance(null);
      if (freeSpace== 0 && installer.isPayloadMissing()) {
          String downloadDir = installer.getSelectedInstallDir();
          if(downloadDir != null && installer.isPayloadMissing()) {
              freeSpace = installer.validateDownloadDirEmpty(installer.buildVersionedDownloadDir(downloadDir)).getFreeSpace();
          }
      }
      return baseSpace + freeSpace;
  }

  /**
   * The validator stores the required bytes as maxSpace and the free bytes as the base of
   * getRequiredSpace; like the validator, exactly the required amount is not enough.
   */
  public boolean hasEnoughSpace() {
    return getRequiredSpace() > getMaxSpace();
  }

  public void setBaseSpace(long baseSpace) {
    this.baseSpace = baseSpace;
  }

  public long getMaxSpace() {
    return maxSpace;
  }

  public void setMaxSpace(long maxSpace) {
    this.maxSpace = maxSpace;
  }

  public boolean isExists() {
    return exists;
  }

  public void setExists(boolean exists) {
    this.exists = exists;
  }

  public long getFreeSpace() {
    return freeSpace;
  }

  public void setFreeSpace(long freeSpace) {
    this.freeSpace = freeSpace;
  }

  public File getDirectory() {
    return directory;
  }

  public void setDirectory(File directory) {
    this.directory = directory;
  }
}
