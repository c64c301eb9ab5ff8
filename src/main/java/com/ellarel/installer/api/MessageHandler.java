/*
 * Declares the callbacks an installer front end supplies for talking to the user. It shows text or
 * localized messages built from bundle keys plus format arguments, and asks yes/no confirmations
 * that return a boolean. Only printLine has a default body.
 */
package com.ellarel.installer.api;

import app.auth.AuthSession;
import com.ellarel.installer.data.LanguageBundleKey;

public interface MessageHandler {
	
	void showLocalizedMessage(LanguageBundleKey title, LanguageBundleKey message, String... format);
	void showText(String title, String message);
	void showDetail(String title, String detail);
	boolean confirmMessage(LanguageBundleKey title, LanguageBundleKey message, String... format);
	
	boolean confirmWithOptions(LanguageBundleKey title, LanguageBundleKey message, LanguageBundleKey option_1, LanguageBundleKey option_2, String... format);
	boolean confirmWithDetails(LanguageBundleKey title, LanguageBundleKey message, String messageEx, String detail, String... format);
	
	boolean resolveChoice(boolean flag1, boolean flag2);
	
	void refresh();
	
	AuthSession getPanel();
	
	/**
	 * The default writes the string and a line separator to standard output; implementations may
	 * override it.
	 */
	default void printLine(String str) {
		System.out.println(str);
	}
	
}
