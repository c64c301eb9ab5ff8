/*
 * Loads a default resource bundle, plus an optional override bundle from disk, and answers string
 * and colour lookups by ResourceKey, with the override winning per key. Both bundles are loaded
 * once in the static initializer, and the colour constants below it are computed from them during
 * the same class initialization. Colours are stored as "r,g,b" strings and parsed into
 * java.awt.Color.
 */
package app.gui.util;

import com.ellarel.installer.gui.panel.ContainerPanel;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import installer.runtime.LogFactory;
import installer.runtime.RuntimeUtilities;

import org.apache.log4j.Logger;

public class ResourceManager {
	private static final Logger logger = LogFactory
			.getLogger("com.ellarel.installer.gui.utils.ResourceManager");

	private static ResourceBundle defaultBundle;
	private static ResourceBundle dynamicBundle;

	public static enum ResourceKey {
		TopWelcomeBanner, LeftTopBannerImage, TransparentEllarelLogo, WhiteEllarelLogo, FontErrorColor,

		EditionSelectionColor, FontLinkColor, DarkGrayColor, LeftBannerFillColor, EditionSelectionBGColor, EditionSelectionFGColor, DefaultBackgroundForPanels, RollOverColor, DeviceIcon, ToolsIcon, ScriptIcon, CheckIcon, ErrorIcon, WarningIcon,

		SimpleTopBanner, BULLET_ICON, PartialCheckBoxSelectionColor, CheckboxChecked, CheckboxUnChecked, CheckboxPartiallyChecked, ROUND_WAIT, XIC_INFO_TAB, XIC_NOTIFICATION_WHILE_ICON, XIC_NOTIFICATION_YELLOW_ICON, XIC_NOTIFICATION_RED_ICON, XIC_NOTIFICATION_ORANGE_ICON, ExitIcon, MinimizeIcon, Trash, Info16x16, InfoRed16x16, InfoOrange16x16, RightArrow, DownArrow, LEFT_TOP_LOGO, RefreshIcon, SetupWindowLogo16x16, SetupWindowLogo32x32, SetupWindowLogo64x64, SetupWindowLogo128x128, UninstallWindowLogo16x16, UninstallWindowLogo32x32, UninstallWindowLogo64x64, UninstallWindowLogo128x128, XICWindowLogo16x16, XICWindowLogo32x32, XICWindowLogo64x64, XICWindowLogo128x128

	}

	static {
		// The override path comes from RuntimeUtilities.lookupEnvOrProperty for
		// DYNAMIC_RESOURCE_BUNDLE, with a default under data/. If that file is missing, only a
		// debug message is logged and dynamicBundle stays null.
		try {
			defaultBundle = ResourceBundle.getBundle("data/resource_bundle");

			String dynrb = RuntimeUtilities.lookupEnvOrProperty(
					"DYNAMIC_RESOURCE_BUNDLE",
					"data/dynamic_resource_bundle.properties");

			File rb = new File(dynrb);

			if (!rb.exists()) {
				logger.debug(rb + ", does not exist");
			} else {
				try {
					URL[] urls = new URL[1];
					// Only the file's directory is put on the class loader path. ResourceBundle
					// then looks there for the fixed base name dynamic_resource_bundle in the
					// default bundle's locale, so the configured file name itself is not used.
					urls[0] = rb.getAbsoluteFile().getParentFile().toURI().toURL();

					URLClassLoader urlLoader = new URLClassLoader(urls);
					dynamicBundle = ResourceBundle.getBundle(
							"dynamic_resource_bundle",
							defaultBundle.getLocale(), urlLoader);

				} catch (MissingResourceException e) {
					logger.error(
							"Could not load DYNAMIC_RESOURCE_BUNDLE: "
									+ RuntimeUtilities.lookupEnvOrProperty(
											"DYNAMIC_RESOURCE_BUNDLE",
											"data/dynamic_resource_bundle"), e);
				} catch (IOException e) {
					logger.error(
							"Could not load DYNAMIC_RESOURCE_BUNDLE: "
									+ RuntimeUtilities.lookupEnvOrProperty(
											"DYNAMIC_RESOURCE_BUNDLE",
											"data/dynamic_resource_bundle"), e);
				}
			}
		} catch (MissingResourceException e) {
			// When the default bundle cannot be found, defaultBundle stays null and no override is
			// loaded either.
			logger.error(e);
		}
	}

	/**
	 * Static fields initialize in textual order after the static block above, so the bundles are
	 * already loaded when these getColor calls run. Moving these fields above the block would make
	 * the calls run before the bundles are loaded.
	 */
	public static final Color whiteColor = Color.white;
	public static final Color editionSelectionColor = getColor(ResourceKey.EditionSelectionFGColor);
	/**
	 * A ContainerPanel instance created at class load; panelBackground copies its background.
	 */
	static JPanel panel = new ContainerPanel();
	public static final Color panelBackground = panel.getBackground();
	public static final Color darkGrayColor = getColor(ResourceKey.DarkGrayColor);
	public static final Color rollOverColor = getColor(ResourceKey.RollOverColor);
	public static final Color partialCheckBoxColor = getColor(ResourceKey.PartialCheckBoxSelectionColor);
	public static final Color lightGrayColor = new Color(230, 230, 230);

	/**
	 * Checks the override bundle first, then the default. When neither has the key,
	 * useKeyAsFallback returns the enum constant's name; otherwise the result is null.
	 */
	public static String lookupString(ResourceKey resourceKey,
			boolean useKeyAsFallback) {
		String value = null;

		if (dynamicBundle != null) {
			try {
				value = dynamicBundle.getString(resourceKey.name());
			} catch (MissingResourceException e) {
				value = null;
			}
			logger.trace("From dynamic: " + resourceKey + " => " + value);
		}

		if (value == null) {
			try {
				value = defaultBundle.getString(resourceKey.name());
				logger.trace("From static: " + resourceKey + " => " + value);
			} catch (MissingResourceException ex) {
				logger.warn("MissingBundle for: " + resourceKey);

				if (useKeyAsFallback) {
					logger.warn("MissingBundle for: " + resourceKey
							+ ", will use the key as the value");
					value = resourceKey.name();
				}
			}
		}

		return value;
	}

	/**
	 * A missing value becomes white, "255,255,255". The first three comma-separated parts are
	 * trimmed and parsed, so " 12, 34 ,56" gives {12,34,56}. Extra parts are ignored; fewer than
	 * three throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
	 * NumberFormatException.
	 */
	private static int[] parseRgb(ResourceKey key) {
		String value = lookupString(key, false);

		if (value == null) {
			value = "255,255,255";
		}

		String[] rgbStr = value.split(",");
		int[] rgb = new int[3];

		for (int i = 0; i < 3; i++) {
			rgb[i] = Integer.parseInt(rgbStr[i].trim());
		}
		return rgb;
	}

	/**
	 * Color's constructor throws IllegalArgumentException for components outside 0..255.
	 */
	public static Color getColor(ResourceKey key) {
		int[] rgb = parseRgb(key);
		Color color = new Color(rgb[0], rgb[1], rgb[2]);

		return color;
	}
}
