/*
 * Runtime exception that carries either a plain message or a pair of LanguageBundleKey values,
 * with arguments, for a localized message and detail.
 */
package com.ellarel.installer.utils;

import com.ellarel.installer.data.LanguageBundleKey;

/**
 * Base exception for localized exceptions
 *
 */
public class LocalizedException extends RuntimeException {

  private static final long serialVersionUID = 1L;
  
  private LanguageBundleKey messageKey;
  private LanguageBundleKey detailKey;
  
  private Object[] messageArgs;
  
  /**
   * The string constructors leave both keys and the arguments null.
   */
  public LocalizedException(String arg0) {
    super(arg0);
  }

  public LocalizedException(String arg0, Throwable arg1) {
    super(arg0, arg1);
  }
  
  /**
   * This constructor sets no exception message, so getMessage returns null and the keys and args
   * carry the content.
   */
  public LocalizedException(LanguageBundleKey messageKey, LanguageBundleKey detailKey, Object ... args) {
    this.messageKey = messageKey;
    this.detailKey = detailKey;
    this.messageArgs = args;
  }

  public LanguageBundleKey getMessageKey() {
    return messageKey;
  }

  public void setMessageKey(LanguageBundleKey key) {
    this.messageKey = key;
  }

  public LanguageBundleKey getDetailKey() {
    return detailKey;
  }

  public void setDetailKey(LanguageBundleKey key) {
    this.detailKey = key;
  }

  public Object[] getMessageArgs() {
    return messageArgs;
  }

  public void setMessageArgs(Object[] args) {
    this.messageArgs = args;
  }

}
