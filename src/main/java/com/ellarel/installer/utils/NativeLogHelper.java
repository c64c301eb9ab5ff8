/*
 * Routes log calls from the ILogger interface to this class's SLF4J logger, one method per level,
 * through a single shared instance.
 */
package com.ellarel.installer.utils;

import com.ellarel.installer.swig.ILogger;

import org.slf4j.Logger;

/**
 * An ILogger implementation that delegates all actions to the application logger instance.
 *
 */
public class NativeLogHelper extends ILogger {

  private static final Logger logger = LogUtils.getLogger(NativeLogHelper.class.getName());
  
  /**
   * Created eagerly; with the private constructor, this field and getInstance are the only way to
   * obtain one.
   */
  public static final NativeLogHelper INSTANCE = new NativeLogHelper(); 
  
  private NativeLogHelper() {}
  
  public static NativeLogHelper getInstance() {
    return INSTANCE;
  }
  
@Override
 public void fatal(String msg) {
  // SLF4J has no fatal level, so fatal messages go to error with a FATA prefix.
  logger.error("FATA "+msg);
  
 }

 @Override
 public void error(String msg) {
  logger.error(msg);
 }

 @Override
 public void warn(String msg) {
    logger.warn(msg);
  
 }

 @Override
 public void debug(String msg) {
    logger.debug(msg);

 }

 @Override
 public void trace(String msg) {
    logger.trace(msg);

 }
 
 @Override
 public void info(String arg0) {
    logger.info(arg0);
 }
}
