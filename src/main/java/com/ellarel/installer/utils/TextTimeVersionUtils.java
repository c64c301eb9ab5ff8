/*
 * Static helpers for text, time and version strings: they reduce HTML to plain ASCII text, order
 * dotted version strings, and measure elapsed time as a Duration that splits milliseconds into
 * hours, minutes and seconds. elapsedTime and toDuration both build their result through
 * Duration.of. Duration.toLocalizedString then turns that result into a message through the locale
 * manager. The only state the methods share is the compiled non-ASCII pattern.
 */
package com.ellarel.installer.utils;

import com.ellarel.installer.data.DynamicLanguageBundleKey;
import com.ellarel.installer.data.LocaleManager;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class TextTimeVersionUtils {
	/**
	 * Matches each run of characters outside the 7-bit ASCII range, so stripHtml deletes them; for
	 * example, "café" becomes "caf".
	 */
	private static final Pattern NON_ASCII_PATTERN = Pattern.compile("[^\\p{ASCII}]+");
	/**
	 * Returns null for null input, and the trimmed input when it does not start with "<"; only
	 * text that starts with a tag is parsed.
	 */
	public static String stripHtml(String html) {
		if (html != null) {
			html = html.trim();
			if (html.startsWith("<")) {
				ParserDelegator pd = new ParserDelegator();
				final StringBuilder sb = new StringBuilder();
				try {
					// The callback keeps only text nodes, so tags are dropped and neighbouring
					// text pieces are joined with no separator; the final true tells the parser to
					// ignore any charset declaration.
					pd.parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {

						@Override
						public void handleText(char[] data, int pos) {
							sb.append(data);
						}

					}, true);
					html = sb.toString();
				} catch (Throwable t) {
					// If parsing fails, the trace is printed and html keeps the trimmed input,
					// which still goes through the replacements below.
					t.printStackTrace();
				}
				if (html != null) {
					html = html.replace("&lt;", "<");
					html = html.replace("&quot;", "\"");
					html = html.replace("</html>", "");
					html = NON_ASCII_PATTERN.matcher(html).replaceAll("");
				}
				html = html.replace("</html>", "");
			}
		}
		return html;
	}
	
	public static Duration toDuration(long millis) {
		return Duration.of(millis);
	}

	/**
	 * Orders dotted versions by up to three segments and returns -1, 0 or 1; null sorts before any
	 * non-null value, and two nulls are equal. The first and third segments must be whole integers
	 * or they count as 0, while the second may carry a suffix after its leading digits. Example:
	 * "2.10b" against "2.9" has equal first segments of 2, then compares 10 against 9, so the
	 * result is 1.
	 */
	public static int compareVersions(String ver1, String ver2) {
		if(ver1 == null && ver2 != null) return -1;
		else if(ver1 == null && ver2 == null) return 0;
		else if(ver2 == null) return 1;
		
		// Exact equality is tested before trimming, so " 1.0" and "1.0" still go through the
		// segment comparison, which finds them equal.
		if(ver1.equals(ver2)) {
			return 0;
		}
		
		ver1 = ver1.trim();
		ver2 = ver2.trim();

		String[] v1Inf = ver1.split("\\.");
		String[] v2inf = ver2.split("\\.");

		int ver1Maj = 0;
		int ver2Maj = 0;
		try {
			ver1Maj = Integer.parseInt(v1Inf[0]);
		} catch (NumberFormatException e1) {
			// Do nothing an assume 0.??
		}
		try {
			ver2Maj = Integer.parseInt(v2inf[0]);
		} catch (NumberFormatException e2) {
			// Do nothing an assume 0.??
		}

		if(ver1Maj < ver2Maj) return -1;
		if(ver1Maj > ver2Maj) return 1;
		
		int ver1Patch = 0;
		int ver2Patch = 0;
		if(v1Inf.length > 1) {
			try {
				// The whole segment must be digits followed by non-space text; a segment such as
				// "b3" does not match and counts as 0.
				Pattern pt = Pattern.compile("(\\d+)(\\S*)");
				Matcher m = pt.matcher(v1Inf[1]);				
				if(m.matches()) {
					ver1Patch = Integer.parseInt(m.group(1));					
				}
			} catch (NumberFormatException e) {
				// Do nothing assume 0
			}
		}
		if(v2inf.length > 1) {
			try {
				Pattern pt = Pattern.compile("(\\d+)(\\S*)");
				Matcher m = pt.matcher(v2inf[1]);				
				if(m.matches()) {
					ver2Patch = Integer.parseInt(m.group(1));					
				}
			} catch (NumberFormatException e) {
				// Do nothing assume 0
			}
		}
		if(ver1Patch < ver2Patch) return -1;
		if(ver1Patch > ver2Patch) return 1;
		
		int ver1Minor = 0;
		int ver2Minor = 0;
		if(v1Inf.length > 2) {
			try {
				ver1Minor = Integer.parseInt(v1Inf[2]);
			} catch (NumberFormatException e) {
				// Do nothing assume 0
			}
		}
		if(v2inf.length > 2) {
			try {
				ver2Minor = Integer.parseInt(v2inf[2]);
			} catch (NumberFormatException e) {
				// Do nothing assume 0
			}
		}
		
		if(ver1Minor < ver2Minor) return -1;
		if(ver1Minor > ver2Minor) return 1;
		
		return 0;
	}
	
	/**
	 * Gets the elapsed time between two timestamps
	 * 
	 * @param start
	 *            The start milliseconds since epoch.
	 * @param end
	 *            The end timestamps, or -1 if it is in progress
	 * @return The elapsed time between the two timestamps.
	 * 
	 */
	public static Duration elapsedTime(long start, long end) {
		if (end == -1) {
			end = System.currentTimeMillis();
		}

		long elapsed = end - start;

		return TextTimeVersionUtils.toDuration(elapsed);
	}

	public static class Duration {
		private final int hours;
		private final int minutes;
		private final int seconds;
		private final long totalMillis;

		public enum DurationUnit {
			MS(1, "milliseconds"), S(1000, "second(s)"), M(1000 * 60, "minute(s)"), H(3600000, "Hour(s)");
			private final String label;

			DurationUnit(int multiplyBy, String label) {
				this.label = label;
			}

			public String getLabel() {
				return label;
			}
		}

		public Duration(long timeMillis) {
			// Hours are the whole hours in the total, and minutes and seconds are what remains.
			// Example: 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3,725 - 3,720 = 5
			// seconds.
			hours = (int) TimeUnit.MILLISECONDS.toHours(timeMillis);
			minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(timeMillis)
					- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeMillis)));
			seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(timeMillis)
					- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMillis)));
			this.totalMillis = timeMillis;
		}

		public boolean isUnderMinute() {
			// Uses the full millisecond total, not the split fields.
			return totalMillis < 60000;
		}

		public int getHours() {
			return hours;
		}

		public int getMinutes() {
			return minutes;
		}

		public int getSeconds() {
			return seconds;
		}

		/**
		 * Picks one of three message keys. Once an hour has passed it uses hours and minutes. From
		 * one minute on it uses the minute count plus one, so 90 seconds reads as 2. Below a
		 * minute it uses a seconds key with no arguments.
		 */
		public String toLocalizedString() {
			if (getHours() > 0) {
				return LocaleManager.getLocalizedString(
						new DynamicLanguageBundleKey("HOURS_MINS", getHours(), getMinutes()), true);
			} else if (getMinutes() >= 1) { // Also round up
				return LocaleManager.getLocalizedString(new DynamicLanguageBundleKey("MINUTES", getMinutes() + 1),
						true);
			} else {
				return LocaleManager.getLocalizedString(new DynamicLanguageBundleKey("SECS"), true);
			}
		}

		@Override
		public String toString() {
			// Fields are joined without padding, so 3,725,000 ms prints "1:2:5".
			return "" + hours + ":" + minutes + ":" + seconds;
		}

		static Duration of(long millis) {
			return new Duration(millis);
		}
	}
}
