/*
 * Abstract singleton base frame for the installer windows. It implements MessageHandler by turning
 * bundle keys into localized text and delegating to GuiUtils dialogs with this frame as the
 * parent. Its static initializer runs on class load, before any subclass can build components: it
 * sets system properties and the look and feel, and exits with code 1 on any failure. The
 * constructor sets the title, creates the progress task runner and records the first frame as the
 * instance. Subclasses supply the keys used for titles, messages and button labels.
 */
package com.ellarel.installer.gui;

import app.dialogs.InternetConnectionHelper;
import app.errors.SingletonException;
import app.errors.SingletonFrame;
import app.net.InternetConnectionChecker;
import app.net.ProxySettings;
import app.resources.GuiUtils;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.MessageHandler;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.gui.progress.TaskRunnerWithProgressbar;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.List;

import javax.swing.UIManager;

public abstract class InstallerFrame extends SingletonFrame implements MessageHandler
{
	private static final long serialVersionUID = 1L;

	/**
	 * Runs once, when the class is loaded, so the look and feel is in place before any window is
	 * created.
	 */
	static
	{
		System.setProperty("GUI_BASED_INSTALL", "true");

		// Use system look & feel on windows and strip out bold from the L&F on linux

		System.setProperty("swing.useSystemFontSettings", "true");
		
		try
		{
			// A platform name containing "WIN" selects the Windows branch; every other platform
			// gets the font replacement.
			if(RuntimeUtilities.platform.name().contains("WIN"))
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				// Stops the file chooser from hiding file extensions, as the system setting might.
				UIManager.put("FileChooser.useSystemExtensionHiding", false);
			}
			else
			{
				applyLinuxFonts();
			}
		}
		catch (Throwable e)
		{
			System.err.println("ERROR: Installer could not be started. " + e.getMessage());
			e.printStackTrace();
			// Any failure while setting up the look and feel ends the process with exit code 1.
			System.exit(1);
		}
	}

	/**
	 * Picks the first family in FONT_PREFS that is installed and replaces every FontUIResource
	 * default with a plain font of that family at the paired size. For example, if Droid Sans is
	 * missing but SansSerif is present, all UI fonts become SansSerif 12. If none of the families
	 * is found, the defaults are left unchanged; all errors are swallowed.
	 */
	private static void applyLinuxFonts()
	{
		try
		{
			final String FONT_PREFS[] = {"Droid Sans", "SansSerif", "Dialog"};
			final int FONT_SIZES[] = {13,12,12};

			String availableFontNames[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			
			boolean fontFamilyFound = false;
			// The !fontFamilyFound condition stops the search at the first preferred family that
			// is installed.
			for(int i=0;i<FONT_PREFS.length && !fontFamilyFound;i++)
			{
				int j=0;
				while(j<availableFontNames.length)
				{
					// Exact, case-sensitive match against the installed family name; only the
					// preference is trimmed.
					if (FONT_PREFS[i].trim().equals(availableFontNames[j]))
					{
						fontFamilyFound = true;
						break;
					}
					j++;
				}
	
				if(fontFamilyFound)
				{
					Font simpleFontFamily = new Font(FONT_PREFS[i], Font.PLAIN, FONT_SIZES[i]);
					Enumeration<Object> keys = UIManager.getDefaults().keys();
					while (keys.hasMoreElements())
					{
						Object key = keys.nextElement();
						Object value = UIManager.get(key);
						if (value != null && value instanceof javax.swing.plaf.FontUIResource)
						{
							UIManager.put(key, simpleFontFamily);
						}
					}
				}
			}
		}
		catch (Throwable ignore)
		{
			//ignore
		}
	}

	/**
	 * The first frame constructed, recorded by the constructor.
	 */
	private static InstallerFrame instance;

	protected InstallerFrame(LanguageBundleKey title, Object ... params) throws SingletonException
	{
		setTitleFromKey(title, params);

		TaskRunnerWithProgressbar.createInstance(this);
		
		// Only the first frame becomes the instance; any later construction throws a
		// RuntimeException after the title and task runner have already been set up.
		if (instance == null)
		{
			instance = this;
		}
		else
		{
			throw new RuntimeException("Dude!");
		}
	}

	public static InstallerFrame getInstance()
	{
		return instance;
	}
	
	@Override
	public void setIconImages(java.util.List<? extends java.awt.Image> images)
	{
		super.setIconImages(images);
		GuiUtils.setIconImages2(images);
	}
	
	public static List<? extends java.awt.Image> getDefaultIconImages()
	{
		return GuiUtils.getIconImages();
	}

	public abstract LanguageBundleKey getNextKey(boolean showGetFullImageCheckBox);
	public abstract LanguageBundleKey getBackKey(boolean showGetFullImageCheckBox);
	public abstract LanguageBundleKey getFinishKey(boolean showGetFullImageCheckBox);

	protected void setTitleFromKey(LanguageBundleKey titleKey,Object ...params)
	{
		if (titleKey != null)
		{
			String calculatedTitle = LocaleManager.getLocalizedString(titleKey, true, params);
			super.setTitle(calculatedTitle);
			
			Toolkit xToolkit = Toolkit.getDefaultToolkit();
			try
			{
				// getDeclaredField finds the field only if the toolkit's own class declares it. If
				// it does, the application class name is set to the title as well; otherwise the
				// exception is ignored and only the window title changes.
				Field awtAppClassNameField = xToolkit.getClass().getDeclaredField("awtAppClassName");
				awtAppClassNameField.setAccessible(true);
				awtAppClassNameField.set(xToolkit, calculatedTitle);
			}
			catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e)
			{
				//ignore
			}
		}
	}
	
	protected abstract LanguageBundleKey getTitleKey();

	protected abstract LanguageBundleKey getMessageKey();

	protected abstract LanguageBundleKey getCancelKey();
	
	protected abstract LanguageBundleKey getExitKey();
	
	public void checkExistingInstance()
	{
		// Answering yes exits with the ordinal of ExitCode.UserAbort; answering no returns and the
		// installer continues.
		if(GuiUtils.confirmYesNo(this, getTitleKey(), getMessageKey()))
		{
			System.exit(InstallConsts.ExitCode.UserAbort.ordinal());
		}
	}


	@Override
	public boolean confirmMessage(LanguageBundleKey title, LanguageBundleKey message, String... messageParameters)
	{
		String calculatedTitle = LocaleManager.getLocalizedString(title, true);
		// The cast passes the array as the varargs array itself rather than as a single argument.
		String calculatedMessage = LocaleManager.getLocalizedString(message, true, (Object[])messageParameters);
		return GuiUtils.confirmYesNoText(calculatedTitle, calculatedMessage, this);
	}
	
	@Override
	public boolean confirmWithOptions(LanguageBundleKey title, LanguageBundleKey message, LanguageBundleKey leadingOptionKey, LanguageBundleKey trailingOptionKey, String ... params)
	{
		// Both option labels are formatted with the same params as the message.
		return confirmWithDetails(title, message, LocaleManager.getLocalizedString(leadingOptionKey, true, (Object[])params), LocaleManager.getLocalizedString(trailingOptionKey, true, (Object[])params), params);
	}
	
	@Override
	public boolean confirmWithDetails(LanguageBundleKey title, LanguageBundleKey message, String leadingOption, String trailingOption, String... params)
	{
		String calculatedTitle = LocaleManager.getLocalizedString(title, true);
		String calculatedMessage = LocaleManager.getLocalizedString(message, true, (Object[])params);
		return GuiUtils.confirmWithLabels(calculatedTitle, calculatedMessage, leadingOption, trailingOption, this);
	}
	

	@Override
	public void showLocalizedMessage(LanguageBundleKey descriptionBundleKey, LanguageBundleKey messageBundleKey, String ... params)
	{
		GuiUtils.showFormattedError(descriptionBundleKey, messageBundleKey, this, params);
	}
	
	@Override
	public void showDetail(String description, String detailDescription)
	{
		GuiUtils.showWarningMessage(description, detailDescription, this);
	}
	

	@Override
	public void showText(String title, String text)
	{
		GuiUtils.showErrorMessage(title, text, this);
	}
	
	@Override
	public boolean resolveChoice(boolean resetSettings, boolean resolveIsModal)
	{
		// Optionally resets the connection settings, opens the helper, then polls it every 100 ms
		// until it is done, and returns the checker's resulting connection state.
		if (resetSettings)
		{
			InternetConnectionHelper.resetConnectionSettings();
		}

		InternetConnectionHelper helper = new InternetConnectionHelper(this, resolveIsModal);

		synchronized (helper.getLock())
		{
			while (helper.isDone() == false)
			{
				try
				{
					// wait releases the helper's lock while waiting; interrupts are ignored, so
					// the loop ends only when isDone() is true.
					helper.getLock().wait(100);
				}
				catch (InterruptedException e)
				{
					//ignore
				}
			}
		}

		return InternetConnectionChecker.getInstance().isConnected();
	}
	

	@Override
	public void refresh()
	{
		// Reapplies the saved proxy, then opens a non-modal LoginDialog.
		ProxySettings.reapplySavedProxy();
		new LoginDialog(this, false);
	}  
}
