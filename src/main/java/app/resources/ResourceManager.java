/*
 * Supplies UI strings and colors from two resource bundles: a static bundle named by the
 * STATIC_RESOURCE_BUNDLE system property, and an optional dynamic bundle whose entries take
 * precedence. Colors are read as comma-separated RGB triples. The static block loads both bundles
 * before the color constants at the end of the class are set, because Java runs static
 * initialisers in textual order.
 */
package app.resources;

import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import org.slf4j.Logger;

public class ResourceManager {
	public static enum ResourceKey {
		TopWelcomeBanner, LeftTopBannerImage, TransparentEllarelLogo, WhiteEllarelLogo, FontErrorColor, EditionSelectionColor, FontLinkColor, DarkGrayColor, LeftBannerFillColor, EditionSelectionBGColor, EditionSelectionFGColor, DefaultBackgroundForPanels, RollOverColor, DeviceIcon, ToolsIcon, ScriptIcon, CheckIcon, ErrorIcon, WarningIcon, SimpleTopBanner, BULLET_ICON, PartialCheckBoxSelectionColor, CheckboxChecked, CheckboxUnChecked, CheckboxPartiallyChecked, ROUND_WAIT, XIC_INFO_TAB, XIC_NOTIFICATION_WHILE_ICON, XIC_NOTIFICATION_YELLOW_ICON, XIC_NOTIFICATION_RED_ICON, XIC_NOTIFICATION_ORANGE_ICON, ExitIcon, MinimizeIcon, Trash, Info16x16, InfoRed16x16, InfoOrange16x16, RightArrow, DownArrow, LEFT_TOP_LOGO, RefreshIcon, SetupWindowLogo16x16, SetupWindowLogo32x32, SetupWindowLogo64x64, SetupWindowLogo128x128, UninstallWindowLogo16x16, UninstallWindowLogo32x32, UninstallWindowLogo64x64, UninstallWindowLogo128x128, XICWindowLogo16x16, XICWindowLogo32x32, XICWindowLogo64x64, XICWindowLogo128x128
	}

	private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.gui.utils.ResourceManager");
	private static ResourceBundle staticBundle = null;
	private static ResourceBundle dynamicBundle = null;
	public static final Color white;
	static {
		try {
			// A missing static bundle is only logged by the outer catch, which leaves staticBundle
			// null.
			String staticResBundle = System.getProperty("STATIC_RESOURCE_BUNDLE", "static/resource_bundle");
			staticBundle = ResourceBundle.getBundle(staticResBundle);
			String dynamicResourceBundle = RuntimeUtilities.getSetting("DYNAMIC_RESOURCE_BUNDLE", "data/dynamic_resource_bundle.properties");
			File file = new File(dynamicResourceBundle);
			// Only the file's existence is checked; when it is absent, strings come from the
			// static bundle alone.
			if (file.exists()) {
				URLClassLoader loader = null;
				try {
					URL[] urls = { file.getAbsoluteFile().getParentFile().toURI().toURL() };
					loader = new URLClassLoader(urls);
					// The dynamic bundle is resolved under the base name "dynamic_resource_bundle"
					// with the static bundle's locale, through a loader rooted at the directory
					// containing the configured file.
					dynamicBundle = ResourceBundle.getBundle("dynamic_resource_bundle", staticBundle.getLocale(), loader);
				} catch (MissingResourceException e) {
					logger.error("Could not load DYNAMIC_RESOURCE_BUNDLE: " + RuntimeUtilities.getSetting("DYNAMIC_RESOURCE_BUNDLE", "data/dynamic_resource_bundle"), e);
				} catch (IOException e) {
					logger.error("Could not load DYNAMIC_RESOURCE_BUNDLE: " + RuntimeUtilities.getSetting("DYNAMIC_RESOURCE_BUNDLE", "data/dynamic_resource_bundle"), e);
				}
			} else {
				logger.debug(file + ", does not exist");
			}
		} catch (MissingResourceException e) {
			logger.error("", e);
		}
		white = Color.WHITE;
	}

	/**
	 * Looks up the key's enum name in the dynamic bundle, then in the static bundle. When both
	 * miss, the result is the key name if useAsValueWhenMissed is set and null otherwise.
	 */
	public static String getString(ResourceKey key, boolean useAsValueWhenMissed) {
		String result = null;
		if (dynamicBundle != null) {
			try {
				result = dynamicBundle.getString(key.name());
			} catch (MissingResourceException e) {
				// fall back to the static bundle
			}
			logger.trace("From dynamic: " + key + " => " + result);
		}
		if (result == null) {
			try {
				result = staticBundle.getString(key.name());
				logger.trace("From static: " + key + " => " + result);
			} catch (MissingResourceException e) {
				logger.warn("MissingBundle for: " + key);
				if (useAsValueWhenMissed) {
					logger.warn("MissingBundle for: " + key + ", will use the key as the value");
					result = key.name();
				}
			}
		}

		return result;
	}

	/**
	 * Splits the value on commas and trims each part, so " 10,20 , 30" gives 10, 20 and 30, and
	 * any parts past the third are ignored. Fewer than three parts throw
	 * ArrayIndexOutOfBoundsException, and a part that is not a number throws
	 * NumberFormatException.
	 */
	private static int[] parseColorComponents(ResourceKey resourceKey) {
		String value = getString(resourceKey, false);
		// getString is called with false, so an absent key comes back null and becomes white here.
		if (value == null) {
			// default to white
			value = "255,255,255";
		}
		String[] rgbStr = value.split(",");
		int[] rgb = new int[3];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = Integer.parseInt(rgbStr[i].trim());
		}
		return rgb;
	}

	public static Color getColor(ResourceKey resourceKey) {
		int[] rgb = parseColorComponents(resourceKey);
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * Read once during class initialisation; being final, these constants keep their values even
	 * if the bundle files change later.
	 */
	public static final Color editionSelectionFgColor = getColor(ResourceKey.EditionSelectionFGColor);
	/**
	 * The panel background is taken from a ColoredPanel built during class initialisation.
	 */
	static JPanel panel = new ColoredPanel();
	public static final Color panelBackground = panel.getBackground();
	public static final Color darkGrayColor = getColor(ResourceKey.DarkGrayColor);
	public static final Color rollOverColor = getColor(ResourceKey.RollOverColor);
	public static final Color partialCheckBoxSelectionColor = getColor(ResourceKey.PartialCheckBoxSelectionColor);
	public static final Color lightGray = new Color(230, 230, 230);
}
