package com.ellarel.installer.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A log factory that returns a SLF4J compliant logger.
 *
 */
public class LogUtils {
  public static final String LOG_FILE_NAME = "xinstall.log";
  
  public static Logger getLogger(String name) {
    return LoggerFactory.getLogger(name);
  }
  
  public static String getLogFile() {
  	return System.getProperty("LOG_FILE");
  }
}
