/*
 * Builds the installer's summary page, which lists what is about to be installed or downloaded,
 * where it goes and how much space it needs. activate clears the panel and rebuilds it from the
 * current installer state on each visit: a left panel plus a scrollable main panel from
 * buildMainPanel. buildMainPanel picks the download-only layout for the two download install
 * types; otherwise it stacks a title, the selected edition (device modules, software modules,
 * scripts), destination, download directory and sizes, all read from the installer instance
 * returned by InstallerFactory.getInstance(null). The next-button keys depend on the install type.
 * isCancelAllowed runs checks for running applications, disk space and updater confirmation, and
 * returns false to hold the user on this page.
 */
package com.ellarel.installer.gui.panel.summary;

import com.ellarel.installer.api.ArchiveInfo;
import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.api.UpdaterAPI;
import com.ellarel.installer.data.DeviceModule;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.Module;
import com.ellarel.installer.data.SWModule;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.InstallerGUI;
import com.ellarel.installer.gui.panel.BasePanel;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.gui.panel.DiskSpacePanel;
import com.ellarel.installer.gui.panel.TitleLabelPanel;
import com.ellarel.installer.utils.CmdResult;
import com.ellarel.installer.utils.FileUtilities;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import app.resources.GuiUtils;
import app.resources.ResourceManager;
import app.resources.ResourceManager.ResourceKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import validators.DirectoryValidator;
import validators.ValidationResult;

/**
 * The protected builders and the adjustRow, getEntryInsets and getIndent hooks let a subclass
 * change single sections without rebuilding the whole page; every section builder reads installer
 * state afresh when it is called.
 */
public class SummaryPanel extends BasePanel
{
		// ---- Static members ---- //
		private static final long serialVersionUID = 1L;

		
		// ---- Instance members ---- //
		private HtmlTextPane	myInfoCmp;

		
		// ---- Constructor ---- //
		public SummaryPanel(String name)
		{
			// activate depends on this BorderLayout, putting the left panel in WEST and the scroll
			// pane in CENTER.
			super(new BorderLayout(),name);
		}

		protected ColoredPanel	buildMainPanel()
		{
			// idx numbers the title and edition rows; y carries on from the row that adjustRow
			// returns for the remaining sections.
			int idx = 0, y = 0;
			
			// The same installer instance is fetched again by each builder, so all sections show
			// one consistent state as long as nothing changes it while the page is built.
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);
			
			// --- Handle download options separately
			if( ia.getInstallType2() == InstallConsts.InstallType.DownloadOnly || ia.getInstallType2() == InstallConsts.InstallType.DownloadSelectedProd)
				return buildDownloadOnlyPanel();
			
			// Main panel
			ColoredPanel ret = new ColoredPanel(new GridBagLayout())
			{
				private static final long serialVersionUID = 1L;

				@Override
				public Color getBackground() {
					// Each anonymous ColoredPanel in this class overrides getBackground in the
					// same way, so nested panels always paint the themed panel colour rather than
					// any colour set on them.
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			// Build title
			LanguageBundleKey titleKey = getTitleKey();
			// The title key gets two arguments: the package name with HTML stripped and the
			// installer version string.
			titleKey.setArgs(TextTimeVersionUtils.stripHtml(InstallerFactory.getInstance(null).getSelectedPackage2().getName()), ia.getVersionString());
			// The title always takes row 0, and idx moves on to 1.
			ret.add(new TitleLabelPanel(titleKey,5,10,20),createConstraints(idx++,0));

			// Build the selection panel (zynq board, sw modules etc...)
			ColoredPanel p = buildSelectedEditionPanel();
			// The edition row is only used when a panel comes back, so a null leaves no empty row.
			if( p != null )
			{
				ret.add(p, createConstraints(idx++,0));
			}
					
			// --- Build the download directory summary panel
			y = adjustRow(idx++,ret);
			// normalize removes redundant segments before the path is shown, so
			// "/opt/tools/./x/.." becomes "/opt/tools".
			File downloadTo = (new File(InstallerFactory.getInstance(null).getSelectedInstallDir())).toPath().normalize().toFile();
			// Row trace with an edition panel and adjustRow unchanged: idx is 2 when adjustRow is
			// called, destination goes in row 2, download in 3, size in 4 and glue in 5. If
			// buildDownloadPanel returns null, y is not advanced, so size moves up to row 3.
			p = buildDestinationPanel(downloadTo);
			if (p != null) {
				ret.add(p, createConstraints(y++, 0));
			}
			
			p = buildDownloadPanel(downloadTo);
			if (p != null) {
				ret.add(p, createConstraints(y++, 0));
			}
			
			p = buildSizePanel();
			if (p != null) {
				ret.add(p, createConstraints(y++, 0));
			}
			
			// Glue vertically
			GridBagConstraints cr = createConstraints(y++,0);
			// The glue's weight of 100 takes up nearly all spare height, so the sections stay
			// packed at the top instead of spreading out down the page.
			cr.weighty = 100;
			cr.fill = GridBagConstraints.NONE;
			ret.add(Box.createVerticalGlue(),cr);

			return ret;
		}
		
		/**
		 * Hook that gets the next free row and the main panel and returns the row where the
		 * destination section starts; this version adds nothing and returns the row unchanged. An
		 * override that inserts rows must return the first row after them.
		 */
		protected int	adjustRow(int whichRow, ColoredPanel destination)
		{
			return whichRow;
		}
		
		/**
		 * Build the download only option summary page
		 */
		protected ColoredPanel	buildDownloadOnlyPanel() {
			ColoredPanel ret = new ColoredPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;

				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			LanguageBundleKey title;
			int idx = 0;
			
			// Build title
			title = StaticLanguageBundleKey.DOWNLOAD_SUMMARY_TITLE;
			// The title sits in row 0, and the glue below is placed with idx, which is still 0 at
			// that point.
			ret.add(new TitleLabelPanel(title,10,0,20),createConstraints(0,0));

			GridBagConstraints cr = createConstraints(idx++, 0);
			cr.weightx = 1;
			// With a weighty of 5 against the final glue's 100, this row gets about 5/105 of the
			// spare height and the bottom glue gets the rest.
			cr.weighty = 5;
			ret.add(Box.createVerticalGlue(), cr);

			// Destination panel
			ColoredPanel downloadDirPanel = new ColoredPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;

				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			downloadDirPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_DIR, true)));
			int i = 0;
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);
			// In this layout the download directory shown is the record file path. When a previous
			// download is reused, a localized note is added to the end of the same label.
			String dirToShow = ia.getRecordFilePath2();
			if (ia.isDownloadReused())
				dirToShow += LocaleManager.getLocalizedString(StaticLanguageBundleKey.NOTE_NO_DOWNLOAD_AGAIN, true);
			JLabel downloadtoInfo = new JLabel(dirToShow, GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
			cr = createConstraints(i++, 0);
			cr.weightx = 1;
			downloadDirPanel.add(downloadtoInfo, cr);
			ret.add(downloadDirPanel, createConstraints(idx++, 0));

			// Archive dir info, if applicable
			if (ia.isIncludeArchives()) {
				// The archive directory section is added only when archives are included, so every
				// later section moves down one row in that case.
				ColoredPanel zipDirPanel = new ColoredPanel(new GridBagLayout()) {
					private static final long serialVersionUID = 1L;

					@Override
					public Color getBackground() {
						return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
					}
				};
				zipDirPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.ZIP_DIR, true)));
				i = 0;
				String zipTo = ia.getPackageZipPath();
				JLabel downloadtoInfo2 = new JLabel(zipTo, GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
				cr = createConstraints(i++, 0);
				cr.weightx = 1;
				zipDirPanel.add(downloadtoInfo2, cr);
				ret.add(zipDirPanel, createConstraints(idx++, 0));
			}

			// Size panel
			DiskSpacePanel szP;
			if (ia.isIncludeArchives()) {
				// The two DiskSpacePanel constructions differ only in the second argument, which
				// follows isIncludeArchives.
				szP = new DiskSpacePanel(false, true, true,getIndent()) {
					private static final long serialVersionUID = 1L;

					@Override
					public Color getBackground() {
						return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
					}
				};
			} else {
				szP = new DiskSpacePanel(false, false, true,getIndent()) {
					private static final long serialVersionUID = 1L;

					@Override
					public Color getBackground() {
						return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
					}
				};
			}

			long download = ia.getDownloadSize();
			// compressed starts equal to the download size and is halved only when archives are
			// included. For an 800 MB download, the archive label shows 400 MB.
			long compressed = ia.getDownloadSize();
			if (ia.isIncludeArchives()) {
				compressed /= 2; // rough compression
				szP.getArchiveSizeLabel().setText(FileUtilities.SizeUnit.formatSize(compressed));
			}
			// The no-size label always shows the full download size, whether or not archives are
			// included.
			szP.getNoSizeLabel().setText(FileUtilities.SizeUnit.formatSize(download));
			// Without archives, the download size label shows the full size, 800 MB in the
			// example; with archives it shows the halved figure, 400 MB. A size of zero or less
			// shows the NA text.
			if (compressed > 0) {
				szP.getDownloadSizeLabel().setText(FileUtilities.SizeUnit.formatSize(compressed));

			} else {
				szP.getDownloadSizeLabel().setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NA, true));
			}
			ret.add(szP, createConstraints(idx++, 0));

			ColoredPanel platformPanel = new ColoredPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;

				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			platformPanel.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_PLATFORM, true)));
			i = 0;
			// The platform section is a single bullet label with the installer's platform name.
			JLabel platformInfo = new JLabel(ia.getPlatformName(), GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
			cr = createConstraints(i++, 0);
			cr.weightx = 1;
			platformPanel.add(platformInfo, cr);
			ret.add(platformPanel, createConstraints(idx++, 0));

			// Glue vertically
			cr = createConstraints(idx++,0);
			cr.weighty = 100;
			cr.fill = GridBagConstraints.NONE;
			ret.add(Box.createVerticalGlue(),cr);

			return ret;
		}
		
		protected ColoredPanel	buildDestinationPanel(File destination)
		{
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);
			// Destination entries, each with the text to show and its original file
			List<ArchiveInfo> archInfos = ia.getDestinationEntries(destination.getAbsolutePath(), 60);
			
			ColoredPanel ret = new ColoredPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			ret.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DESTINATION_DIR, true)));

			int r = 0;
			
			// One bullet row per entry, indented by getEntryInsets; an empty list gives a bordered
			// panel with no rows.
			for (ArchiveInfo info : archInfos) {
				JLabel destinationInfo = new JLabel(info.getDisplayText(), GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
				
				// Set tool tip only if value displayed is not original
				if (!info.getDisplayText().startsWith(info.getDestinationDir().getAbsolutePath())) {
					// The tooltip gives the full absolute path only when the label text does not
					// begin with it, for example when the display text has been shortened.
					destinationInfo.setToolTipText(info.getDestinationDir().getAbsolutePath());
				}
				
				GridBagConstraints cr = createConstraints(r++, 0);
				cr.weightx	= 1;
				cr.insets	= getEntryInsets();
					
				ret.add(destinationInfo, cr);
			}
			
			return ret;
		}
		
		protected Insets	getEntryInsets()
		{
			// The left inset of 13 matches getIndent, so destination and download entries line up
			// with the indented disk space rows; override both together to keep them aligned.
			return new Insets(0,13,0,0);
		}
		
		protected int		getIndent()
		{
			return 13;
		}
				
		protected ColoredPanel	buildDownloadPanel(File downloadTO)
		{
			// The section exists only when the payload is missing and the install type is not
			// Upgrade; in every other case null is returned and buildMainPanel uses no row for it.
			if( !InstallerFactory.getInstance(null).isPayloadMissing() || 
					(InstallerFactory.getInstance(null).getInstallType2() == InstallConsts.InstallType.Upgrade) )
				return null;				
			
			
			ColoredPanel ret = new ColoredPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			ret.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DOWNLOAD_DIR, true)));

			
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);
			
			// The absolute path is passed through DirectoryValidator.truncate with a limit of 45
			// before buildVersionedDownloadDir builds the text, so the label may differ from the
			// record file path.
			String dirToSHow = ia.buildVersionedDownloadDir(DirectoryValidator.truncate(downloadTO.getAbsolutePath(),45));
			
			if (ia.isDownloadReused())
			{
				dirToSHow += LocaleManager.getLocalizedString(StaticLanguageBundleKey.NOTE_NO_DOWNLOAD_AGAIN,true);
			}
			
			JLabel downloadInfo = new JLabel(dirToSHow, GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
			
			{
				// If the shown text does not begin with the record file path, the full record path
				// is given as a tooltip; the reused-download note alone does not cause this, since
				// it is appended at the end.
				if( !dirToSHow.startsWith(ia.getRecordFilePath2()) )
					downloadInfo.setToolTipText(ia.getRecordFilePath2());
			}
			
			GridBagConstraints cr = createConstraints(0, 0);
			cr.weightx	= 1;
			cr.insets	= getEntryInsets();
				
			ret.add(downloadInfo, cr);
			
			return ret;
		}
		
		protected ColoredPanel	buildSizePanel()
		{
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);
			
			DiskSpacePanel ret = new DiskSpacePanel(true, true,getIndent()) {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			
			// The no-size label uses the required space only when both it and the archive size for
			// the install directory are positive. Otherwise it uses the download size if the
			// payload is missing and that size is positive, and the ZERO_SIZE text if not. For
			// example, required space 0 with a missing 2 GB payload shows 2 GB.
			long ms = ia.getRequiredSpace(ia.getSelectedInstallDir());
			
			if( (ms > 0) && (ia.calculateArchiveSize(ia.getSelectedInstallDir()) > 0) )
				ret.getNoSizeLabel().setText(FileUtilities.SizeUnit.formatSize(ms));
			else if((ia.isPayloadMissing()) && (ia.getDownloadSize() > 0) )
			{
				ret.getNoSizeLabel().setText(FileUtilities.SizeUnit.formatSize(ia.getDownloadSize()));
			}
			else
			{
				ret.getNoSizeLabel().setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.ZERO_SIZE, true));
			}
			
			long ds = 0;
			// The download size counts only when the payload is missing, so an install with its
			// payload already present always shows NA here.
			if( ia.isPayloadMissing() && ( ia.getDownloadSize() > 0) )
			{
				ds = ia.getDownloadSize();
			}
			
			if( ds > 0 )
			{
				ret.getDownloadSizeLabel().setText(FileUtilities.SizeUnit.formatSize(ds));
			}
			else
			{
				ret.getDownloadSizeLabel().setText(LocaleManager.getLocalizedString(StaticLanguageBundleKey.NA, true));
			}
			
			// ms is reused for the free space on the install directory's volume, which is shown
			// without any threshold check.
			ms = ia.getAvailableSpace(ia.getSelectedInstallDir());
			ret.getAvailableSpaceLabel().setText(FileUtilities.SizeUnit.formatSize(ms));
				
			return ret;
		}
		
		protected ColoredPanel		buildSelectedEditionPanel()
		{
			int					y = 0;
			boolean				fBorder = true;
			
			// The selected package supplies the border title and decides which module and script
			// sub panels appear.
			com.ellarel.installer.data.Package selP = InstallerFactory.getInstance(null).getSelectedPackage2();
				
			ColoredPanel ret = new ColoredPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			
			// fBorder is a local set to true, so the titled border with the package name is always
			// applied.
			if( fBorder )
				ret.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.SUMMAY_SELECTED_EDITION, true, TextTimeVersionUtils.stripHtml(selP.getName()))));

			// Build dev modules panel
			if( selP.hasDeviceModuleToInstall() )
			{
				// Sub panels fill rows in the order device modules, software modules, scripts, and
				// a row is used only when a panel is added.
				ColoredPanel p = buildDevModulesPanel(selP.getDeviceModules());
				if( p != null )
				{
						ret.add(p, createConstraints(y++,0));
				}
			}
			
			// Build sw modules panel
			if( selP.hasSWModuleToInstall() )
			{
				ColoredPanel 				p1 = buildSWModulesPanel(selP.getSWModules());
				if( p1 != null )
				{
					ret.add(p1, createConstraints(y++,0));
				}
			}
			
			// Build a list of scripts from both platform and modules
			if( selP.hasScriptsToExecute() )
			{
				// buildScriptsPanel never returns null, so this panel is added whenever the
				// package reports scripts to execute, even if filtering leaves it with no labels.
				ColoredPanel p = buildScriptsPanel(selP);
				ret.add(p, createConstraints(y++,0));
			}
			
			return ret;
		}
		
		/**
		 * Build the label panel and decides what to add to the content
		 */
		protected ColoredPanel	buildDevModulesPanel(List<IDataEltDecorator<DeviceModule<?>>> modules)
		{
			ColoredPanel ret = new ColoredPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			ret.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DEV_MODULE_PANEL_TITLE, true)));
			// The device and software panels differ only in border title; the same filtering in
			// addModuleLabels fills both.
			addModuleLabels(ret, modules);
					
			return ret;
		}
		
		protected ColoredPanel	buildSWModulesPanel(List<IDataEltDecorator<SWModule<?>>> modules)
		{
			ColoredPanel ret = new ColoredPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			ret.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.SW_MODULE_PANEL_TITLE, true)));
			addModuleLabels(ret, modules);
						
			return ret;
		}
		
		protected <T extends IDataEltDecorator<? extends Module<?>>>	void addModuleLabels(ColoredPanel container, List<T> mDecorList)
		{
			int y = 0;
			for( IDataEltDecorator<? extends Module<?>> mdd : mDecorList )
			{
	//			If it is unselected or hidden skip it.
				if( !mdd.isSelected() || !mdd.isVisible() )
					continue;
				
	//			Skip it if it has sub modules but none of them is to be installed.
				if( (mdd.getModules().size() > 0) && (mdd.getModulesToInstall().size() == 0) )
					continue;
	
	//			Skip modules without sub modules that are already installed.
				if( (mdd.getModules().size() == 0) && mdd.isAlreadyInstalled() )
					continue;
	
				// y only grows for modules that pass the filters, so labels are packed with no
				// gaps. Passing false lists the sub modules still to install.
				addModuleLabel(mdd, false, container, y++);
			}
		}
		
		/**
		 * 
		 * @param mDecor
		 * @param xiTransition whether to list the already installed sub modules instead of the ones to install
		 * @param container
		 * @param y
		 */
		protected void		addModuleLabel(IDataEltDecorator<? extends Module<?>> mDecor, boolean xiTransition, ColoredPanel container, int y)
		{
				// Builds one label of the form "Name (SubA, SubB)", or just "Name" when no sub
				// module qualifies.
				Module<?>			descr = mDecor.getElement();
								
				// Add an entry per module, sub modules are listed in parentheses
				StringBuilder 		sbEntry = new StringBuilder();
				boolean				first = true;
	
				sbEntry.append(descr.getName());
					
				for(  IDataEltDecorator<? extends Module<?>>  mDecorCur : mDecor.getModules() )
				{
					// Hidden or unselected sub modules are never listed, whatever the value of
					// xiTransition.
					if( !mDecorCur.isSelected() || !mDecorCur.isVisible() )
						continue;
	
	//				Skip sub modules whose installed state differs from xiTransition.
					if( xiTransition ^ mDecorCur.isAlreadyInstalled() )
						continue;
						
					// The XOR above keeps a sub module only when its installed flag equals
					// xiTransition. With false, an installed SubA is dropped and an uninstalled
					// SubB gives "Name (SubB)".
					Module<?>			curS = mDecorCur.getElement();
	
					// first marks whether the opening parenthesis is still to be written; after
					// the first sub module it turns false and separators become commas.
					if( first )
					{
						sbEntry.append(" (");
					}
					else
					{
						sbEntry.append(", ");
					}
						
						
					first = false;
						
					sbEntry.append(curS.getName());
			
				}
	
				// Now we take the easy task of adding it to content panel
				if( !first )
					sbEntry.append(")");
	
				// The closing parenthesis is added only if one was opened, so an entry with no
				// listed sub modules gets no empty "()".
				JLabel ml = new JLabel(sbEntry.toString(), GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
				GridBagConstraints cr = createConstraints(y, 0);
				container.add(ml,cr);
		}
		
		
		protected ColoredPanel	buildScriptsPanel(com.ellarel.installer.data.Package selP)
		{
			// Keyed by script reference key, so duplicates collapse and labels come out sorted by
			// key rather than by display name.
			TreeMap<String,Script>			scripts = new TreeMap<>();
			
			ColoredPanel ret = new ColoredPanel(new GridBagLayout()) {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Color getBackground() {
					return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
				}
			};
			ret.setBorder(BorderFactory.createTitledBorder(LocaleManager.getLocalizedString(StaticLanguageBundleKey.SCRIPT_PANEL_TITLE, true)));
			
			
			// Collect the visible scripts of the package, keyed by reference
			for( IDataEltDecorator<Script> scr : selP.getScriptsToView() )
			{
				if( !scr.isVisible() )
					continue;
				
				// The explicit containsKey check keeps the first script seen for a key; a plain
				// put would let a later one replace it.
				if( scripts.containsKey(scr.getElement().getRefKey()) )
					continue;
				
				scripts.put(scr.getElement().getRefKey(), scr.getElement());
			}
			
			// Add the visible, selected post and pre install scripts of selected modules
			for( IDataEltDecorator<? extends Module<?>> mDecoratorL : new ArrayList<IDataEltDecorator<? extends Module<?>>>(selP.getAllModules()) )
			{
				// Module scripts are gathered after the package's own scripts, post-install before
				// pre-install, so on a shared key the package script wins, then the post-install
				// one. Module scripts must be both visible and selected, while package scripts
				// need only be visible.
				if( !mDecoratorL.isSelected() || !mDecoratorL.isVisible() )
					continue;
				
				for( IDataEltDecorator<Script> dScr : mDecoratorL.getElement().getPostInstScriptsToView() )
				{
					if( !dScr.isVisible() || !dScr.isSelected() || scripts.containsKey(dScr.getElement().getRefKey()) )
						continue;
					
					scripts.put(dScr.getElement().getRefKey(), dScr.getElement());
				}
				
				for( IDataEltDecorator<Script> dScr : mDecoratorL.getElement().getPreInstScriptsToView() )
				{
					if( !dScr.isVisible() || !dScr.isSelected() || scripts.containsKey(dScr.getElement().getRefKey()) )
						continue;
					
					scripts.put(dScr.getElement().getRefKey(), dScr.getElement());
				}
			}	
		
				
			// x never changes, so all script labels stack in a single column.
			int	y = 0, x = 0;
			for( String str : scripts.keySet() )
			{
				Script descr = scripts.get(str);
				
				JLabel l1 = new JLabel(descr.getName(),GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
				ret.add(l1,createConstraints(y++,x));
			}
	
			return ret;
		}

		
		// ---- Utils -----//
		protected GridBagConstraints		createConstraints(int row, int column)
		{
			// Shared cell defaults: fill both ways, 5 pixels of extra height, weight 100 across
			// and a 5-pixel left inset. Callers override weightx or insets where a section needs
			// different spacing.
			GridBagConstraints cr = new GridBagConstraints();
			cr.fill = GridBagConstraints.BOTH;
			cr.ipady = 5;
			cr.weightx = 100;
			cr.gridwidth = 1;
			cr.anchor = GridBagConstraints.CENTER;
			cr.insets = new java.awt.Insets(0, 5,0, 0);
			cr.gridx = column;
			cr.gridy = row;
			return cr;
		}
		
		// --- Custom methods --- //
		@Override
		public JComponent	getContentComponent()
		{
			// The panel itself is the content; activate fills it with the rebuilt layout.
			return this;
		}
	
		@Override
		public LanguageBundleKey			getNextButtonMnemonicKey()
		{
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);
			// Only DownloadOnly picks the download mnemonic; every other type,
			// DownloadSelectedProd included, gets the install mnemonic.
			if( ia.getInstallType2() != InstallConsts.InstallType.DownloadOnly )
				return StaticLanguageBundleKey.INSTALL_BUTTON_MNEMONIC;
			else
				return StaticLanguageBundleKey.DOWNLOAD_BUTTON_MNEMONIC;
		}
		
		@Override
		public LanguageBundleKey			getNextButtonKey()
		{	
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);
			// Both download install types give the download button text, and all other types give
			// the install text.
			if( (ia.getInstallType2() != InstallConsts.InstallType.DownloadOnly) && 
				(ia.getInstallType2() != InstallConsts.InstallType.DownloadSelectedProd))
				return StaticLanguageBundleKey.INSTALL_BUTTON;
			else
				return StaticLanguageBundleKey.DOWNLOAD_BUTTON;
		}
		
		@Override
		public LanguageBundleKey			getNextButtonTooltipKey()
		{
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);
			// As with the mnemonic, only DownloadOnly selects the download tooltip.
			if( ia.getInstallType2() != InstallConsts.InstallType.DownloadOnly )
				return StaticLanguageBundleKey.INSTALL_BUTTON_TOOL_TIP;
			return StaticLanguageBundleKey.DOWNLOAD_BUTTON_TOOL_TIP;
		}
	
		@Override
		public boolean						isPreferenceButtonEnabled()
		{
			return true;
		}
	
		protected HtmlTextPane		getInfoComponent()
		{
			// The pane is created on first use and cached. It calls super.createMessagePane
			// explicitly because this class's createMessagePane delegates here, so an unqualified
			// call would recurse without end.
			if( myInfoCmp == null )
			{
				myInfoCmp = (HtmlTextPane)super.createMessagePane();
			}
			
			return myInfoCmp;
		}

		@Override
		public void							activate()
		{
			super.activate();
			// removeAll comes first so that repeat activations do not stack old copies. Rebuilding
			// reads the installer state again, so changes made on earlier pages show up.
			this.removeAll();
			
			// Re build panel
			this.add(getLeftPanel(), BorderLayout.WEST);
			
			// Scroll bars appear only when the summary is larger than the visible area; the border
			// is removed so the page shows no frame around the scroll pane.
			JScrollPane sp = new JScrollPane(buildMainPanel(),	ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			sp.setBorder(null);
			this.add(sp, BorderLayout.CENTER);
		}
		@Override
		public boolean						isHeaderShown()
		{
			return false;
		}
		
		@Override
		public Color						getBackground()
		{
			return ResourceManager.getColor(ResourceKey.DefaultBackgroundForPanels);
		}
		
		@Override
		public boolean						isCancelAllowed()
		{
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);
		
			// Download install types return before any check below, so they never trigger the XiC
			// shutdown, process scan, space validation or updater confirmation.
			if( (ia.getInstallType2() == InstallConsts.InstallType.DownloadOnly) || (ia.getInstallType2() == InstallConsts.InstallType.DownloadSelectedProd) )
				return true;
			
			// A standalone module flagged as XiC is taken to mean XiC is being installed.
			boolean isInstallingXIC = false;
			// The loop stops at the first selected module that is both standalone and flagged XiC.
			for(Module<?> mod : ia.getSelectedPackage2().getSelectedModules())
			{
				if( mod.isStandalone() && mod.isXiC() )
				{
					isInstallingXIC = true;
					break;
				}
			}
			
			// Stop XiC when installing it from within XiC.
			if( isInstallingXIC && InstallerGUI.getInstance().isXicRunning() )
			{
				// The shutdown happens before the Windows process check, so a running XiC that is
				// being installed is stopped first, and here even if a later check returns false.
				RuntimeUtilities.shutdownXic();
			}
			
			if( RuntimeUtilities.IS_WINDOWS )
			{
				// This one only pertains to Windows environments
				String appRun = getRunningApplicationsMessage();
				
				// A non-empty message means at least one selected module's process is running from
				// the install location. The plural text is chosen when the message has list items,
				// which getRunningApplicationsMessage produces only for two or more names.
				// Returning false keeps the user on this page.
				if( !appRun.trim().isEmpty() )
				{
					LanguageBundleKey msgKey = appRun.contains("<li>") ? StaticLanguageBundleKey.CLOSE_ELLAREL_APPLICATIONS_MSG : StaticLanguageBundleKey.CLOSE_ELLAREL_APPLICATION_MSG;		
					GuiUtils.showInfoMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLOSE_ELLAREL_APPLICATION_TITLE, true),
							LocaleManager.getLocalizedString(msgKey, true,appRun), InstallerGUI.getInstance());
					return false;
				}
			}			
			
			if( ia.isUpdateInstall() || ( ia.getInstallType2()== InstallConsts.InstallType.Upgrade ))
			{
				// For updates and upgrades, the required space is passed as the size the directory
				// must offer, together with the forbidden characters; a failed validation shows
				// its message and blocks the move.
				long ms = ia.getRequiredSpace(ia.getSelectedInstallDir());
				ValidationResult vr = DirectoryValidator.validate(ia.getSelectedInstallDir(), ia.getForbiddenChars2(), ms, StaticLanguageBundleKey.INVALID_CHARS_IN_DEST);				
				if( !vr.isValid() )
				{
					GuiUtils.showInfoMessage(LocaleManager.getLocalizedString(StaticLanguageBundleKey.DIRECTORY_INSUFFICIENT_SPACE_TTILE, true),vr.getMessage(), InstallerGUI.getInstance());
					return false;	
				}
			}
			
			if( ia.isUpdateInstall() )
			{
				// An update install returns the user's continue or cancel choice. The cast relies
				// on the installer instance being an UpdaterAPI whenever isUpdateInstall is true.
				return GuiUtils.confirmContinueCancel(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLOSE_ELLAREL_APPLICATION_TITLE, true),
						LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLOSE_ELLAREL_APPLICATION_UPDATER_MSG, true, ((UpdaterAPI) ia).getUpdateData().getVersion()),InstallerGUI.getInstance());
			}
			
			return true;
		}
		
		private String		getRunningApplicationsMessage()
		{
			// Returns an empty string when nothing is running, one plain entry for a single hit,
			// or an HTML list for several.
			List<String>					appNames = new ArrayList<String>();
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);

			// Look for running processes of the modules being installed
			for( Module<?> mod : ia.getSelectedPackage2().getSelectedModules() )			
			{
				// Only SW modules are checked
				if(!(mod instanceof SWModule) )
					continue;

				// Modules with no Windows process name, or one that is only blanks, are skipped
				// without running a command.
				String res = ((SWModule<?>)mod).getWindowsProcName();			
				if( (res == null) || res.trim().isEmpty() )
					continue;
				
				// WMIC lists the command lines of processes whose name matches, with stdin taken
				// from NUL; the system temp directory is passed as the working directory.
				CmdResult cmdRes = RuntimeUtilities.executeOnWindows("%WINDIR%\\System32\\wbem\\WMIC.exe process where (name like '" + res.trim() + "') get commandLine <NUL", RuntimeUtilities.getSystemSetting("java.io.tmpdir"), null, false);
				
				if( (cmdRes.getStdout() != null) && (cmdRes.getStdout().trim().length() > 0) )
				{
					// Both the module's resolved install path and the command output are converted
					// to backslashes, so a match does not depend on which separator was used.
					String thisRootPath = ia.getInstallMode().resolveModuleFile(ia.getSelectedInstallDir(),mod).getAbsolutePath().replace('/', '\\').trim();
					String stdOut = cmdRes.getStdout().replace('/', '\\').trim();

					if( stdOut.contains(thisRootPath) )
					{
						String strippedLine = stdOut.replace("\n", "");
						// Text after the "CommandLine" header, with quotes removed, is cut at the
						// first space. For example, "CommandLine" followed by
						// "\"C:\Tools\bin\app.exe\" -x" gives C:\Tools\bin\app.exe.
						String strippedVal = strippedLine.substring(strippedLine.indexOf("CommandLine") + "CommandLine".length(), strippedLine.length()).trim().replace("\"", "").replace("'", "");
						
						// We have a hit, fish out the actual executable path
						int spaceIdx = strippedVal.indexOf(' ');
						String exePath = spaceIdx < 0 ? strippedVal.trim() : strippedVal.trim().substring(0, spaceIdx);
						appNames.add(mod.getNameNoHtml() + " (" + exePath + ")");					
					}
				}
			}
						
			// One name is returned as plain text, such as "Tool (C:\Tools\bin\app.exe)"; two names
			// become "<ul><li>A</li><li>B</li></ul>".
			boolean manyElts = appNames.size() > 1;
			StringBuilder ret = new StringBuilder();
			if( appNames.size() > 0 )
			{
				if( manyElts )
					ret.append("<ul>");
					
				for( String str: appNames )
				{
					if( manyElts )
						ret.append("<li>");
					ret.append(str);
					if( manyElts )
						ret.append("</li>");
				}
				
				if( manyElts )
					ret.append("</ul>");
			}
			
			return ret.toString();
		}
		
		protected List<JLabel>					buildInfoLabels()
		{
			java.util.List<JLabel>				ret = new ArrayList<JLabel>();
			InstallerBaseAPI ia = InstallerFactory.getInstance(null);

			// The single label shows the root directory of the install.
			JLabel p = new JLabel("",GuiUtils.getLocalizedIcon(ResourceKey.BULLET_ICON), SwingConstants.LEFT);
			// The list always holds exactly one bullet label, whose text is the selected install
			// directory.
			p.setText(ia.getSelectedInstallDir());
			ret.add(p);
										
			return ret;
		}
		
		@Override
		protected JTextComponent	createMessagePane()
		{
			// The base class gets the cached pane each time it calls this, never a new instance.
			return getInfoComponent();
		}
		
}
