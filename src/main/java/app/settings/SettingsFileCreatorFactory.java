/*
 * Picks the settings creator: LIN32 and LIN64 get the Linux one, every other platform the Windows
 * one.
 */
package app.settings;

import com.ellarel.installer.data.Platform;

public class SettingsFileCreatorFactory {

	public static SettingsFileCreator createFileCreator(Platform platform) {
		SettingsFileCreator result;
		switch (platform) {
		case LIN32 :
		case LIN64 :
			result = new LinuxSettingsFileCreator();
			break;
		default :
			result = new WindowsSettingsFileCreator();
		}
		return result;
	}
}
