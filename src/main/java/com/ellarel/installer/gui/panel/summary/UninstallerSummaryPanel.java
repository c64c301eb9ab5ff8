/*
 * Builds the summary step shown before an uninstall. It lists the selected edition with its
 * installed software modules, and every installation directory from the installation record along
 * with the chosen install directory. It turns the wizard's next button into an Uninstall button by
 * returning uninstall label, mnemonic and tooltip keys, and it disables going back. Cancelling
 * asks the user to confirm. On Windows, while the Uninstall button is still enabled, a confirmed
 * cancel also calls RuntimeUtilities.shutdownXic and flags the install mode as interrupted.
 */
package com.ellarel.installer.gui.panel.summary;

import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.SWModule;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import app.resources.GuiUtils;
import app.resources.ResourceManager;
import app.resources.ResourceManager.ResourceKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class UninstallerSummaryPanel extends SummaryPanel {

	private static final long serialVersionUID = 1L;

	public UninstallerSummaryPanel(String description) {
		super(description);

		// The main panel fills the center, and back navigation is turned off so this step cannot
		// return to an earlier one.
		add(getLeftPanel(), BorderLayout.WEST);
		add(buildMainPanel(), BorderLayout.CENTER);
		setBackButtonEnabled(false);
	}

	/**
	 * Module rows follow one of two rules. If the edition has exactly one module and it is
	 * standalone, that module is shown whatever its install state. Otherwise a module is shown
	 * only if it has elements already installed, and then only if its element is null or not
	 * standalone. Example: installed modules A (standalone) and B give only B, while a lone
	 * standalone A gives A.
	 */
	@Override
	protected ColoredPanel buildSelectedEditionPanel() {
		int row = 0;
		InstallerBaseAPI installerBaseAPI = InstallerFactory.getInstance(null);
		Package edition = installerBaseAPI.getSelectedPackage2();

		ColoredPanel summaryPanel = new ColoredPanel(new GridBagLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Color getBackground() {
				return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
			}
		};
		// The edition name has its HTML markup stripped before it goes into the localized title,
		// so "<b>Pro</b>" is shown as "Pro".
		summaryPanel.setBorder(BorderFactory.createTitledBorder(
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.SUMMAY_SELECTED_EDITION, true,
						TextTimeVersionUtils.stripHtml(edition.getName()))));
		createConstraints(row++, 0).insets = new Insets(0, 5, 0, 0);

		ColoredPanel modulesPanel = new ColoredPanel(new GridBagLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Color getBackground() {
				return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
			}
		};
		modulesPanel.setBorder(BorderFactory.createTitledBorder(
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALLED_SW_MODULE_SUMMARY_TITLE, true)));
		// Gives each added label the next row of modulesPanel. It grows only when a label is
		// added, so the rows stay contiguous with no gaps for skipped modules.
		int counter = 0;
		List <IDataEltDecorator<SWModule<?>>> swModules = edition.getSWModules();
		// Show standalone module name
		if (swModules.size() == 1 && ((SWModule)swModules.get(0).getElement()).isStandalone()) {
			addModuleLabel(swModules.get(0), true, modulesPanel, counter++);
		} else {
			for (IDataEltDecorator uiMod : edition.getSWModules()) {
				if (uiMod.hasEltsAlreadyInstalled()) {
					// Show installed modules that are not standalone
					if (uiMod.getElement() == null || !((Module) uiMod.getElement()).isStandalone()) {
						addModuleLabel(uiMod, true, modulesPanel, counter++);
					}
				}
			}
		}
		summaryPanel.add(modulesPanel, createConstraints(row++, 0));

		return summaryPanel;
	}

	/**
	 * Collects every path from the installation record and, when one is set, the selected install
	 * directory. It sorts them and shows each as a normalized absolute path with a bullet icon,
	 * one row per path.
	 */
	@Override
	protected ColoredPanel buildDestinationPanel(File sizeButtonList) {
		ColoredPanel destPanel = new ColoredPanel(new GridBagLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Color getBackground() {
				return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
			}
		};

		ColoredPanel editionsPanel = new ColoredPanel(new GridBagLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			public Color getBackground() {
				return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
			}
		};

		editionsPanel.setBorder(BorderFactory.createTitledBorder(
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.INSTALL_DIRS, true)));

		InstallerBaseAPI installerApi = InstallerFactory.getInstance(null);
		int row = 0;
		List<String> dirs = new ArrayList<>();
		dirs.addAll(installerApi.getInstallationRecord().getInstallPaths());
		// Add the install directory when one is set
		if (installerApi.getSelectedInstallDir() != null) {
			dirs.add(installerApi.getSelectedInstallDir());
		}
		// Sorting works on the raw strings before normalization, so "/opt/x/../a" is ordered by
		// that text even though it is displayed as "/opt/a".
		Collections.sort(dirs);
		for (String edition : dirs) {
			// Paths.get throws InvalidPathException for a string that is not a valid path on this
			// platform. normalize drops "." and ".." segments, and getAbsolutePath resolves a
			// relative path against the working directory.
			Path absPath = Paths.get(edition);
			absPath = absPath.normalize();
			File installationDir = absPath.toFile();
			JLabel editionLabel = new JLabel(installationDir.getAbsolutePath(),
					GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
			editionsPanel.add(editionLabel, createConstraints(row++, 0));
		}
		destPanel.add(editionsPanel, createConstraints(0, 0));

		return destPanel;
	}

	@Override
	public LanguageBundleKey getNextButtonMnemonicKey() {
		return StaticLanguageBundleKey.UNINSTALL_BUTTON_MNEMONIC;
	}

	@Override
	public LanguageBundleKey getNextButtonKey() {
		return StaticLanguageBundleKey.UNINSTALL_BUTTON;
	}

	@Override
	public LanguageBundleKey getNextButtonTooltipKey() {
		return StaticLanguageBundleKey.UNINSTALL_BUTTON_TOOL_TIP;
	}

	@Override
	protected ColoredPanel buildSizePanel() {
		return null;
	}

	/**
	 * Returns the user's answer, so declining the prompt keeps the wizard open. The extra shutdown
	 * and interrupt steps run only for a confirmed cancel on Windows while the Uninstall button is
	 * enabled; elsewhere, or later, only the answer is returned.
	 */
	@Override
	public boolean isCancelAllowed() {
		InstallerBaseAPI installerApi = InstallerFactory.getInstance(null);
		// The installer's version string is passed into the localized confirmation message.
		boolean continueUninstall = GuiUtils.confirmContinueCancel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLOSE_ELLAREL_APPLICATION_TITLE, true),
				LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLOSE_ELLAREL_APPLICATION_UNINSTALLER_MSG, true, installerApi.getVersion2()),
				InstallerGUI.getInstance());
		// If user selected yes and it is Windows OS and to the point where the user can click on the Uninstall button
		if (continueUninstall && RuntimeUtilities.IS_WINDOWS && InstallerGUI.getInstance().getNextButton().isEnabled()) {
			RuntimeUtilities.shutdownXic();
			installerApi.getInstallMode().setInterrupted(true);
		}
		return continueUninstall;
	}

	@Override
	public boolean isPreferenceButtonEnabled() {
		return false;
	}
}
