package com.ellarel.installer.utils;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;

public class LogConfig {

  public static final String LOG_FILE_NAME = "xinstall.log";
  // separate log file for each run, named by its start time
  private static final String timeStampedLogFile =
      "xinstall" + File.separatorChar
          + "xinstall_" + System.currentTimeMillis()
          + ".log";

  private static final String xicLogFile = "xinstall"
      + File.separatorChar + "xic.log";

  private static String activeLogPath = null; // changes based on backup logging
                                              // settings

  private static FileAppender fileAppender = null;
  static {
    String log4jConfigFile = System.getProperty("log4j.configuration", "/data/log4j.xml");
    if (log4jConfigFile != null) {
      try {
        // Load file from configured folder
        DOMConfigurator.configure(LogConfig.class.getResource(log4jConfigFile));
      } catch (Throwable t) {
        // Could not load logging configuration from classpath, so
        // try
        // as a file from disk
        DOMConfigurator.configure(log4jConfigFile);
      }
    }
  }

  public static Logger getLogger(String className) {
    return Logger.getLogger(className);
  }

  public static String getTimestampedLogPath() {
    return RuntimeUtilities.getSystemSetting("user.home") + File.separatorChar
        + ".Ellarel" + File.separatorChar + timeStampedLogFile;
  }

  public static void enableFileLogging(String logFilePath) {
    synchronized (LOG_FILE_NAME) {
      if (activeLogPath == null) {

        try {
          PatternLayout fileLayout = new PatternLayout("%d %-5p: %C:%L - %m%n");
          fileAppender = new FileAppender(fileLayout, logFilePath, true);

          fileAppender.setName("FILE");
          fileAppender.setThreshold(Level.DEBUG);
          String lvl = RuntimeUtilities.InstallerSetting.LogLevel.getValue();
          if (lvl.equals("INFO")) {
            fileAppender.setThreshold(Level.INFO);
          } else if (lvl.equals("ALL")) {
            fileAppender.setThreshold(Level.ALL);
          }

          fileAppender.setImmediateFlush(true);
          Logger.getRootLogger().addAppender(fileAppender);

          // store the File Appender so we can flush the contents of the buffer
          // periodically when needed with
          // method "flushFileAppender()"

          activeLogPath = logFilePath;
        } catch (FileNotFoundException e) {
          // We should catch this exception look for Disk Out of Space
          // exception otherwise the installation fails with not
          // meaningful message
          System.err.println("ERROR: Enable to create the log file " + logFilePath
              + ", probably there is no space left on the disk, " + e.getMessage());
          if (System.getProperty("DEBUG", "false").equals("true")) {
            e.printStackTrace();
          }
        } catch (Throwable e) {
          System.err.println(
              "ERROR: Enable to create the log file " + logFilePath + ", " + e.getMessage());
          if (System.getProperty("DEBUG", "false").equals("true")) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  public static String getActiveLogPath() {
    return activeLogPath;
  }

  public static String getXicLogPath() {
    return RuntimeUtilities.getSystemSetting("user.home") + File.separatorChar
        + ".Ellarel" + File.separatorChar + xicLogFile;
  }

  public static void flushFileAppender() {
    if (fileAppender == null) {
      return;
    }
    boolean immediateFlush = fileAppender.getImmediateFlush();
    fileAppender.setImmediateFlush(true);
    getLogger("com.ellarel.installer.utils.ILogger").debug("Immediately flush the log file.");
    fileAppender.setImmediateFlush(immediateFlush);

  }

}
