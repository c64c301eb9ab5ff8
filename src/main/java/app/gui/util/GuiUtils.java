/*
 * Static Swing helpers for the installer screens: they build localized buttons, load and cache
 * icons from the classpath or disk, position windows, pick files or folders through one shared
 * chooser, and show error, warning, info and confirmation dialogs. Dialog methods accept a null
 * parent and substitute a hidden zero-size frame, which they dispose afterwards. The error,
 * warning, info and button dialogs switch to the event dispatch thread with invokeAndWait, so
 * callers block until the dialog closes. The yes/no style confirmations pass through
 * confirmWithButtons, showButtonDialog and the nested ButtonDialog, which reports the index of the
 * clicked button.
 */
package app.gui.util;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.BaseInstallerFrame;
import com.ellarel.installer.gui.InstallInfoView;
import com.ellarel.installer.gui.panel.FooterPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import installer.runtime.LogFactory;
import installer.runtime.RuntimeUtilities;

import org.apache.log4j.Logger;

public class GuiUtils {

	/**
	 * One chooser instance is reused by every showFileChooser call, so the directory the user last
	 * browsed to carries over to the next dialog. Title and selection mode are reset on each call.
	 */
	private static JFileChooser fileChooser = new JFileChooser("/");
	/**
	 * Maps the name given to loadIcon to the icon it produced. Only successful lookups are stored,
	 * so a missing icon is searched for again on every call.
	 */
	private static Map<String, ImageIcon> iconCache = new HashMap<String, ImageIcon>();

	/**
	 * Taken from a freshly constructed JLabel when the class loads, so it reflects the label
	 * foreground of the look and feel active at that moment.
	 */
	public static final Color defaultLabelColor = new JLabel().getForeground();
	/**
	 * Reading this initializes ResourceManager, which loads the bundles before the colour is
	 * parsed. A missing FontErrorColor entry yields white.
	 */
	public static final Color errorColor = ResourceManager
			.getColor(ResourceManager.ResourceKey.FontErrorColor);

	private static final Logger logger = LogFactory
			.getLogger("com.ellarel.installer.gui.utils.GuiUtils");


	/**
	 * Starts empty. setWindowIcons replaces the list reference, and hidden owner frames and button
	 * dialogs read it each time they are built, so icons set later still apply to dialogs created
	 * afterwards.
	 */
	private static List<? extends Image> windowIcons = new ArrayList<Image>(4);

	public static void setEmptyBorder(JComponent component, int pad) {
		component.setBorder(BorderFactory.createEmptyBorder(pad, pad, pad, pad));
	}

	/**
	 * The button is 10 pixels wide and 5 pixels shorter than the field's preferred height, so a
	 * 25-pixel field gives a 20-pixel button. Clicking opens a directory chooser seeded with the
	 * field's current text as the default directory. The chosen absolute path is written back into
	 * the field; cancelling leaves the text untouched.
	 */
	public static JButton createBrowseButton(final JTextField comp,
			final Component parent) {
		JButton browseButton = new JButton("...");
		browseButton.setPreferredSize(new Dimension(10,
				comp.getPreferredSize().height - 5));
		browseButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String filename = chooseDirectory(
						StaticLanguageBundleKey.SELECT_PAYLOAD_DIR_TITLE,
						parent, null, comp.getText());

				if (filename != null) {
					comp.setText(filename);
				}
			}
		});
		return browseButton;
	}

	/**
	 * Returns null both when the key has no bundle value (logged at debug level) and when loadIcon
	 * cannot find the named file.
	 */
	public static ImageIcon getBundleIcon(ResourceManager.ResourceKey key) {
		String value = ResourceManager.lookupString(key, false);
		if (value == null) {
			logger.debug("Could not get "
					+ key
					+ " from the ResourceManager, did you forget to add the value to the resourcebundle?");
		} else {
			return GuiUtils.loadIcon(value);
		}
		return null;
	}

	public static JButton createButton(LanguageBundleKey textKey,
			LanguageBundleKey mnemonicKey) {
		JButton b = new JButton(LocaleManager.getLocalizedString(textKey, true));
		setMnemonicFromKey(b, mnemonicKey);
		return b;
	}

	public static JRadioButton createRadioButton(LanguageBundleKey textKey,
			LanguageBundleKey mnemonicKey) {
		JRadioButton rb = new JRadioButton(
				LocaleManager.getLocalizedString(textKey, true));
		setMnemonicFromKey(rb, mnemonicKey);
		return rb;
	}

	public static JCheckBox createCheckBox(LanguageBundleKey textKey,
			LanguageBundleKey mnemonicKey) {
		JCheckBox rb = new JCheckBox(
				LocaleManager.getLocalizedString(textKey, true));
		setMnemonicFromKey(rb, mnemonicKey);
		return rb;
	}

	/**
	 * The mnemonic string is parsed with KeyStroke.getKeyStroke(String), so a value such as "N"
	 * maps to the N key code. A null key, a missing translation or an unparseable string leaves
	 * the button without a mnemonic.
	 */
	public static void setMnemonicFromKey(AbstractButton b,
			LanguageBundleKey mnemonicKey) {
		if (mnemonicKey != null) {
			String localizedMnemonic = LocaleManager.getLocalizedString(
					mnemonicKey, false);
			if (localizedMnemonic != null) {
				KeyStroke stroke = KeyStroke.getKeyStroke(localizedMnemonic);
				if (stroke != null) {
					b.setMnemonic(stroke.getKeyCode());
				}
			}
		}
	}

	/**
	 * Looks the name up first as a classpath resource relative to this class, then as a file path.
	 * The loaded image is run through a gray colour-space conversion that writes back into the
	 * same BufferedImage, so the icon is a grayscale version of the picture. Results are not
	 * cached, unlike loadIcon. Returns null when neither location exists, or when reading fails
	 * after the stack trace is printed.
	 */
	public static ImageIcon loadImageFromPath(String imgFileName) {
		URL imgURL = GuiUtils.class.getResource(imgFileName);

		if (imgURL != null) {
			try {
				BufferedImage img = ImageIO.read(imgURL);
				new ColorConvertOp(
						ColorSpace.getInstance(ColorSpace.CS_GRAY), null)
						.filter(img, img);

				return new ImageIcon(img);
			} catch (IOException ie) {
				ie.printStackTrace();
				return null;
			}
		} else {
			// Try filesystem load
			File l = new File(imgFileName);
			if (l.exists()) {
				try {
					BufferedImage img = ImageIO.read(l);
					new ColorConvertOp(
							ColorSpace.getInstance(ColorSpace.CS_GRAY),
							null).filter(img, img);
					return new ImageIcon(img);
				} catch (IOException ie) {
					ie.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Search order is the cache, then a classpath resource relative to this class, then the name
	 * as a file path, then the name resolved under the user.dir setting. That last directory is
	 * replaced by its parent when it is called bin, so user.dir "/opt/setup/bin" with name
	 * "img/logo.png" tries "/opt/setup/img/logo.png". The first hit is wrapped in an ImageIcon and
	 * cached under the original name; no hit logs a warning and returns null.
	 */
	public static ImageIcon loadIcon(String name) {
		ImageIcon icon = iconCache.get(name);
		if (icon != null) {
			return icon;
		}

		URL url = GuiUtils.class.getResource(name);

		if (url == null) {
			// Try filesystem load
			File l = new File(name);
			if (l.exists()) {
				try {
					url = l.toURI().toURL();
				} catch (MalformedURLException e) {
					logger.error("error getting image from file system: "
							+ name, e);
				}
			} else {
				File userDir = new File(RuntimeUtilities.getSetting("user.dir"));

				logger.trace("Trying to get ImageIcon from: " + userDir);

				if (userDir.getName().equals("bin")) {
					userDir = userDir.getParentFile();
					logger.trace("Adjusted the path to: " + userDir);
				}

				l = new File(userDir, name);

				if (l.exists()) {
					logger.trace("Path: " + l + " exist, loading ImageIcon");

					try {
						url = l.toURI().toURL();
					} catch (MalformedURLException e) {
						logger.error("error getting image from file system: "
								+ name, e);
					}
				}
			}
		}
		if (url != null) {
			ImageIcon img = new ImageIcon(url);
			iconCache.put(name, img);
			return img;
		}
		logger.warn("Could not find icon: " + name);
		return null;
	}

	/**
	 * With a parent, computes the top-left corner that centres the component over the parent. For
	 * example, a parent at (100,50) sized 800x600 and a 400x300 dialog give (300,200), which
	 * setLocationClamped shifts to (310,220). A null parent leaves both coordinates at 0, which
	 * setLocationClamped treats as centring on screen.
	 */
	public static void centerOnComponent(Component dialogToCenter,
			Component parent) {
		int x = 0;
		int y = 0;

		if (parent != null) {
			// getLocationOnScreen requires the parent to be showing; otherwise AWT throws
			// IllegalComponentStateException.
			Point loc = parent.getLocationOnScreen();
			Dimension dim = parent.getSize();

			x = loc.x + dim.width / 2 - dialogToCenter.getWidth() / 2;
			y = loc.y + dim.height / 2 - dialogToCenter.getHeight() / 2;
		}

		setLocationClamped(dialogToCenter, x, y);
	}

	/**
	 * Each axis is handled separately. A positive coordinate is used with a fixed offset of 10
	 * pixels right or 20 pixels down. Zero or a negative value centres that axis on the default
	 * screen size instead.
	 */
	public static void setLocationClamped(Component dialogToCenter, int x, int y) {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int left = (dim.width / 2) - dialogToCenter.getWidth() / 2;
		if (x > 0) {
			left = x + 10;
		}
		int top = (dim.height / 2) - dialogToCenter.getHeight() / 2;
		if (y > 0) {
			top = y + 20;
		}
		dialogToCenter.setLocation(left, top);
	}

	/**
	 * Uses the component's current size, so it should already be sized before this call; a 0x0
	 * component lands exactly at the screen midpoint.
	 */
	public static void centerOnScreen(Component dialogToCenter) {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int left = (dim.width / 2) - dialogToCenter.getWidth() / 2;
		int top = (dim.height / 2) - dialogToCenter.getHeight() / 2;
		dialogToCenter.setLocation(left, top);
	}

	public static String chooseDirectory(LanguageBundleKey titleKey,
			Component parent, File selectedFile, String defaultDir) {
		return showFileChooser(titleKey, parent, selectedFile, defaultDir,
				JFileChooser.DIRECTORIES_ONLY);
	}

	public static String chooseFile(LanguageBundleKey titleKey,
			Component parent, File selectedFile, String defaultDir) {
		return showFileChooser(titleKey, parent, selectedFile, defaultDir,
				JFileChooser.FILES_ONLY);
	}

	/**
	 * Returns the absolute path of the approved selection, or null otherwise. A selectedFile that
	 * is an existing file is preselected and its folder opened; any other selectedFile is treated
	 * as the folder to open, with no preselection. Without a selectedFile, defaultDir is applied
	 * only when the chooser's current path does not already start with it. For example, current
	 * "/data/payload/sub" with defaultDir "/data/payload" keeps the subfolder the user last
	 * visited.
	 */
	private static String showFileChooser(LanguageBundleKey titleKey,
			Component parent, File selectedFile, String defaultDir, int mode) {
		fileChooser.setDialogTitle(LocaleManager
				.getLocalizedString(titleKey, true));

		fileChooser.setFileSelectionMode(mode);
		fileChooser.setMultiSelectionEnabled(false);

		if (selectedFile != null) {
			if (selectedFile.isFile()) {
				fileChooser.setSelectedFile(selectedFile);
				fileChooser.setCurrentDirectory(selectedFile.getParentFile());
			} else {
				fileChooser.setSelectedFile(null);
				fileChooser.setCurrentDirectory(selectedFile);
			}
		} else if ((defaultDir != null)
				&& (!fileChooser.getCurrentDirectory().getAbsolutePath()
						.startsWith(defaultDir))) {
			fileChooser.setCurrentDirectory(new File(defaultDir));
		}

		int returnVal = fileChooser.showOpenDialog(parent);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile().getAbsolutePath();
		}
		return null;
	}

	public static List<? extends Image> getWindowIcons() {
		return windowIcons;
	}

	public static void setWindowIcons(List<? extends Image> windowIcons) {
		GuiUtils.windowIcons = windowIcons;
	}

	public static void showErrorDialog(LanguageBundleKey titleKey,
			LanguageBundleKey textKey, Window parentComponent) {
		showErrorDialog(LocaleManager.getLocalizedString(titleKey, true),
				LocaleManager.getLocalizedString(textKey, true),
				parentComponent);
	}

	/**
	 * textArgs become format arguments for the localized message. The cast to Object[] passes them
	 * as the varargs array itself rather than as a single element.
	 */
	public static void showErrorDialog(LanguageBundleKey titleKey,
			LanguageBundleKey textKey, Window parentComponent,
			String... textArgs) {
		showErrorDialog(LocaleManager.getLocalizedString(titleKey, true),
				LocaleManager.getLocalizedString(textKey, true, (Object[]) textArgs),
				parentComponent);
	}

	/**
	 * A null parent is replaced by a hidden frame, which is made visible and centred so the modal
	 * error pane has an on-screen owner, then disposed once the pane closes. A supplied parent
	 * that is hidden is also shown and centred, and it stays shown. Off the event dispatch thread
	 * the pane is shown through invokeAndWait, so the caller blocks until it is dismissed.
	 */
	public static void showErrorDialog(String title, String text,
			Window parent) {
		final boolean parentProvided = parent != null;
		final Window parentWindow;
		if (!parentProvided) {
			parentWindow = createHiddenFrame();
		} else {
			parentWindow = parent;
		}

		if (!parentWindow.isVisible()) {
			parentWindow.setVisible(true);
			centerOnScreen(parentWindow);
		}

		if (parent != null) {
			if (SwingUtilities.isEventDispatchThread()) {
				JOptionPane.showMessageDialog(parentWindow, text, title,
						JOptionPane.ERROR_MESSAGE);

				if (!parentProvided) {
					((JFrame) parentWindow).dispose();
				}
			} else {
				try {
					final String localTitle = title;
					final String localText = text;
					// invokeAndWait runs the pane on the event dispatch thread and blocks this
					// thread until it returns. The final local copies let the anonymous Runnable
					// capture title and text.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(parentWindow,
									localText, localTitle,
									JOptionPane.ERROR_MESSAGE);

							if (!parentProvided) {
								((JFrame) parentWindow).dispose();
							}
						}
					});
				} catch (InvocationTargetException e) {

				} catch (InterruptedException e) {

				}
			}
		} else {
			// The hidden frame created by this method is disposed right after the pane closes.
			if (SwingUtilities.isEventDispatchThread()) {
				JOptionPane.showMessageDialog(parentWindow, text, title,
						JOptionPane.ERROR_MESSAGE);
				((JFrame) parentWindow).dispose();
			} else {
				try {
					final String localTitle = title;
					final String localText = text;
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(parentWindow,
									localText, localTitle,
									JOptionPane.ERROR_MESSAGE);
							((JFrame) parentWindow).dispose();
						}
					});
				} catch (InvocationTargetException e) {

				} catch (InterruptedException e) {

				}
			}
		}
	}

	/**
	 * Works like showErrorDialog but shows a warning icon, with the same hidden-frame
	 * substitution, visibility handling and event-thread switching.
	 */
	public static void showWarningDialog(String title, String text, Window parent) {
		final boolean parentProvided = parent != null;
		final Window parentWindow;
		if (!parentProvided) {
			parentWindow = createHiddenFrame();
		} else {
			parentWindow = parent;
		}

		if (!parentWindow.isVisible()) {
			parentWindow.setVisible(true);
			centerOnScreen(parentWindow);
		}

		if (parent != null) {
			if (SwingUtilities.isEventDispatchThread()) {
				JOptionPane.showMessageDialog(parentWindow, text, title,
						JOptionPane.WARNING_MESSAGE);

				if (!parentProvided) {
					((JFrame) parentWindow).dispose();
				}
			} else {
				try {
					final String localTitle = title;
					final String localText = text;
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(parentWindow,
									localText, localTitle,
									JOptionPane.WARNING_MESSAGE);

							if (!parentProvided) {
								((JFrame) parentWindow).dispose();
							}
						}
					});
				} catch (InvocationTargetException e) {

				} catch (InterruptedException e) {

				}
			}
		} else {
			if (SwingUtilities.isEventDispatchThread()) {
				JOptionPane.showMessageDialog(parentWindow, text, title,
						JOptionPane.WARNING_MESSAGE);
				((JFrame) parentWindow).dispose();
			} else {
				try {
					final String localTitle = title;
					final String localText = text;
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(parentWindow,
									localText, localTitle,
									JOptionPane.WARNING_MESSAGE);
							((JFrame) parentWindow).dispose();
						}
					});
				} catch (InvocationTargetException e) {

				} catch (InterruptedException e) {

				}
			}
		}
	}

	/**
	 * Unlike the error and warning variants, the substitute frame is never made visible. It is
	 * disposed after the pane closes on either thread path, because invokeAndWait has returned by
	 * then.
	 */
	public static void showInfoDialog(String title, String text,
			Component parent) {
		Window hiddenFrame = null;
		if (parent == null) {
			Window parentWindow = createHiddenFrame();
			parent = parentWindow;
			hiddenFrame = parentWindow;
		}

		if (SwingUtilities.isEventDispatchThread()) {
			JOptionPane.showMessageDialog(parent, text, title,
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			try {
				final Component localParent = parent;
				final String localTitle = title;
				final String localText = text;
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(localParent, localText,
								localTitle, JOptionPane.INFORMATION_MESSAGE);
					}
				});
			} catch (InvocationTargetException e) {

			} catch (InterruptedException e) {

			}
		}
		if (hiddenFrame != null) {
			hiddenFrame.dispose();
		}
	}

	/**
	 * Title and message are logged at debug level. When InstallConsts.interactive is false, no
	 * dialog appears and the answer is false; otherwise the user chooses through askYesNo.
	 */
	public static boolean askConfirm(LanguageBundleKey titleKey,
			LanguageBundleKey textKey, Component parent, String... textArgs) {
		String title = LocaleManager.getLocalizedString(titleKey, true);
		String text = LocaleManager
				.getLocalizedString(textKey, true, (Object[]) textArgs);

		logger.debug(title + " " + text);

		if (InstallConsts.interactive) {
			return askYesNo(title, text, parent);
		} else {
			return false;
		}

	}

	/**
	 * Returns the index in options of the button the user clicked, or -1 if the dialog was closed
	 * another way. On the event dispatch thread the dialog runs directly. Elsewhere, invokeAndWait
	 * runs it there and blocks, and ResultHolder carries the int out of the Runnable, keeping its
	 * initial -1 if no value was written.
	 */
	public static int showButtonDialog(final String title, final String text,
			final Component parent, final JButton[] options,
			final JButton defaultOption) {
		if (SwingUtilities.isEventDispatchThread()) {
			return runButtonDialog(title, text, parent, options, defaultOption);
		} else {
			final ResultHolder lock = new ResultHolder();
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						// called on the AWT thread
						lock.value = runButtonDialog(title, text, parent,
								options, defaultOption);
					}
				});
			} catch (InvocationTargetException e) {

			} catch (InterruptedException e) {

			}

			return lock.value;
		}
	}

	/**
	 * Builds a message pane around FooterPanel's info view, with the given buttons as its options,
	 * and shows it as an always-on-top modal dialog centred on screen. Because the dialog is
	 * modal, setDialogVisible(true) returns only after a button listener or the window close
	 * disposes it. The index recorded by ButtonDialog is read after that.
	 */
	private static int runButtonDialog(String title, String text,
			Component parent, JButton[] options, JButton defaultOption) {
		FooterPanel fp = new FooterPanel(new BorderLayout());

		InstallInfoView iiv = (InstallInfoView) fp.createInfoView(text);
		fp.add(iiv, BorderLayout.CENTER);
		// The info view's content takes the default JPanel background so the message matches the
		// option pane.
		iiv.setContentBackground(new JPanel().getBackground());

		JOptionPane warningPanel = new JOptionPane(fp,
				JOptionPane.QUESTION_MESSAGE);
		warningPanel.setOptions(options);

		Window hiddenFrame = null;
		if (parent == null) {
			hiddenFrame = createHiddenFrame();
			parent = hiddenFrame;

		}
		// With a null parent, the hidden frame's background is used here, which is why the
		// substitution happens before this line.
		iiv.setBackground(parent.getBackground());

		final JDialog dialog = warningPanel.createDialog(parent, title);
		dialog.setAlwaysOnTop(true);

		ButtonDialog bd = new ButtonDialog(dialog, defaultOption, parent,
				options);
		bd.setModalCentered(true);
		bd.setDialogVisible(true);

		bd.dialog.dispose();
		dialog.dispose();
		if (hiddenFrame != null) {
			hiddenFrame.dispose();
		}

		return bd.getSelectedIndex();
	}

	/**
	 * Shows a standard OK/Cancel pane on the calling thread. Only OK returns true; Cancel or
	 * closing the window returns false. A null parent is replaced by a hidden frame, disposed
	 * after the answer.
	 */
	public static boolean confirmOkCancel(String title, String text,
			Component parent) {

		Window hiddenFrame = null;
		if (parent == null) {
			hiddenFrame = createHiddenFrame();
			parent = hiddenFrame;
		}

		int answer = JOptionPane.showConfirmDialog(parent, text, title,
				JOptionPane.OK_CANCEL_OPTION);
		if (hiddenFrame != null) {
			hiddenFrame.dispose();
		}
		if (answer == JOptionPane.OK_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns an undecorated, zero-sized, always-on-top frame carrying the shared window icons, to
	 * serve as an invisible dialog owner. It is not shown here; callers decide whether to show it
	 * and dispose it themselves.
	 */
	private static Window createHiddenFrame() {
		JFrame parentWindow = new JFrame();
		parentWindow.setIconImages(GuiUtils.getWindowIcons());
		parentWindow.setAlwaysOnTop(true);
		parentWindow.setUndecorated(true);
		parentWindow.setSize(new Dimension(0, 0));
		parentWindow.setPreferredSize(new Dimension(0, 0));
		return parentWindow;
	}

	/**
	 * Title and message come from the given keys, and the buttons use the localized Yes and No
	 * labels. Returns true only when Yes is clicked.
	 */
	public static boolean confirmYesNo(Component parent,
			LanguageBundleKey titleKey, LanguageBundleKey textKey) {
		return confirmWithButtons(
				LocaleManager.getLocalizedString(titleKey, true),
				LocaleManager.getLocalizedString(textKey, true),
				LocaleManager.getLocalizedString(
						StaticLanguageBundleKey.YES_BUTTON, true),
				LocaleManager.getLocalizedString(
						StaticLanguageBundleKey.NO_BUTTON, true), parent);
	}

	/**
	 * The string from textKey is the dialog title and the string from listKey is the message body,
	 * with custom labels for the two buttons.
	 */
	public static boolean confirmYesNoCustom(Component parent,
			LanguageBundleKey textKey, LanguageBundleKey listKey,
			LanguageBundleKey yesButtonTextKey, LanguageBundleKey noButtonTextKey) {
		return confirmWithButtons(
				LocaleManager.getLocalizedString(textKey, true),
				LocaleManager.getLocalizedString(listKey, true),
				LocaleManager.getLocalizedString(yesButtonTextKey, true),
				LocaleManager.getLocalizedString(noButtonTextKey, true), parent);
	}

	/**
	 * The string from textKey is used as the dialog title. The string from titleKey, formatted
	 * with formatArgs, is used as the message body. A null formatArgs is replaced by an empty
	 * array.
	 */
	public static boolean confirmWithLocalizedButtons(
			LanguageBundleKey textKey, LanguageBundleKey titleKey,
			LanguageBundleKey yesKey, LanguageBundleKey noKey,
			Component parent, String... formatArgs) {
		Object[] args = formatArgs != null ? formatArgs : new Object[0];
		return confirmWithButtons(
				LocaleManager.getLocalizedString(textKey, true),
				LocaleManager.getLocalizedString(titleKey, true, args),
				LocaleManager.getLocalizedString(yesKey, true),
				LocaleManager.getLocalizedString(noKey, true), parent);
	}

	/**
	 * Returns true only when the first button, Yes, is clicked; No or closing the dialog gives
	 * false.
	 */
	public static boolean askYesNo(String title, String text, Component parent) {
		return confirmWithButtons(title, text,
				LocaleManager.getLocalizedString(
						StaticLanguageBundleKey.YES_BUTTON, true),
				LocaleManager.getLocalizedString(
						StaticLanguageBundleKey.NO_BUTTON, true), parent,
				JOptionPane.YES_NO_OPTION);
	}

	/**
	 * The first argument is the dialog title and the second is the message body.
	 */
	public static boolean confirmWithButtons(String stringWithoutList,
			String list, String okButtonText, String cancelButtonText,
			Component parent) {
		return confirmWithButtons(stringWithoutList, list, okButtonText,
				cancelButtonText, parent, JOptionPane.OK_CANCEL_OPTION);
	}

	/**
	 * Mutable holder so the anonymous Runnable in showButtonDialog can hand back an int; -1 means
	 * no button was chosen.
	 */
	private static class ResultHolder {
		private int value;

		private ResultHolder() {
			this.value = -1;
		}
	}

	/**
	 * The OK button is placed first and made the default, so index 0 means OK. Cancel (1) and -1
	 * from a closed window both yield false.
	 */
	private static boolean confirmWithButtons(String stringWithoutList,
			String list, String okButtonText, String cancelButtonText,
			Component parent, int optionType) {
		JButton okButton = new JButton(okButtonText);
		JButton cancelButton = new JButton(cancelButtonText);

		final int answer = showButtonDialog(stringWithoutList, list, parent,
				new JButton[] { okButton, cancelButton }, okButton);
		return answer == 0 ? true : false;
	}

	/**
	 * Wraps a JDialog so each option button records its position and closes the dialog, and the
	 * default button gets focus once the window opens.
	 */
	private static class ButtonDialog {
		private int selectedIndex;
		private JDialog dialog;

		public ButtonDialog(JDialog warnDialog, JButton defaultButton,
				Component parent, JButton... buttons) {
			// Stays at -1 when the dialog is closed from the title bar, since only the button
			// listeners overwrite it.
			this.selectedIndex = -1;
			this.dialog = warnDialog;
			this.dialog.setIconImages(GuiUtils.getWindowIcons());

			// Closing through the window frame disposes the dialog, which ends the modal wait in
			// runButtonDialog.
			dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			for (int i = 0; i < buttons.length; i++) {
				// The loop index is copied into a final local so each anonymous listener captures
				// its own position.
				final int index = i;
				buttons[index].addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						selectedIndex = index;
						dialog.dispose();
						dialog.setVisible(false);
					}
				});

				// The comparison is by reference, so defaultButton must be one of the very button
				// objects in the array to receive focus.
				if (defaultButton == buttons[index]) {
					final JButton focusButton = buttons[index];
					// Focus is requested on windowOpened because requestFocusInWindow only takes
					// effect once the dialog is showing.
					dialog.addWindowListener(new WindowAdapter() {
						@Override
						public void windowOpened(WindowEvent e) {
							focusButton.requestFocusInWindow();
						}
					});
				}
			}
		}

		int getSelectedIndex() {
			return selectedIndex;
		}

		/**
		 * setModal must come before setVisible(true) for that call to block; the dialog is centred
		 * using its current size.
		 */
		public void setModalCentered(boolean modal) {
			this.dialog.setModal(modal);
			GuiUtils.centerOnScreen(this.dialog);
		}

		public void setDialogVisible(boolean bool) {
			this.dialog.setVisible(bool);
		}
	}

	/**
	 * Null or blank links are ignored. The desktop browse action is preferred. Where it is
	 * unavailable, Linux falls back to launching the browser found by RuntimeUtilities with the
	 * link as its only argument, and other platforms do nothing. An invalid URI, an I/O failure,
	 * no Linux browser, or any other Throwable shows a localized error dialog naming the link,
	 * owned by the main installer frame.
	 */
	public static void openUrl(String link) {
		if (link == null) {
			return;
		}
		if (link.trim().isEmpty()) {
			return;
		}

		boolean error = false;

		try {
			// Desktop.getDesktop throws when the platform lacks desktop support; that lands in the
			// outer Throwable catch and is reported like any other failure.
			if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				try {
					// new URI rejects strings that are not valid URIs, such as ones containing
					// spaces, by raising URISyntaxException.
					Desktop.getDesktop().browse(new URI(link));
				} catch (IOException e) {
					String msg = "There was an error opening url: " + link;
					logger.error(msg);
					logger.debug(e);
					error = true;
				} catch (URISyntaxException e) {
					String msg = "There was an error opening url: " + link;
					logger.error(msg);
					logger.debug(e);
					error = true;
				}

			} else {
				if (RuntimeUtilities.isLinux) {
					String browser = RuntimeUtilities.findDefaultBrowser();

					if (browser != null) {
						List<String> args = new ArrayList<String>();
						args.add(link);
						logger.debug("Open using: " + browser + " " + args);
						RuntimeUtilities.runProcess(
								browser, "/tmp", args, true);
					} else {
						error = true;
					}
				}
			}
		} catch (Throwable t) {
			logger.error("Unexpected error while opening: " + link);
			logger.debug(t);
			error = true;
		}

		if (error) {
			GuiUtils.showErrorDialog(StaticLanguageBundleKey.ERROR_OPENING_URL_TITLE, StaticLanguageBundleKey.ERROR_OPENING_URL_MSG, BaseInstallerFrame.getFrame(), link);
		}
	}

	/**
	 * Pushes the container's own background colour down to every nested component.
	 */
	public static void applyBackground(Container p) {
		setBackgroundRecursively(p, p.getBackground());
	}

	/**
	 * Every child receives the colour, not only containers. Containers are then descended into, so
	 * the whole tree under p is recoloured depth first.
	 */
	public static void setBackgroundRecursively(Container p, Color color) {
		p.setBackground(color);
		for (Component comp : p.getComponents()) {
			comp.setBackground(color);
			if (comp instanceof Container) {
				setBackgroundRecursively((Container) comp, color);
			}
		}
	}

	public static GridBagConstraints createConstraints(int gridY) {
		return GuiUtils.createConstraints(0, gridY, 1);
	}

	public static GridBagConstraints createConstraints(int gridX, int gridY) {
		return GuiUtils.createConstraints(gridX, gridY, 1);
	}

	/**
	 * Fills both directions, takes all extra horizontal space (weightx 1, weighty left at 0),
	 * anchors at the top and pads 5 pixels left and right. The shorter overloads default to column
	 * 0 and a width of one cell.
	 */
	public static GridBagConstraints createConstraints(int gridX, int gridY,
			int width) {
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridwidth = width;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(0, 5, 0, 5);
		c.gridx = gridX;
		c.gridy = gridY;
		return c;
	}
}
