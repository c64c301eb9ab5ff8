/*
 * Callback that LicensePanel invokes once its license view is built and added.
 */
package com.ellarel.installer.gui.panel.eula;

public interface LicenseLoadListener {
  void onLoaded();
}
