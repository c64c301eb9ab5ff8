package com.ellarel.installer.utils;

import com.ellarel.installer.data.LanguageBundleKey;

/**
 * RuntimeException that includes LanguageBundleKey.
 */
public class BundleKeyException extends RuntimeException
{

  //============================================================================
  // Fields
  //============================================================================

  private static final long serialVersionUID = 1L;

  /**
   * Key to retrieve string from resource bundle.
   */
  private LanguageBundleKey key;

  /**
   * Detail key to retrieve string from resource bundle.
   */
  private LanguageBundleKey detailKey;

  //============================================================================
  // Constructor(s)
  //============================================================================

  /**
   * Basic constructor.
   */
  public BundleKeyException(String message)
  {
    super(message);
  }

  public BundleKeyException(String string, Throwable e)
  {
    super(string, e);
  }

  /**
   * Constructor that takes key and detail key.
   */
  public BundleKeyException(LanguageBundleKey key, LanguageBundleKey detailKey)
  {
    this.key = key;
    this.detailKey = detailKey;
  }

  //============================================================================
  // Getters & Setters
  //============================================================================

  /**
   * @return the key
   */
  public LanguageBundleKey getKey()
  {
    return key;
  }

  /**
   * @param key the key to set
   */
  public void setKey(LanguageBundleKey key)
  {
    this.key = key;
  }

  /**
   * @return the detailKey
   */
  public LanguageBundleKey getDetailKey()
  {
    return detailKey;
  }

  /**
   * @param detailKey the detailKey to set
   */
  public void setDetailKey(LanguageBundleKey detailKey)
  {
    this.detailKey = detailKey;
  }

}
