/*
 * Builds the wizard's panel list once and caches it in static state for later calls. The installer
 * supplies a descriptor for each panel of the current install type, and each descriptor names a
 * GUI class loaded by name. Depending on that class and on the install type, install record,
 * payload and SSO token, the panel is replaced by a special variant, skipped, or constructed by
 * reflection. Panels are collected in a TreeMap keyed by descriptor order and copied into the
 * cached list in ascending order. The products and packages panels are also kept for their
 * getters.
 */
package com.ellarel.installer.gui;

import com.ellarel.installer.api.InstallConsts.InstallType;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.UpdaterAPI;
import com.ellarel.installer.data.IPanelData;
import com.ellarel.installer.data.InstallData;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.gui.panel.destination.DestinationPanel;
import com.ellarel.installer.gui.panel.installtype.DownloadAndInstallTypePanel;
import com.ellarel.installer.gui.panel.installtype.InstallationTypeTwoOptionsPanel;
import com.ellarel.installer.gui.panel.packages.AbstractPackagesPanel;
import com.ellarel.installer.gui.panel.packages.AbstractProductsPanel;
import com.ellarel.installer.gui.panel.progress.NetworkUninstallProgressPanel;
import com.ellarel.installer.gui.panel.progress.UninstallProgressPanel;
import com.ellarel.installer.gui.panel.summary.NetworkUninstallerSummaryPanel;
import com.ellarel.installer.gui.panel.summary.SummaryPanel;
import com.ellarel.installer.gui.panel.summary.UninstallerSummaryPanel;
import com.ellarel.installer.gui.panel.summary.UpdateSummaryPanel;
import com.ellarel.installer.gui.panel.update.UpdatePackagePanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * Factory that creates the various GUI panels that are needed to show the install steps.
 *
 */

public class PanelFactory {
	/** Logger instance. */
	private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.gui.PanelFactory");

	/** List of panels that are needed for install. */
	private final static List<BasePanel> panels = new ArrayList<>();

	/** Panel that controls the package selection. */
	private static AbstractPackagesPanel packagesPanel;

	/** Panel that controls the product selection. */
	private static AbstractProductsPanel productsPanel;

	/**
	 * Factory method that creates the various GUI panels that are needed to show the install steps.
	 * The panels are created once and cached.
	 *
	 * @param parentFrame component passed to the destination panel
	 * @return the panels sorted by their order
	 */
	public static synchronized List<BasePanel> createPanels(final Component parentFrame) {
		// The cache is only filled here; if every descriptor was skipped or failed, the list stays
		// empty and the next call rebuilds it.
		if (panels.isEmpty()) {
			// get install data
			final InstallerBaseAPI installer = InstallerFactory.getInstance(null);
			final InstallData installData = installer.getInstallData();

			AbstractProductsPanel productsPanel = null;
			int productsPanelIndex = -1;

			AbstractPackagesPanel packagesPanel = null;
			int packagesPanelIndex = -1;

			// This local map shadows the static list; descriptor orders 30, 10 and 20 come out as
			// keys 10, 20, 30, and a repeated order replaces the earlier panel.
			final Map<Integer, BasePanel> panels = new TreeMap<>();

			// check for SSO step and make sure not logged in
			final boolean showSSO = installer.isPayloadMissing()
					&& RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.SSOToken) == null;

			for (final IPanelData panelData : installer.getPanelsForInstallType()) {
				final String refKey   = panelData.getRefKey();
				final String guiClass = panelData.getGuiClassName();

				logger.debug("Class to load: " + guiClass + ", refKey: " + refKey);

				try {
					@SuppressWarnings("unchecked")
					final Class<? extends BasePanel> uiClazz = (Class<? extends BasePanel>) Class.forName(guiClass);

					// The branches are tested in this order and the first match wins, so a class
					// that fits several checks gets the earliest one.
					if (AbstractProductsPanel.class.isAssignableFrom(uiClazz)) {
						loadProductsPanel(installData, refKey, panelData.getOrder().intValue(), panels, uiClazz);
					} else if (AbstractPackagesPanel.class.isAssignableFrom(uiClazz)) {
						// An upgrade with a single active package gets no packages panel, and
						// getPackagesPanel keeps whatever value it held before.
						if (installer.getInstallType2() == InstallType.Upgrade && installData.getActivePackages().size() == 1) {
							continue;
						}

						loadPackagesPanel(installData, refKey, panelData.getOrder().intValue(), panels, uiClazz);
					} else if (UninstallProgressPanel.class.isAssignableFrom(uiClazz)) {
						if (installer.getInstallationRecord() != null && installer
								.getInstallationRecord().getInstallType() == InstallType.NetworkInstall) {
							// Uninstalling a network install uses the network variant with a
							// suffixed ref key, so UNINSTALL becomes UNINSTALL_NetworkInstall.
							final NetworkUninstallProgressPanel p = new NetworkUninstallProgressPanel(
									refKey + "_" + InstallType.NetworkInstall.name());
							panels.put(panelData.getOrder(), p);
						} else {
							final UninstallProgressPanel p = new UninstallProgressPanel(refKey);
							panels.put(panelData.getOrder(), p);
						}
					} else if (UninstallerSummaryPanel.class.isAssignableFrom(uiClazz)) {
						if (installer.getInstallationRecord() != null && installer
								.getInstallationRecord().getInstallType() == InstallType.NetworkInstall) {
							final NetworkUninstallerSummaryPanel p = new NetworkUninstallerSummaryPanel(
									refKey + "_" + InstallType.NetworkInstall.name());
							panels.put(panelData.getOrder(), p);
						} else {
							final UninstallerSummaryPanel p = new UninstallerSummaryPanel(refKey);
							panels.put(panelData.getOrder(), p);
						}
					} else if (uiClazz.equals(UpdatePackagePanel.class)) {
						// This branch matches the exact class only, so subclasses go on to later
						// branches; the installer must be an UpdaterAPI here, because a
						// ClassCastException is not caught below.
						if (((UpdaterAPI)installer).getEditions().size() == 1) {
							// skip when there is only one edition
							continue;
						}

						final UpdatePackagePanel p = new UpdatePackagePanel(refKey);
						panels.put(panelData.getOrder(), p);
					} else if (SummaryPanel.class.isAssignableFrom(uiClazz)) {
						SummaryPanel p;
						// Update installs get the update-specific summary; every other type uses
						// the plain SummaryPanel.
						if (installer.getInstallType2() == InstallType.Update) {
							p = new UpdateSummaryPanel(refKey);
						} else {
							p = new SummaryPanel(refKey);
						}
						panels.put(panelData.getOrder(), p);
					} else if (uiClazz.equals(DestinationPanel.class)) {
						final DestinationPanel p = new DestinationPanel(refKey, parentFrame);
						panels.put(panelData.getOrder(), p);
					} else if (installer.isPayloadMissing() && InstallationTypeTwoOptionsPanel.class
							.isAssignableFrom(uiClazz) && installer.getInstallationRecord() == null) {
						// With the payload missing and no installation record, this panel is built
						// with the fixed key INSTALL_TYPE instead of the descriptor's ref key.
						final InstallationTypeTwoOptionsPanel p = new InstallationTypeTwoOptionsPanel("INSTALL_TYPE");
						panels.put(panelData.getOrder(), p);
					} else if (showSSO && DownloadAndInstallTypePanel.class.isAssignableFrom(uiClazz) && (
							installer.getInstallType2() == InstallType.Update || installer.getInstallType2() == InstallType.Upgrade)) {
						// This panel is offered only when showSSO holds and the install type is
						// Update or Upgrade, and it too uses a fixed key.
						final DownloadAndInstallTypePanel p = new DownloadAndInstallTypePanel("DOWNLOAD_AND_INSTALL");
						panels.put(panelData.getOrder(), p);
					} else if ((showSSO || !InstallationTypeTwoOptionsPanel.class.isAssignableFrom(uiClazz)) &&
							(showSSO || !DownloadAndInstallTypePanel.class.isAssignableFrom(uiClazz))) {

						// Any other class is built through its String constructor; a two-options
						// or download-and-install class reaches here only when showSSO is true,
						// and is otherwise left out.
						final BasePanel p = uiClazz.getConstructor(String.class).newInstance(refKey);
						panels.put(panelData.getOrder(), p);
					}
				} catch (final ClassNotFoundException e) {
					// Each reflective failure is logged with its stack trace and drops only that
					// panel, and the loop goes on with the next descriptor.
					logger.error(e.getMessage(), e);
				} catch (final NoSuchMethodException e) {
					logger.error(e.getMessage(), e);
				} catch (final SecurityException e) {
					logger.error(e.getMessage(), e);
				} catch (final InstantiationException e) {
					logger.error(e.getMessage(), e);
				} catch (final IllegalAccessException e) {
					logger.error(e.getMessage(), e);
				} catch (final IllegalArgumentException e) {
					logger.error(e.getMessage(), e);
				} catch (final InvocationTargetException e) {
					logger.error(e.getMessage(), e);
				}
			}

			// sorted by index
			for (final Integer index : panels.keySet()) {
				// TreeMap iteration yields keys in ascending order, so the cached list follows
				// descriptor order.
				PanelFactory.panels.add(panels.get(index));
			}
		}

		// Returns the cached list itself, so every caller shares one instance.
		return PanelFactory.panels;
	}

	private static void loadProductsPanel(final InstallData installData, final String refKey, final int index,
			final Map<Integer, BasePanel> panels, final Class<? extends BasePanel> uiClazz) throws
					NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
					IllegalArgumentException, InvocationTargetException {

		// Products panels need a (String, List) constructor and receive the install data's
		// products; storing the panel in the static field is what lets getProductsPanel return it.
		productsPanel = (AbstractProductsPanel) uiClazz.getConstructor(String.class, List.class)
				.newInstance(refKey, installData.getProducts());
		// The panel also records its own order, the same value used as its map key.
		productsPanel.setPanelOrder(Integer.valueOf(index));

		panels.put(index, productsPanel);
	}

	/**
	 * This is null until createPanels has built a products panel.
	 */
	public static AbstractProductsPanel getProductsPanel() {
		return PanelFactory.productsPanel;
	}

	private static void loadPackagesPanel(final InstallData installData, final String refKey, final int index,
			final Map<Integer, BasePanel> panels, final Class<? extends BasePanel> uiClazz) throws
					NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException,
					IllegalArgumentException, InvocationTargetException {

		// Packages panels use the same constructor shape but receive the active packages.
		packagesPanel = (AbstractPackagesPanel) uiClazz.getConstructor(String.class, List.class)
				.newInstance(refKey, installData.getActivePackages());
		packagesPanel.setPanelOrder(Integer.valueOf(index));

		panels.put(index, packagesPanel);
	}

	/**
	 * This is null when no packages panel was built, for example on a single-package upgrade.
	 */
	public static AbstractPackagesPanel getPackagesPanel() {
		return PanelFactory.packagesPanel;
	}

	/**
	 * Takes the row before the column. Each cell fills its area, gains 10 pixels of width and 5 of
	 * height over its minimum size, and has horizontal weight 0.5 so extra width is shared among
	 * columns; vertical weight stays zero.
	 */
	public static GridBagConstraints createConstraints(final int gridy, final int gridx) {
		final GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.ipady = 5;
		gridBagConstraints.ipadx = 10;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.gridx = gridx;
		gridBagConstraints.gridy = gridy;

		return gridBagConstraints;
	}
}
