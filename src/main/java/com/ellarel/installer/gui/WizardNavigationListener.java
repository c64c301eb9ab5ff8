package com.ellarel.installer.gui;

/**
 * Provides navigation by Next, Previous and Finish button in the Wizard
 */
public interface WizardNavigationListener
{
	/**
	 * WizardPanelContainer calls these to keep the button states in step with the current panel.
	 */
	void setNextEnabled(boolean enabled);

	void setPreviousEnabled(boolean enabled);

	void setFinishEnabled(boolean enabled);

	void next();

	void previous();

	void finish();
}
