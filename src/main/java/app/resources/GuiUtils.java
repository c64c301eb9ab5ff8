/*
 * Static Swing helpers for the installer's dialogs, icons, layout and browser launching. Message,
 * warning, info and confirmation dialogs resolve their text through LocaleManager and fall back to
 * a zero-size hidden frame when no parent is given. Calls from a thread other than the event
 * dispatch thread are passed through invokeAndWait, so the caller blocks until the dialog closes.
 * Confirmations funnel through buildConfirmDialog and showButtonDialog, which report the index of
 * the pressed button, or -1 when none was recorded. A single file chooser is built by a daemon
 * thread at class load and shared through the lock monitor, so it keeps its last directory between
 * calls.
 */
package app.resources;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.LanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;
import com.ellarel.installer.data.StaticLanguageBundleKey;
import com.ellarel.installer.gui.GuiConstants;
import com.ellarel.installer.gui.HtmlTextPane;
import com.ellarel.installer.gui.InstallerFrame;
import com.ellarel.installer.gui.panel.HyperlinkPanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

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
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.FontUIResource;

import org.slf4j.Logger;

public class GuiUtils
{
	private static final Logger	logger				= LogUtils.getLogger("com.ellarel.installer.gui.utils.GuiUtils");
	/**
	 * Shared chooser; stays null until the background thread in the static block creates it, and
	 * showFileChooser waits on lock until then.
	 */
	private static JFileChooser	fileChooser;
	/**
	 * Monitor guarding creation of fileChooser; the creating thread calls notifyAll on it once the
	 * chooser exists.
	 */
	private static Object		lock				= new Object();
	/**
	 * Caches icons by the exact path string passed to getIcon; lookups that find nothing are not
	 * cached, so a missing icon is searched for again on each call.
	 */
	private static Map<String, ImageIcon>	iconCache			= new HashMap<String, ImageIcon>();
	/**
	 * Foreground of a fresh JLabel, read once at class load, so it reflects the look and feel
	 * active at that moment.
	 */
	public static final Color	defaultForeground;
	public static final Color	errorColor;
	/**
	 * Starts as an empty list and is replaced wholesale by setIconImages2; hidden frames and
	 * button dialogs apply whatever list is current when they are built.
	 */
	private static List<? extends Image>		iconImages			= new ArrayList<Image>(4);

	/**
	 * Starts the chooser thread before the colours are read, so chooser creation runs alongside
	 * the rest of class initialisation.
	 */
	static
	{
		// the file chooser is created lazily in the background; users wait on the lock until it exists
		Thread thread = new Thread("JFILECHOOSERThread")
		{
			@Override
			public void run()
			{
				synchronized (lock)
				{
					try
					{
						// The sleep runs while lock is held, so a chooser request made within
						// about five seconds of class load blocks until the sleep ends and the
						// chooser is built.
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
						// ignore
					}
					// Starting directory is the drive root on Windows and the file system root
					// elsewhere.
					String rootDir = RuntimeUtilities.IS_WINDOWS ? "c:" : "/";
					fileChooser = new JFileChooser(rootDir);
					lock.notifyAll();
				}
			}
		};
		// As a daemon, this thread does not keep the JVM alive if the application exits before the
		// chooser is built.
		thread.setDaemon(true);
		thread.start();

		defaultForeground = new JLabel().getForeground();
		errorColor = ResourceManager.getColor(ResourceManager.ResourceKey.FontErrorColor);
	}

	public static void setPaddingBorder(JComponent component, int padding)
	{
		Border emptyBorder = BorderFactory.createEmptyBorder(padding, padding, padding, padding);
		component.setBorder(emptyBorder);
	}

	public static JButton createBrowseButton(final JTextField textField, final Component parent)
	{
		JButton button = new JButton("...");
		// Height is five pixels less than the text field's preferred height so the button sits
		// inside the row; the width of 10 is only a preference the layout may widen.
		Dimension preferredSize = new Dimension(10, textField.getPreferredSize().height - 5);
		button.setPreferredSize(preferredSize);

		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// The field's current text is passed as the probable root directory, so the
				// chooser opens there unless it already sits inside that path.
				String s = chooseDirectory(StaticLanguageBundleKey.SELECT_PAYLOAD_DIR_TITLE, parent, null, textField.getText());

				// A null result means the user cancelled, so the field keeps its old text.
				if (s != null)
				{
					textField.setText(s);
				}
			}
		});
		return button;
	}

	public static ImageIcon getLocalizedIcon(ResourceManager.ResourceKey key)
	{
		// The resource value is a path, which getIcon then resolves through its cache, classpath
		// and file system lookups; a missing key gives null without trying any lookup.
		String resourcePath = ResourceManager.getString(key, false);
		if (resourcePath == null)
		{
			logger.debug("Could not get " + key + " from the ResourceManager, did you forget to add the value to the resourcebundle?");
			return null;
		}
		return getIcon(resourcePath);
	}

	public static JButton createButton(LanguageBundleKey titleKey, LanguageBundleKey mnemonicKey)
	{
		JButton button = new JButton(LocaleManager.getLocalizedString(titleKey, true));
		setMnemonicFromKey(button, mnemonicKey);
		return button;
	}

	public static JRadioButton createRadioButton(LanguageBundleKey titleKey, LanguageBundleKey mnemonicKey)
	{
		JRadioButton button = new JRadioButton(LocaleManager.getLocalizedString(titleKey, true));
		setMnemonicFromKey(button, mnemonicKey);
		return button;
	}

	public static JCheckBox createCheckBox(LanguageBundleKey titleKey, LanguageBundleKey mnemonicKey)
	{
		JCheckBox box = new JCheckBox(LocaleManager.getLocalizedString(titleKey, true));
		setMnemonicFromKey(box, mnemonicKey);
		return box;
	}

	/**
	 * The localized mnemonic is parsed as a KeyStroke description, and only its key code is used,
	 * so any modifiers are dropped; for example "alt S" sets the S key. A null key, a missing
	 * translation or an unparsable string leaves the button without a mnemonic.
	 */
	public static void setMnemonicFromKey(AbstractButton abstractButton, LanguageBundleKey mnemonicKey)
	{
		if (mnemonicKey != null)
		{
			String localizedString = LocaleManager.getLocalizedString(mnemonicKey, false);
			if (localizedString != null)
			{
				KeyStroke stroke = KeyStroke.getKeyStroke(localizedString);
				if (stroke != null)
				{
					abstractButton.setMnemonic(stroke.getKeyCode());
				}
			}
		}
	}

	/**
	 * Unlike getIcon, this result is not cached, and it looks only on the classpath and at the
	 * path as given, without the working directory fallback. It returns null if the image is
	 * missing or cannot be read.
	 */
	public static ImageIcon loadGrayIcon(String path)
	{
		URL imgURL = GuiUtils.class.getResource(path);

		if (imgURL != null)
		{
			try
			{
				BufferedImage img = ImageIO.read(imgURL);
				ColorConvertOp op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
				// Source and destination are the same image, so the colours are converted to gray
				// in place before the icon wraps it.
				op.filter(img, img);
				return new ImageIcon(img);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		else
		{
			File file = new File(path);
			if (file.exists())
			{

				try
				{
					BufferedImage img = ImageIO.read(file);
					ColorConvertOp op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
					op.filter(img, img);
					return new ImageIcon(img);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Resolves in this order: cache, classpath resource, the path as a file, then the path
	 * relative to the working directory. For example, with user.dir "/opt/app/bin" and path
	 * "img/logo.png", the last attempt is "/opt/app/img/logo.png".
	 */
	public static ImageIcon getIcon(String path)
	{
		ImageIcon imageIcon = iconCache.get(path);
		if (imageIcon != null)
		{
			return imageIcon;
		}

		URL lookForFile = GuiUtils.class.getResource(path);
		if (lookForFile != null)
		{
			ImageIcon ii = new ImageIcon(lookForFile);
			iconCache.put(path, ii);
			return ii;
		}


		File file = new File(path);
		// If the path exists as given, the working directory fallback is skipped even when the URL
		// conversion fails.
		if (file.exists())
		{
			try
			{
				lookForFile = file.toURI().toURL();
			}
			catch (MalformedURLException e1)
			{
				logger.error("error getting image from file system: " + path, e1);
			}
		}
		else
		{
			File userDir = new File(RuntimeUtilities.getSystemSetting("user.dir"));
			logger.trace("Trying to get ImageIcon from: " + userDir);
			// A working directory named bin is treated as a launcher directory, so lookups start
			// from its parent.
			if (userDir.getName().equals("bin"))
			{
				userDir = userDir.getParentFile();
				logger.trace("Adjusted the path to: " + userDir);
			}
			file = new File(userDir, path);
			if (file.exists())
			{
				logger.trace("Path: " + file + " exist, loading ImageIcon");
				try
				{
					lookForFile = file.toURI().toURL();
				}
				catch (MalformedURLException e1)
				{
					logger.error("error getting image from file system: " + path, e1);
				}
			}
		}

		// lookForFile can only be non-null here if one of the file system branches produced a URL.
		if (lookForFile != null)
		{
			ImageIcon ii = new ImageIcon(lookForFile);
			iconCache.put(path, ii);
			return ii;
		}
		logger.warn("Could not find icon: " + path);
		return null;
	}

	/**
	 * Centers component about another component or if componentToCenterAbout is null centers it on the screen.
	 */
	public static void centerOnComponent(Component componentToCenter, Component componentToCenterAbout)
	{
		int x = 0;
		int y = 0;

		// With a reference component, the centre offsets are computed here; without one, x and y
		// stay 0, which setLocationAt treats as a request to centre on the screen. Example:
		// reference at (100,50) sized 800x600, dialog 400x300, gives x=300 and y=200, which
		// setLocationAt shifts to (310,220).
		if (componentToCenterAbout != null)
		{
			Point loc = componentToCenterAbout.getLocationOnScreen();
			Dimension size = componentToCenterAbout.getSize();

			x = loc.x + (size.width / 2) - (componentToCenter.getWidth() / 2);
			y = loc.y + (size.height / 2) - (componentToCenter.getHeight() / 2);
		}

		setLocationAt(componentToCenter, x, y);
	}

	/**
	 * Each axis is handled on its own: a coordinate above 0 is used with a fixed offset (10 for x,
	 * 20 for y), while 0 or a negative value falls back to centring that axis on the screen. A
	 * reference component near the top-left corner can therefore give a location that is centred
	 * on only one axis.
	 */
	public static void setLocationAt(Component toLocate, int x, int y)
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

		int x2 = d.width / 2 - (toLocate.getWidth() / 2);
		if (x > 0)
		{
			x2 = x + 10;
		}

		int y2 = d.height / 2 - (toLocate.getHeight() / 2);
		if (y > 0)
		{
			y2 = y + 20;
		}

		toLocate.setLocation(x2, y2);
	}

	/**
	 * Centres on the whole default screen size, using the component's current size, so it should
	 * be called after the component has been sized.
	 */
	public static void centerOnScreen(Component toCenter)
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

		int x = d.width / 2 - (toCenter.getWidth() / 2);
		int y = d.height / 2 - (toCenter.getHeight() / 2);

		toCenter.setLocation(x, y);
	}

	// lets the user choose a directory
	public static String chooseDirectory(LanguageBundleKey key, Component parent, File fileToOpen, String probableRootDir)
	{
		return showFileChooser(key, parent, fileToOpen, probableRootDir, JFileChooser.DIRECTORIES_ONLY);
	}

	// lets the user choose a file
	public static String chooseFile(LanguageBundleKey key, Component parent, File fileToOpen, String probableRootDir)
	{
		return showFileChooser(key, parent, fileToOpen, probableRootDir, JFileChooser.FILES_ONLY);
	}

	/**
	 * Waits for the background-built chooser, then configures it for this call. Settings such as
	 * title and selection mode are overwritten on each call, but the current directory carries
	 * over from the last use.
	 */
	private static String showFileChooser(LanguageBundleKey key, Component parent, File fileToOpen, String probableRootDir, int fileSelectionMode)
	{
		String selectedPath = null;
		synchronized (lock)
		{
			// The wait is timed and the condition is rechecked in a loop, so a missed notifyAll or
			// an interrupt only delays the caller by up to a second per round.
			while (fileChooser == null)
			{
				try
				{
					lock.wait(1000L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		fileChooser.setDialogTitle(LocaleManager.getLocalizedString(key, true));
		fileChooser.setFileSelectionMode(fileSelectionMode);
		fileChooser.setMultiSelectionEnabled(false);

		if (fileToOpen != null)
		{
			// A real file is preselected and its folder opened. Anything else, such as a directory
			// or a path that does not exist, clears the selection and becomes the current
			// directory.
			if (fileToOpen.isFile())
			{
				fileChooser.setSelectedFile(fileToOpen);
				fileChooser.setCurrentDirectory(fileToOpen.getParentFile());
			}
			else
			{
				fileChooser.setSelectedFile(null);
				fileChooser.setCurrentDirectory(fileToOpen);
			}
		}
		else if (probableRootDir != null && !fileChooser.getCurrentDirectory().getAbsolutePath().startsWith(probableRootDir))
		{
			fileChooser.setCurrentDirectory(new File(probableRootDir));
		}

		// showOpenDialog is modal; only the approve option yields a path, while cancel, close or
		// error returns null.
		int ret = fileChooser.showOpenDialog(parent);
		if (ret == JFileChooser.APPROVE_OPTION)
		{
			selectedPath = fileChooser.getSelectedFile().getAbsolutePath();
		}
		return selectedPath;
	}

	public static List<? extends Image> getIconImages()
	{
		return iconImages;
	}

	/**
	 * Replaces the shared list reference; it does not copy it.
	 */
	public static void setIconImages2(List<? extends Image> i)
	{
		iconImages = i;
	}

	public static void showErrorMessage(LanguageBundleKey titleKey, LanguageBundleKey messageKey, Window parent)
	{
		String title = LocaleManager.getLocalizedString(titleKey, true);
		String msg = LocaleManager.getLocalizedString(messageKey, true);

		showErrorMessage(title, msg, parent);
	}

	/**
	 * The varargs values fill the placeholders of the localized message template.
	 */
	public static void showFormattedError(LanguageBundleKey titleKey, LanguageBundleKey msgKey, Window parent, String... values)
	{
		String title = LocaleManager.getLocalizedString(titleKey, true);
		String msg = LocaleManager.getLocalizedString(msgKey, true, (Object[]) values);
		showErrorMessage(title, msg, parent);
	}

	/**
	 * Without a parent, a hidden frame is created, shown and centred so the dialog has a visible
	 * owner, and disposed once the dialog closes. A supplied parent that is not yet visible is
	 * also made visible here.
	 */
	public static void showErrorMessage(final String title, String msg, final Window parent)
	{
		// without a parent a hidden frame is used and made visible before showing the dialog
		final boolean isProvidedParent = parent != null;
		Window theParent = isProvidedParent ? parent : createHiddenFrame();
		if (!theParent.isVisible())
		{
			theParent.setVisible(true);
			centerOnScreen(theParent);
		}

		final Window finalParent = theParent;

		if (parent == null)
		{
			// On the event dispatch thread the modal dialog is shown directly. From any other
			// thread invokeAndWait is used, so the caller blocks until the user dismisses it, and
			// an interrupt or failure is swallowed.
			if (SwingUtilities.isEventDispatchThread())
			{
				JOptionPane.showMessageDialog(finalParent, msg, title, JOptionPane.ERROR_MESSAGE);
				if (!isProvidedParent)
				{
					((JFrame) finalParent).dispose();
				}
			}
			else
			{
				try
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog(finalParent, msg, title, JOptionPane.ERROR_MESSAGE);
							if (!isProvidedParent)
							{
								((JFrame) finalParent).dispose();
							}
						}
					});
				}
				catch (InvocationTargetException | InterruptedException e)
				{
					// ignore
				}
			}
		}
		else
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				JOptionPane.showMessageDialog(finalParent, msg, title, JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				try
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog(finalParent, msg, title, JOptionPane.ERROR_MESSAGE);
						}
					});
				}
				catch (InvocationTargetException | InterruptedException e)
				{
					// ignore
				}
			}
		}
	}

	/**
	 * Same flow as showErrorMessage, but with the warning icon.
	 */
	public static void showWarningMessage(final String title, String msg, final Window parent)
	{
		// without a parent a hidden frame is used and made visible before showing the dialog
		final boolean isProvidedParent = parent != null;
		Window theParent = isProvidedParent ? parent : createHiddenFrame();
		if (!theParent.isVisible())
		{
			theParent.setVisible(true);
			centerOnScreen(theParent);
		}

		final Window finalParent = theParent;

		if (parent == null)
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				JOptionPane.showMessageDialog(finalParent, msg, title, JOptionPane.WARNING_MESSAGE);
				if (!isProvidedParent)
				{
					((JFrame) finalParent).dispose();
				}
			}
			else
			{
				try
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog(finalParent, msg, title, JOptionPane.WARNING_MESSAGE);
							if (!isProvidedParent)
							{
								((JFrame) finalParent).dispose();
							}
						}
					});
				}
				catch (InvocationTargetException | InterruptedException e)
				{
					// ignore
				}
			}
		}
		else
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				JOptionPane.showMessageDialog(finalParent, msg, title, JOptionPane.WARNING_MESSAGE);
			}
			else
			{
				try
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog(finalParent, msg, title, JOptionPane.WARNING_MESSAGE);
						}
					});
				}
				catch (InvocationTargetException | InterruptedException e)
				{
					// ignore
				}
			}
		}
	}

	/**
	 * When no parent is given, the hidden frame is not made visible here and is disposed after the
	 * dialog returns.
	 */
	public static void showInfoMessage(final String title, final String message, Component parent)
	{
		Component actualParent = parent != null ? parent : createHiddenFrame();
		logger.debug("message to display is: " + message);
		JComponent messageComp = null;
		// messages containing links are shown as clickable HTML
		if (message.contains("http"))
		{
			HtmlTextPane htmlPane = new HtmlTextPane("text/html;charset=UTF-8", message);
			htmlPane.addHyperlinkListener(new HyperlinkListener()
			{
				@Override
				public void hyperlinkUpdate(HyperlinkEvent event)
				{
					if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					{
						if (event.getURL() != null)
						{
							openUrl(event.getURL().toString());
						}
					}
				}
			});
			htmlPane.setEditable(false);
			messageComp = htmlPane;
		}
		if (SwingUtilities.isEventDispatchThread())
		{
			JOptionPane.showMessageDialog(actualParent, messageComp != null ? messageComp : message, title, JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			try
			{
				final Component finalParent = actualParent;
				// The cast holds because messageComp is only ever assigned an HtmlTextPane or left
				// null.
				final HtmlTextPane dialogContent = (HtmlTextPane) messageComp;
				SwingUtilities.invokeAndWait(new Runnable()
				{
					@Override
					public void run()
					{
						JOptionPane.showMessageDialog(finalParent, dialogContent != null ? dialogContent : message, title, JOptionPane.INFORMATION_MESSAGE);
					}
				});
			}
			catch (InvocationTargetException | InterruptedException e)
			{
				// ignore
			}
		}
		if (parent == null)
		{
			((Window) actualParent).dispose();
		}
	}

	/**
	 * In a non-GUI install no dialog is shown and the answer is always false. Otherwise, the first
	 * button (yes) gives true.
	 */
	public static boolean confirm(LanguageBundleKey titleKey, LanguageBundleKey messageKey, Component parent, String... messageParameters)
	{
		boolean answer = false;
		String title = LocaleManager.getLocalizedString(titleKey, true);
		String messageTemplate = LocaleManager.getLocalizedString(messageKey, true, (Object[]) messageParameters);
		logger.debug(title + " " + messageTemplate);
		if (InstallConsts.guiBasedInstall)
		{
			answer = confirmYesNoText(title, messageTemplate, parent);
		}
		return answer;
	}

	/**
	 * Returns the array index of the pressed button. If the dialog is closed without a button, or
	 * the invokeAndWait call fails, the result is -1, the default held by IntHolder and
	 * DialogButtonHandler.
	 */
	public static int showButtonDialog(final String title, final String text, final Component parent, final JButton[] buttons, final JButton defaultButton)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			return showButtonDialogNow(title, text, parent, buttons, defaultButton);
		}
		final IntHolder result = new IntHolder();
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					result.value = showButtonDialogNow(title, text, parent, buttons, defaultButton);
				}
			});
		}
		catch (InvocationTargetException | InterruptedException e1)
		{
			// ignore
		}

		return result.value;
	}

	/**
	 * Must run on the event dispatch thread; showButtonDialog guarantees this. The message goes
	 * into an HtmlTextPane inside a HyperlinkPanel, and the supplied buttons replace the option
	 * pane's own buttons so DialogButtonHandler can record which was pressed.
	 */
	private static int showButtonDialogNow(String title, String text, Component parent, JButton[] buttons, JButton defaultButton)
	{
		HyperlinkPanel panel = new HyperlinkPanel(new BorderLayout());
		HtmlTextPane htmlPane = (HtmlTextPane) panel.createTextComponent(text);
		panel.add(htmlPane, BorderLayout.CENTER);
		// The pane gets a fixed background taken from a plain JPanel, and then its background is
		// set to the parent's, so it blends with the dialog.
		htmlPane.setFixedBackground(new JPanel().getBackground());

		// use JOptionPane.QUESTION_MESSAGE to show standard icon
		JOptionPane optionPane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE);
		optionPane.setOptions(buttons);
		Component actualParent = parent != null ? parent : GuiUtils.createHiddenFrame();
		htmlPane.setBackground(actualParent.getBackground());
		JDialog dialog = optionPane.createDialog(actualParent, title);
		// Always-on-top keeps the question in front when the owner is the hidden zero-size frame.
		dialog.setAlwaysOnTop(true);
		DialogButtonHandler handler = new DialogButtonHandler(dialog, defaultButton, actualParent, buttons);
		// Making the dialog modal is what makes setDialogVisible block until a button listener
		// disposes it.
		handler.setModalCentered(true);
		// this will block until a button is pressed
		handler.setDialogVisible(true);
		handler.dialog.dispose();
		dialog.dispose();
		if (parent == null)
		{
			((Window) actualParent).dispose();
		}
		// Read only after the dialog is closed, so it holds the final choice or -1.
		return handler.getSelectedIndex();
	}

	/**
	 * The button labels are fixed English strings, not localized. Only Continue (index 0) returns
	 * true; Cancel or closing the window (CLOSED_OPTION, -1) returns false.
	 */
	public static boolean confirmContinueCancel(String title, String text, Component parent)
	{
		// Custom button text
		Object[] options =
		{ "Continue", "Cancel" };

		Component actualParent = parent != null ? parent : GuiUtils.createHiddenFrame();

		int answer = JOptionPane.showOptionDialog(actualParent, text, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options,
				options[0]);
		if (parent == null)
		{
			((Window) actualParent).dispose();
		}
		if (answer == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * The frame is undecorated, always on top and zero-sized, so it serves only as an invisible
	 * owner for dialogs. It carries the shared icon images for the task bar.
	 */
	private static Window createHiddenFrame()
	{
		Window frame = new JFrame();
		((JFrame) frame).setIconImages(GuiUtils.getIconImages());
		((JFrame) frame).setAlwaysOnTop(true);
		((JFrame) frame).setUndecorated(true);
		frame.setSize(new Dimension(0, 0));
		frame.setPreferredSize(new Dimension(0, 0));
		return frame;
	}

	public static boolean confirmYesNo(Component parent, LanguageBundleKey question, LanguageBundleKey message)
	{
		String questionTitle = LocaleManager.getLocalizedString(question, true);
		String messageTemplate = LocaleManager.getLocalizedString(message, true);
		String yesLabel = LocaleManager.getLocalizedString(StaticLanguageBundleKey.YES_BUTTON, true);
		String noLabel = LocaleManager.getLocalizedString(StaticLanguageBundleKey.NO_BUTTON, true);
		return confirmWithLabels(questionTitle, messageTemplate, yesLabel, noLabel, parent);
	}

	public static boolean confirmWithButtonKeys(Component parent, LanguageBundleKey question, LanguageBundleKey message, LanguageBundleKey buttonKey1,
			LanguageBundleKey buttonKey2)
	{
		String questionTitle = LocaleManager.getLocalizedString(question, true);
		String messageTemplate = LocaleManager.getLocalizedString(message, true);
		String yesLabel = LocaleManager.getLocalizedString(buttonKey1, true);
		String noLabel = LocaleManager.getLocalizedString(buttonKey2, true);
		return confirmWithLabels(questionTitle, messageTemplate, yesLabel, noLabel, parent);
	}

	/**
	 * A null varargs array is replaced by an empty one before the message is formatted.
	 */
	public static boolean confirmWithKeysAndArgs(LanguageBundleKey question, LanguageBundleKey message, LanguageBundleKey buttonKey1,
			LanguageBundleKey buttonKey2, Component parent, String... parameters)
	{
		Object[] lparameters = parameters != null ? parameters : new Object[0];
		String title = LocaleManager.getLocalizedString(question, true);
		String messageTemplate = LocaleManager.getLocalizedString(message, true, lparameters);
		String yesLabel = LocaleManager.getLocalizedString(buttonKey1, true);
		String noLabel = LocaleManager.getLocalizedString(buttonKey2, true);
		return confirmWithLabels(title, messageTemplate, yesLabel, noLabel, parent);
	}

	public static boolean confirmYesNoText(String title, String question, Component parent)
	{
		String labelYes = LocaleManager.getLocalizedString(StaticLanguageBundleKey.YES_BUTTON, true);
		String labelNo = LocaleManager.getLocalizedString(StaticLanguageBundleKey.NO_BUTTON, true);
		return buildConfirmDialog(title, question, labelYes, labelNo, parent, JOptionPane.YES_NO_OPTION);
	}

	public static boolean confirmWithLabels(String title, String question, String yesLabel, String noLabel, Component parent)
	{
		return buildConfirmDialog(title, question, yesLabel, noLabel, parent, JOptionPane.OK_CANCEL_OPTION);
	}

	/**
	 * Builds two buttons and returns true only when the first, the default, is pressed. Closing
	 * the dialog gives -1 and therefore false.
	 */
	private static boolean buildConfirmDialog(String title, String question, String yesLabel, String noLabel, Component parent, int type)
	{
		JButton firstButton = new JButton(yesLabel);
		JButton secondButton = new JButton(noLabel);
		JButton[] buttons = new JButton[]
		{ firstButton, secondButton };
		int answer = showButtonDialog(title, question, parent, buttons, firstButton);
		return answer == 0;
	}

	/**
	 * On Linux the external browser command is tried first, and Desktop.browse is used only if
	 * that fails. When fail is true at the end, a localized error is shown over the installer
	 * frame.
	 */
	public static void openUrl(String urlArgument)
	{
		if (urlArgument == null || urlArgument.trim().isEmpty())
		{
			return;
		}
		boolean fail = false;
		try
		{
			if (RuntimeUtilities.IS_LINUX)
			{
				fail = runBrowserCommand(urlArgument);
				if (!fail)
				{
					return;
				}
			}
			// If BROWSE is unsupported, fail keeps the value from the Linux attempt, which is true
			// there and false on other platforms.
			if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				try
				{
					Desktop.getDesktop().browse(new URI(urlArgument));
				}
				catch (IOException | URISyntaxException e)
				{
					String message = "There was an error opening url: " + urlArgument;
					logger.error(message);
					logger.debug("", e);
					fail = true;
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					if (RuntimeUtilities.IS_LINUX)
					{
						fail = runBrowserCommand(urlArgument);
					}
				}
			}
		}
		catch (Throwable e)
		{
			logger.error("Unexpected error while opening: " + urlArgument);
			logger.debug("", e);
			fail = true;
		}

		if (fail)
		{
			showFormattedError(StaticLanguageBundleKey.ERROR_OPENING_URL_TITLE, StaticLanguageBundleKey.ERROR_OPENING_URL_MSG, InstallerFrame.getInstance(),
					urlArgument);
		}
	}

	// returns true when the browser could not be started
	private static boolean runBrowserCommand(String urlArgument)
	{
		String command = RuntimeUtilities.findBrowser();
		if (command != null)
		{
			List<String> parameters = new ArrayList<String>();
			parameters.add(urlArgument);
			logger.debug("Open using: " + command + " " + parameters);
			Map<String, String> envp = new HashMap<String, String>(System.getenv());
			envp.remove("LD_LIBRARY_PATH");
			if (RuntimeUtilities.executeOnLinux(command, "/tmp", parameters, envp, true).getExitCode() != 0)
			{
				return true;
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	/**
	 * Propagates the container's own background colour to every descendant component.
	 */
	public static void applyBackground(Container container)
	{
		Color background = container.getBackground();
		setBackgroundRecursive(container, background);
	}

	/**
	 * Depth-first: each child is coloured, and child containers recurse, so nested panels at any
	 * depth receive the same colour.
	 */
	public static void setBackgroundRecursive(Container container, Color color)
	{
		container.setBackground(color);
		for (Component c : container.getComponents())
		{
			c.setBackground(color);
			if (c instanceof Container)
			{
				setBackgroundRecursive((Container) c, color);
			}
		}
	}

	public static GridBagConstraints createConstraints(int y)
	{
		return createConstraints(0, y, 1);
	}

	public static GridBagConstraints createConstraints(int x, int y)
	{
		return createConstraints(x, y, 1);
	}

	/**
	 * Cells fill both ways and take the extra horizontal space (weightx 1, weighty 0), with 5
	 * pixel left and right insets. For example, createConstraints(2) gives gridx 0, gridy 2 and
	 * gridwidth 1.
	 */
	public static GridBagConstraints createConstraints(int x, int y, int width)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.gridwidth = width;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(0, 5, 0, 5);
		gbc.gridx = x;
		gbc.gridy = y;
		return gbc;
	}

	/**
	 * Computes a dialog width that fits the dialog title, at least minWidth.
	 */
	public static int getDialogWidth(JDialog d, int minWidth)
	{
		int retWidth = minWidth;
		try
		{
			if (d.getTitle() != null && !d.getTitle().trim().isEmpty())
			{
				FontUIResource font = (FontUIResource) UIManager.getLookAndFeel().getDefaults().get("InternalFrame.titleFont");
				if (font != null)
				{
					retWidth = d.getFontMetrics(d.getFont()).stringWidth(d.getTitle());
					if (RuntimeUtilities.IS_LINUX)
					{
						retWidth += 200;
					}
					else
					{
						retWidth += 150;
					}
					retWidth = Math.max(retWidth, minWidth);
				}
			}
		}
		catch (Exception ex)
		{
			// return minWidth
		}
		return retWidth;
	}

	/**
	 * Only the four listed custom DPI settings select the large window size; every other setting,
	 * including unrecognised ones, gets the small size.
	 */
	public static Dimension getDialogSize()
	{
		switch (RuntimeUtilities.getWindowsDpiSetting())
		{
			case Custom_384:
			case Custom_480:
			case Custom_288:
			case Custom_240:
				return GuiConstants.largeWindowSize;
			default:
				return GuiConstants.smallWindowSize;
		}
	}

	/**
	 * Wires the given buttons to a dialog. Each listener stores its array index and closes the
	 * dialog, so selectedIndex stays -1 if the window is closed another way.
	 */
	private static class DialogButtonHandler
	{
		private int selectedIndex = -1;
		private JDialog dialog;

		public DialogButtonHandler(JDialog dialog, JButton defaultButton, Component parent, JButton... buttons)
		{
			this.dialog = dialog;
			dialog.setIconImages(getIconImages());
			// Closing the window disposes the dialog, which also ends the blocking modal
			// setVisible call.
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			for (int i = 0; i < buttons.length; i++)
			{
				final int buttonIndex = i;
				final JButton b = buttons[i];
				b.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent arg0)
					{
						selectedIndex = buttonIndex;
						DialogButtonHandler.this.dialog.dispose();
						DialogButtonHandler.this.dialog.setVisible(false);
					}
				});
				// give the focus to the defaultButton
				if (defaultButton == b)
				{
					dialog.addWindowListener(new WindowAdapter()
					{
						@Override
						public void windowOpened(WindowEvent e)
						{
							b.requestFocusInWindow();
						}
					});
				}
			}
		}

		int getSelectedIndex()
		{
			return selectedIndex;
		}

		/**
		 * The flag only sets modality; the dialog is always centred on the screen.
		 */
		public void setModalCentered(boolean guiinstallAndDisplayedOk)
		{
			dialog.setModal(guiinstallAndDisplayedOk);
			GuiUtils.centerOnScreen(dialog);
		}

		public void setDialogVisible(boolean isVisible)
		{
			dialog.setVisible(isVisible);
		}
	}

	/**
	 * Mutable box that lets the Runnable passed to invokeAndWait hand back its result; -1 means no
	 * button was chosen.
	 */
	private static class IntHolder
	{
		private int value = -1;
	}
}
