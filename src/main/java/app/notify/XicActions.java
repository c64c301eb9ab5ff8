/*
 * Launches installer, updater, uninstaller and license-manager processes for notifications and
 * installed editions. A notification is resolved to the archive for the current install platform
 * and downloaded into a fresh timestamped temp directory through links requested with the current
 * SSO token. The file is MD5-checked, extracted for updates, and run with an environment and, on
 * Windows, arguments carrying the session credentials. Download metrics are posted on a background
 * thread. Refresh is disabled while a download-and-run is in progress, and wait messages are shown
 * during launches; finally blocks undo both except in launchVlm.
 */
package app.notify;

import app.action.ExtractHandler;
import app.action.ExtractResult;
import app.action.Parameter;

import app.auth.AuthException;
import app.auth.Authenticator2;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallListener;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.data.postInst.InstallationRecord;
import com.ellarel.installer.data.postInst.InstallationRecordManager;
import com.ellarel.installer.gui.LoginDialog;
import com.ellarel.installer.gui.internetsettings.ConnectionFailedDialog;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.installer.swig.NotificationType;
import com.ellarel.installer.utils.AbstractTask;
import com.ellarel.installer.utils.CmdResult;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.RuntimeUtilities.InstallerSetting;
import com.ellarel.xic.XIC;
import com.ellarel.xic.data.Archive;
import com.ellarel.xic.data.Notification;

import app.net.CookieSerializer;
import app.net.Downloader;
import app.net.HttpStatus;
import app.net.InstallerException;
import app.net.OmsHelper;
import app.net.OmsServiceException;
import app.net.ProgressListener;

import app.resources.GuiUtils;

import registry.manager.RegistryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;

public class XicActions {
    private static final Logger logger = LogUtils.getLogger("com.ellarel.xic.api.XicActions");
    /**
     * Counts user-approved retries for the current download. downloadArchive resets it to 0 and
     * reports it in its metrics. Only the InstallerException branch of downloadFile increments it;
     * connection and auth retries leave it unchanged.
     */
    private static int retryCount;

    /**
     * Runs the edition's uninstall command with the installer environment, passing the install
     * path as the directory to remove. On Windows it runs in the install path with the built args.
     * On Linux it runs from the user.dir setting with only --nox11, since buildInstallerArgs
     * returns an empty list there anyway.
     */
    public static void uninstall(InstalledEditionInfo editionInfo) {
        String command = editionInfo.getUninstallString();
        String xInstallPath = editionInfo.getXinstallPath();
        Map eVars = buildInstallerEnv(xInstallPath, null);
        List eArgs = buildInstallerArgs(xInstallPath, null);
        if (RuntimeUtilities.IS_WINDOWS) {
            RuntimeUtilities.executeOnWindows(command, xInstallPath, eArgs, eVars, false);
        } else {
            List params = new ArrayList();
            params.add("--nox11");
            RuntimeUtilities.executeOnLinux(command, RuntimeUtilities.getSystemSetting("user.dir"), params, eVars, true);

        }

        // Catching the interrupt only ends the 3 s pause early; Thread.sleep clears the interrupt
        // flag when it throws, and nothing restores it.
        try {
            Thread.sleep(3 * 1000);
        } catch (InterruptedException e) {
            ;
        }
    }

    /**
     * Launches xsetup from latestPath, which is also put in the environment as the installer root
     * directory. The environment carries the current Java home as the JRE location but no temp dir
     * to remove, because null is passed for it. The wait message shown first is cleared in finally
     * even if the launch throws.
     */
    public static void startInstaller(String latestPath) {
        XIC.getInstance().showProgress(StaticLanguageBundleKey.XIC_WAIT_FOR_INSTALL_TO_START);
        try {
            String javaLoc = RuntimeUtilities.getJavaHome();
            Map eVars = buildInstallerEnv((String) null, javaLoc);
            eVars.put(InstallerSetting.InstallerRootDir.getKey(), latestPath);
            File xSetupDir = new File(latestPath);
            String command = null;
            if (RuntimeUtilities.IS_WINDOWS) {
                // On Windows the path is wrapped in quotes; on Linux spaces are escaped with a
                // backslash instead, e.g. /opt/my dir/xsetup becomes /opt/my\ dir/xsetup.
                command = "\"" + new File(xSetupDir, "xsetup").getAbsolutePath() + "\"";
            } else {
                command = new File(xSetupDir, "xsetup").getAbsolutePath();
                command = command.replace(" ", "\\ ");
            }
            List eArgs = buildInstallerArgs(latestPath, javaLoc);
            logger.debug("Starting installer with folowing envs: " + eVars.keySet());
            // Args are masked because on Windows they hold the SSO token, cookie token and
            // serialized cookie; for the environment only the keys are logged, since its values
            // hold the same credentials.
            logger.debug("Starting installer with folowing args: " + maskCredentialArgs(eArgs));
            logger.debug("Starting installer: " + command);
            CmdResult stdout;
            if (RuntimeUtilities.IS_WINDOWS) {
                stdout = RuntimeUtilities.executeOnWindows(command, latestPath, eArgs, eVars, false);
            } else {
                stdout = RuntimeUtilities.executeOnLinux(command, RuntimeUtilities.getSystemSetting("user.dir"), eArgs, eVars, true);
            }

            if (stdout != null) {
                logger.debug("Result from starting ellarel installer/updater: " + stdout);
            }

            try {
                Thread.sleep(3 * 1000);
            } catch (InterruptedException e) {
                ;
            }
        } finally {
            XIC.getInstance().clearWaitMessage();
        }
    }

    /**
     * Handles new-software notifications, whose downloaded file (.exe or .bin per
     * getArchiveSuffix) is itself the installer, so it is run directly without extraction. The
     * temp dir is passed as the directory to remove. Refresh stays disabled until the finally
     * block, including on the early returns for a missing platform archive or a failed download.
     */
    public static void downloadAndRunInstaller(Notification n) {
        XIC.getInstance().setRefreshEnabled(false);
        File extractDir = null;
        boolean isComplete;
        try {
            extractDir = createVersionDir(n.getVersion());
            Archive archive = findPlatformArchive(n);
            if (archive == null) {
                logger.debug("No archive found for current platform for installer.");
                return;
            }
            // Must match the local name downloadFile writes: archive name plus the same suffix.
            String archiveName = archive.getName() + getArchiveSuffix(n.getType());
            isComplete = downloadArchive(n, extractDir, archive);
            File installerFile = new File(extractDir, archiveName);
            installerFile.setExecutable(true);
            if (!isComplete) {
                logger.debug("Downloading archive failed for installer.");
                return;
            }

            Map eVars = buildInstallerEnv(extractDir.getAbsolutePath(), null);
            List eArgs = buildInstallerArgs(extractDir.getAbsolutePath(), null);
            CmdResult stdout;
            if (RuntimeUtilities.IS_WINDOWS) {
                // Windows starts the file from its own directory with the built args; Linux passes
                // only --nox11 and starts from user.dir.
                stdout = RuntimeUtilities.executeOnWindows(installerFile.getAbsolutePath(), installerFile.getParent(), eArgs, eVars, true);
            } else {
                List params = new ArrayList();
                params.add("--nox11");
                stdout = RuntimeUtilities.executeOnLinux(installerFile.getAbsolutePath(), RuntimeUtilities.getSystemSetting("user.dir"), params, eVars, true);

            }

            if (stdout != null) {
                logger.debug("Result from starting ellarel installer/updater: " + stdout);
            }

            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
                ;
            }
        } finally {
            XIC.getInstance().setRefreshEnabled(true);
        }

    }

    /**
     * Handles update notifications only when the registry finds at least one installed edition the
     * notification applies to; otherwise it returns before creating any directory. The .xz archive
     * is downloaded and extracted into one temp dir, and the extracted xsetup is launched as in
     * startInstaller. Unlike startInstaller, the extract dir is passed as the directory to remove
     * and no installer root dir is set. The nested finally blocks clear the wait message first,
     * then re-enable refresh.
     */
    public static void downloadAndUpdate(Notification n) {
        XIC.getInstance().setRefreshEnabled(false);
        File extractDir = null;

        try {
            List e = RegistryManager.getInstance().findApplicable(n, RegistryManager.getInstance().getInstalledEditions());
            if (e.size() == 0) {
                return;
            }

            extractDir = createVersionDir(n.getVersion());
            Archive archive = findPlatformArchive(n);
            if (archive == null) {
                logger.debug("No archive found for current platform for updater.");
                return;
            }
            String archiveName = archive.getName() + getArchiveSuffix(n.getType());
            CmdResult stdout = null;
            boolean isComplete = downloadArchive(n, extractDir, archive);
            if (!isComplete) {
                logger.debug("Downloading archive failed for updater.");
                return;
            }

            // The archive's byte size is handed to the extractor; extractArchive repeats on each
            // user retry and gives false once the user cancels.
            isComplete = extractArchive(extractDir, archiveName, archive.getSize().longValue());
            if (!isComplete) {
                logger.debug("Extracting archive failed for updater.");
                return;
            }

            String extractDirAbsPath = extractDir.getAbsolutePath();
            XIC.getInstance().showProgress(StaticLanguageBundleKey.XIC_WAIT_FOR_INSTALL_TO_START);

            try {
                String javaLoc = RuntimeUtilities.getJavaHome();
                Map eVars = buildInstallerEnv(extractDirAbsPath, javaLoc);
                File xSetupDir = new File(extractDirAbsPath);
                String command = null;
                if (RuntimeUtilities.IS_WINDOWS) {
                    command = "\"" + new File(xSetupDir, "xsetup").getAbsolutePath() + "\"";
                } else {
                    command = new File(xSetupDir, "xsetup").getAbsolutePath();
                    command = command.replace(" ", "\\ ");
                }

                List eArgs = buildInstallerArgs(extractDirAbsPath, javaLoc);
                logger.debug("Starting installer with folowing envs: " + eVars.keySet());
                logger.debug("Starting installer with folowing args: " + maskCredentialArgs(eArgs));
                logger.debug("Starting installer: " + command);
                if (RuntimeUtilities.IS_WINDOWS) {
                    stdout = RuntimeUtilities.executeOnWindows(command, extractDirAbsPath, eArgs, eVars, true);
                } else {
                    stdout = RuntimeUtilities.executeOnLinux(command, RuntimeUtilities.getSystemSetting("user.dir"), eArgs, eVars, true);
                }

                if (stdout != null) {
                    logger.debug("Result from starting ellarel installer/updater: " + stdout);
                }

                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e1) {
                    ;
                }
            } finally {
                XIC.getInstance().clearWaitMessage();
            }
        } finally {
            XIC.getInstance().setRefreshEnabled(true);
        }

    }

    /**
     * Runs the given command line unchanged, such as the string built by getLicenseManagerPath,
     * with no working directory or environment, and logs whether it exited with 0. The wait
     * message is cleared only after the 3 s pause.
     */
    public static void launchVlm(String vlmCommand) {
        XIC.getInstance().showProgress(StaticLanguageBundleKey.XIC_WAIT_FOR_VLM_TO_START);
        logger.info("Launching vlm with command: " + vlmCommand);
        CmdResult stdout = null;
        if (RuntimeUtilities.IS_WINDOWS) {
            stdout = RuntimeUtilities.executeOnWindows(vlmCommand, null, null, true);
        } else {
            stdout = RuntimeUtilities.executeOnLinux(vlmCommand, null, null, true);
        }

        if (stdout.getExitCode() == 0) {
            logger.debug("Lanuch Vlm successful.");
        } else {
            logger.debug("Launch Vlm FAILED.");
        }

        logger.debug("Launch Vlm result: " + stdout);

        try {
            Thread.sleep(3 * 1000);
        } catch (InterruptedException e) {
            ;
        }

        XIC.getInstance().clearWaitMessage();
    }

    /**
     * Wraps downloadFile with timing and one metrics post: a failure is sent as an error with 0
     * bytes, 0 successes and 1 failure, a success as complete with the archive size and 1 success.
     * The archive parameter only supplies name and size for these metrics; downloadFile looks up
     * the platform archive again itself.
     */
    private static boolean downloadArchive(Notification notification, File extractDir, Archive archive) {
        retryCount = 0;
        long start = System.currentTimeMillis();
        boolean isComplete = downloadFile(notification, extractDir);
        long end = System.currentTimeMillis();
        if (!isComplete) {
            String msg = MessageFormat.format("There was an error downloading file {0} for notification {1}", new Object[]{archive.getName(), notification.getName()});
            sendDownloadStats(InstallConsts.ConnectionResult.Error.getLabel(), InstallConsts.InstallStatus.Error.getLabel(), start, end, 0L, 0, 1, retryCount, msg);
            return false;
        }

        sendDownloadStats(InstallConsts.ConnectionResult.Complete.getLabel(), InstallConsts.InstallStatus.Complete.getLabel(), start, end, archive.getSize().longValue(), 1, 0, retryCount, "Download done");

        return isComplete;
    }

    /**
     * Builds one parameter set (destination, the archive file inside destPath, its size and a
     * fixed file count of 300) and runs ExtractHandler. On failure the user sees the handler's
     * message; a retry recurses with the same inputs, adding a stack frame each time, and the last
     * attempt's result is returned.
     */
    private static boolean extractArchive(File destPath, String archiveName, long archiveSize) {
        ExtractHandler extractHandler = new ExtractHandler();
        List pchain = new ArrayList();
        List params = new ArrayList();
        Parameter destParam = new Parameter("DEST_PATH", destPath);
        File archiveFile = new File(destPath, archiveName);
        params.add(destParam);
        params.add(new Parameter("ARCHIVE_FILE", archiveFile));
        params.add(new Parameter("ARCHIVE_SIZE", Long.valueOf(archiveSize)));
        params.add(new Parameter("NUM_OF_FILES_IN_ARCHIVE", Integer.valueOf(300)));
        // pchain is a list of parameter arrays; here it holds exactly one.
        pchain.add((Parameter[]) params.toArray(new Parameter[0]));
        // Extraction runs silently, so every progress callback is ignored
        ExtractResult result = extractHandler.execute(pchain, new InstallListener() {
            @Override
            public void onStep(InstallConsts.ProgressStep step) {
            }

            @Override
            public void logMessageWithResult(InstallConsts.ProgressStep step, InstallListener.CallbackResult result, int type, LanguageBundleKey messageKey, int errorCode, Object... arguments) {
            }

            @Override
            public void logMessage(InstallConsts.ProgressStep step, int type, LanguageBundleKey messageKey, int errorCode, Object... arguments) {
            }

            @Override
            public void onInstallFinished(InstallConsts.InstallType type, InstallConsts.ExitCode exitCode) {
            }

            @Override
            public void setInteractive(boolean interactive) {
            }

            @Override
            public void setProgressListener(AbstractTask progressListener) {
            }

            @Override
            public void finish() {
            }
        });
        if (!result.isSuccess()) {
            List errorMsg = new ArrayList();
            errorMsg.add(result.getMessage());
            // A true answer re-runs the extraction; otherwise the failed result falls through to
            // return false.
            if (XIC.getInstance().confirmWithOptions(StaticLanguageBundleKey.EXTRACT_ERROR_TITLE, StaticLanguageBundleKey.EXTRACT_ERROR_DETAILED_MSG, StaticLanguageBundleKey.RETRY_BUTTON, StaticLanguageBundleKey.CANCEL_BUTTON, (String[]) errorMsg.toArray(new String[0]))) {
                return extractArchive(destPath, archiveName, archiveSize);
            }
        }

        return result.isSuccess();
    }

    /**
     * Downloads the notification's platform archive into extractDir and keeps it only if its MD5
     * matches. Without a token a login dialog is created first, and the download is abandoned if
     * there is still no token afterwards. Links are requested from OmsHelper for a single archive
     * and a version label, then Downloader fetches the URL mapped to that archive. Each failure
     * kind has its own recovery; most end in a prompt whose positive answer calls this method
     * again, so retries nest rather than loop.
     */
    private static boolean downloadFile(Notification n, File extractDir) {
        InstallConsts.InstallType iType = getInstallType(n.getType());
        String extension = getArchiveSuffix(n.getType());
        if (Authenticator2.getInstance().getToken() == null) {
            // Login success is judged only by whether a token exists right after the dialog is
            // created.
            LoginDialog dialog = new LoginDialog(XIC.getInstance(), false);
            if (Authenticator2.getInstance().getToken() == null) {
                return false;
            }

            // After a login the XIC instance is shown and brought to front again.
            XIC.getInstance().setVisible(true);
            XIC.getInstance().toFront();
            XIC.getInstance().repaint();
        }

        try {
            XIC.getInstance().setVisible(true);
            Set archives = new HashSet();
            Archive platformArchive = findPlatformArchive(n);
            if (platformArchive == null) {
                return false;
            }
            // Copies the notification archive into the installer's own Archive type, keyed by
            // refKey, because the returned links map is looked up with this copy.
            com.ellarel.installer.data.Archive archive = new com.ellarel.installer.data.Archive(platformArchive.getRefKey());
            archive.setMd5Checksum(platformArchive.getMd5Checksum());
            archive.setSize(platformArchive.getSize());
            archive.setUnCompressedSize(platformArchive.getUnCompressedSize());
            archive.setNumberOfFiles(platformArchive.getNumberOfFiles());
            archive.getPlatforms().addAll(platformArchive.getPlatforms());
            archives.add(archive);
            // The same empty set is passed for both version prefix arguments.
            Set versionPrefix = Collections.emptySet();
            // The version label falls back from version to build version to the notification date
            // to a fixed marker, e.g. version 2.1 gives XiC-2.1 and a date-only notification gives
            // XiC- followed by the date as yyyy-MM-dd.
            String RequestedV = "XiC-";
            String RequestedVersion;
            if (n.getVersion() != null) {
                RequestedVersion = RequestedV + n.getVersion();
            } else if (n.getBuildVersion() != null) {
                RequestedVersion = RequestedV + n.getBuildVersion();
            } else if (n.getDate() != null) {
                RequestedVersion = RequestedV + (new SimpleDateFormat("yyyy-MM-dd")).format(n.getDate());
            } else {
                RequestedVersion = RequestedV + "NO_VERSION";
            }

            Map links = OmsHelper.getInstance().requestDownloadLinks(extension, XIC.getInstance(), archives, RequestedVersion, iType, n.getVersion(), n.getBuildVersion(), versionPrefix, versionPrefix, true);
            URL url = (URL) links.get(archive);
            String localPath = platformArchive.getName() + extension;
            File localFile = new File(extractDir, localPath);
            // Progress callbacks are ignored, so this download reports no progress.
            Downloader downloader = new Downloader(url, null, -1L, localFile, new ProgressListener() {
                @Override
                public void onProgress(long bytesRead, boolean expectedLengthKnown) {
                }
            });
            // A false result from download() is a plain failure with no retry prompt.
            if (!downloader.download()) {
                return false;
            }

            // An absent or blank expected checksum skips verification; otherwise the hex digest is
            // compared ignoring case, and a mismatching file is deleted before returning false.
            Object expectedMd5 = platformArchive.getMd5Checksum();
            String expectedMd5Text = expectedMd5 == null ? "" : expectedMd5.toString().trim();
            if (!expectedMd5Text.isEmpty() && !md5Hex(localFile).equalsIgnoreCase(expectedMd5Text)) {
                logger.error("MD5 checksum mismatch for downloaded file " + localFile);
                localFile.delete();
                return false;
            }

            return true;
        } catch (InstallerException installerException) {
            logger.error("There was an error downloading.");
            logger.debug("There was an error downloading.", installerException);
            if (XIC.getInstance().confirmMessage(StaticLanguageBundleKey.DOWNLOAD_FAILED_RETRY_TITLE, StaticLanguageBundleKey.DOWNLOAD_FAILED_RETRY_MSG, new String[0])) {
                logger.debug("There was an error downloading files and user wants to retry.");
                ++retryCount;
                return downloadFile(n, extractDir);
            }
        } catch (NoRouteToHostException | UnknownHostException | HttpHostConnectException connectException) {
            logger.error("", connectException);
            // A true result from resolveChoice restarts the whole download, without touching
            // retryCount.
            if (XIC.getInstance().resolveChoice(true, false)) {
                return downloadFile(n, extractDir);
            }
        } catch (AuthException authException) {
            logger.error("", authException);
            // Only a 401 triggers a token refresh; any other auth status falls through to return
            // false. After a successful refresh the download restarts.
            if (authException.getStatusCode() == HttpStatus.Unauthorized.getCode()) {
                try {
                    Authenticator2.getInstance().refreshToken();
                } catch (SocketException | UnknownHostException networkException) {
                    logger.error("", networkException);
                    ConnectionFailedDialog dialog1 = new ConnectionFailedDialog(XIC.getInstance(), true);
                    dialog1.setVisible(true);
                    if (!dialog1.isIgnored() && dialog1.isSettingsSaved()) {
                        return downloadFile(n, extractDir);
                    }

                    return false;
                } catch (AuthException reloginException) {
                    logger.error("", reloginException);
                    GuiUtils.showErrorMessage(StaticLanguageBundleKey.LOGIN_REQUIRED_TITLE, StaticLanguageBundleKey.RELOGIN_MSG, XIC.getInstance());
                    LoginDialog loginDialog = new LoginDialog(XIC.getInstance(), false);
                    if (Authenticator2.getInstance().getToken() == null) {
                        return false;
                    }

                    return downloadFile(n, extractDir);
                } catch (SSLException | ConnectTimeoutException | SocketTimeoutException sslException) {
                    logger.error(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, true));
                    GuiUtils.showErrorMessage(StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS_TITLE, StaticLanguageBundleKey.CANNOT_CONNECT_TO_HTTPS, XIC.getInstance());
                    return false;
                }

                return downloadFile(n, extractDir);
            }
        } catch (OmsServiceException omsException) {
            logger.error(omsException.getMessage());
            logger.debug(omsException.getMessage(), omsException);
            GuiUtils.showErrorMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.UNEXPECTED_ERROR_TITLE, true), omsException.getMessage(), XIC.getInstance());
        } catch (Throwable t) {
            logger.error(t.getMessage());
            logger.debug(t.getMessage(), t);
            GuiUtils.showFormattedError(StaticLanguageBundleKey.UNEXPECTED_ERROR_TITLE, StaticLanguageBundleKey.UNEXPECTED_ERROR_MSG, XIC.getInstance(), LogUtils.getLogFile());
        }

        return false;
    }

    /**
     * Streams the file through MD5 in 8 KiB chunks, so large archives are never held in memory
     * whole, and returns 32 lowercase hex digits. Each byte is masked with 0xff so negative bytes
     * format as two digits, e.g. byte -1 gives ff.
     */
    private static String md5Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Posts metrics on a new thread so the caller does not wait for the network call; the caller
     * gets no result or error back.
     */
    private static void sendDownloadStats(final String type, final String phase, final long start, final long end, final long bytes, final int success, final int failed, final int retries, final String customData) {
        (new Thread() {
            @Override
            public void run() {
                OmsHelper.getInstance().postMetrics(type, phase, start, end, bytes, success, failed, retries, customData);
            }
        }).start();
    }

    /**
     * Returns the first archive, in the collection's iteration order, whose platform set contains
     * the current install platform, or null when none matches or the collection is empty.
     */
    private static Archive findPlatformArchive(Notification notification) {
        Archive archive = null;
        Iterator modifiedArchive = notification.getNotificationFilesToDownload().iterator();

        while (modifiedArchive.hasNext()) {
            Archive installPlatform = (Archive) modifiedArchive.next();
            if (installPlatform.getPlatforms().contains(RuntimeUtilities.getInstallPlatform())) {
                archive = installPlatform;
                break;
            }
        }

        return archive;
    }

    /**
     * Creates a directory named version, underscore, current millis inside the temp dir, e.g.
     * version 2.1 at millis 5000 gives 2.1_5000, so repeated downloads of one version get separate
     * directories.
     */
    private static File createVersionDir(String version) {
        File extractDir = new File(RuntimeUtilities.getTempDir());
        extractDir = new File(extractDir, version + "_" + System.currentTimeMillis());
        extractDir.mkdirs();
        extractDir.deleteOnExit();
        return extractDir;
    }

    // New software ships as a platform executable, updates as an .xz archive
    private static String getArchiveSuffix(NotificationType notificationType) {
        String extension = ".xz";
        // Only the two new-software types change the suffix; every other type keeps .xz. Within
        // them, any platform other than LIN32 and LIN64 gets .exe.
        switch (notificationType) {
            case NEW_SW_NOTIFICATION_E:
            case INTERNAL_NEW_SW_NOTIFICATION_E:
                switch (RuntimeUtilities.getInstallPlatform()) {
                    case LIN32:
                    case LIN64:
                        extension = ".bin";
                        break;
                    default:
                        extension = ".exe";
                }
        }

        return extension;
    }

    /**
     * Mirrors getArchiveSuffix: the two new-software types map to Install and every other type to
     * Update, which OmsHelper receives when requesting links.
     */
    private static InstallConsts.InstallType getInstallType(NotificationType notificationType) {
        InstallConsts.InstallType iType = null;
        switch (notificationType) {
            case NEW_SW_NOTIFICATION_E:
            case INTERNAL_NEW_SW_NOTIFICATION_E:
                iType = InstallConsts.InstallType.Install;
                break;
            default:
                iType = InstallConsts.InstallType.Update;
        }

        return iType;
    }

    // Copies the current environment (with JVM settings disarmed) and adds the session data for the launched installer
    private static Map<String, String> buildInstallerEnv(String deleteOnExit, String jreLocation) {
        // Every variable passes through neutralizeProperty; names starting with ARGS keep their
        // name and only the value is rewritten. deleteOnExit is a directory path stored under the
        // temp-dir-to-remove key, not a flag. Settings are put after the copy, so they replace
        // inherited variables with the same keys, and null credentials become empty strings.
        HashMap eVars = new HashMap();
        Iterator envEntries = System.getenv().entrySet().iterator();

        Map.Entry e;
        String userName;
        while (envEntries.hasNext()) {
            e = (Map.Entry) envEntries.next();
            if (((String) e.getKey()).startsWith("ARGS")) {
                eVars.put(e.getKey(), neutralizeProperty((String) e.getValue()));
                logger.debug("ARGSs passed to installer: " + (String) e.getValue());
            } else {
                eVars.put(neutralizeProperty((String) e.getKey()), neutralizeProperty((String) e.getValue()));
            }
        }

        if (jreLocation != null) {
            eVars.put(InstallerSetting.XiJreLocation.getKey(), jreLocation);
        }

        userName = Authenticator2.getInstance().getUsername();
        eVars.put(InstallerSetting.UserName.getKey(), userName == null ? "" : userName);
        eVars.put(InstallerSetting.LoadNativeLibs.getKey(), "" + RuntimeUtilities.isNativeLibsEnabled());
        if (deleteOnExit != null) {
            eVars.put(InstallerSetting.XiCTempDirToRemove.getKey(), deleteOnExit);
        }

        // If anything here throws, the entries already put stay and the later ones are left out,
        // e.g. a serialize failure still keeps the token and cookie token.
        try {
            String token = Authenticator2.getInstance().getToken();
            eVars.put(InstallerSetting.SSOToken.getKey(), token == null ? "" : token);
            String cookie = Authenticator2.getInstance().getPassword();
            eVars.put(InstallerSetting.SSOCookieToken.getKey(), cookie == null ? "" : cookie);
            String serializedCookie = CookieSerializer.serialize(Authenticator2.getInstance().getCookie());
            eVars.put(InstallerSetting.XiSSOCookieSTR.getKey(), serializedCookie == null ? "" : serializedCookie);
        } catch (Throwable ignored) {
            ;
        }

        return eVars;
    }

    // Renames known JVM and installer property names so inherited values cannot override the launched installer's own settings
    private static String neutralizeProperty(String s) {
        // Null stays null and every non-null input comes back trimmed. Strings already containing
        // _IGNORE anywhere are not renamed again. Matching is by substring in names and values
        // alike, e.g. -Djava.home=/x becomes -Djava.home_IGNORE=/x.
        if (s != null) {
            s = s.trim();
            if (!s.isEmpty()) {
                if (!s.contains("_IGNORE")) {
                    s = s.replace("java.io.tmpdir", "java.io.tmpdir_IGNORE");
                    s = s.replace("java.home", "java.home_IGNORE");
                    s = s.replace("java.class.path", "java.class.path_IGNORE");
                    s = s.replace("java.endorsed.dirs", "java.endorsed.dirs_IGNORE");
                    s = s.replace("java.library.path", "java.library.path_IGNORE");
                    s = s.replace("INSTALLER_ROOT_DIR", "INSTALLER_ROOT_DIR_IGNORE");
                    s = s.replace("DYNAMIC_LANGUAGE_BUNDLE", "DYNAMIC_LANGUAGE_BUNDLE_IGNORE");
                    s = s.replace("HAS_DYNAMIC_LANGUAGE_BUNDLE", "HAS_DYNAMIC_LANGUAGE_BUNDLE_IGNORE");
                    s = s.replace("log4j.configuration", "log4j.configuration_IGNORE");
                    s = s.replace("IDATA_LOCATION_FROM_USER", "IDATA_LOCATION_FROM_USER_IGNORE");
                    s = s.replace("user.dir", "user.dir_IGNORE");
                }

                return s;
            }
        }

        return s;
    }

    /**
     * On Windows builds -KEY value pairs in this order: JRE location, SSO token, cookie token,
     * serialized cookie, user name, native-libs flag, temp dir to remove; optional pairs are added
     * only for non-null values. Elsewhere it returns the immutable empty list, so Linux launches
     * pass no credential arguments.
     */
    private static List<String> buildInstallerArgs(String deleteOnExit, String jreLocation) {
        if (RuntimeUtilities.IS_WINDOWS) {
            ArrayList eArgs = new ArrayList();
            if (jreLocation != null) {
                eArgs.add("-" + InstallerSetting.XiJreLocation.getKey());
                eArgs.add(jreLocation);
            }

            // An exception here stops the remaining credential pairs, but user name, native-libs
            // and temp dir pairs are still added afterwards.
            try {
                if (Authenticator2.getInstance().getToken() != null) {
                    eArgs.add("-" + InstallerSetting.SSOToken.getKey());
                    eArgs.add(Authenticator2.getInstance().getToken());
                }

                if (Authenticator2.getInstance().getPassword() != null) {
                    eArgs.add("-" + InstallerSetting.SSOCookieToken.getKey());
                    eArgs.add(Authenticator2.getInstance().getPassword());
                }

                if (Authenticator2.getInstance().getCookie() != null) {
                    eArgs.add("-" + InstallerSetting.XiSSOCookieSTR.getKey());
                    String serializedCookie = CookieSerializer.serialize(Authenticator2.getInstance().getCookie());
                    eArgs.add(serializedCookie);
                }
            } catch (Throwable ignored) {
                ;
            }

            if (Authenticator2.getInstance().getUsername() != null) {
                eArgs.add("-" + InstallerSetting.UserName.getKey());
                eArgs.add(Authenticator2.getInstance().getUsername());
            }

            eArgs.add("-" + InstallerSetting.LoadNativeLibs.getKey());
            eArgs.add("" + RuntimeUtilities.isNativeLibsEnabled());
            if (deleteOnExit != null) {
                eArgs.add("-" + InstallerSetting.XiCTempDirToRemove.getKey());
                eArgs.add(deleteOnExit);
            }

            return eArgs;
        } else {
            return Collections.emptyList();
        }
    }

    // Copy of the installer arguments with the SSO values hidden, for logging
    private static List<String> maskCredentialArgs(List<String> args) {
        // Masks each element that directly follows one of the three SSO flags, e.g. [-<token key>,
        // abc, -<user key>, bob] gives [-<token key>, ***, -<user key>, bob]. Starting at index 1
        // lets the loop look back at the flag; the caller's list stays unchanged.
        List<String> masked = new ArrayList<>(args);
        for (int i = 1; i < masked.size(); i++) {
            String flag = masked.get(i - 1);
            if (("-" + InstallerSetting.SSOToken.getKey()).equals(flag)
                    || ("-" + InstallerSetting.SSOCookieToken.getKey()).equals(flag)
                    || ("-" + InstallerSetting.XiSSOCookieSTR.getKey()).equals(flag)) {
                masked.set(i, "***");
            }
        }
        return masked;
    }

    /**
     * Returns the install directory's creation time, or null if its attributes cannot be read;
     * where the file system keeps no creation time, Java may report another timestamp instead.
     */
    public static Date getCreationDate(InstalledEditionInfo info) {
        Path path = Paths.get(info.getXinstallPath());
        Date creationDate = null;

        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            FileTime fileTime = attributes.creationTime();
            creationDate = new Date(fileTime.toMillis());
        } catch (IOException e) {
            logger.error("Could not read attributes from Installed directory:" + path.toString());
            logger.debug("", e);
        }

        return creationDate;
    }

    /**
     * Gives yyyy-MM-dd, or the literal Not available when no date could be read.
     */
    public static String getCreationDateText(InstalledEditionInfo info) {
        Date creationDate = getCreationDate(info);
        String creationDateTxt = "Not available";
        if (creationDate != null) {
            creationDateTxt = (new SimpleDateFormat("yyyy-MM-dd")).format(creationDate);
        }

        return creationDateTxt;
    }

    /**
     * Excluded editions never count as ignored. Otherwise the XIC_IGNORE property is read from the
     * config file under the install path, and only a value that trims to exactly 1 counts, so a
     * missing file, missing key, unreadable file or values like true or 01 all give false.
     */
    public static boolean isXicIgnored(InstalledEditionInfo installedEditionInfo) {
        boolean isIgnored = false;
        boolean isExcluded = isExcludedEdition(installedEditionInfo);
        if (isExcluded) {
            return false;
        } else {
            String xInstallPathAbsStr = installedEditionInfo.getXinstallPath();
            // The config path is joined by plain concatenation, with no separator added.
            File xicIgnoreFile = new File(xInstallPathAbsStr + InstallConsts.xicConfigPath);
            Properties xicIgnoreProperties = new Properties();
            if (xicIgnoreFile.exists()) {
                try (FileInputStream ignoreStream = new FileInputStream(xicIgnoreFile)) {
                    xicIgnoreProperties.load(ignoreStream);
                } catch (IOException e) {
                    logger.debug("Unable to load xic.cfg file" + e);
                }
            }

            String ignoreTxt = "0";
            if (xicIgnoreProperties.get("XIC_IGNORE") != null) {
                ignoreTxt = xicIgnoreProperties.get("XIC_IGNORE").toString();
            }

            isIgnored = ignoreTxt.trim().compareTo("1") == 0;
            return isIgnored;
        }
    }

    /**
     * Case-insensitive match of the edition's refKey against EXCLUDED_EDITIONS, stopping at the
     * first hit; an empty list gives false.
     */
    public static boolean isExcludedEdition(InstalledEditionInfo info) {
        boolean isExcluded = false;
        for (String v : InstallConsts.EXCLUDED_EDITIONS) {
            isExcluded = isExcluded || info.getRefKey().equalsIgnoreCase(v);
            if (isExcluded) {
                break;
            }
        }

        return isExcluded;
    }

    /**
     * A null record counts as not a network install.
     */
    public static boolean isNetworkInstall(InstallationRecord xiRecord) {
        boolean isNetworkInstall = false;
        if (xiRecord != null) {
            isNetworkInstall = xiRecord.getInstallType() == InstallConsts.InstallType.NetworkInstall;
        }

        return isNetworkInstall;
    }

    public static InstallationRecord getInstallationRecord(InstalledEditionInfo selectedEdition) {
        // The record is looked up by the edition's install path.
        return InstallationRecordManager.getInstance().load(selectedEdition.getXinstallPath());
    }

    // On Windows the vlm script is started through vvgl.exe, so the result is "vvgl.exe vlm.bat"
    public static String getLicenseManagerPath(InstalledEditionInfo info, String detectedVivadoVersion) {
        String prefix = "";
        String vivadoRootPath = info.getInstalledPath() + File.separator + "Vivado" + File.separator + detectedVivadoVersion;
        String path = vivadoRootPath + File.separator + "bin" + File.separator + "vlm";
        if (RuntimeUtilities.IS_WINDOWS) {
            String arch = "win32.o";
            path = path + ".bat";
            if (RuntimeUtilities.is64Bit()) {
                arch = "win64.o";
            }

            String vvgl = vivadoRootPath + "\\bin\\unwrapped\\" + arch + "\\vvgl.exe";
            File f = new File(vvgl);
            if (!f.exists()) {
                logger.warn("No vvgl found at " + vvgl);
                return "";
            }

            prefix = vvgl + " ";
        }

        File f1 = new File(path);
        if (!f1.exists()) {
            logger.warn("No license manager found at " + f1);
            return "";
        } else {
            return prefix + f1;
        }
    }
}
