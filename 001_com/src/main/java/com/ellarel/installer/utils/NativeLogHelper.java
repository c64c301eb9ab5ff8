/*
 * Singleton ILogger that passes each message, level by level, to this class's log4j logger so that
 * messages given to an ILogger land in the same log4j output.
 */
package com.ellarel.installer.utils;

import com.ellarel.installer.swig.ILogger;

import org.apache.log4j.Logger;

public class NativeLogHelper extends ILogger {
  private final static Logger logger =
      LogConfig.getLogger("com.ellarel.installer.utils.NativeLogHelper");

  /**
   * The private constructor keeps this the one instance; getInstance returns the same object.
   */
  public static final NativeLogHelper INSTANCE = new NativeLogHelper();

  private NativeLogHelper() {

  }

  public static NativeLogHelper getInstance() {
    return INSTANCE;
  }

  @Override
  public void fatal(String msg) {
    logger.fatal(msg);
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
  public void info(String msg) {
    logger.info(msg);
  }

}
