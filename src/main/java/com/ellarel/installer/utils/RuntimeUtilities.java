/*
 * Gathers facts about the host when the class loads and offers static helpers for settings,
 * platform paths, command execution, machine resources, a local cache server and a local XIC
 * process. The static initializer first merges install.cfg into the system properties, then
 * creates the registry directory and detects Windows or Linux, the bitness, the Windows version or
 * Linux desktop, and the platform; later helpers read these fields. Settings resolve through
 * InstallerSetting and getEnvOrProperty, where an environment variable beats a system property,
 * which beats the default. Commands are assembled by execute2 and run through CmdLineExecutor. The
 * XIC helpers find a running process through a lock file that holds its port and talk to it with
 * one-line messages over a localhost socket.
 */
package com.ellarel.installer.utils;

import com.sun.management.OperatingSystemMXBean;
import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallConsts.ExitCode;
import com.ellarel.installer.api.InstallConsts.InstallPathMacro;
import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.data.Platform;
import com.ellarel.installer.swig.InstalledEditionInfo;
import com.ellarel.xic.XIC;

import app.net.HttpClientHelper;
import app.net.HttpStatus;
import registry.manager.RegistryManager;
import app.errors.SingletonFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 * Runtime and platform utility methods for the installer.
 */
public class RuntimeUtilities {
    /**
     * Computed once when the class loads, so a process that runs past a year boundary keeps the
     * year it started in.
     */
    public static final String YEAR_STRING = new SimpleDateFormat("yyyy").format(new Date());

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Not final, but InstallerSetting copies its value as the WiClientDataFile default when that
     * enum first initializes. That happens inside the static block below, which runs after this
     * field is assigned, so later reassignment does not change the setting's default.
     */
    public static String CLIENT_INFO_FILE_NAME = "installClientInfo.dat";
    /**
     * Cast to the com.sun.management subtype because only that interface exposes physical memory
     * sizes and CPU load, which the memory and CPU helpers below read.
     */
    private static OperatingSystemMXBean osMxBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    // Logger
    private static final Logger LOG = LogUtils.getLogger("com.ellarel.installer.utils.RuntimeUtilities");

    /**
     * Shared by the cache reachability probes and by the read timeout of the XIC socket, so
     * changing it affects both how long a cache check can block and how long a silent XIC process
     * is waited for.
     */
    public static final int SOCKET_TIMEOUT_MS = 10000;
    public static final int RECEIVE_BUFFER_SIZE = 1024;

    /**
     * The supported-version lists below are matched by plain substring against the text of the
     * release files in isSupportedLinuxDistro, not parsed as versions. For example, a release line
     * containing "7.4.1708" is accepted through the "7.4" entry.
     */
    public static final String[] RHEL_VERSIONS = new String[] { "7.4", "7.5", "7.6", "7.7", "7.8", "7.9", "8.1", "8.2", "8.3",
            "8.4", "8.5" };

    public static final String[] CENTOS_VERSIONS = new String[] { "7.4", "7.5", "7.6", "7.7", "7.8", "7.9" };

    public static final String[] UBUNTU_VERSIONS = new String[] { "16.04.5", "16.04.6", "18.04.1", "18.04.2", "18.04.3", "18.04.4", "18.04.5",
            "20.04", "20.04.1", "20.04.2", "20.04.3" };

    public static final String[] SUSE_VERSIONS = new String[] {
            "12.4",
            "15.2"
    };

    /**
     * Both "2.0" and "2" are listed so that a release file naming either form passes the substring
     * check.
     */
    public static final String[] AMAZON_VERSIONS = new String[] {
            "2.0",
            "2"
    };

    /**
     * directory in a user's directory to contain the registry
     */
    public static final File REGISTRY_DIR;

    /**
     * Variable storing the information about the OS the installer is running on
     */
    private static String OS_NAME_KEY;
    /**
     * Set once in the static block from the os.name setting and used only to derive IS_WINDOWS and
     * IS_LINUX.
     */
    private static String osName;
    public static final boolean IS_WINDOWS;
    public static final boolean IS_LINUX;
    private static final boolean IS_64_BIT;
    /**
     * These three public fields are assigned in the static block and describe the machine the
     * installer runs on. getInstallPlatform can report a different target platform when the
     * InstallPlatform setting is given.
     */
    public static LinuxDesktop linuxDesktop;
    public static WindowsVersion windowsVersion;
    public static Platform platform;

    /**
     * Lazily filled caches for getTempDir and getAllUsersDir; they stay null when the shell answer
     * is empty, so the next call asks again.
     */
    private static String tempDir;
    private static String allUsersDir;
    /**
     * Tri-state: null means checkLocalCache has not decided yet, and TRUE or FALSE is the decision
     * that later calls reuse.
     */
    private static Boolean localCacheEnabled;

    static {
        // Create localized ${user.home}/.Ellarel/registry
        loadInstallConfig();
        // install.cfg must be loaded before this line. This is the first call that touches
        // InstallerSetting, which fixes every setting's default at that moment. REG_LOCATION
        // overrides the user home as the parent of .Ellarel/registry.
        String location = System.getProperty("REG_LOCATION", getSystemSetting("user.home"));
        // REG_LOCATION, when set as a system property, replaces the home directory as the parent;
        // the directories are created eagerly so registry code can assume they exist.
        File userDir = new File(location);
        File hiddenDir = new File(userDir, ".Ellarel");
        REGISTRY_DIR = new File(hiddenDir, "registry");
        REGISTRY_DIR.mkdirs();

        // detect the OS name into the osName variable
        OS_NAME_KEY = "os.name";
        // IS_WINDOWS must be assigned before detectBitness runs, because that method chooses its
        // shell command from it.
        osName = getSystemSetting(OS_NAME_KEY);
        IS_WINDOWS = osName.contains("Windows");
        IS_LINUX = osName.equals("Linux");

        // OS_ARCH can be forced through the environment or a property; only "64" means 64-bit, so
        // any other value, such as "amd64", counts as 32-bit.
        String arch = getSystemSetting("OS_ARCH");

        if (arch == null) {
            arch = detectBitness();
        }

        IS_64_BIT = arch.equals("64");

        String stdout = "unknown";
        // Every host that is not exactly "Linux" takes this branch, so any non-Linux OS gets
        // NotLinux and a Windows version probe.
        if (!IS_LINUX) {
            linuxDesktop = LinuxDesktop.NotLinux;
            String[] status = null;

            try {
                CmdResult result = CmdLineExecutor.execute("cmd", "/c", "systeminfo | findstr /B /C:\"OS Name\" /C:\"OS Version\"");
                if (result.getExitCode() == 0) {
                    stdout = result.getStdout().trim();
                    status = stdout.split("\n");
                }
            } catch (Throwable t) {
                // ignore
                LOG.debug("", t);
            }

            // Stays Unknown when the command fails or no enum entry matches both the version
            // number in the second line and the name in the first line.
            WindowsVersion os = WindowsVersion.Unknown;
            if (status != null) {
                for (WindowsVersion v : WindowsVersion.values()) {
                    // expected status[1]: OS Version: 10.0
                    // IoT cases:
                    // status[0] = OS Name: Microsoft Windows 10 IoT Enterprise
                    // status[1] = OS Version: 10.0.18362 N/A Build 18362
                    // Non-IoT case
                    // status[0] = OS Name: Microsoft Windows 10 Pro
                    // status[1] = OS Version: 10.0.18362 N/A Build 18362
                    if (Pattern.matches(".*Version:\\s+" + v.getVersionNumber().replace(".", "\\.") + ".*", status[1])
                            && status[0].contains(v.getVersionName())) {
                        os = v;
                        break;
                    }
                }
            }
            windowsVersion = os;

        } else {
            // check for what kind of Linux GUI we're on...
            windowsVersion = WindowsVersion.NotWindows;

            try {
                // Case-insensitive grep over the process list; the matching lines are kept only
                // when grep exits 0, which it does when at least one line matched.
                CmdResult result = CmdLineExecutor.execute("/bin/sh", "-c", "ps -A | egrep -i \"gnome|kde|mate|cinnamon|lx|xfce|jwm\"");
                if (result.getExitCode() == 0) {
                    stdout = result.getStdout();
                }
            } catch (Throwable t) {
                // ignore
                LOG.debug("", t);
            }

            // The order of checks decides ties when several desktop names appear, and the generic
            // "gnome" is tested last. If the command fails, stdout keeps its starting text
            // "unknown", which contains none of these names, so the result is UnKnown.
            if (stdout.contains("kde")) {
                // KDE
                linuxDesktop = LinuxDesktop.KDE;
            } else if (stdout.contains("mate")) {
                // Mate
                linuxDesktop = LinuxDesktop.Mate;
            } else if (stdout.contains("cinnamon")) {
                // Cinnamon
                linuxDesktop = LinuxDesktop.Cinnamon;
            } else if (stdout.contains("lx")) {
                // LX
                linuxDesktop = LinuxDesktop.LX;
            } else if (stdout.contains("xfce")) {
                // XFCE
                linuxDesktop = LinuxDesktop.XFCE;
            } else if (stdout.contains("jwm")) {
                // JWM
                linuxDesktop = LinuxDesktop.JWM;
            } else if (stdout.contains("gnome")) {
                // GNOME
                linuxDesktop = LinuxDesktop.Gnome;
            } else {
                linuxDesktop = LinuxDesktop.UnKnown;
            }
        }

        // Get platform
        if (IS_WINDOWS) {
            // Any host that is not Windows maps to a Linux platform here, whatever its actual OS.
            platform = IS_64_BIT ? Platform.WIN64 : Platform.WIN32;
        } else {
            platform = IS_64_BIT ? Platform.LIN64 : Platform.LIN32;
        }
        LOG.debug("The Platform is " + platform);
        // Leaves the cache decision open, so the first checkLocalCache call makes it.
        localCacheEnabled = null;
    }

    public static int getAvailableCores() {
        return Runtime.getRuntime().availableProcessors();
    }
    
    private static int getMinimumCores() {
        return 1;
    }

    private static int getRecommendedCores() {
        // Half the processors, rounded down, when more than two exist; otherwise one. For example,
        // 8 processors give 4, and 3 give 1.
        return Runtime.getRuntime().availableProcessors() > 2 ? Runtime.getRuntime().availableProcessors() / 2 : 1;
    }

    /**
     * Asks the system for its "OS Version" line on any non-Linux host and accepts it when it
     * contains a SupportedOs version string. For example, "OS Version: 10.0.x ..." contains "10.0"
     * and passes. A failed command or a Linux host yields false.
     */
    public static boolean isSupportedWindowsOs() {
        if (!IS_LINUX) {
            String[] status = null;

            try {
                CmdResult result = CmdLineExecutor.execute("cmd", "/c", "systeminfo | findstr /B /C:\"OS Version\"");
                if (result.getExitCode() == 0) {
                    String stdout = result.getStdout().trim();
                    status = stdout.split("\n");
                    LOG.debug(status[0]);
                }
            } catch (Throwable t) {
                // ignore
                LOG.debug("", t);
            }

            if (status != null) {
                for (SupportedOs s : RuntimeUtilities.SupportedOs.values()) {
                    // expected status[0]: OS Version 10.0.xxxxx N/A Build xxxxx
                    if (status[0].contains(s.getVersionName())) {
                        LOG.debug("Supported OS: " + s.getVersionName());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSupportedLinuxDistro() {
        if (IS_LINUX) {
            try {
                CmdResult result = CmdLineExecutor.execute("/bin/sh", "-c", "cat /etc/*-release");
                if (result.getExitCode() == 0) {
                    String stdout = result.getStdout().trim();
                    LOG.debug(stdout);

                    // expected "CentOS Linux release 7.4.1708 (Core)"
                    if (stdout.contains("CentOS")) {
                        for (String k : RuntimeUtilities.CENTOS_VERSIONS) {
                            if (stdout.contains(k)) {
                                return true;
                            }
                        }

                        return false;
                        // expected "Red Hat Enterprise Linux Server release 7.4 (Maipo)"
                    } else if (stdout.contains("Red Hat")) {
                        for (String k : RuntimeUtilities.RHEL_VERSIONS) {
                            if (stdout.contains(k)) {
                                return true;
                            }
                        }

                        return false;
                    } else if (stdout.contains("Ubuntu")) {
                        // expected "Ubuntu 16.04.3 LTS (Xenial Xerus)"
                        for (String k : RuntimeUtilities.UBUNTU_VERSIONS) {
                            if (stdout.contains(k)) {
                                return true;
                            }
                        }

                        return false;
                    } else if (stdout.contains("SUSE")) {
                        for (String k : RuntimeUtilities.SUSE_VERSIONS) {
                            if (stdout.contains(k)) {
                                return true;
                            }
                        }

                        return false;
                    } else if (stdout.contains("Amazon Linux")) {
                        for (String k : RuntimeUtilities.AMAZON_VERSIONS) {
                            if (stdout.contains(k)) {
                                return true;
                            }
                        }

                        return false;
                    }
                }
            } catch (Throwable t) {
                // ignore
                LOG.debug("", t);
            }
        }

        return false;
    }

    /**
     * Tests a String email address and returns true if the address is valid.
     * 
     * @param email
     *            email address matching colloquial format x@y.zzz
     * @return boolean true = valid email address.
     */
    public static boolean isValidEmail(String email) {
        final String EMAIL_PATTERN = "^[a-zA-Z0-9_+&*-]+" + "(?:\\." + "[a-zA-Z0-9_+&*-]+" + ")*@" + "(?:" + "[a-zA-Z0-9-]+" + "\\." + ")+"
                + "[a-zA-Z]{2,7}" + "$";

        Pattern pattern = Pattern.compile(EMAIL_PATTERN);

        // returns false if the email address is null
        if (email == null) {
            return false;
        }
        return pattern.matcher(email).matches();
    }

    /**
     * Returns the target platform from InstallPlatform in the form "name:bits", or the host
     * platform when that setting is unset. For example, "Linux:64" gives LIN64 and "Windows:16"
     * falls to the 32-bit branch and gives WIN32. A name containing neither Windows nor Linux
     * falls back to the host platform. The value must contain a colon followed by an integer, or
     * the split and parse throw.
     */
    public static Platform getInstallPlatform() {
        String pv = getSettingValue(InstallerSetting.InstallPlatform);
        if (pv == null) {
            return platform;
        } else {
            String[] args = pv.split(":");
            String osName = args[0];
            int bitness = Integer.parseInt(args[1]);
            switch (bitness) {
                case 64:
                    if (osName.contains("Windows")) {
                        return Platform.WIN64;
                    } else if (osName.contains("Linux")) {
                        return Platform.LIN64;
                    }
                    break;
                case 32:
                default:
                    if (osName.contains("Windows")) {
                        return Platform.WIN32;
                    } else if (osName.contains("Linux")) {
                        return Platform.LIN32;
                    }
                    break;
            }
        }
        return platform;
    }

    /**
     * Finds the platform directory name for which the path, with !{PLATFORM} replaced, exists.
     * 
     * @param path
     *            path containing the PLATFORM macro
     * @return the first existing platform directory name, or null
     */
    public static String findPlatformDirectory(String path) {
        // Both the enum macro and the literal "!{PLATFORM}" form are accepted. Candidate names
        // come from the host platform field, not from getInstallPlatform, and are tried in their
        // listed order, so the first name whose substituted path exists wins.
        if (path.contains(InstallPathMacro.Platform.getMacro()) || path.contains("!{PLATFORM}")) {
            for (String name : platform.getDirectoryNames()) {
                String pt = replacePlatform(path, name);
                File f = new File(pt);
                if (f.exists()) {
                    return name;
                }
            }
        }

        return null;
    }

    public static String replaceInstallPaths(String in, String imageRoot, String installRoot, String productInstallPath, String xInstallPath) {
        return replaceInstallPaths(in, imageRoot, installRoot, productInstallPath, xInstallPath, true);
    }

    /**
     * Each of the four macros is replaced literally at every occurrence, since String.replace does
     * no regex matching. When quote is true, the paths are passed through FileUtilities.quotePath
     * first. A null input is returned as null, but the four path values must be usable as
     * replacements whenever the input is non-null.
     */
    public static String replaceInstallPaths(String in, String imageRoot, String installRoot, String productInstallPath, String xInstallPath,
            boolean quote) {
        if (quote) {
            imageRoot = FileUtilities.quotePath(imageRoot);
            installRoot = FileUtilities.quotePath(installRoot);
            productInstallPath = FileUtilities.quotePath(productInstallPath);
            xInstallPath = FileUtilities.quotePath(xInstallPath);
        }

        if (in != null) {
            in = in.replace(InstallPathMacro.ImageRoot.getMacro(), imageRoot)
                    .replace(InstallPathMacro.ProductInstallPath.getMacro(), productInstallPath)
                    .replace(InstallPathMacro.InstallRoot.getMacro(), installRoot)
                    .replace(InstallPathMacro.XInstallPath.getMacro(), xInstallPath);
        }
        return in;
    }

    /**
     * Replace !{PLATFORM} by actual platform name
     * 
     * @param contains
     *            !{PLATFORM} to replace the PLATFORM
     * @param platformName
     *            name to replace !{PLATFORM}
     * @return path after replacing !{PLATFORM} by actual platform name
     */
    public static String replacePlatform(String contains, String platformName) {
        // A null path or a null name returns the input unchanged, so callers can pass an
        // unresolved platform name without checking it first.
        if (contains != null && platformName != null) {
            contains = contains.replace(InstallPathMacro.Platform.getMacro(), platformName).replace("!{PLATFORM}", platformName);
        }
        return contains;
    }

    /**
     * The Platform passed to execute2 by these wrappers only selects the Windows or the shell form
     * of the command; its bitness plays no part. The shorter overloads pass the current process
     * environment.
     */
    public static CmdResult executeOnWindows(String createX, String extractDir, List<String> parms, boolean runAsynch) {
        return executeOnWindows(createX, extractDir, parms, System.getenv(), runAsynch);
    }

    public static CmdResult executeOnWindows(String createX, String extractDir, List<String> parms, Map<String, String> env, boolean runAsynch) {
        return execute2(Platform.WIN32, createX, extractDir, parms, env, runAsynch);
    }

    public static CmdResult executeOnLinux(String script, String extractDir, List<String> parms, boolean runAsynch) {
        return executeOnLinux(script, extractDir, parms, System.getenv(), runAsynch);
    }

    public static CmdResult executeOnLinux(String script, String extractDir, List<String> parms, Map<String, String> env, boolean runAsynch) {
        return execute2(Platform.LIN32, script, extractDir, parms, env, runAsynch);
    }

    /**
     * Joins the program and its parameters with spaces, with no quoting of its own, so callers
     * must quote paths that contain spaces. The working directory is used only when it is
     * non-blank and exists; otherwise the child inherits the current directory. A cancelled or
     * failed execution returns a CmdResult that carries the same message in its three text fields
     * and the ScriptExecFailed ordinal as its exit code.
     */
    private static CmdResult execute2(Platform win32, String createX, String extractDir, List<String> parms, Map<String, String> env,
            boolean runAsynch) {
        StringBuilder sb = new StringBuilder();
        sb.append(createX).append(" ");
        if (parms != null) {
            for (String p : parms) {
                sb.append(p).append(" ");
            }
        }
        File dir = null;
        if (extractDir != null && !extractDir.trim().isEmpty()) {
            dir = new File(extractDir);
        }
        if (dir != null && !dir.exists()) {
            dir = null;
        }
        String[] cmd;
        switch (win32) {
            case WIN32:
            case WIN64:
                if (runAsynch) {
                    // Asynchronous Windows launches go through shell32's ShellExec_RunDLL, passed
                    // as one array element, so the caller gets control back without waiting for
                    // the program.
                    cmd = new String[] { "rundll32 shell32.dll,ShellExec_RunDLL " + sb.toString().trim() };
                } else {
                    cmd = new String[] { "cmd", "/c", sb.toString().trim() };
                }
                break;
            default:
                if (runAsynch) {
                    // For background runs on Linux, all three standard streams go to /dev/null and
                    // the trailing & puts the job in the background. nohup keeps it alive after
                    // the shell exits, so the sh call returns at once.
                    sb.append("> /dev/null 2> /dev/null < /dev/null &");
                    cmd = new String[] { "/bin/sh", "-c", "nohup " + sb.toString().trim() };
                } else {
                    cmd = new String[] { "/bin/sh", "-c", sb.toString().trim() };
                }
        }
        String cmds = Arrays.toString(cmd);

        try {
            if (dir != null) {
                LOG.debug("Executing: " + cmds + " in: " + extractDir);
                return CmdLineExecutor.execute(dir, env, cmd);
            } else {
                LOG.debug("Executing: " + cmds);
                return CmdLineExecutor.execute((File) null, env, cmd);
            }
        } catch (CancellationException | ExecutionException e) {
            LOG.error("There was an error executing: " + cmds);
            String m = "Unexpected error while executing: " + cmds + " platform: " + win32;
            return new CmdResult(m, m, m, ExitCode.ScriptExecFailed.ordinal());
        }
    }

    /**
     * Asks the shell for TEMP on Windows or TMPDIR elsewhere, running the command in
     * java.io.tmpdir. A non-empty answer is cached as it was printed. An empty answer, for example
     * when TMPDIR is unset on Linux, returns java.io.tmpdir without caching, so the next call runs
     * the shell command again.
     */
    public static String getTempDir() {
        if (tempDir == null) {
            if (IS_WINDOWS) {
                CmdResult result = executeOnWindows("echo %TEMP%", getSystemSetting("java.io.tmpdir"), null, false);
                if (result.getStdout() == null || result.getStdout().trim().isEmpty()) {
                    return getSystemSetting("java.io.tmpdir");
                }

                tempDir = result.getStdout();
            } else {
                CmdResult result = executeOnLinux("echo $TMPDIR", getSystemSetting("java.io.tmpdir"), null, false);
                if (result.getStdout() == null || result.getStdout().trim().isEmpty()) {
                    return getSystemSetting("java.io.tmpdir");
                }

                tempDir = result.getStdout();
            }
        }

        return tempDir;
    }

    public static String getAllUsersDir() {
        // On Linux this stays null. On Windows the Ellarel subfolder of the all-users profile is
        // created and cached, and an empty answer returns java.io.tmpdir uncached.
        if (allUsersDir == null && IS_WINDOWS) {
            CmdResult result = executeOnWindows("echo %ALLUSERSPROFILE%", getSystemSetting("java.io.tmpdir"), null, false);
            if (result.getStdout() == null || result.getStdout().trim().isEmpty()) {
                return getSystemSetting("java.io.tmpdir");
            }

            allUsersDir = result.getStdout() + "\\Ellarel";
            new File(allUsersDir).mkdirs();
        }

        return allUsersDir;
    }

    /**
     * Defaults to "32" and switches to "64" when the probe output contains "64". For example,
     * "AMD64" gives 64, "x86" gives 32, and getconf printing 64 gives 64. A cancelled or failed
     * command leaves "32".
     */
    private static String detectBitness() {
        String rv = "32";
        if (IS_WINDOWS) {
            try {
                rv = CmdLineExecutor.execute("cmd", "/c", "echo %PROCESSOR_ARCHITECTURE%").getStdout().contains("64") ? "64" : "32";
            } catch (CancellationException e) {
                LOG.debug("", e);
            } catch (ExecutionException e) {
                ;
            }
        } else {
            try {
                rv = CmdLineExecutor.execute("/bin/sh", "-c", "getconf LONG_BIT").getStdout().contains("64") ? "64" : "32";
            } catch (CancellationException e) {
                LOG.debug("", e);
            } catch (ExecutionException e) {
                ;
            }
        }

        return rv;
    }

    public static String getSystemSetting(String key) {
        return getSetting(key, null);
    }

    /**
     * When the key belongs to an InstallerSetting, that setting's own default is used and
     * defaultValue is ignored; any other key, such as user.home, goes to getEnvOrProperty with the
     * given default.
     */
    public static String getSetting(String key, String defaultValue) {
        InstallerSetting[] values = InstallerSetting.values();
        for (InstallerSetting is : values) {
            if (is.getKey().equals(key)) {
                return is.getValue();
            }
        }
        return getEnvOrProperty(key, defaultValue);
    }

    /**
     * An environment variable wins over a system property of the same name, which wins over the
     * default. The result is trimmed, so an environment value " x " comes back as "x", and null
     * stays null.
     */
    public static String getEnvOrProperty(String key, String defaultValue) {
        String val = System.getenv(key);
        if (val == null) {
            val = System.getProperty(key);
            if (val == null) {
                val = defaultValue;
            }
        }
        return val == null ? val : val.trim();
    }

    public static String getSettingValue(RuntimeUtilities.InstallerSetting installerSetting) {
        return getEnvOrProperty(installerSetting.key, installerSetting.defaultValue);
    }

    /**
     * Collapses the install platform to one platform per OS family, always the 32-bit constant:
     * LIN32 for either Linux platform and WIN32 for everything else.
     */
    public static Platform getLinuxPlatform() {
        Platform p = getInstallPlatform();
        switch (p) {
            case LIN32:
            case LIN64:
                return Platform.LIN32;
            case WIN32:
            case WIN64:
            default:
                return Platform.WIN32;
        }
    }

    /**
     * Follows the install target from getInstallPlatform rather than the host, so a Windows host
     * preparing a Linux install gets '/'. is64Bit below works the same way.
     */
    public static char getPathSeparator() {
        return getPathSeparator(getInstallPlatform());
    }

    public static char getPathSeparator(Platform platform2) {
        switch (platform2) {
            case LIN32:
            case LIN64:
                return '/';
            case WIN32:
            case WIN64:
            default:
                return '\\';
        }
    }

    public static boolean is64Bit() {
        Platform p = getInstallPlatform();
        switch (p) {
            case WIN64:
            case LIN64:
                return true;
            case LIN32:
            case WIN32:
            default:
                return false;
        }
    }

    /**
     * Tells whether to load or not the native libraries (64).
     * 
     * @return true to load the native libraries.
     */
    public static boolean isNativeLibsEnabled() {
        // Boolean.parseBoolean accepts "true" in any letter case; any other text, or an unset
        // setting, means false.
        return Boolean.parseBoolean(getSettingValue(InstallerSetting.LoadNativeLibs));
    }

    public static String getJavaHome() {
        // An explicit X_JAVA_HOME, from the environment or a property, takes precedence over the
        // XIC_JRE_LOCATION setting, whose default is this JVM's java.home. On Windows, a path with
        // a space is wrapped in quotes unless it already starts with one, so C:\Program Files\Java
        // becomes "C:\Program Files\Java".
        String javaHome = getSystemSetting("X_JAVA_HOME");
        if (javaHome == null) {
            javaHome = RuntimeUtilities.InstallerSetting.XiJreLocation.getValue();
        }
        javaHome = javaHome == null ? javaHome : javaHome.trim();
        if (IS_WINDOWS && javaHome != null && javaHome.contains(" ") && !javaHome.startsWith("\"")) {
            javaHome = "\"" + javaHome + "\"";
        }
        return javaHome;
    }

    public static int getProgressDelayMillis() {
        String delay = RuntimeUtilities.InstallerSetting.DelayBeforeShowProgress.getValue();
        // 3000 ms is used when the setting is unset or not an integer; for example, "abc" gives
        // 3000 and "500" gives 500.
        int r = 3000;
        if (delay != null) {
            try {
                r = Integer.parseInt(delay);
            } catch (Throwable t) {
                ;
            }
        }
        return r;
    }

    /**
     * Copies install.cfg entries into system properties so that they behave like -D options. The
     * file in the home directory is used only if reading it succeeds and its text is not empty;
     * otherwise data/install.cfg, relative to the working directory, is tried. A key is copied
     * only when neither a property nor an environment variable with that name exists, so values
     * from the command line and the environment keep precedence. Read errors are ignored.
     */
    private static void loadInstallConfig() {
        File installCfg = new File(System.getProperty("user.home"), "install.cfg");
        boolean use = installCfg.exists();

        try {
            use = !FileUtilities.readText(installCfg.getAbsolutePath()).isEmpty();
        } catch (IOException e) {
            use = false;
        }

        if (!use) {
            installCfg = new File("data/install.cfg");
            use = installCfg.exists();
        }

        if (use) {
            Properties ps = new Properties();
            try (FileInputStream fis = new FileInputStream(installCfg);) {
                ps.load(fis);
                for (Object key : ps.keySet()) {
                    String k = key.toString();
                    if (System.getProperty(k) == null && System.getenv(k) == null) {
                        System.setProperty(k, ps.getProperty(k));
                    }
                }
            } catch (FileNotFoundException e) {
                // ignore
            } catch (IOException e) {
            }
        }
    }

    /**
     * Looks for an existing lock file named after the class's simple name, first in the temp
     * directory, then in the home directory, and on Windows in the all-users directory. If none
     * exists, it returns the last candidate path, so callers must still check exists(). On Linux
     * that candidate is the home-directory file.
     */
    public static File getLockFile(Class<?> clz) {
        File tmpDir = new File(getTempDir());
        File lockFile = new File(tmpDir, "." + clz.getSimpleName() + ".lock");
        if (!lockFile.exists()) {
            File userHomeDir = new File(System.getProperty("user.home"));
            lockFile = new File(userHomeDir, "." + clz.getSimpleName() + ".lock");
        }

        if (!lockFile.exists() && IS_WINDOWS) {
            lockFile = new File(getAllUsersDir(), "." + clz.getSimpleName() + ".lock");
        }
        return lockFile;
    }

    /**
     * Returns total physical memory (RAM) in megabytes on current system.
     * 
     * @return long
     */
    public static long getTotalMemoryMb() {
        // Integer division truncates, so memory just under one more megabyte is not counted.
        return osMxBean.getTotalPhysicalMemorySize() / FileUtilities.SizeUnit.MB.getBytes();
    }

    /**
     * Returns free physical memory (RAM) in megabytes on current system.
     * 
     * @return long
     */
    public static long getFreeMemoryMb() {
        return osMxBean.getFreePhysicalMemorySize() / FileUtilities.SizeUnit.MB.getBytes();
    }

    /**
     * Returns used physical memory (RAM) in megabytes on current system.
     * 
     * @return long
     */
    public static long getUsedMemoryMb() {
        // Derived from two separate readings, so the result can be slightly off if memory changes
        // between the two calls.
        return getTotalMemoryMb() - getFreeMemoryMb();
    }

    /**
     * Per the MXBean contract, the value is a fraction from 0.0 to 1.0, or negative when
     * unavailable, not a percentage.
     */
    public static double getProcessCpuLoad() {
        double cpuUsagePercent = osMxBean.getProcessCpuLoad();
        return cpuUsagePercent;
    }

    public static long getSystemCpuLoadPercent() {
        // Scales the system load fraction and truncates it, so 0.375 becomes 37. A negative
        // "unavailable" reading stays negative.
        return (long) (osMxBean.getSystemCpuLoad() * 100);
    }

    /**
     * Use Local cache flag check
     *
     */
    public static Boolean getLocalCacheFlag() {
        return localCacheEnabled;
    }

    /**
     * Use Discover Local cache reachable
     * 
     */
    public static boolean isLocalCacheReachable() {
        // Two stages, each bounded: a host reachability probe with SOCKET_TIMEOUT_MS, then an HTTP
        // GET to the cache URL with ping=true, whose first response line must be exactly "pong".
        // Any IOException, including an unknown host, gives false. Unlike checkLocalCache, this
        // method never changes localCacheEnabled.
        try {
            InetAddress byName = InetAddress.getByName(RuntimeUtilities.InstallerSetting.LocalCacheServerHost.getValue());
            boolean reachable = byName.isReachable(SOCKET_TIMEOUT_MS);

            if (!reachable) {
                return false;
            }

            URL url = new URL(getCacheServerUrl() + "?ping=true");
            URLConnection connection = url.openConnection();
            connection
                    .setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

            LOG.debug("Notification URL: " + url);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                return "pong".equals(reader.readLine());
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

        } catch (IOException e) {
            LOG.debug(RuntimeUtilities.InstallerSetting.LocalCacheServerHost.getValue() + " is not reachable.");
            return false;
        }
    }

    public static boolean pingLocalCache() {
        return isLocalCacheReachable();
    }

    public static String getCacheServerUrl() {
        return "http://" + RuntimeUtilities.InstallerSetting.LocalCacheServerHost.getValue() + ":"
                + RuntimeUtilities.InstallerSetting.LocalCacheServerPort.getValue() + "/xic-web-services/xic";
    }

    /**
     * Use local cache service configuration check.
     *
     */
    public static boolean isUsingLocalCache() {
        // Reports false until checkLocalCache has decided, so calling it first always gives false.
        if (localCacheEnabled == null) {
            return false;
        }
        return localCacheEnabled.booleanValue();
    }

    /**
     * Use local cache service configuration check.
     *
     */
    public static boolean checkLocalCache(String version, String build) {
        // Decides only once: after the first call, the cached answer is returned for any version
        // and build. The cache is used when USE_LOCAL_SERVER is true, the host answers within
        // SOCKET_TIMEOUT_MS, and cacheExists returns HTTP OK for this version and build. In that
        // case the download link property is pointed at the local service. Any exception along the
        // way records false.
        if (localCacheEnabled == null) {
            localCacheEnabled = RuntimeUtilities.InstallerSetting.UseLocalCacheServer.getBoolean();
            if (localCacheEnabled) {
                try {
                    InetAddress byName = InetAddress.getByName(RuntimeUtilities.InstallerSetting.LocalCacheServerHost.getValue());
                    localCacheEnabled = byName.isReachable(SOCKET_TIMEOUT_MS);
                    if (localCacheEnabled) {
                        LOG.debug("Use local cache host: " + RuntimeUtilities.InstallerSetting.LocalCacheServerHost.getValue());
                        String serviceRoot = "http://" + RuntimeUtilities.InstallerSetting.LocalCacheServerHost.getValue() + ":"
                                + RuntimeUtilities.InstallerSetting.LocalCacheServerPort.getValue() + "/xweb-install";

                        String cacheUrl = serviceRoot + "/cacheExists?version=" + version + "&buildVersion=" + build;
                        DefaultHttpClient client = HttpClientHelper.createClient();
                        HttpResponse response = client.execute(new HttpGet(cacheUrl));
                        EntityUtils.consume(response.getEntity());
                        client.getConnectionManager().shutdown();
                        if (response.getStatusLine().getStatusCode() == HttpStatus.OK.getCode()) {
                            LOG.info(RuntimeUtilities.InstallerSetting.LocalCacheServerHost.getValue() + " has the files, modifying download host.");
                            String downloadUrl = serviceRoot + "/localCacheService";
                            // Overrides the download link through a system property, so later
                            // OMSDownloadlinkURL.getValue() calls return the local service. An
                            // environment variable with the same name would still take precedence.
                            System.setProperty(RuntimeUtilities.InstallerSetting.OMSDownloadlinkURL.getKey(), downloadUrl);
                        } else {
                            LOG.debug("Will not download from local cache server, " + response.getStatusLine().getReasonPhrase());
                            localCacheEnabled = false;
                        }
                    } else {
                        LOG.debug(RuntimeUtilities.InstallerSetting.LocalCacheServerHost.getValue() + " is not reachable.");
                    }

                } catch (Throwable t) {
                    localCacheEnabled = false;
                }
            } else {
                LOG.debug("Use local cache is disabled.");
            }
        }
        return localCacheEnabled;
    }

    /**
     * Runs which with all candidate names in one call from /tmp. which prints one line for each
     * program it finds, in argument order, so the first printed line that is not a "Command not
     * found." message is returned. This means earlier entries in the list are preferred. Null is
     * returned when nothing usable is printed.
     */
    public static String findBrowser() {
        List<String> browsers = new ArrayList<String>();
        browsers.add("xdg-open");
        browsers.add("gnome-open");
        browsers.add("kde-open");
        browsers.add("chrome");
        browsers.add("firefox");
        browsers.add("mozilla");
        browsers.add("konqueror");
        browsers.add("netscape");
        browsers.add("epiphany");
        browsers.add("opera");
        browsers.add("links");
        browsers.add("lynx");

        CmdResult r = executeOnLinux("which", "/tmp", browsers, false);
        LOG.debug("stdout: " + r.getStdout());
        LOG.debug("stderr: " + r.getStderr());

        if (r.getStdout() == null || r.getStdout().trim().isEmpty()) {
            LOG.warn("Could not detect a built-in browser. (tried: xdg-open, gnome-open and kde-open");
        } else {
            String[] split = r.getStdout().split("\n");
            for (String s : split) {
                if (!s.contains("Command not found.")) {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Sends one line to a localhost port and waits up to SOCKET_TIMEOUT_MS for a one-line reply. A
     * read timeout surfaces as an IOException. A connection closed without a reply makes Scanner
     * throw NoSuchElementException, which is rethrown as IOException, so callers can treat any
     * IOException as "not answering".
     */
    public static void sendXicMessage(String msg, int port) throws IOException {
        try {
            Socket client = new Socket("127.0.0.1", port);
            client.setSoTimeout(SOCKET_TIMEOUT_MS);
            client.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
            PrintWriter out = null;
            BufferedReader in = null;
            try {
                out = new PrintWriter(client.getOutputStream(), true);
                out.println(msg);
                in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                Scanner scan = new Scanner(in);
                LOG.debug("Message after write: " + scan.nextLine());
                scan.close();
            } catch (IOException e) {
                LOG.debug(e.getStackTrace().toString());
                throw e;
            } catch (NoSuchElementException e) {
                throw new IOException(e);
            } finally {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LOG.debug(e.getStackTrace().toString());
                    }
                }
            }
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            LOG.debug(e.getStackTrace().toString());
            throw e;
        }
    }

    /**
     * The lock file holds the port as text. A positive port is returned only if it answers the
     * "ARE YOU UP?" probe; otherwise the result is -1. A zero or negative number is returned as
     * read, without a probe. A missing file, a read error or unparseable text gives -1.
     */
    public static int readXicPort(Class<? extends SingletonFrame> clz) {
        File lockFile = RuntimeUtilities.getLockFile(clz);
        if (lockFile.exists()) {
            try {
                String portStr = FileUtilities.readText(lockFile.getAbsolutePath());
                try {
                    int port = Integer.parseInt(portStr.trim());
                    //Let's see if it answers
                    if (port > 0) {
                        try {
                            RuntimeUtilities.sendXicMessage("ARE YOU UP?", port);
                        } catch (IOException e) {
                            //not responding
                            return -1;
                        }
                    }
                    return port;
                } catch (NumberFormatException e) {
                    //ignore
                }
            } catch (IOException e) {
                //ignore
            }
        }
        return -1;
    }

    public static boolean shutdownXic() {
        int port = readXicPort(XIC.class);
        if (port > 0) {
            try {
                sendXicMessage("SHUTDOWN", port);
                try {
                    // Gives the process a second to act on SHUTDOWN before returning; an interrupt
                    // only cuts this wait short. The method returns true once the message was sent
                    // and answered, whether or not the process has exited yet.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    ;
                }
                return true;
            } catch (IOException e) {
                LOG.debug("Unable to shutdown with XiC", e);
                return false;
            }
        }
        return false;
    }

    public static void refreshXic() {
        int port = readXicPort(XIC.class);
        if (port > 0) {
            try {
                sendXicMessage("REFRESH", port);
            } catch (IOException e) {
                LOG.debug("Unable to refresh with XiC", e);
            }
        }
    }

    /**
     * Starts a process only when readXicPort reports a negative port, so a lock file holding 0
     * also prevents a start. Module names are checked in order, and only the first one found in
     * the registry is launched, with -t and in the background, from its installed path.
     */
    public static void startXic() {
        int port = readXicPort(XIC.class);
        if (port < 0) {
            String[] a = InstallConsts.xicModuleNames;
            for (String k : a) {
                InstalledEditionInfo iei = RegistryManager.getInstance().findFirstByRefKey(k);
                if (iei != null) {
                    String xicRoot = iei.getInstalledPath();
                    File xic = null;
                    if (IS_WINDOWS) {
                        xic = new File(xicRoot, "xic\\xic.exe");
                    } else {
                        xic = new File(xicRoot, "xic/xic");
                    }
                    LOG.info(xicRoot);
                    LOG.info(xic.getAbsolutePath());
                    if (IS_WINDOWS) {
                        executeOnWindows(FileUtilities.quotePath(xic.getAbsolutePath()), xicRoot, Arrays.asList("-t"), true);
                    } else {
                        executeOnLinux(FileUtilities.quotePath(xic.getAbsolutePath()), xicRoot, Arrays.asList("-t"), true);
                    }
                    return;
                }
            }
        }
    }

    public static InstallConsts.ResourceLevel getCoresSetting() {
        // Any value other than the Minimum or Maximum label, including an unknown one, falls back
        // to Recommended.
        InstallConsts.ResourceLevel min = InstallConsts.ResourceLevel.Recommended;
        if (getSettingValue(RuntimeUtilities.InstallerSetting.CoresSetting).equals(InstallConsts.ResourceLevel.Minimum.getLabel())) {
            min = InstallConsts.ResourceLevel.Minimum;
        } else if (getSettingValue(RuntimeUtilities.InstallerSetting.CoresSetting).equals(InstallConsts.ResourceLevel.Maximum.getLabel())) {
            min = InstallConsts.ResourceLevel.Maximum;
        }
        return min;
    }

    /**
     * For example, with 8 processors Minimum gives 1, Recommended gives 4 and Maximum gives 8.
     */
    public static int getCoresCount() {
        InstallConsts.ResourceLevel setting = getCoresSetting();
        int coreCount = RuntimeUtilities.getRecommendedCores();
        switch (setting) {
            case Minimum:
                coreCount = RuntimeUtilities.getMinimumCores();
                break;
            case Recommended:
                // already set
                break;
            case Maximum:
                coreCount = RuntimeUtilities.getAvailableCores();
                break;
        }
        return coreCount;
    }

    public static InstallConsts.ConnectionMode getProxySetting() {
        // Any value other than the DirectConnect or CustomSetting label falls back to
        // BrowserSetting.
        InstallConsts.ConnectionMode defMode = InstallConsts.ConnectionMode.BrowserSetting;
        if (getSettingValue(RuntimeUtilities.InstallerSetting.ProxySetting).equals(InstallConsts.ConnectionMode.DirectConnect.getLabel())) {
            defMode = InstallConsts.ConnectionMode.DirectConnect;
        } else if (getSettingValue(RuntimeUtilities.InstallerSetting.ProxySetting).equals(InstallConsts.ConnectionMode.CustomSetting
                .getLabel())) {
            defMode = InstallConsts.ConnectionMode.CustomSetting;
        }
        return defMode;
    }

    public static DpiSetting getWindowsDpiSetting() {
        if (IS_WINDOWS) {
            DpiSetting dpi = DpiSetting.Smaller;
            try {
                CmdResult result = CmdLineExecutor
                        .execute("reg query \"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\FontDPI\" /v LogPixels");
                if (result.getExitCode() == 0) {
                    for (String line : result.getStdout().split("\n")) {
                        if (line.contains("LogPixels")) {
                            // the value is the last token, written in hex with a "0x" prefix
                            String[] tokens = line.trim().split("\\s");
                            // Drops the 0x prefix and reads the rest as hexadecimal, so 0x60 gives
                            // 96 and maps to Smaller. A value with no matching case also gives
                            // Smaller.
                            switch (Integer.parseInt(tokens[tokens.length - 1].substring(2), 16)) {
                                case 96:
                                    return DpiSetting.Smaller;
                                case 120:
                                    return DpiSetting.Medium;
                                case 144:
                                    return DpiSetting.Larger;
                                case 192:
                                    return DpiSetting.ExtraLarge;
                                case 240:
                                    return DpiSetting.Custom_240;
                                case 288:
                                    return DpiSetting.Custom_288;
                                case 384:
                                    return DpiSetting.Custom_384;
                                case 480:
                                    return DpiSetting.Custom_480;
                                default:
                                    return DpiSetting.Smaller;
                            }
                        }
                    }
                    // Smaller is also returned when no LogPixels line is present, when the query
                    // exits non-zero, and, after logging, when anything throws. Non-Windows hosts
                    // get Smaller too.
                    return dpi;
                }
            } catch (Throwable t) {
                LOG.error("Unable to get windows dpi", t);
            }
            return dpi;
        }
        return DpiSetting.Smaller;
    }

    public enum LinuxDesktop {
        Gnome, KDE, Cinnamon, LX, Mate, XFCE, JWM, UnKnown, NotLinux;
    }

    public enum OsFamily {
        Windows,
        Linux,
        All;
    }

    public enum WindowsVersion {
        Win10(10.0, "Windows 10"),
        /**
         * The double constructor argument becomes text by concatenation, so 10.0 is stored as
         * "10.0" and -1 as "-1.0"; the static block builds its regex from that text.
         */
        NotWindows(-1, "NotWindows"), Unknown(-256, "Unknown");

        private final String versionNumber;
        private final String versionName;

        private WindowsVersion(double versionNumber, String string) {
            this.versionNumber = versionNumber + "";
            this.versionName = string;
        }

        public String getVersionNumber() {
            return versionNumber;
        }

        public String getVersionName() {
            return versionName;
        }
    }

    public enum SupportedOs {
        /**
         * Matched by substring against the "OS Version" line in isSupportedWindowsOs.
         */
        Win10_0("10.0");

        private final String versionName;

        private SupportedOs(String string) {
            this.versionName = string;
        }

        public String getVersionName() {
            return versionName;
        }
    }

    public enum DpiSetting {
        Smaller(96),
        Medium(120),
        Larger(144),
        ExtraLarge(192),
        Custom_240(240),
        Custom_288(288),
        Custom_384(384),
        Custom_480(480);

        private final int dpi;

        private DpiSetting(int dpi) {
            this.dpi = dpi;
        }

        public int getDpi() {
            return dpi;
        }
    }

    /**
     * Enum holding values for different installer settings.
     */
    public static enum InstallerSetting {
        ForceSaveXml("FORCE_SAVE_XML", "false"),
        UseNewProgressBar("USE_NEW_PROGRESS_BAR", "true"),
        QuiteProgressUseNewProgressBar("QUITE_NEW_PROGRESS", "false"),
        HasDynamicLanguageBundle("HAS_DYNAMIC_LANGUAGE_BUNDLE", "true"),
        InstallationMode("INSTALLATION_MODE", InstallType.Install.name()),
        PayloadLocationFromUser("PAYLOAD_LOCATION_FROM_USER", null),
        IgnorePayloadOnImage("IGNORE_PAYLOAD_ON_IMAGE", "false"),
        ImageCreaionMode("CREATING_IMAGES", "false"),
        IDataLocation("IDATA_LOCATION_FROM_USER", null),
        IDataFile("IDATA_FILE_NAME", "idata.dat"),
        InstallRecordFile("INSTALLATION_DATA_FILE", null),
        DynamicLanguageLocation("DYNAMIC_LANGUAGE_BUNDLE", "data"),
        InstallerRootDir("INSTALLER_ROOT_DIR", null),
        EllarelURL("ELLAREL_URL", "https://www.vendor.example/direct/swhelp"),
        XNotificatonUrl("ELLAREL_NOTIFICATION_URL", "https://www.vendor.example/direct/swhelp"),
        XiCServiceUrl("XIC_SERVICE_URL", "https://www.vendor.example/direct/swhelp"),
        XiJreLocation("XIC_JRE_LOCATION", RuntimeUtilities.getEnvOrProperty("java.home", null)),
        XiSSOCookieSTR("XIC_SSO_COOCKIE_STR", null),
        XiCTempDirToRemove("XIC_INSTALLER_TEMP_DIR", null),
        UserAgent("USER_AGENT", "Apache-HttpClient/4.2.3"),
        PayloadURL("PAYLOAD_URL", null),
        LogLevel("LOG_LEVEL", "DEBUG"),
        SSOToken("SSO_TOKEN", null),
        SSOCookieToken("SSO_COOKIE_TOKEN", null),
        BypassSSL("BYPASS_SSL", "false"),
        GetPeerCertificates("GET_PEER_CERTIFICATES", "false"),
        UserName("USER_NAME", null),
        UserPasswd("USER_PASSWD", null),
        EncryptPasswd("ENCRYPT_PASSWD", "true"),
        AuthenticationUrl("AUTHENTICATION_URL", "www.vendor.example"),
        AuthenticationProtocol("AUTHENTICATION_PROTOCOL", "https"),
        AuthenticationPath("AUTHENTICATION_PATH", "/bin/public/webinstall/sso/authenticator"),
        AuthenticationPort("AUTHENTICATION_PORT", "443"),
        AuthTokenGenerationPath("AUTHTOKENGENERATION_PATH", "/bin/public/webinstall/oauth/login"),
        AuthenticationPathWithToken("AUTHENTICATION_PATH_WITH_TOKEN", "/bin/public/webinstall/oauth/validate"),
        /**
         * checkLocalCache can replace this value at run time by setting a system property under
         * this key.
         */
        OMSDownloadlinkURL("OMS_Downloadlink_URL", "https://downloads.vendor.example/wi/v1/downloadlink"),
        OMSMetricURL("OMS_Metric_URL", "https://downloads.vendor.example/wi/v1/metric"),
        CoresSetting("CORES_SETTING", InstallConsts.ResourceLevel.Recommended.getLabel() + ""),
        MaxNumOfCoresForExtraction("MAX_NUM_OF_CORES_FOR_EXTRACTION", "6"),
        ProxyServer("proxyHost", null),
        ProxyPort("proxyPort", null),
        ProxyUser("http.proxyUser", null),
        ProxyPwd("http.proxyPassword", null),
        ProxySetting("PROXY_SETTINGS", InstallConsts.ConnectionMode.BrowserSetting.getLabel() + ""),
        /**
         * Takes CLIENT_INFO_FILE_NAME as it stands when the enum initializes.
         */
        WiClientDataFile("WiClientDataFile", CLIENT_INFO_FILE_NAME),
        InstallPlatform("InstallPlatform", null),
        TurnChecksumVerifOff("TURN_CHECKSUM_VERIF_OFF", null),
        NoInstallRegistryCreation("NO_INSTALL_REGISTRY_CREATION", null),
        LoadNativeLibs("LOAD_64_NATIVE", "false"),
        ExtractorListenPort("EXTRACTOR_LISTEN_PORT", null),
        ExtractInAnotherVM("EXTRACT_IN_ANOTHER_VM", "false"),
        ExtractAutoRetries("EXTRACT_AUTO_RETRIE", "2"),
        DelayBeforeShowProgress("DELAY_BEFORE_SHOW_PROGRESS", "3000"),
        EnableCLI("ENABLE_CLI", "false"),
        UseLocalCacheServer("USE_LOCAL_SERVER", "true"),
        LocalCacheServerHost("LOCAL_CACHE_SERVER_HOST", "web-install-services"),
        LocalCacheServerPort("LOCAL_CACHE_SERVER_PORT", "8080"),
        SocketConnectTimeout("CONNECT_TIMEOUT", "20000"),
        SocketReadTimeout("READ_TIMEOUT", "90000"),
        RunningInTestMode("RUN_IN_TEST_MODE", "false"),
        TestPasswd("TEST_PASSWD", null),
        TestUser("TEST_USER", null),
        TestDestDir("TEST_DEST_DIR", "/tmp/whyme2"),
        EllarelEULA("EllarelEULA", "false"),
        ThirdPartyEULA("3rdPartyEULA", "false"),
        WebTalkTerms("WebTalkTerms", "false"),
        IgnoreInsufficientDiskSpace("IgnoreInsufficientDiskSpace", "false"),
        IgnoreSelectedDeviceCheck("IgnoreSelectedDeviceCheck", "false"),
        CreateIPathArchiveJSON("CreateIPathArchiveJSON", "false");

        private final String key;
        private final String defaultValue;

        private InstallerSetting(String key, String defValue) {
            this.key = key;
            // The stored default is already resolved through the environment and properties as
            // they stood at initialization, so a later getValue falls back to that snapshot, not
            // to the literal.
            this.defaultValue = RuntimeUtilities.getEnvOrProperty(key, defValue);
        }

        public String getValue() {
            return RuntimeUtilities.getEnvOrProperty(key, defaultValue);
        }

        /**
         * A null or blank value gives false; any other text is true only when it reads "true" in
         * any letter case.
         */
        public boolean getBoolean() {
            String val = getValue();
            if (val != null && !val.trim().isEmpty()) {
                return Boolean.parseBoolean(val);
            }
            return false;
        }

        /**
         * A null or blank value gives -1; non-numeric text, including surrounding spaces, throws
         * NumberFormatException.
         */
        public int getInt() {
            String val = getValue();
            if (val != null && !val.trim().isEmpty()) {
                return Integer.parseInt(val);
            }
            return -1;
        }

        public String getKey() {
            return key;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }
}
