package com.ellarel.installer.utils;

/**
 * Basic exception for handling runtime errors during install
 *
 */
public class InstallException extends LocalizedException {

  private static final long serialVersionUID = 1L;

  public InstallException(String message) {
    super(message);
  }

}
